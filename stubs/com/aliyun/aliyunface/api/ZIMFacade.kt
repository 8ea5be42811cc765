// Stand-in for Aliyun face verification's com.aliyun.aliyunface.api.ZIMFacade (identity service, not reachable here):
// getMetaInfos gives this device's meta info; verify answers "not verified" unless a test sets the result.
package com.aliyun.aliyunface.api

import android.content.Context
import android.os.Build
import org.json.JSONObject

class ZIMFacade internal constructor(context: Context) {

    companion object {
        /** Code of a passed verification, as the real service answers it. */
        const val CODE_PASSED = 1000

        /** Code answered when no result was set: the face was not verified. */
        const val CODE_NOT_VERIFIED = 2006

        /** For tests: the code the next verify answers with (e.g. CODE_PASSED); null means "not verified". */
        @JvmStatic
        var verifyCode: Int? = null

        /** The real SDK loads its native parts here; the stand-in has none. */
        @JvmStatic
        fun install(context: Context) {
        }

        /** The device's meta info, which the server sends on to the identity service to issue a certifyId. */
        @JvmStatic
        fun getMetaInfos(context: Context): String = JSONObject()
            .put("deviceType", "android")
            .put("deviceBrand", Build.BRAND)
            .put("deviceModel", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("appName", context.packageName)
            .toString()
    }

    fun verify(certifyId: String?, useMsgBox: Boolean, callback: ZIMCallback) {
        // Calls back before verify returns, with no capture; the real SDK answers after its face
        // capture screen.
        callback.response(ZIMResponse(verifyCode ?: CODE_NOT_VERIFIED))
    }
}
