/*
 * Shows a consent popup whose text links to the privacy policy and the user agreement, and reports
 * the user's choice through the confirm callback. The text is built from string resources by
 * appending colored segments. Clickable spans are placed at offsets found by summing the lengths
 * of the segments before them, so the offsets depend on the append order. Back press and outside
 * taps do not close it, so it ends only through its two buttons.
 */
package com.raltazo.jewelry.popup

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.login.TYPE_AGREEMENT
import com.raltazo.jewelry.ui.login.TYPE_PRIVACY
import com.raltazo.jewelry.ui.login.WebViewActivity
import razerdp.basepopup.BasePopupWindow

class AgreementPopupWindow(context: Context, private val confirm: (Int) -> Unit) : BasePopupWindow(context) {

    init {
        setBackPressEnable(false)
        setOutSideDismiss(false)
    }

    init {
        setContentView(R.layout.popup_agreement)
    }

    override fun onViewCreated(contentView: View) {
        findViewById<TextView>(R.id.tvContent).apply {
            val agreementStart = context.getString(R.string.agreement_start)
            val userAgreement = context.getString(R.string.login_user_agreement)
            val and = context.getString(R.string.and)
            val privacyPolicy = context.getString(R.string.login_privacy_policy)
            val agreementEnd = context.getString(R.string.agreement_end)

            // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent
            // highlight color hides the tap highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = ContextCompat.getColor(context, R.color.transparent)

            text = SpannableStringBuilder().apply {
                append(agreementStart, ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // The span covers the policy text just appended, from agreementStart.length to
                // that plus privacyPolicy.length; with lengths 5 and 4 it covers 5 to 9.
                append(privacyPolicy, ForegroundColorSpan(ContextCompat.getColor(context, R.color.YD6)), Spanned.SPAN_INCLUSIVE_EXCLUSIVE).setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.startActivity(context, type = TYPE_PRIVACY)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // Removes the default link underline; the color still comes from the
                        // ForegroundColorSpan.
                        ds.isUnderlineText = false
                    }
                }, agreementStart.length, agreementStart.length + privacyPolicy.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(and, ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // These offsets skip the start, policy and "and" segments, so reordering the
                // appends above would misplace this span.
                append(userAgreement, ForegroundColorSpan(ContextCompat.getColor(context, R.color.YD6)), Spanned.SPAN_INCLUSIVE_EXCLUSIVE).setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.startActivity(context, type = TYPE_AGREEMENT)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, agreementStart.length + privacyPolicy.length + and.length, agreementStart.length + privacyPolicy.length + and.length + userAgreement.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(agreementEnd, ForegroundColorSpan(ContextCompat.getColor(context, R.color.B33)), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }.let { SpannedString(it) }
        }
        findViewById<View>(R.id.btnCancel).setOnClickListener {
            // Cancel reports 0 and confirm reports 1, each before the popup is dismissed.
            confirm(0)
            dismiss()
        }
        findViewById<View>(R.id.btnConfirm).setOnClickListener {
            confirm(1)
            dismiss()
        }
    }

}
