package cz.jalmevel.cityguide.kotlin_utils

import android.graphics.Bitmap

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap

import cz.jalmevel.et_kutils.appContext

/**
 * Cuts the drawable [bitmapRes] into a [columns] x [rows] grid, one piece per dashboard tile.
 * Pieces at the right and bottom edge take the pixels left over by the integer division.
 */
class BackgroundImageCut(bitmapRes: Int, private val columns: Int, private val rows: Int) {

    /**
     * Loaded and rasterised once, when the object is built; a missing resource leaves it null and
     * every piece null.
     */
    private val source: Bitmap? = AppCompatResources.getDrawable(appContext, bitmapRes)?.let { drawable ->
        // A drawable without its own size (a colour or shape) is drawn at one pixel per piece.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: columns
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: rows
        drawable.toBitmap(width, height)
    }

    /**
     * The piece at [column], [row] (from 0), or null when the drawable is missing or the cell lies
     * outside the grid.
     */
    fun get(column: Int, row: Int): Bitmap? {
        val bitmap = source ?: return null
        if (column !in 0 until columns || row !in 0 until rows) return null
        val pieceWidth = bitmap.width / columns
        val pieceHeight = bitmap.height / rows
        // A bitmap narrower than columns or lower than rows gives zero-sized pieces, which
        // createBitmap rejects.
        if (pieceWidth == 0 || pieceHeight == 0) return null
        val x = column * pieceWidth
        val y = row * pieceHeight
        // The last column takes the remainder: width 1000 in 3 columns gives pieces of 333, and
        // the last one is 334 wide from x 666.
        val width = if (column == columns - 1) bitmap.width - x else pieceWidth
        val height = if (row == rows - 1) bitmap.height - y else pieceHeight
        return Bitmap.createBitmap(bitmap, x, y, width, height)
    }
}
