package com.seltanex.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.seltanex.app.R
import java.util.Locale

/**
 * Gauge busur sederhana untuk satu PID: label, nilai dengan desimal dan satuan ("—" selama belum
 * ada sampel), dan busur yang menunjukkan posisi nilai antara minimum dan maksimum.
 */
class GaugeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var label = ""
    private var unit = ""
    private var minValue = 0.0
    private var maxValue = 100.0
    private var decimals = 0
    private var value: Double? = null

    private val density = resources.displayMetrics.density
    private val stroke = 8 * density
    private val arcRect = RectF()

    private fun paint(color: Int, sizeSp: Float = 0f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = ContextCompat.getColor(context, color)
        if (sizeSp > 0f) { textSize = sizeSp * density; textAlign = Paint.Align.CENTER }
        else { style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND }
    }
    private val trackPaint = paint(R.color.border)
    private val arcPaint = paint(R.color.accent)
    private val valuePaint = paint(R.color.text_primary, 20f)
    private val labelPaint = paint(R.color.text_secondary, 12f)

    fun setLabel(v: String) { label = v; refresh() }
    fun setUnit(v: String) { unit = v; refresh() }
    fun setMinValue(v: Double) { minValue = v; refresh() }
    fun setMaxValue(v: Double) { maxValue = v; refresh() }
    fun setDecimals(v: Int) { decimals = v; refresh() }
    fun setValue(v: Double?) { value = v; refresh() }

    /** Teks nilai seperti yang digambar, mis. "1726 rpm"; satuan kosong tidak menyisakan spasi. */
    private fun valueText(): String = value?.let {
        String.format(Locale.getDefault(), "%.${decimals}f %s", it, unit).trim()
    } ?: "—"

    // Teks yang sama juga jadi contentDescription, supaya pembaca layar ikut membacanya.
    private fun refresh() {
        contentDescription = "$label ${valueText()}"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height - labelPaint.textSize.toInt()).toFloat()
        val left = (width - size) / 2f
        arcRect.set(left + stroke, stroke, left + size - stroke, size - stroke)
        // Busur 240° dari kiri bawah ke kanan bawah; nilai di luar rentang dipotong ke ujungnya.
        canvas.drawArc(arcRect, 150f, 240f, false, trackPaint)
        val v = value
        if (v != null && maxValue > minValue) {
            val frac = ((v - minValue) / (maxValue - minValue)).coerceIn(0.0, 1.0)
            canvas.drawArc(arcRect, 150f, (240 * frac).toFloat(), false, arcPaint)
        }
        canvas.drawText(valueText(), width / 2f, arcRect.centerY() + valuePaint.textSize / 3f, valuePaint)
        canvas.drawText(label, width / 2f, height - labelPaint.descent(), labelPaint)
    }
}
