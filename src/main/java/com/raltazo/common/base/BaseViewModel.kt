/*
 * Base ViewModel giving screens shared state: LiveData for messages, countdown seconds and loading
 * text, a protected CompositeDisposable and one CountDownTimer, both released in onCleared. Rx
 * chains get io-to-main threading from applySchedulers. uploadImages compresses local image paths
 * and sends them as one multipart request, and handleThrowable turns NetWorkError messages into
 * showMessageLiveData values.
 */
package com.raltazo.common.base

import android.os.CountDownTimer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.raltazo.common.network.ApiFactory
import com.raltazo.common.network.NetWorkError
import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Upload
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import top.zibin.luban.Luban

abstract class BaseViewModel : ViewModel() {

    protected val disposes = CompositeDisposable()

    private val api by lazy { ApiFactory.create(BaseApi::class.java) }
    val showMessageLiveData = MutableLiveData<String>()
    val countdownLiveData = MutableLiveData<Int>()
    val loadingLiveData = MutableLiveData<String?>()

    private var timer: CountDownTimer? = null


    override fun onCleared() {
        timer?.cancel()
        // Disposal runs only when something was added, so an empty composite is left untouched.
        if (disposes.size() > 0) {
            if (!disposes.isDisposed) {
                disposes.dispose()
            }
        }
    }

    protected fun <T> applySchedulers(): ObservableTransformer<T, T> {
        return ObservableTransformer { observable: Observable<T> ->
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    //开始倒计时
    fun countdownStart(second: Int) {
        // Cancelling first keeps a single timer feeding countdownLiveData when the countdown is
        // restarted.
        timer?.cancel()
        // Ticks post the whole seconds left, truncated, and onFinish posts -1 as the end marker;
        // postValue lets these callbacks update LiveData from any thread.
        timer = object : CountDownTimer(second * 1000L, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                countdownLiveData.postValue((millisUntilFinished / 1000).toInt())
            }

            override fun onFinish() {
                countdownLiveData.postValue(-1)
            }
        }
        timer?.start()
    }

    fun uploadImages(list: List<String>): Observable<Response<Upload>> {
        // Nothing here picks a scheduler, so the blocking Luban compression runs on the
        // subscribing thread unless the caller adds applySchedulers.
        return Observable.just(list)
            .map {
                //它的主要作用就是将大（分辨率高）的图片压缩为小图片，同时尽量不损失图片的质量。
                Luban.with(Application.instance)
                    .ignoreBy(400)
                    .setTargetDir(Application.instance.externalCacheDir?.path
                        ?: Application.instance.cacheDir.path)
                    .load(list)
                    .get()
            }
            .map { files ->
                if (files.isNullOrEmpty()) {
                    // An empty compression result becomes an onError signal rather than an empty
                    // upload.
                    throw NullPointerException("压缩图片失败")
                }
                files
            }.flatMap { files ->
                val parts = mutableListOf<MultipartBody.Part>()
                // Every file goes under the same "file[]" field, with its full path as the
                // filename.
                files.forEach { file ->
                    parts.add(
                        MultipartBody.Part.createFormData(
                            "file[]",
                            file.path,
                            file.asRequestBody("image/*".toMediaType())
                        )
                    )
                }
                api.uploadPicture(parts)
            }
    }


    /**
     * Null is ignored and every throwable is printed, but only NetWorkError reaches the UI;
     * setting value requires the main thread.
     */
    fun handleThrowable(throwable: Throwable?) {

        if (null == throwable) return
        throwable.printStackTrace()
        when (throwable) {
            is NetWorkError -> {
                showMessageLiveData.value = throwable.msg
                return
            }
        }
    }

}
