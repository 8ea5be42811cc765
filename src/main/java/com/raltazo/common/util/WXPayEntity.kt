/*
 * Holds payment request fields that Gson maps from lowercase JSON keys to camel-case properties.
 * Every property has a default, so the class also gets a no-argument constructor.
 */
package com.raltazo.common.util

import com.google.gson.annotations.SerializedName

data class WXPayEntity(
    @SerializedName("appid")
    var appId: String = "",
    @SerializedName("partnerid")
    var partnerId: String = "",
    @SerializedName("prepayid")
    var prepayId: String = "",
    @SerializedName("timestamp")
    var timestamp: String = "",
    @SerializedName("noncestr")
    var nonceStr: String = "",
    @SerializedName("package")
    var packageValue: String = "",
    @SerializedName("sign")
    var sign: String = ""
)
