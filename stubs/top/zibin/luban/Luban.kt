// Stand-in for Luban's top.zibin.luban.Luban (image compression library, not served here): images above ignoreBy KB
// are decoded at a reduced sample size and written as JPEG into the target dir; smaller ones are returned as they are.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

class Luban private constructor(private val context: Context) {

    companion object {
        /** Longest side a compressed image keeps at most. */
        private const val MAX_SIDE = 1280

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }

    private var ignoreBy = 100
    private var targetDir: String? = null
    private val paths = ArrayList<String>()

    /** Size in KB up to which an image is left as it is. */
    fun ignoreBy(size: Int) = apply { ignoreBy = size }

    fun setTargetDir(targetDir: String?) = apply { this.targetDir = targetDir }

    fun load(list: List<String>) = apply { paths.addAll(list) }

    @Throws(IOException::class)
    fun get(): List<File> = paths.map { compress(File(it)) }

    private fun compress(source: File): File {
        if (source.length() <= ignoreBy * 1024L) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        var sample = 1
        // Doubles until the longest side fits 1280 px (4000 gives 4); real Luban derives the
        // sample from the aspect ratio.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("cannot decode ${source.path}")
        val dir = File(targetDir ?: context.cacheDir.path).apply { mkdirs() }
        val target = File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        bitmap.recycle()
        return target
    }
}
