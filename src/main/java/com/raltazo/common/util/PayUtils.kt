/*
 * Starts payments through the Alipay and WeChat SDKs. aliPay runs the blocking PayTask.payV2 on
 * the IO scheduler and maps resultStatus to onSuccess or onFailure on the main thread; the caller
 * holds the returned Disposable. wxPay copies the order fields into a PayReq and sends it to the
 * WeChat app; it returns nothing, so the payment result does not come back through this method.
 */
package com.raltazo.common.util

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * 支付辅助工具类
 */
object PayUtils {
    /**
     * 支付宝支付
     */
    fun aliPay(
        activity: Activity,
        orderInfo: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ): Disposable = Observable.just(orderInfo)
        .map {
            // payV2 blocks until the Alipay flow ends, which is why the chain subscribes on
            // Schedulers.io(); true asks the SDK to show its loading indicator.
            PayTask(activity).payV2(it, true)
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { result ->
            when (result["resultStatus"]) {
                AliPayResult.SUCCESS.code -> onSuccess()
                // For non-success statuses the SDK's memo is preferred, and the enum's description
                // is used only when memo is absent.
                AliPayResult.FAILURE.code -> onFailure(result["memo"] ?: AliPayResult.FAILURE.desc)
                AliPayResult.DUPLICATED.code -> onFailure(
                    result["memo"] ?: AliPayResult.DUPLICATED.desc
                )
                AliPayResult.CANCEL.code -> onFailure(result["memo"] ?: AliPayResult.CANCEL.desc)
                // A status that is missing or matches no known code reports UNKNOWN's description
                // and ignores memo.
                AliPayResult.NETWORK.code -> onFailure(result["memo"] ?: AliPayResult.NETWORK.desc)
                else -> onFailure(AliPayResult.UNKNOWN.desc)
            }
        }, Consumer { ex ->
            ex.printStackTrace()
            // Errors from the chain end up here; an exception without a message gives an empty
            // failure text.
            onFailure(ex.message ?: "")
        })

    fun wxPay(
        context: Context,
        entity: WXPayEntity,
        uiPosition: Int = 0,
    ) {
        val iwxapi = WXAPIFactory.createWXAPI(context, Constant.wxAppId)
        // Stops with a toast before registering or building the request if WeChat is not
        // installed.
        if (!iwxapi.isWXAppInstalled) {
            toast(context.getString(R.string.install_wx))
            return
        }
        iwxapi.registerApp(Constant.wxAppId)
        val payReq = PayReq()
        payReq.appId = Constant.wxAppId
        payReq.partnerId = entity.partnerId
        payReq.prepayId = entity.prepayId
        payReq.packageValue = entity.packageValue
        payReq.nonceStr = entity.nonceStr
        payReq.sign = entity.sign
        payReq.timeStamp = entity.timestamp
        // uiPosition travels as text in extData, which the SDK returns in the payment response, so
        // the receiver can tell which UI position started the payment.
        payReq.extData = "$uiPosition"
        iwxapi.sendReq(payReq)
    }
}
