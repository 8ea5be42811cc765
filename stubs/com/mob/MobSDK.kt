// Stand-in for MobTech's com.mob.MobSDK (not served here): only the privacy-grant call the app makes.
package com.mob

object MobSDK {
    /**
     * The real SDK reports the user's grant of MobTech's privacy policy to MobTech; there is no MobTech here.
     * The callback type is MobTech's OperationCallback; the app passes null.
     */
    @JvmStatic
    fun submitPolicyGrantResult(granted: Boolean, callback: Any?) {
    }
}
