package com.alrero.minesweeper

/**
 * The value held by a cell of the board.
 *
 * @property isMine is the tile a mine
 * @property adjacentMines the number of mines adjacent to the tile
 * @property isFlagged symbol marking suspected mine
 * @property isRevealed whether or not the tile has been revealed
 *
 * @property state The status of the tile.
 */
open class Tile {
    private var mine = false
    /**
     * Stays 0 until set from outside. Values outside 1..8 render as the blank image.
     */
    var adjacentMines = 0
    private var flagged = false
    private var revealed = false

    /**
     * Returns true if [Tile] is a mine.
     * @return is the tile a mine
     */
    val isMine: Boolean
        get() = mine

    fun setMine() {
        mine = true
    }

    fun clearMine() {
        mine = false
    }

    /**
     * Returns true if the [Tile] is flagged.
     * @return whether the tile is flagged as suspected
     */
    val isFlagged: Boolean
        get() = flagged

    /**
     * @return whether the tile has been revealed
     */
    val isRevealed: Boolean
        get() = revealed

    /**
     * Returns true if the [Tile] is neither a mine or adjacent to any mines.
     * @return whether the tile is neither a mine or adjacent to any mines
     */
    val isEmpty: Boolean
        get() = !mine && adjacentMines == 0

    /**
     * Revealing takes priority over flagging, so a revealed tile reports MINE or NUMBERED even if
     * it is still flagged. The four cases cover every combination, so the else branch is never
     * reached.
     */
    val state: TileState
        get() =
            when {
                revealed && mine -> TileState.MINE
                // NUMBERED includes revealed empty tiles, which have adjacentMines of 0.
                revealed && !mine -> TileState.NUMBERED
                !revealed && flagged -> TileState.FLAGGED
                !revealed && !flagged -> TileState.HIDDEN
                else -> error("Unknown state")
            }

    /**
     * Revealing twice leaves the tile unchanged. The flag is not cleared.
     */
    fun reveal() {
        if (revealed) return
        revealed = true
    }

    /**
     * Marks the [Tile] with a flag according to whether or not it has been already flagged.
     */
    fun toggleFlag() {
        // Revealed tiles are not checked here, so their flag changes but state never shows it.
        flagged = !flagged
    }

    /**
     * A numbered tile prints its count, so a revealed empty tile prints "0".
     */
    override fun toString(): String =
        with(state) {
            when (this) {
                TileState.MINE ->
                    "MINE"
                TileState.HIDDEN ->
                    "HIDDEN"
                TileState.FLAGGED ->
                    "FLAGGED"
                TileState.NUMBERED ->
                    adjacentMines.toString()
            }
        }

    enum class TileState {
        HIDDEN,
        FLAGGED,
        MINE,
        NUMBERED
    }
}
