package com.alrero.minesweeper

import app.grid.GridCell

/**
 * Subclass of [GameBoard] where the internal data structure is a 2D matrix of [Tile].
 * Changing a tile replaces its [GridCell] in the grid with a copy.
 */
class MinefieldGame(
    rows: Int,
    columns: Int,
    mines: Int,
    showMines: Boolean = false,
    currentInputMode: GameBoard.InputMode = GameBoard.InputMode.FLAGGING
) : GameBoard(rows, columns, mines, showMines, currentInputMode) {

    /**
     * Property needed to be overridden by subclasses.
     */
    override val grid: List<List<GridCell<Tile>>>

    /**
     * updateStatus runs after the flag changes, so it sees the new state.
     */
    override fun toggleFlag(hiddenTile: GridCell<Tile>) {
        updateTile(hiddenTile) { toggleFlag() }
        updateStatus()
    }

    /**
     * Only places the mine. Unlike the other updates, this does not call updateStatus.
     */
    override fun markMine(tile: GridCell<Tile>) {
        updateTile(tile) { setMine() }
    }

    override fun GridCell<Tile>.reveal() {
        updateTile(this) { reveal() }
        updateStatus()
    }

    /**
     * Applies [action] to the tile's value and stores a copy of the cell in the grid.
     */
    private fun updateTile(tile: GridCell<Tile>, action: Tile.() -> Unit) {
        (grid[tile.row] as MutableList<GridCell<Tile>>)[tile.col] =
            tile.copy(value = tile.value.apply(action))
    }

    /**
     * Every cell starts as a fresh Tile with no mine, flag or reveal. updateTile later writes into
     * these rows through a MutableList cast.
     */
    init {
        grid = List(rows) { row ->
            List(columns) { col ->
                GridCell(row, col, Tile())
            }
        }
    }
}
