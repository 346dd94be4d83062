/*
 * Chainable holder for a star count: setStars returns the builder itself.
 */
package app.grid

import android.content.Context

/**
 * Collects what a game-end notice shows: the stars the game earned.
 */
class NotificationBuilder(context: Context) {
    private var stars = 0

    fun setStars(stars: Int) = apply { this.stars = stars }
}
