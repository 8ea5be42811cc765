// Stand-in for Matisse's com.zhihu.matisse.Matisse (image picker library, not served here): the selection starts the
// system's image picker (and the camera, when capture is on); obtainPathResult gives the chosen images' paths.
package com.zhihu.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import java.io.File

class Matisse private constructor(internal val activity: Activity, internal val fragment: Fragment?) {

    companion object {
        /** Set when a selection starts; content:// results are copied into its cache dir. */
        internal var appContext: Context? = null

        /** The file the camera was asked to write, until a result is read. */
        internal var captureFile: File? = null

        @JvmStatic
        fun from(activity: Activity) = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment) = Matisse(fragment.requireActivity(), fragment)

        /**
         * Paths of the images in a picker result: file:// uris as they are, content:// ones copied into the cache
         * dir; with no uri in the result, the photo the camera took, if any.
         */
        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String> {
            val uris = ArrayList<Uri>()
            val clip = data?.clipData
            if (clip != null) for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            else data?.data?.let { uris.add(it) }
            val captured = captureFile
            captureFile = null
            if (uris.isEmpty()) return if (captured != null && captured.length() > 0) listOf(captured.path) else emptyList()
            return uris.mapIndexedNotNull { i, uri ->
                if (uri.scheme == "file") uri.path else appContext?.let { copy(it, uri, i) }
            }
        }

        private fun copy(context: Context, uri: Uri, index: Int): String? {
            val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).ifEmpty { "jpg" }
            val file = File(context.cacheDir, "matisse_${System.currentTimeMillis()}_$index.$ext")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
            return file.path
        }
    }

    fun choose(mimeTypes: Set<MimeType>) = SelectionCreator(this, mimeTypes)
}
