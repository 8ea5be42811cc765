/*
 * Shows a fixed completion screen with no logic of its own; startActivity launches it from any
 * Context with the singleTop extension applied.
 */
package com.raltazo.jewelry.ui.mine.auth

import android.content.Context
import android.content.Intent
import com.raltazo.common.base.BaseActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R

class AuthDoneActivity : BaseActivity(R.layout.activity_auth_done) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AuthDoneActivity::class.java).singleTop())
        }
    }
}
