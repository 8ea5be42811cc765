/*
 * Blocking loading popup that back press and outside taps cannot close, with optional text shown
 * above its layout.
 */
package com.raltazo.jewelry.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.raltazo.jewelry.R
import razerdp.basepopup.BasePopupWindow

/**
 * 加载弹窗，显示时阻止用户操作
 */
class LoadingProgress(context: Context?) :
    BasePopupWindow(context) {

    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setOutSideTouchable(false)
    }

    init {
        setContentView(R.layout.popup_loading)
    }

    fun show(content: String? = null) {
        findViewById<TextView>(R.id.tvContent).apply {
            text = content
            // Null or blank content hides the text view, so show() with no argument displays no
            // text.
            isVisible = !content.isNullOrBlank()
        }
        // Calling show while the popup is already visible only updates the text.
        if (!isShowing) showPopupWindow()
    }
}
