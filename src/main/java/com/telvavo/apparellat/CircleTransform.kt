/*
 * Picasso transformation that crops a bitmap to its centred square and draws it as a circle inside
 * a solid ring of the given colour. The radius parameter is the ring's width in pixels, not the
 * circle's radius.
 */
package com.telvavo.apparellat

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleTransform(val radius: Int = 5, val color: Int = Color.WHITE): Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // The crop is centred. For a 200x100 source, size is 100, x is 50 and y is 0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        if (squaredBitmap != source) {
            source.recycle()
        }
        val bitmap = Bitmap.createBitmap(size, size, source.config)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f

        val paint_border = Paint()
        paint_border.color = color
        paint_border.isAntiAlias = true

        // The full circle is drawn in the border colour first. The image circle, shrunk by radius,
        // is drawn on top, leaving a ring radius pixels wide.
        canvas.drawCircle(r, r, r, paint_border)
        canvas.drawCircle(r, r, r - radius, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    override fun key(): String {
        // Picasso uses this key to tell cached transformed images apart.
        return "circle"
    }
}
