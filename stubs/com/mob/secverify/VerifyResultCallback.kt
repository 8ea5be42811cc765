// Stand-in for MobTech SecVerify's com.mob.secverify.VerifyResultCallback (handlers of one one-key sign-in).
package com.mob.secverify

import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.exception.VerifyException

interface VerifyResultCallback {
    fun initCallback(callback: VerifyCallCallback)

    fun interface OtherLoginCallback {
        fun handle()
    }

    fun interface FailureCallback {
        fun handle(e: VerifyException)
    }

    class VerifyCallCallback {
        /**
         * This stub's verify never calls it; it only completes or fails.
         */
        internal var otherLogin: OtherLoginCallback? = null
        internal var complete: ResultCallback.CompleteCallback<VerifyResult>? = null
        internal var failure: FailureCallback? = null

        fun onOtherLogin(callback: OtherLoginCallback) {
            otherLogin = callback
        }

        fun onComplete(callback: ResultCallback.CompleteCallback<VerifyResult>) {
            complete = callback
        }

        fun onFailure(callback: FailureCallback) {
            failure = callback
        }
    }
}
