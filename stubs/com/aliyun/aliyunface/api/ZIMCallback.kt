// Stand-in for Aliyun face verification's com.aliyun.aliyunface.api.ZIMCallback: true means the result was handled.
package com.aliyun.aliyunface.api

fun interface ZIMCallback {
    fun response(response: ZIMResponse?): Boolean
}
