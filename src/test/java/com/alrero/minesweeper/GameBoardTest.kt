/*
 * Unit tests of GameBoard's rules on MinefieldGame boards built directly, with the mines laid by
 * board() and every decided result recorded in events. JUnit creates a fresh instance per test, so
 * events starts empty each time.
 */
package com.alrero.minesweeper

import com.alrero.minesweeper.GameBoard.GameResult
import com.alrero.minesweeper.Tile.TileState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GameBoardTest {
    private val events = mutableListOf<GameResult>()

    /** A board whose mines are laid, and whose events are recorded. */
    private fun board(rows: Int, columns: Int, mines: Int) =
        MinefieldGame(rows, columns, mines).apply { listener = { events += it }; generate() }

    private val GameBoard.tiles get() = grid.flatten()

    @Test
    fun generateLaysExactMinesAndCountsNeighbours() {
        val board = board(3, 3, 8)
        assertEquals(8, board.tiles.count { it.value.isMine })
        val safe = board.tiles.single { !it.value.isMine }
        // corner 3, edge 5, centre 8
        val expected = (if (safe.row == 1) 3 else 2) * (if (safe.col == 1) 3 else 2) - 1
        assertEquals(expected, safe.value.adjacentMines)
    }

    @Test
    fun emptyTileOpensNeighboursAndWinsOnce() {
        val board = board(5, 5, 1)
        // One mine among 25 tiles always leaves tiles with no adjacent mine, so an empty one
        // exists.
        val empty = board.tiles.first { it.value.isEmpty }
        board.reveal(empty.row, empty.col)
        val opened = board.tiles.filter { it.value.isRevealed && it.value.isEmpty }
        assertTrue(opened.size > 1)
        assertTrue(opened.all { cell -> cell.getNeighbors(board.grid).all { it.value.isRevealed } })
        board.tiles.filter { !it.value.isMine }.forEach { board.reveal(it.row, it.col) }
        assertEquals(GameResult.WON, board.result)
        // revealAll after a win adds no event, since a decided result stays.
        board.revealAll()
        assertEquals(listOf(GameResult.WON), events)
    }

    @Test
    fun revealedMineLosesAndDecidedResultStays() {
        val board = board(5, 5, 1)
        val mine = board.tiles.single { it.value.isMine }
        board.reveal(mine.row, mine.col)
        assertEquals(GameResult.LOST, board.result)
        val gaveUp = board(4, 4, 2)
        // setResult sets LOST without an event, so events still holds only the first board's LOST.
        gaveUp.setResult(GameResult.LOST)
        gaveUp.revealAll()
        assertEquals(GameResult.LOST, gaveUp.result)
        assertEquals(listOf(GameResult.LOST), events)
    }

    @Test
    fun flagsGoOnHiddenTilesOnly() {
        val board = board(5, 5, 1)
        val mine = board.tiles.single { it.value.isMine }
        // A neighbour of the only mine counts 1, so revealing it opens just that tile.
        val numbered = mine.getNeighbors(board.grid).first()
        board.reveal(numbered.row, numbered.col)
        board.toggleFlag(numbered.row, numbered.col)
        assertFalse(numbered.value.isFlagged)
        board.toggleFlag(mine.row, mine.col)
        // Revealing a flagged mine does nothing, so the game is not lost.
        board.reveal(mine.row, mine.col)
        assertEquals(TileState.FLAGGED, mine.value.state)
        assertEquals(0, board.minesRemaining())
    }
}
