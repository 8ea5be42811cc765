// Stand-in for Aliyun face verification's com.aliyun.aliyunface.api.ZIMFacadeBuilder.
package com.aliyun.aliyunface.api

import android.content.Context

object ZIMFacadeBuilder {
    @JvmStatic
    fun create(context: Context) = ZIMFacade(context)
}
