// Stand-in for Matisse's com.zhihu.matisse.internal.utils.PathUtils: the file path behind a uri.
package com.zhihu.matisse.internal.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object PathUtils {
    /** A file:// uri's path, or a content:// uri's MediaStore data column; null when there is none. */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        // Document-provider uris are queried as they are here, while Matisse's PathUtils first
        // maps them to a storage or MediaStore path.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }
}
