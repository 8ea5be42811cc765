/*
 * Displays a PDF whose URL arrives as an intent extra. initData hands the URL to the view model's
 * loadPDF, and the observer on pdfPageLiveData renders each emitted byte array in pdfView starting
 * at the first page. start builds the launching intent.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_pdf.*

class PDFActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_pdf) {

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initData() {
        val pdfUrl = intent.getStringExtra(EXTRA_KEY)
        // Without the extra nothing is requested, so the view stays empty.
        pdfUrl?.let { viewModel.value.loadPDF(it) }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.pdfPageLiveData.observe(
            this,
            {
                // Each emission reloads the viewer from scratch at page 0.
                pdfView.fromBytes(it)
                    .defaultPage(0)
                    .enableAnnotationRendering(true)
                    .load()
            }
        )
    }

    companion object {
        private const val EXTRA_KEY = "EXTRA_KEY"

        fun start(context: Context, url: String) {
            context.startActivity(
                Intent(context, PDFActivity::class.java).apply {
                    putExtra(EXTRA_KEY, url)
                }.singleTop().apply { if (context !is Activity) newTask() }
            )
        }
    }
}
