/*
 * Settings screen linking to account security and the about page, with a logout button. Logout
 * clears the stored user info first and then starts LoginTypeActivity with the flags added by
 * newTask and clearTask. The view model declared here is not used by any code in this class.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.clearUserInfo
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.raltazo.jewelry.viewmodel.SortViewModel
import kotlinx.android.synthetic.main.activity_set.*

/**
 * @description 设置Activity
 */
class SetActivity : ViewModelActivity<SortViewModel>(R.layout.activity_set) {

    override val viewModel = viewModels<SortViewModel>()

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, SetActivity::class.java)
            context.startActivity(intent.singleTop())
        }
    }

    override fun initUI() {
        tv_set_account.setOnClickListener {
            SecurityActivity.startActivity(this)
        }
        tv_set_about.setOnClickListener {
            AboutActivity.startActivity(this)
        }
        btn_set_logout.setOnClickListener {
            // Cleared before the login screen starts, so screens opened after logout find no saved
            // user.
            clearUserInfo()

            val intent = Intent(this, LoginTypeActivity::class.java).newTask().clearTask()
            startActivity(intent)
        }
    }
}
