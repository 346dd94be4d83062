/*
 * Holds one board cell with its position and finds its up to eight neighbours in a board of rows,
 * using offset pairs from cartesianProduct and the bounds check.
 */
package app.grid

data class GridCell<T>(val row: Int, val col: Int, val value: T) {
    // All eight surrounding offsets (the origin itself excluded)
    private val neighborOffsets = listOf(0, 1, -1).cartesianProduct(listOf(0, 1, -1)) - setOf(Pair(0, 0))

    /**
     * Requires a non-empty grid; the column range is taken from the first row only.
     */
    fun <U> isInBounds(grid: Collection<Collection<U>>, row: Int, col: Int) = (row in grid.indices) && (col in grid.first().indices)

    /**
     * Off-board offsets are dropped, so corner cells get three neighbors and edge cells five.
     */
    fun getNeighbors(board: List<List<GridCell<T>>>) = neighborOffsets.filter { (offX, offY) ->
        isInBounds(board, row + offX, col + offY)
    }.map {
        // offX moves the row and offY the column, and the filter above has already checked both
        // against the board.
        val (offX, offY) = it
        board[row + offX][col + offY]
    }
}
