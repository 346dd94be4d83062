/*
 * Relaunches an activity with its own intent, skipping transition animations.
 */
package com.alrero.minesweeper

import android.app.Activity

fun Activity.restart() {
    this.startActivity(this.intent)
    this.overridePendingTransition(0, 0)
    this.finish()
}
