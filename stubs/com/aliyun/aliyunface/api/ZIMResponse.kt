// Stand-in for Aliyun face verification's com.aliyun.aliyunface.api.ZIMResponse: the result code of one verification.
package com.aliyun.aliyunface.api

class ZIMResponse(@JvmField val code: Int)
