package com.raltazo.jewelry.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.raltazo.common.bus.RxBus
import com.raltazo.common.config.Constant
import com.raltazo.common.util.PayResult
import com.raltazo.jewelry.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a payment here. The result goes on RxBus as PayResult, which the bill payment
 * screen observes; extData carries back the uiPosition that PayUtils.wxPay sent.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private val api by lazy { WXAPIFactory.createWXAPI(this, Constant.wxAppId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent that is not WeChat's posts nothing and closes the screen.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is PayResp) {
            // There are three outcomes: success, user cancel, and every other code counted as
            // failure.
            val desc = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> getString(R.string.pay_success)
                BaseResp.ErrCode.ERR_USER_CANCEL -> "取消支付"
                else -> "支付失败"
            }
            RxBus.post(
                PayResult(
                    resp.errCode == BaseResp.ErrCode.ERR_OK,
                    desc,
                    resp.extData?.toIntOrNull() ?: 0
                )
            )
        }
        // The screen finishes for every response, paid or not.
        finish()
    }
}
