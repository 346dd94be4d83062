/*
 * Keeps per-day game counts through DailyCounter by comparing its saved day with the start of
 * today from Joda-Time. It also keeps a one-time flag for the main menu in separate preferences.
 */
package com.alrero.minesweeper

import android.content.Context
import org.joda.time.DateTime

/**
 * The day's game count that [DailyCounter] keeps, and whether the main menu has been shown once.
 * A count saved on an earlier day reads as 0.
 */
class GameStats(context: Context) {
    private val prefs = context.getSharedPreferences("game_stats", Context.MODE_PRIVATE)
    private val dailyCounter = DailyCounter(context)
    private val today: Long
        get() = DateTime().withTimeAtStartOfDay().millis

    fun gamesToday(): Int = if (dailyCounter.savedDay() == today) dailyCounter.count() else 0

    fun incrementGamesToday() {
        // The day is saved and the count zeroed before incrementing. Five games from yesterday
        // therefore become one today.
        if (dailyCounter.savedDay() != today) {
            dailyCounter.updateDay(today)
            dailyCounter.reset()
        }
        dailyCounter.increment()
    }

    fun hasShownMain(): Boolean = prefs.getBoolean(MAIN_SHOWN, false)

    fun markMainShown() = prefs.edit().putBoolean(MAIN_SHOWN, true).apply()

    private companion object {
        const val MAIN_SHOWN = "main_shown"
    }
}
