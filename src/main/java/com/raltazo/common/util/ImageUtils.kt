/*
 * Saves an image into the public DCIM folder as a JPEG named from the app_name string and the
 * current time, then asks the media scanner to index it. One method renders a laid-out View, the
 * other fetches a URL through Glide. Each returns an Observable that emits the saved path once the
 * scan finishes and then completes; exceptions thrown inside the create block reach subscribers
 * through onError.
 */
package com.raltazo.common.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.view.View

import androidx.core.view.drawToBitmap

import com.bumptech.glide.Glide
import com.raltazo.common.network.NetWorkError
import com.mob.guard.R

import io.reactivex.rxjava3.core.Observable

import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    /**
     * 保存图片到相册
     */
    fun save2Picture(context: Context, view: View): Observable<String> {
        return Observable.create { emitter ->
            // 在公有目录创建文件存图片
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "${context.getString(R.string.app_name)}_${System.currentTimeMillis()}.jpg"
            )
            // createNewFile returns false if the name already exists; the thrown NetWorkError is
            // delivered to the subscriber as onError.
            if (!file.createNewFile()) {
                throw NetWorkError(0, "无法访问文件")
            }
            FileOutputStream(file).use {
                // drawToBitmap requires the view to be laid out, otherwise it throws.
                val bitmap = view.drawToBitmap()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            // 通知媒体扫描器扫描保存的图片
            lateinit var msc: MediaScannerConnection
            msc = MediaScannerConnection(
                context,
                object : MediaScannerConnection.MediaScannerConnectionClient {
                    /**
                     * path  - 已扫描文件路径
                     * uri  - null为扫描失败
                     */
                    override fun onScanCompleted(path: String, uri: Uri?) {
                        msc.disconnect()
                        // Emission waits for this callback, so the Observable stays open until
                        // scanning ends; the path is emitted whether or not uri is null.
                        emitter.onNext(path)
                        emitter.onComplete()
                    }

                    override fun onMediaScannerConnected() {
                        msc.scanFile(file.path, "image/*")
                    }
                })
            // Connecting triggers onMediaScannerConnected, which starts the scan; the order is
            // connect, scan, emit, complete, with disconnect first in the completion callback.
            msc.connect()
        }
    }

    /**
     * 保存图片到相册
     */
    fun savePicture(context: Context, url: String): Observable<String> {
        // Glide's blocking get must not run on the main thread, so subscribe on a background
        // scheduler.
        return Observable.create { emitter ->
            val bitmap = Glide.with(context)
                .asBitmap()
                .load(url)
                .submit()
                .get()
            // 在公有目录创建文件存图片
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "${context.getString(R.string.app_name)}_${System.currentTimeMillis()}.jpg"
            )
            if (!file.createNewFile()) {
                throw NetWorkError(0, "无法访问文件")
            }
            FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            // 通知媒体扫描器扫描保存的图片
            lateinit var msc: MediaScannerConnection
            msc = MediaScannerConnection(
                context,
                object : MediaScannerConnection.MediaScannerConnectionClient {
                    /**
                     * path  - 已扫描文件路径
                     * uri  - null为扫描失败
                     */
                    override fun onScanCompleted(path: String, uri: Uri?) {
                        msc.disconnect()
                        emitter.onNext(path)
                        emitter.onComplete()
                    }

                    override fun onMediaScannerConnected() {
                        msc.scanFile(file.path, "image/*")
                    }
                })
            msc.connect()
        }
    }

}
