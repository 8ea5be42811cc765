/*
 * Shows the offline-payment details carried in the OfflinePay extra that start stores under
 * "EXTRA_KEY". initData fills in the name, the formatted id and, when qr_code is not blank, the QR
 * image. initUI wires two buttons that each read the same extra again: tvCopy passes the id to
 * clipData, and btnSaveQrCode asks for WRITE_EXTERNAL_STORAGE before handing qr_code to the view
 * model's savePicture.
 */
package com.raltazo.jewelry.ui.order

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clipData
import com.raltazo.common.extension.loadCropImage
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.OfflinePay
import com.raltazo.jewelry.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_offline_pay.*

class OfflinePayActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_offline_pay) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    companion object {
        fun start(context: Context, data: OfflinePay){
            val intent = Intent(context, OfflinePayActivity::class.java).putExtra("EXTRA_KEY", data).singleTop()
            // Starting an Activity from a non-Activity context needs a new task, so the intent
            // goes through newTask first.
            if (context !is Activity){
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }
    override fun initUI() {
        tvCopy.setOnClickListener {
            // A missing extra, or one that is not an OfflinePay, gives null here, and the click
            // then does nothing.
            var offlinePay = intent.getSerializableExtra("EXTRA_KEY") as? OfflinePay
            offlinePay?.id?.let { clipData(it) }
        }

        btnSaveQrCode.setOnClickListener {
            getPermission(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                onGrant = {
                    var offlinePay = intent.getSerializableExtra("EXTRA_KEY") as? OfflinePay
                    offlinePay?.qr_code?.let { viewModel.value.savePicture(this, it) }
                },
                onDeny = {
                    toast(R.string.permission_deny)
                }
            )
        }

    }

    override fun initData() {
        var offlinePay = intent.getSerializableExtra("EXTRA_KEY") as? OfflinePay
        offlinePay?.let {
            tvWeChatName.text = it.name
            tvWeChatNum.text = getString(R.string.we_chat_format, it.id)
            // A null or blank qr_code leaves ivQrCode as it is.
            if (it.qr_code?.isNotBlank() == true) ivQrCode.loadCropImage(it.qr_code)

        }
    }
}
