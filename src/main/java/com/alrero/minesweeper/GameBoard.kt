/*
 * Holds the game rules over a grid that subclasses supply. A reveal first calls generate, then
 * floods outward from empty tiles, and updateStatus settles the result once. Subclasses change
 * tile state through the protected toggleFlag, markMine and reveal hooks and may call
 * updateStatus. totalMines must not exceed the number of cells, because choose slices that many
 * shuffled cells.
 */
package com.alrero.minesweeper

import app.grid.GridCell
import app.grid.choose
import com.alrero.minesweeper.Tile.TileState

/**
 * The rules of the game. Subclasses hold the [grid] and store each change to a tile.
 *
 * @property totalMines the number of mines that [generate] lays
 */
abstract class GameBoard(
    val rows: Int,
    val columns: Int,
    val totalMines: Int,
    showMines: Boolean,
    currentInputMode: InputMode
) {
    enum class InputMode { FLAGGING }

    enum class GameResult { PLAYING, WON, LOST }

    typealias GameEvent = GameResult

    abstract val grid: List<List<GridCell<Tile>>>

    /** Told once, when [updateStatus] decides the game. */
    var listener: ((GameEvent) -> Unit)? = null

    private var decided = GameResult.PLAYING
    val result: GameResult
        get() = decided

    var isGenerated = false
        private set

    protected abstract fun toggleFlag(hiddenTile: GridCell<Tile>)

    protected abstract fun markMine(tile: GridCell<Tile>)

    protected abstract fun GridCell<Tile>.reveal()

    private val cells: List<GridCell<Tile>>
        get() = grid.flatten()

    fun setResult(result: GameResult) {
        // setResult goes around updateStatus, so a result set here raises no listener event.
        decided = result
    }

    /**
     * Lays exactly [totalMines] mines on random tiles and counts each tile's adjacent mines.
     */
    fun generate() {
        (cells choose totalMines).forEach { markMine(it) }
        // Counting runs only after every mine is laid, so each count sees the final layout. A
        // mine's own count is filled in too.
        cells.forEach { cell -> cell.value.adjacentMines = cell.getNeighbors(grid).count { it.value.isMine } }
        isGenerated = true
    }

    /**
     * Reveals a hidden, unflagged tile; an empty one opens its neighbours in turn. The first reveal
     * lays the mines.
     */
    fun reveal(row: Int, col: Int) {
        // choose picks from all cells, so the first tile revealed can itself get a mine.
        if (!isGenerated) generate()
        val cell = grid[row][col]
        // Revealed and flagged tiles stop here. This also ends the flood fill, since each tile
        // opens at most once.
        if (cell.value.state != TileState.HIDDEN) return
        cell.reveal()
        if (cell.value.isEmpty) cell.getNeighbors(grid).forEach { reveal(it.row, it.col) }
    }

    /** Reveals one random hidden tile that is no mine, if any is left. */
    fun revealSafeTile() {
        cells.filter { it.value.state == TileState.HIDDEN && !it.value.isMine }
            .randomOrNull()?.let { reveal(it.row, it.col) }
    }

    /** Only hidden tiles take or lose a flag. */
    fun toggleFlag(row: Int, col: Int) {
        val cell = grid[row][col]
        if (!cell.value.isRevealed) toggleFlag(cell)
    }

    fun revealAll() {
        cells.forEach { it.reveal() }
    }

    /** The mines that no flag marks. */
    fun minesRemaining(): Int = cells.count { it.value.isMine && !it.value.isFlagged }

    /**
     * Decides LOST once a mine is revealed and WON once every safe tile is, and tells [listener].
     * A decided result stays.
     */
    protected fun updateStatus() {
        if (decided != GameResult.PLAYING) return
        decided = when {
            // LOST is tested first, so a board with a revealed mine never counts as won.
            cells.any { it.value.isMine && it.value.isRevealed } -> GameResult.LOST
            cells.all { it.value.isMine || it.value.isRevealed } -> GameResult.WON
            else -> return
        }
        listener?.invoke(decided)
    }
}
