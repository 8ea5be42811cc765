/*
 * Shows update details in a popup that back presses and outside taps cannot close. setData fills
 * in the version and notes and hides cancel for forced updates. It makes the update button open
 * the download link in a browser, closing the popup only when enforce is "0".
 */
package com.raltazo.jewelry.popup

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.raltazo.common.extension.browser
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Update
import razerdp.basepopup.BasePopupWindow

/**
 *升级弹窗
 */
class UpdatePopupWindow(context: Context) : BasePopupWindow(context) {

    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setContentView(R.layout.popup_update)
    }

    override fun onViewCreated(contentView: View) {
        findViewById<View>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    fun setData(info:Update):UpdatePopupWindow{
        // Cancel is hidden only when enforce is exactly "1". Any other value, including null,
        // leaves it visible.
        findViewById<View>(R.id.btnCancel).visibility = if (info.enforce=="1")View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvVersionName).text = context.getString(R.string.version_format,info.new_version)
        findViewById<TextView>(R.id.tvContent).text = info.content
        findViewById<View>(R.id.btnUpdate).setOnClickListener {
            // Clicks do nothing when the URL is missing or does not begin with "http"; "https"
            // links pass this check.
            if (info.download_url.isNullOrEmpty()||!info.download_url.startsWith("http"))return@setOnClickListener
            context.startActivity(Intent().browser(info.download_url))
            // For "1" or any other value, the popup stays open after the browser launches.
            if  (info.enforce == "0") dismiss()
        }
        return this
    }
}
