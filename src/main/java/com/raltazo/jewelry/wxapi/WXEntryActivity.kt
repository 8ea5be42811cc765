package com.raltazo.jewelry.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.ThirdLoginEvent
import com.raltazo.common.config.Constant
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers an auth request here. The result goes on RxBus as ThirdLoginEvent, where login
 * and WeChat bind listen for it.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created lazily, so the API is first built in onCreate, once the Activity is a usable
     * Context.
     */
    private val api by lazy { WXAPIFactory.createWXAPI(this, Constant.wxAppId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onResp is called from handleIntent and finishes; an intent that is not WeChat's ends here.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // getIntent() should return this new answer rather than the intent that started the
        // activity.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        // Requests sent by WeChat are not handled; the screen simply closes.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            // Cancelled or denied auth is posted as a failure with an empty code.
            RxBus.post(ThirdLoginEvent(resp.errCode == BaseResp.ErrCode.ERR_OK, resp.code ?: ""))
        }
        // Every response finishes the screen, including types other than SendAuth.Resp, which post
        // nothing.
        finish()
    }
}
