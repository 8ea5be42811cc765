/*
 * Opens the Matisse picker so the user can choose PNG or JPEG images, from either an Activity or a
 * Fragment; both overloads build the same settings. Each call adds a filter that lets an item
 * through only if its content URI resolves to a file that exists. It also sets a four-column grid
 * of images only, with no preview and a cap of count picks. When needCapture is true, a camera
 * entry is added, using an authority built from the package name. The picked items come back to
 * the caller under requestCode.
 */
package com.raltazo.common.util

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.filter.Filter
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.entity.IncapableCause
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.utils.PathUtils
import java.io.File

/**
 * 多选弹窗辅助工具类
 */
object MatisseUtils {
    /**
     * count sets both the cap and the numbered-check mode: count 1 gives a plain single pick, and
     * count 3 turns on numbered checks and stops at three.
     */
    fun selectPicture(
        activity: Activity,
        requestCode: Int,
        needCapture: Boolean = true,
        count: Int = 1,
    ) {
        val selector = Matisse.from(activity).choose(MimeType.of(MimeType.PNG, MimeType.JPEG))
            .addFilter(object : Filter() {
                override fun constraintTypes(): MutableSet<MimeType> =
                    mutableSetOf(MimeType.PNG, MimeType.JPEG)

                // Returning null accepts the item, and returning a cause blocks the pick and shows
                // a toast; the item's content URI is mapped to a file path, and a null path falls
                // back to an empty one before the existence check.
                override fun filter(context: Context, item: Item?): IncapableCause? {
                    if (item == null) {
                        return IncapableCause(IncapableCause.TOAST, "图片为空")
                    } else {
                        val path = PathUtils.getPath(context, item.contentUri)
                        val imageFile = File(path ?: "")
                        return if (imageFile.exists()) null else IncapableCause(
                            IncapableCause.TOAST,
                            "图片为空"
                        )
                    }
                }
            })
            .showSingleMediaType(true)
            .showPreview(false)
            .countable(count > 1)
            .spanCount(4)
            .maxSelectable(count)
            .imageEngine(GlideEngine())
        // The camera authority is the package name plus ".fileProvider", so it must match the
        // provider the camera output URI is shared through.
        if (needCapture) {
            selector.capture(true)
            selector.captureStrategy(CaptureStrategy(true, "${activity.packageName}.fileProvider"))
        }
        selector.forResult(requestCode)
    }

    /**
     * Same settings as the Activity overload, but the picker's result goes back to the fragment.
     */
    fun selectPicture(
        fragment: Fragment,
        requestCode: Int,
        needCapture: Boolean = true,
        count: Int = 1,
    ) {
        val selector = Matisse.from(fragment).choose(MimeType.of(MimeType.PNG, MimeType.JPEG))
            .addFilter(object : Filter() {
                override fun constraintTypes(): MutableSet<MimeType> =
                    mutableSetOf(MimeType.PNG, MimeType.JPEG)

                override fun filter(context: Context, item: Item?): IncapableCause? {
                    if (item == null) {
                        return IncapableCause(IncapableCause.TOAST, "图片为空")
                    } else {
                        val path = PathUtils.getPath(context, item.contentUri)
                        val imageFile = File(path ?: "")
                        return if (imageFile.exists()) null else IncapableCause(
                            IncapableCause.TOAST,
                            "图片为空"
                        )
                    }
                }
            })
            .showSingleMediaType(true)
            .showPreview(false)
            .countable(count > 1)
            .spanCount(4)
            .maxSelectable(count)
            .imageEngine(GlideEngine())
        if (needCapture) {
            selector.capture(true)
            // fragment.activity is null while the fragment is detached, and then the template
            // writes the text "null" before the suffix.
            selector.captureStrategy(
                CaptureStrategy(
                    true,
                    "${fragment.activity?.packageName}.fileProvider"
                )
            )
        }
        selector.forResult(requestCode)
    }
}
