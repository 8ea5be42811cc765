/*
 * Shows a rule page in a WebView built in code and placed in the layout's container. Back presses
 * and outside taps do not dismiss it. With countdown true, showPopupWindow(countdown) disables the
 * confirm button for five seconds, updating its label on each tick. It then wires the button to
 * run onConfirm and dismiss. Dismissing cancels the timer, and teardown destroys the WebView.
 * loadUrl does nothing until onViewCreated has created the WebView.
 */
package com.raltazo.jewelry.popup

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import com.raltazo.common.extension.init
import com.raltazo.jewelry.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

class RulePopupWindow(context: Context, private val onConfirm: () -> Unit) : BasePopupWindow(context) {

    private var timer: CountDownTimer? = null
    private var btnConfirm: Button? = null
    private var webView: WebView? = null

    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
    }

    override fun onCreateShowAnimation(): Animation =
        AnimationHelper.asAnimation().withTranslation(TranslationConfig().fromY(1.0F).toY(0F)).toShow()

    override fun onCreateDismissAnimation(): Animation =
        AnimationHelper.asAnimation().withTranslation(TranslationConfig().fromY(0F).toY(1.0F)).toShow()

    override fun onViewCreated(contentView: View) {
        btnConfirm = findViewById(R.id.btnReadRule)
        container = findViewById(R.id.container)
        webView = WebView(context)
        webView?.init()
        webView?.settings?.useWideViewPort=true
        // A zoom of 200 draws the page text at twice its normal size.
        webView?.settings?.textZoom=200
        container?.addView(webView,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * countdown 为 true 时倒计时 5 秒后才可确认
     */
    fun showPopupWindow(countdown:Boolean){
        showPopupWindow()
        if (!countdown) return
        // Cancelling the previous timer keeps a repeated show from running two timers against the
        // same button.
        timer?.cancel()
        timer = object : CountDownTimer(5000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 4999 ms remaining shows 4, and the first tick
                // near 5000 ms shows 5.
                val time = millisUntilFinished/1000
                btnConfirm?.text = context.getString(R.string.rule_read_format,time)
                btnConfirm?.isEnabled = false
            }

            // Only when the five seconds end is the button re-enabled, with the plain read hint.
            override fun onFinish() {
                btnConfirm?.text = context.getString(R.string.rule_read_hint)
                btnConfirm?.isEnabled = true
            }
        }
        timer?.start()
        btnConfirm?.setOnClickListener {
            onConfirm()
            dismiss()
        }
    }

    private  var container: FrameLayout? =null

    // Set after container is initialised, so the value onViewCreated gives it is not reset.
    init {
        setContentView(R.layout.popup_rule)
    }

    override fun dismiss() {
        // Stopping the timer here stops it changing the button's text and state after the popup is
        // gone.
        timer?.cancel()
        super.dismiss()
    }

    override fun onDestroy() {
        // Loading stops and the WebView is detached and destroyed before the popup is torn down.
        webView?.stopLoading()
        container?.removeAllViews()
        webView?.destroy()
        super.onDestroy()
    }

    fun loadUrl(url:String){
        webView?.loadUrl(url)
    }
}
