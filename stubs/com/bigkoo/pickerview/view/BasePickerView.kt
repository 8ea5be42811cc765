// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.BasePickerView (library not served here): a dialog at
// the bottom of the screen with a title bar (cancel, title, confirm) over a row of NumberPicker columns.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.contrarywind.interfaces.IPickerViewData

abstract class BasePickerView(protected val context: Context) {
    internal var titleText: String? = null
    internal var titleColor = Color.BLACK
    internal var titleBgColor = Color.WHITE
    internal var titleSize = 18
    private var dialog: Dialog? = null

    /** Adds this picker's columns to [columns] and fills them. */
    protected abstract fun addColumns(columns: LinearLayout)

    /** Calls the listener with what the columns show; [submit] is the confirm button. */
    protected abstract fun returnData(submit: View)

    fun show() {
        val density = context.resources.displayMetrics.density
        val pad = (12 * density).toInt()
        // This stub always uses a Dialog; the library, unless built with isDialog(true), adds its
        // view to the activity's decor view instead.
        val dialog = Dialog(context)
        val cancel = TextView(context).apply {
            text = "取消"
            setPadding(pad, pad, pad, pad)
            setOnClickListener { dismiss() }
        }
        val submit = TextView(context).apply {
            text = "确定"
            setPadding(pad, pad, pad, pad)
            setOnClickListener { returnData(it); dismiss() }
        }
        val title = TextView(context).apply {
            text = titleText
            textSize = titleSize.toFloat()
            setTextColor(titleColor)
            gravity = Gravity.CENTER
        }
        val bar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(titleBgColor)
            addView(cancel)
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(submit)
        }
        val columns = LinearLayout(context).apply { setPadding(pad, 0, pad, pad) }
        addColumns(columns)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar)
            addView(columns)
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.run {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
        this.dialog = dialog
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /** A new column, sharing the row's width equally with the others. */
    protected fun column(columns: LinearLayout): NumberPicker = NumberPicker(context).also {
        it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        columns.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Shows [items] in [picker], its first item selected (an empty list shows one blank row). */
    protected fun setItems(picker: NumberPicker, items: List<Any?>) {
        picker.displayedValues = null
        picker.minValue = 0
        picker.maxValue = maxOf(items.size - 1, 0)
        picker.displayedValues = if (items.isEmpty()) arrayOf("")
        else items.map { (it as? IPickerViewData)?.getPickerViewText() ?: it.toString() }.toTypedArray()
        picker.value = 0
        picker.wrapSelectorWheel = false
    }
}
