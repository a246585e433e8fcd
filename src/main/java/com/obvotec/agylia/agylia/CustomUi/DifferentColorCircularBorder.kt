package com.obvotec.agylia.agylia.CustomUi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * Draws a ring round the given layout out of coloured arcs, one per addBorderPortion call; later
 * portions are drawn over earlier ones. Degrees run clockwise from the top.
 */
class DifferentColorCircularBorder(private val parentLayout: RelativeLayout) {

    fun addBorderPortion(context: Context, color: Int, startDegree: Int, endDegree: Int) {
        val portion = object : View(context) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 8 * context.resources.displayMetrics.density
                this.color = color
            }

            override fun onDraw(canvas: Canvas) {
                val inset = paint.strokeWidth / 2
                val oval = RectF(inset, inset, width - inset, height - inset)
                canvas.drawArc(oval, startDegree - 90f, (endDegree - startDegree).toFloat(), false, paint)
            }
        }
        parentLayout.addView(portion, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
