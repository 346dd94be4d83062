/*
 * Stores a game count and a day stamp side by side in private preferences. It never compares days
 * itself, so a caller must check savedDay before trusting count.
 */
package com.alrero.minesweeper

import android.content.Context

/**
 * The number of games started on the day that [savedDay] holds, kept in SharedPreferences.
 */
class DailyCounter(context: Context) {
    private val prefs = context.getSharedPreferences("daily_counter", Context.MODE_PRIVATE)

    fun count(): Int = prefs.getInt(COUNT, 0)

    fun increment() = prefs.edit().putInt(COUNT, count() + 1).apply()

    fun savedDay(): Long = prefs.getLong(DAY, 0L)

    fun updateDay(day: Long) = prefs.edit().putLong(DAY, day).apply()

    /**
     * Only the count is zeroed; the saved day stays as it is.
     */
    fun reset() = prefs.edit().putInt(COUNT, 0).apply()

    private companion object {
        const val COUNT = "count"
        const val DAY = "day"
    }
}
