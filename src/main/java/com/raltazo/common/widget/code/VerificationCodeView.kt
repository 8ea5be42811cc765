package com.raltazo.common.widget.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged
import kotlin.math.min

/**
 * 验证码输入框：6 个方框，每个方框显示一个字符，输入满 6 位时回调 onComplete
 */
class VerificationCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    interface OnCodeFinishListener {
        //输入内容改变
        fun onTextChange(view: View, content: String?)

        //输入完成
        fun onComplete(view: View, content: String?)
    }

    private val codeLength = 6
    private val density = resources.displayMetrics.density
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    private val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val boxRect = RectF()
    private var listener: OnCodeFinishListener? = null

    init {
        filters = arrayOf(InputFilter.LengthFilter(codeLength))
        background = null
        isCursorVisible = false
        minHeight = (44 * density).toInt()
        doAfterTextChanged {
            val content = it?.toString()
            listener?.onTextChange(this, content)
            if (content?.length == codeLength) listener?.onComplete(this, content)
            invalidate()
        }
    }

    fun setOnCodeFinishListener(listener: OnCodeFinishListener) {
        this.listener = listener
    }

    //当前输入的内容
    fun getResult(): String = text?.toString() ?: ""

    /**
     * 填入内容，editable 为 false 时只显示不可编辑
     */
    fun setInput(content: String?, editable: Boolean) {
        setText(content)
        isEnabled = editable
        if (editable) setSelection(text?.length ?: 0)
    }

    /**
     * 不绘制 EditText 自身的文字和光标，只绘制方框与其中的字符
     */
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        val content = getResult()
        val gap = 8 * density
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        val size = min((contentWidth - gap * (codeLength - 1)) / codeLength, contentHeight)
        val startX = paddingLeft + (contentWidth - size * codeLength - gap * (codeLength - 1)) / 2
        val top = paddingTop + (contentHeight - size) / 2
        val half = boxPaint.strokeWidth / 2
        codePaint.textSize = textSize
        codePaint.color = currentTextColor
        val baseline = top + size / 2 - (codePaint.descent() + codePaint.ascent()) / 2
        for (i in 0 until codeLength) {
            val left = startX + i * (size + gap)
            // 下一个待输入的方框高亮
            boxPaint.color = if (i == content.length && isEnabled) currentTextColor else Color.LTGRAY
            boxRect.set(left + half, top + half, left + size - half, top + size - half)
            canvas.drawRoundRect(boxRect, 4 * density, 4 * density, boxPaint)
            if (i < content.length) canvas.drawText(content[i].toString(), left + size / 2, baseline, codePaint)
        }
        canvas.restore()
    }
}
