// Stand-in for Matisse's com.zhihu.matisse.SelectionCreator: only the calls the app makes. Options of Matisse's own
// grid (filters, preview, counting badges, columns, image engine) have no counterpart in the system picker.
package com.zhihu.matisse

import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File

class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {
    private var maxSelectable = 1
    private var capture = false
    private var captureStrategy: CaptureStrategy? = null

    fun addFilter(filter: Filter) = this

    fun showSingleMediaType(showSingleMediaType: Boolean) = this

    fun showPreview(showPreview: Boolean) = this

    fun countable(countable: Boolean) = this

    fun spanCount(spanCount: Int) = this

    fun imageEngine(imageEngine: GlideEngine) = this

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

    fun capture(enable: Boolean) = apply { capture = enable }

    fun captureStrategy(captureStrategy: CaptureStrategy) = apply { this.captureStrategy = captureStrategy }

    /**
     * Starts the system image picker; with capture on, a chooser that also offers the camera, which writes a new
     * file in the app's own Pictures dir (getExternalFilesDir: FileProvider's <external-files-path>; a public dir is
     * not writable by path under scoped storage), shared through the strategy's FileProvider authority.
     */
    fun forResult(requestCode: Int) {
        val activity = matisse.activity
        Matisse.appContext = activity.applicationContext
        Matisse.captureFile = null
        // The system picker takes only a yes or no for multiple selection, so more than
        // maxSelectable images can come back, unlike Matisse, which stops at the cap.
        var intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        val strategy = captureStrategy
        if (capture && strategy != null) {
            val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val file = File(dir, "JPEG_${System.currentTimeMillis()}.jpg")
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, strategy.authority, file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            Matisse.captureFile = file
            intent = Intent.createChooser(intent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }
        val fragment = matisse.fragment
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity.startActivityForResult(intent, requestCode)
    }
}
