/*
 * Shows web content in two modes. TYPE_URL loads the given URL and titles the screen from the
 * page. The agreement and privacy types load the bundled local.html, set a fixed title and ask
 * LoginViewModel for the text. When that text arrives on agreementLiveData or privacyLiveData, it
 * is passed into the page through a callJS call. The companion startActivity packs type and URL
 * into the intent, and initUI reads them back.
 */
package com.raltazo.jewelry.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.init
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_web_view.*
import org.json.JSONObject

/**
 * These values travel in the "EXTRA_KEY" extra and select both the load path in initUI and the
 * request in initData.
 */
const val TYPE_URL = 0      //type 普通url
const val TYPE_AGREEMENT = 1    //type 用户协议
const val TYPE_PRIVACY = 2  //type 隐私政策

/**
 * 1.显示html
 * 2.显示网页
 */
class WebViewActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_web_view) {

    companion object {
        fun startActivity(context: Context, type: Int = TYPE_URL, url: String = "file:///android_asset/local/local.html") {
            val intent = Intent(context, WebViewActivity::class.java).singleTop()
                .putExtra("EXTRA_KEY", type).putExtra("EXTRA_KEY_SECOND", url)
            // newTask() is applied only for non-Activity contexts, because Android needs a new
            // task to start an activity from outside one.
            if (context !is Activity) intent.newTask()
            context.startActivity(intent)
        }
    }

    private var type = TYPE_URL
    /**
     * Built on first use in initUI with applicationContext rather than the activity.
     */
    private val webView by lazy { WebView(applicationContext) }
    /**
     * The initial value is overwritten in initUI and becomes null if the extra is missing.
     */
    private var url: String? = "file:///android_asset/local/local.html"

    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        type = intent.getIntExtra("EXTRA_KEY", TYPE_URL)
        // If the extra is absent, url is null and the run block below loads nothing.
        url = intent?.getStringExtra("EXTRA_KEY_SECOND")

        webView.init()
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // For the agreement and privacy types, any passed URL is ignored and no WebViewClient is
        // set, so the title comes only from initData.
        if (type != TYPE_URL) {
            webView.loadUrl("file:///android_asset/local/local.html")
        } else {
            url?.run {
                webView.loadUrl(this)
            }
            webView.webViewClient = object : WebViewClient() {
                // Once a URL page loads, its own title replaces the screen title.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    titleWeb.setTitleTextContent(view.title)
                }

                // Returning false lets the WebView follow links inside this same view.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return false
                }
            }
        }
    }

    override fun initData() {
        // TYPE_URL has no branch, so no text is requested for plain URLs.
        when (type) {
            TYPE_AGREEMENT -> {
                titleWeb.setTitleTextContent(getString(R.string.about_agreement))
                viewModel.value.userAgreement()
            }
            TYPE_PRIVACY -> {
                titleWeb.setTitleTextContent(getString(R.string.about_privacy))
                // The "1" argument is passed to getPrivacy as is.
                viewModel.value.getPrivacy("1")
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // the text is passed as a quoted JS string literal so quotes in it cannot break out of the call
        viewModel.value.agreementLiveData.observe(this, {
            webView.loadUrl("javascript:callJS(${JSONObject.quote(it)})")
        })
        viewModel.value.privacyLiveData.observe(this, {
            webView.loadUrl("javascript:callJS(${JSONObject.quote(it)})")
        })
    }

    /**
     * Loading is stopped, the view detached and destroyed before destruction so the page is not
     * left running after the screen closes.
     */
    override fun onDestroy() {
        webView.stopLoading()
        // Removing the view from container detaches it before destroy() is called.
        container.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }
}
