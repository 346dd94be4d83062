/*
 * Lists preset board sizes and mine counts. Each TV variant is taller than it is wide and keeps
 * the mine total of its matching standard preset.
 */
package com.alrero.minesweeper

enum class Difficulty(val width: Int, val height: Int, val mines: Int) {
    EASY(width = 11, height = 7, mines = 10),
    MEDIUM(width = 20, height = 14, mines = 40),
    HARD(width = 34, height = 22, mines = 99),

    // Variants for TV screens
    EASY_TV(width = 6, height = 12, mines = 10),
    MEDIUM_TV(width = 12, height = 24, mines = 40),
    HARD_TV(width = 20, height = 40, mines = 99)
}
