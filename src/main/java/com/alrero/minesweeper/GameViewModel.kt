/*
 * Wraps a MinefieldGame board for the UI and exposes its cells as one flat list. Events the board
 * reports are forwarded into observable LiveData. After each reveal or flag toggle, it
 * recalculates the remaining-mine count and the board result, so callers observe the LiveData and
 * call revealTile or toggleFlag.
 */
package com.alrero.minesweeper

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.grid.GridCell

/**
 * Interface between [GameBoard] and application.
 *
 * @property cells all the cells of the board
 */
class GameViewModel(rows: Int, columns: Int, mines: Int) : ViewModel() {

    val board: GameBoard = MinefieldGame(rows, columns, mines)
    val rows = board.rows
    val columns = board.columns
    /**
     * The list is flattened row by row, so the cell at (row, col) sits at index row * columns +
     * col; with 11 columns, (1, 2) is index 13.
     */
    val cells: List<GridCell<Tile>> = board.grid.flatten()

    private val events = MutableLiveData<GameBoard.GameEvent>()
    private val remainingMines = MutableLiveData<Int>()
    private val status = MutableLiveData<GameBoard.GameEvent>()

    init {
        // The listener sets LiveData.value directly, so board events must arrive on the main
        // thread.
        board.listener = { event ->
            eventsLive.value = event
        }

        val cellList = ArrayList<MutableLiveData<Tile.TileState>>(cells.size)

        for (cell in cells) {
            cellList += MutableLiveData<Tile.TileState>().apply {
                value = cell.value.state
            }
        }
    }

    val remainingMinesLive: MutableLiveData<Int>
        get() = remainingMines

    val eventsLive: MutableLiveData<GameBoard.GameEvent>
        get() = events

    fun revealTile(row: Int, col: Int) {
        board.reveal(row, col)
        refresh()
    }

    fun toggleFlag(row: Int, col: Int) {
        board.toggleFlag(row, col)
        refresh()
    }

    /**
     * Returns the number of *mines remaining* on the game board as determined via the number
     * of *flagged tiles*.
     */
    private fun countRemainingMines(): Int =
        board.totalMines - cells.count { it.value.isFlagged }

    fun refresh() {
        // Flags are not checked against real mines, so with 10 mines and 12 flags this shows -2.
        remainingMines.value = countRemainingMines()
        status.value = board.result
    }
}
