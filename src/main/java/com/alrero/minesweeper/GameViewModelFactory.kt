package com.alrero.minesweeper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A factory to instantiate a [ViewModel] that requires constructor parameters.
 *
 * @property rows Rows of [GameBoard]
 * @property columns Columns of [GameBoard]
 * @property mines Number of mines of [GameBoard]
 */

class GameViewModelFactory(
    private val rows: Int,
    private val columns: Int,
    private val mines: Int
): ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a GameViewModel is always built. The unchecked cast holds only
     * when a GameViewModel or one of its supertypes is requested.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return GameViewModel(rows, columns, mines) as T
    }
}
