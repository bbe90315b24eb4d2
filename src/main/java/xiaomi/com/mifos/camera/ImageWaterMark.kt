/*
 * Draws a multi-line caption onto a copy of a bitmap and saves the result as a JPEG in the app
 * cache. The copy is painted onto a new canvas and a translucent black band of the given height is
 * laid across its bottom. The text lines are then centred vertically inside that band, and the
 * image is written to one fixed file name, so each call overwrites the previous output.
 */
package xiaomi.com.mifos.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream

class ImageWaterMark {
    companion object {
        fun addWatermark(
            context: Context,
            bitmap: Bitmap,
            watermarkText: String,
            waterMarkHeight: Int
        ): File {
            val width = bitmap.width
            val height = bitmap.height

            // Falls back to ARGB_8888 when the source reports no config, because createBitmap
            // needs one.
            val config = bitmap.config ?: Bitmap.Config.ARGB_8888
            val watermarkedBitmap = Bitmap.createBitmap(width, height, config)
            val canvas = Canvas(watermarkedBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            val rectPaint = Paint()
            rectPaint.color = Color.BLACK
            // Alpha 90 of 255 makes the band about 35% opaque, so the photo still shows through.
            rectPaint.alpha = 90
            val top = (height - waterMarkHeight).toFloat()
            canvas.drawRect(
                0f,
                top,
                width.toFloat(),
                height.toFloat(),
                rectPaint
            )

            val textPaint = Paint()
            textPaint.color = Color.WHITE
            textPaint.alpha = 255
            textPaint.textSize = 64f
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.isAntiAlias = true

            val lines = watermarkText.split("\n")
            val lineSpacing = 20f
            val totalHeight = lines.size * (textPaint.descent() - textPaint.ascent()) + (lines.size - 1) * lineSpacing
            var startY = top + (waterMarkHeight - totalHeight) / 2 - textPaint.ascent()

            for (line in lines) {
                canvas.drawText(line, 50f, startY, textPaint)
                startY += (textPaint.descent() - textPaint.ascent()) + lineSpacing
            }

            val file = File(context.cacheDir, "selfie-watermark.jpg")
            FileOutputStream(file).use { out ->
                watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            return file
        }
    }
}
