// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.PDFView (a native PDF renderer, not served here): a
// plain view that takes the document's bytes and shows that a document of that size was loaded.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

class PDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
    }

    fun fromBytes(bytes: ByteArray?) = Configurator(bytes)

    inner class Configurator internal constructor(private val bytes: ByteArray?) {
        private var defaultPage = 0

        fun defaultPage(page: Int) = apply { defaultPage = page }

        // Ignored here; the library draws annotations when this is true.
        fun enableAnnotationRendering(enable: Boolean) = this

        fun load() {
            text = "PDF document loaded: ${bytes?.size ?: 0} bytes (page ${defaultPage + 1})"
        }
    }
}
