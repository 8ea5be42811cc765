// Stand-in for Matisse's com.zhihu.matisse.MimeType: only the image types the app names.
package com.zhihu.matisse

enum class MimeType(val mimeTypeName: String) {
    PNG("image/png"),
    JPEG("image/jpeg");

    companion object {
        @JvmStatic
        fun of(type: MimeType, vararg rest: MimeType): Set<MimeType> = linkedSetOf(type, *rest)
    }
}
