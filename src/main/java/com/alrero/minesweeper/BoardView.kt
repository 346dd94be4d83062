/*
 * Draws a GameBoard into a GridLayout. addGame sizes the grid, adds one ImageView per cell wired
 * to the view model, then draws the board once. Every click or long click changes the board
 * through the view model and redraws every tile with updateBoard, which picks each image from the
 * tile's state.
 */
package com.alrero.minesweeper

import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import app.grid.GridCell
import com.alrero.minesweeper.Tile.TileState

/**
 * Adds [ImageView]s in place of [Tile]s, using the values of [GameViewModel].
 * The [GameViewModel.rows] and [GameViewModel.columns] are used to set the [rowCount]
 * and [columnCount] respectively.
 */
fun GridLayout.addGame(viewModel: GameViewModel) {
    rowCount = viewModel.rows
    columnCount = viewModel.columns

    // Views are added in the row-major order of cells, and updateBoard relies on that order when
    // it pairs tiles with children.
    viewModel.cells.forEach {
        val params =
            GridLayout.LayoutParams(GridLayout.spec(it.row), GridLayout.spec(it.col))
        val view = createView(viewModel, it)
        addView(view, params)
    }

    // The first draw runs before any click, so the views start out showing the board's current
    // state.
    updateBoard(viewModel.board)
}

/**
 * Convenience method for getting a list of the view's child [View] elements. Makes iterating
 * through the [View]s for layout purposes easier.
 */
fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

/**
 * Creates an [ImageView] for [item] with a square frame as background. A click reveals the
 * tile, a long click toggles its flag.
 */
fun GridLayout.createView(viewModel: GameViewModel, item: GridCell<Tile>): View {
    val view = ImageView(context)

    view.apply {
        setBackgroundResource(R.drawable.frame_square)
        // setPadding takes pixels, so this inset does not scale with screen density.
        setPadding(5, 5, 5, 5)
        // requestFocus only succeeds on a focusable view, so this is what lets a tile take key
        // focus.
        isFocusable = true

        // Returning true consumes the long click, so the click listener does not also reveal the
        // tile.
        setOnLongClickListener {
            viewModel.toggleFlag(item.row, item.col)
            updateBoard(viewModel.board)
            true
        }

        setOnClickListener {
            // One reveal may open many tiles through the flood fill in GameBoard.reveal, so the
            // whole board is redrawn, not just this view.
            viewModel.revealTile(item.row, item.col)
            updateBoard(viewModel.board)
        }
    }

    return view
}

/**
 * Sets each child's image from the tile at the same position. It only reads the board and never
 * changes it.
 */
fun GridLayout.updateBoard(game: GameBoard) {

    // Tiles and views are paired by position and zip stops at the shorter list, so any extra
    // children or tiles are skipped silently.
    game.grid.flatten().zip(children()) {
        tile: GridCell<Tile>, view: View ->

        val imageResId = when (tile.value.state) {
            TileState.HIDDEN -> R.drawable.ic_frame_square
            // A NUMBERED tile with zero adjacent mines gets the blank image. The when must name
            // every TileState, so a new state needs a branch here.
            TileState.NUMBERED -> numberImageRes(tile.value.adjacentMines)
            TileState.FLAGGED -> R.drawable.ic_flag_red
            TileState.MINE -> R.drawable.ic_mine_red
        }

        // The cast holds because addGame adds only views from createView.
        view as ImageView
        view.setImageResource(imageResId)
    }
}

/**
 * Any count outside 1..8, including 0, shows the blank image.
 */
fun numberImageRes(numberAdjacent: Int): Int =
    when (numberAdjacent) {
        1 -> R.drawable.ic_number_one
        2 -> R.drawable.ic_number_two
        3 -> R.drawable.ic_number_three
        4 -> R.drawable.ic_number_four
        5 -> R.drawable.ic_number_five
        6 -> R.drawable.ic_number_six
        7 -> R.drawable.ic_number_seven
        8 -> R.drawable.ic_number_eight
        else -> R.drawable.ic_number_blank
    }
