/*
 * Shows the app's About screen: the version name, links to the privacy and agreement web pages and
 * to the contact screen, and a manual update check. Tapping the update row asks MineViewModel to
 * check the version, and one of its two LiveData streams answers: updateLiveData opens the update
 * popup with the returned data, while updateSuccessLiveData shows a toast that the current version
 * is the latest.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.CommonUtils
import com.raltazo.jewelry.R
import com.raltazo.jewelry.popup.UpdatePopupWindow
import com.raltazo.jewelry.ui.login.TYPE_AGREEMENT
import com.raltazo.jewelry.ui.login.TYPE_PRIVACY
import com.raltazo.jewelry.ui.login.WebViewActivity
import com.raltazo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : ViewModelActivity<MineViewModel>(R.layout.activity_about) {

  // Built lazily, so the popup is only created once the first update result arrives.
  private val updatePopupWindow: UpdatePopupWindow by lazy {
    UpdatePopupWindow(this)
  }

  override val viewModel: Lazy<MineViewModel> = viewModels()

  companion object {

    fun startActivity(context: Context) {
      context.startActivity(Intent(context, AboutActivity::class.java).singleTop())
    }

  }

  override fun initUI() {
    tv_about_version.text = getString(R.string.about_version, CommonUtils.getVersionName(this))
    tv_about_privacy.setOnClickListener {
      WebViewActivity.startActivity(this, TYPE_PRIVACY)
    }
    tv_about_agreement.setOnClickListener {
      // 跳转h5
      WebViewActivity.startActivity(this, TYPE_AGREEMENT)
    }
    tv_mine_call.setOnClickListener {
      CallActivity.startActivity(this)
    }
    rl_about_update.setOnClickListener {
      viewModel.value.version()
    }
  }

  override fun initViewModel() {
    super.initViewModel()
    viewModel.value.run {
      // Every emission reuses the same popup instance, passing it the new data before showing it.
      updateLiveData.observe(this@AboutActivity, Observer { update ->
        updatePopupWindow.setData(update).showPopupWindow()
      })
      updateSuccessLiveData.observe(this@AboutActivity, Observer {
        toast(R.string.current_version_latest)
      })
    }
  }

}
