// Stand-in for MobTech SecVerify's com.mob.secverify.ResultCallback: the caller registers its handlers in initCallback.
package com.mob.secverify

import com.mob.secverify.exception.VerifyException

interface ResultCallback<R> {
    fun initCallback(callback: Callback<R>)

    fun interface CompleteCallback<R> {
        fun handle(result: R)
    }

    fun interface ErrorCallback {
        fun handle(e: VerifyException?)
    }

    class Callback<R> {
        internal var complete: CompleteCallback<R>? = null
        internal var failure: ErrorCallback? = null

        fun onComplete(callback: CompleteCallback<R>) {
            complete = callback
        }

        fun onFailure(callback: ErrorCallback) {
            failure = callback
        }
    }
}
