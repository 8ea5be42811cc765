package com.raltazo.common.base

import android.app.ActivityManager
import android.content.Context

abstract class Application : android.app.Application() {

    companion object {
        /**
         * Set in onCreate, so reading it before that throws UninitializedPropertyAccessException.
         */
        lateinit var instance: android.app.Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prepareOnAllThread()
        // Runs only in the process whose name equals the package name, not in extra ":" processes.
        if (isMainThread())
            prepareOnMainThread()
    }

    //判断是否在主线程
    private fun isMainThread(): Boolean {
        val myPid = android.os.Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null on some devices, which would throw here.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == myPid) {
                return applicationInfo.packageName == appProcess.processName
            }
        }
        // If the current pid is not listed, this counts as another process, so prepareOnMainThread
        // is skipped.
        return false
    }

    //所有线程
    abstract fun prepareOnAllThread()

    //主线程
    abstract fun prepareOnMainThread()
}
