// Stand-in for the top.defaults ColorPicker library (not served): a hue/saturation wheel (hue by angle, saturation by
// distance from the centre) with a selector ring; a touch picks the colour under it.
package top.defaults.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class ColorWheelView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val selectorRadius = 8 * density
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val saturationPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.WHITE
    }
    private val observers = mutableListOf<ColorObserver>()
    /** Hue (0..360) and saturation (0..1) of the current colour; value is always 1. */
    private var hue = 0f
    private var saturation = 0f

    val color: Int get() = Color.HSVToColor(floatArrayOf(hue, saturation, 1f))

    private val centerX get() = width / 2f
    private val centerY get() = height / 2f
    private val radius get() = min(width, height) / 2f - selectorRadius

    fun enable() {
        isEnabled = true
        alpha = 1f
    }

    fun disable() {
        isEnabled = false
        alpha = 0.4f
    }

    internal fun subscribe(observer: ColorObserver) {
        observers.add(observer)
    }

    internal fun setColor(color: Int) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hue = hsv[0]
        saturation = hsv[1]
        invalidate()
        notifyObservers(fromUser = false, shouldPropagate = false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (radius <= 0) return
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf((360f - it * 60f) % 360f, 1f, 1f)) }
        // SweepGradient runs clockwise on screen, hue counter-clockwise as in touch angles (y up).
        huePaint.shader = SweepGradient(centerX, centerY, hues, null)
        saturationPaint.shader = RadialGradient(centerX, centerY, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (radius <= 0) return
        canvas.drawCircle(centerX, centerY, radius, huePaint)
        canvas.drawCircle(centerX, centerY, radius, saturationPaint)
        val angle = Math.toRadians(hue.toDouble())
        val x = centerX + (cos(angle) * saturation * radius).toFloat()
        val y = centerY - (sin(angle) * saturation * radius).toFloat()
        canvas.drawCircle(x, y, selectorRadius, selectorPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || radius <= 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
                val dx = event.x - centerX
                val dy = centerY - event.y
                var degrees = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                if (degrees < 0) degrees += 360f
                hue = degrees
                saturation = min(1f, hypot(dx, dy) / radius)
                invalidate()
                notifyObservers(fromUser = true, shouldPropagate = event.actionMasked == MotionEvent.ACTION_UP)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun notifyObservers(fromUser: Boolean, shouldPropagate: Boolean) {
        val c = color
        observers.forEach { it.onColor(c, fromUser, shouldPropagate) }
    }
}
