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
        prepareOnAllProcesses()
        // Runs only in the process whose name equals the package name, not in extra ":" processes.
        if (isMainProcess())
            prepareOnMainProcess()
    }

    //判断是否在主进程
    private fun isMainProcess(): Boolean {
        val myPid = android.os.Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null on some devices, which would throw here.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == myPid) {
                return applicationInfo.packageName == appProcess.processName
            }
        }
        // If the current pid is not listed, this counts as another process, so prepareOnMainProcess
        // is skipped.
        return false
    }

    //所有进程
    abstract fun prepareOnAllProcesses()

    //主进程
    abstract fun prepareOnMainProcess()
}
