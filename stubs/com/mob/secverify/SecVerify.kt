// Stand-in for MobTech SecVerify's com.mob.secverify.SecVerify (one-key sign-in through the carrier; a service not
// reachable here). preVerify/verify fail with a VerifyException unless a test sets a result first.
package com.mob.secverify

import com.mob.secverify.datatype.UiSettings
import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.exception.VerifyException

object SecVerify {
    /** Message of the failure answered when no result was set: one-key sign-in is not available. */
    const val UNAVAILABLE = "一键登录不可用，请使用其他方式登录"

    /** For tests: when true, preVerify completes; otherwise it fails. */
    @JvmStatic
    var preVerifyResult = false

    /** For tests: when set, verify completes with this result (the carrier's tokens); otherwise it fails. */
    @JvmStatic
    var verifyResult: VerifyResult? = null

    /** Styles the carrier's authorization page; the stand-in shows none. */
    @JvmStatic
    fun setUiSettings(settings: UiSettings) {
    }

    @JvmStatic
    fun preVerify(callback: ResultCallback<Void?>) {
        val cb = ResultCallback.Callback<Void?>()
        callback.initCallback(cb)
        // Answers before preVerify returns; the real SDK answers later, once the carrier replies.
        if (preVerifyResult) cb.complete?.handle(null)
        else cb.failure?.handle(VerifyException(UNAVAILABLE))
    }

    @JvmStatic
    fun verify(callback: VerifyResultCallback) {
        val cb = VerifyResultCallback.VerifyCallCallback()
        callback.initCallback(cb)
        val result = verifyResult
        if (result != null) cb.complete?.handle(result)
        else cb.failure?.handle(VerifyException(UNAVAILABLE))
    }

    /** Closes the authorization page; the stand-in shows none. */
    @JvmStatic
    fun finishOAuthPage() {
    }
}
