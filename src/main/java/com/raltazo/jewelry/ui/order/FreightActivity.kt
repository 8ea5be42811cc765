/*
 * Shows delivery details for an order: initUI fills the logo, carrier name, tracking number, rider
 * name, rider mobile and delivery status from literal values. Other screens open it through start,
 * which puts the order id in the intent under "EXTRA_KEY".
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.OrderViewModel

class FreightActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_freight) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        findViewById<ImageView>(R.id.ivFreightLogo).loadRoundImage(R.mipmap.ic_launcher, 8)
        // The format resource supplies the label text around the carrier name, and the tracking
        // number below is filled the same way.
        val freightName = getString(R.string.freight_name_format, "顺丰快递")
        findViewById<TextView>(R.id.tvFreightName).text = freightName
        val freightNo = getString(R.string.freight_no_format, "1560899279372")
        findViewById<TextView>(R.id.tvFreightNo).text = freightNo

        findViewById<TextView>(R.id.tvRiderName).text = "张三"
        findViewById<TextView>(R.id.tvRiderMobile).text = "13000000000"
        findViewById<TextView>(R.id.tvFreightStatus).text = "配送中"
    }

    companion object {
        fun start(context: Context, orderId: String) {
            val intent = Intent(context, FreightActivity::class.java).putExtra("EXTRA_KEY", orderId).singleTop()
            // Android lets a non-Activity context start an activity only when the intent asks for
            // a new task, so only that case goes through newTask.
            if (context !is Activity) intent.newTask()
            context.startActivity(intent)
        }
    }

}
