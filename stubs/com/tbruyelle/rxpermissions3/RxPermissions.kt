// Stand-in for RxPermissions 3's com.tbruyelle.rxpermissions3.RxPermissions (not served here): Android's own runtime
// permission request, through the activity's result registry, as an Observable of "all granted".
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions private constructor(private val activity: () -> FragmentActivity) {

    companion object {
        private val nextKey = AtomicInteger()
    }

    constructor(activity: FragmentActivity) : this({ activity })

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity(), permission) == PackageManager.PERMISSION_GRANTED

    /** Emits true when all are granted (at once when they already are), false otherwise; must run on the main thread. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        if (permissions.all { isGranted(it) }) {
            emitter.onNext(true)
            emitter.onComplete()
            return@create
        }
        val registry = activity().activityResultRegistry
        val key = "rxpermissions3#" + nextKey.getAndIncrement()
        val launcher = registry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            emitter.onNext(permissions.all { result[it] == true })
            emitter.onComplete()
        }
        emitter.setCancellable { launcher.unregister() }
        launcher.launch(arrayOf(*permissions))
    }
}
