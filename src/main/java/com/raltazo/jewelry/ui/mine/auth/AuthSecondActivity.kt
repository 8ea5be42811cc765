/*
 * Runs a face-verification flow: tapping the button reads device meta info from the face SDK and
 * asks the view model for a verification token. The view model's face LiveData then delivers a
 * FaceInfo, whose CertifyId starts SDK verification. On success that id goes back to the view
 * model to fetch the result, and the auth LiveData closes the screen. The SDK must be installed
 * before any meta info is read.
 */
package com.raltazo.jewelry.ui.mine.auth

import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.aliyun.aliyunface.api.ZIMFacade
import com.aliyun.aliyunface.api.ZIMFacadeBuilder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.FaceInfo
import com.raltazo.jewelry.viewmodel.AuthViewModel

class AuthSecondActivity : ViewModelActivity<AuthViewModel>(R.layout.activity_auth_second){

    companion object{
        fun startActivity(context: Context){
            context.startActivity(Intent(context,AuthSecondActivity::class.java).singleTop())
        }
    }


    override fun initUI() {
        // Installed before the click handler exists, so getFaceId never runs against an
        // uninstalled SDK.
        initFace()

        findViewById<Button>(R.id.btn_auth_face).setOnClickListener {
            getFaceId()
        }
    }

    override val viewModel: Lazy<AuthViewModel> = viewModels()

    private fun verify(faceInfo: FaceInfo){
        ZIMFacadeBuilder.create(this).verify(faceInfo.CertifyId,true
        ) { response ->
            // 1000 is the success code of the face verification callback
            if(response != null && response.code == 1000){
                // A null CertifyId skips the result lookup without showing any message.
                faceInfo.CertifyId?.let { faceResult(it) }
            }else{
                toast("\u8ba4\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!")
            }
            true
        }
    }

    /**
     *  获取人脸识别结果
     *  @param certify_id 商户请求DescribeVerifyToken接口中返回数据中的 CertifyId
     */
    private fun faceResult(certify_id:String){
        viewModel.value.describeVerifyResult(certify_id)
    }


    private fun initFace(){
        ZIMFacade.install(this)
    }

    private fun getFaceId(){
        val metainfo = ZIMFacade.getMetaInfos(this)
        viewModel.value.describeVerifyToken(metainfo)
    }

    override fun initViewModel() {
        super.initViewModel()

        // Each FaceInfo emission starts a new verification while this activity is active.
        viewModel.value.faceLiveData.observe(this, Observer {
            verify(it)
        })

        viewModel.value.authLiveData.observe(this, Observer {
            toast("\u8ba4\u8bc1\u6210\u529f")
            finish()
        })
    }
}
