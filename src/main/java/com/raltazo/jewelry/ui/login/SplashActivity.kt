/*
 * Launch screen that waits 1.5 s, then routes by stored session data. With no token or no userInfo
 * it opens LoginTypeActivity. If the stored profile lacks mobile or first_login_invite, it clears
 * it and opens LoginTypeActivity, and otherwise it opens MainActivity. The delayed Runnable is
 * posted on ivSplash and removed in onDestroy, so it cannot fire after the activity is gone.
 */
package com.raltazo.jewelry.ui.login

import android.content.Intent
import com.raltazo.common.base.BaseActivity
import com.raltazo.common.extension.clearUserInfo
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.main.MainActivity
import kotlinx.android.synthetic.main.activity_splash.*

/**
 * app启动页
 */
class SplashActivity : BaseActivity(R.layout.activity_splash) {

    private val runnable = Runnable {
        startActivity()
    }

    override fun initUI() {
        with(window) {
            decorView.setBackgroundResource(R.color.white)
        }
        // Delay is 1500 ms.
        ivSplash.postDelayed(runnable, 1500)

    }

    private fun startActivity() {
        // Guards against the delay ending after the screen has already begun closing, e.g. after
        // back was pressed.
        if (isFinishing) return
        if (token.isNullOrBlank() || userInfo == null) {
            startActivity(Intent(this, LoginTypeActivity::class.java).singleTop())
        } else {
            // Example: a valid token and a mobile set but first_login_invite "" clears the stored
            // user data and sends the user back to login.
            if (userInfo?.mobile.isNullOrBlank() || userInfo?.first_login_invite.isNullOrBlank()) {
                clearUserInfo()
                startActivity(Intent(this, LoginTypeActivity::class.java).singleTop())
            } else {
                startActivity(Intent(this, MainActivity::class.java).singleTop())
            }
        }
        finish()
    }

    override fun onDestroy() {
        ivSplash.removeCallbacks(runnable)
        super.onDestroy()
    }
}
