/*
 * Sets up app-wide services once at startup, in the main process only: defaults for every
 * SmartRefreshLayout, crash reporting, a global RxJava error handler, MobSDK policy consent, and a
 * bus listener that sends the user back to login when a token-invalid event arrives.
 */
package com.raltazo.jewelry.config

import android.content.Intent
import com.raltazo.common.base.Application
import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.TokenInvalidEvent
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.clearUserInfo
import com.raltazo.common.extension.newTask
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.mob.MobSDK
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.bugly.crashreport.CrashReport
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.plugins.RxJavaPlugins

/**
 * Startup hooks from the base Application; this class leaves the all-process hook empty and does
 * its setup in the main process.
 */
class CustomApplication : Application() {

    override fun prepareOnAllProcesses() {

    }

    /**
     * These calls set library-wide defaults, so they take effect only for refresh layouts created
     * after this method runs.
     */
    override fun prepareOnMainProcess() {
        /*设置刷新界面初始化*/
        SmartRefreshLayout.setDefaultRefreshInitializer { _, layout ->
            layout.setEnableOverScrollBounce(true)// 是否启用越界回弹
                .setEnableLoadMore(false)
                .setEnableOverScrollDrag(true)
                .setHeaderHeight(60f)
        }
        // Each layout gets its own ClassicsHeader, with smaller time text, title text and arrow
        // than the header's defaults.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            return@setDefaultRefreshHeaderCreator ClassicsHeader(context).setTextSizeTime(10f).setDrawableArrowSize(14f).setTextSizeTitle(12f)
        }

        //Bugly 初始化
        CrashReport.initCrashReport(this, Constant.buglyAppId, false)
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }

        // Reports the privacy policy as granted, so MobSDK features may run.
        MobSDK.submitPolicyGrantResult(true, null)

        // Any code can post TokenInvalidEvent; it is handled on the main thread because the
        // handler clears stored login data and starts an activity.
        RxBus
            .toObservable(TokenInvalidEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //清除登录信息
                clearUserInfo()
                //恢复到登录界面
                startActivity(Intent(this, LoginTypeActivity::class.java).clearTask().newTask())
            }, {
                // An error ends this subscription, so later token events would go unhandled.
                it.printStackTrace()
            })
    }
}
