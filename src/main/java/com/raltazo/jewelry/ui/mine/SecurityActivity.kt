/*
 * Account security screen that shows the masked phone number, the WeChat bind state and the
 * password label, all read from the shared userInfo. initData fills these labels and runs again on
 * every onResume, so changes made in ChangeActivity or ChangePWActivity appear on return. Taps
 * open those screens, or start a WeChat login only while no openid is stored. Each bind result
 * from the view model marks the cached user as bound, saves it back and refreshes the labels.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.userInfo
import com.raltazo.common.extension.toast
import com.raltazo.common.util.CommonUtils
import com.raltazo.common.util.ThirdLoginUtils
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_security.*

/**
 * @description 账号安全Activity
 */
class SecurityActivity : ViewModelActivity<MineViewModel>(R.layout.activity_security),
    View.OnClickListener {

    override val viewModel = viewModels<MineViewModel>()

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, SecurityActivity::class.java)
            context.startActivity(intent.singleTop())
        }
    }

    override fun initUI() {
        tv_security_wx.setOnClickListener(this)
        tv_security_phone.setOnClickListener(this)
        rl_security_password.setOnClickListener(this)
    }

    override fun initData() {
        // For a null user or mobile, toString yields the literal text "null", which is what
        // getMaskNumber then receives.
        tv_security_phone.text = CommonUtils.getMaskNumber(userInfo?.mobile.toString())
        tv_security_wx.text =
            if (TextUtils.isEmpty(userInfo?.openid))
                getString(R.string.security_bind)
            else
                getString(R.string.security_unbind)
        // Only the exact string "0" selects security_setpw; null or any other value falls to
        // security_set.
        tv_security_login.text = if (userInfo?.is_need_set_pass == "0") {
            getString(R.string.security_setpw)
        } else {
            getString(R.string.security_set)
        }
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_security_phone -> ChangeActivity.startActivity(this)
            R.id.rl_security_password -> ChangePWActivity.startActivity(this)
            R.id.tv_security_wx -> {
                // When an openid is already stored the tap does nothing, so there is no unbind
                // path here.
                if (TextUtils.isEmpty(userInfo?.openid)) {
                    ThirdLoginUtils.wxLogin(this)
                }
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.subscribeWeChatBind()
        viewModel.value.bindLiveData.observe(this, Observer {
            toast(R.string.change_success_wx)
            val userInfo = this.userInfo
            // Any non-empty value flips the isEmpty checks to bound; assigning the object back
            // writes it through the userInfo property. With a null user nothing is saved, but
            // initData still runs.
            userInfo?.openid = "1"
            this.userInfo = userInfo
            initData()
        })
    }
}
