package com.raltazo.common.base

import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.raltazo.common.extension.token
import com.raltazo.common.util.StatusBarUtils
import com.raltazo.jewelry.popup.LoadingProgress
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseActivity(@LayoutRes private val layoutResId: Int) : AppCompatActivity(), UI,
    LifecycleObserver {
    private val loading by lazy { LoadingProgress(this) }
    private var permissionSubscribe: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 means no custom colour, so the immersive bar is used; a real colour equal to -1
        // (opaque white) also gets this path.
        if (setStatusBarColor() == -1) {
            //没有自定义状态栏
            StatusBarUtils.setImmersion(this)
            StatusBarUtils.setStatusBarFontColor(this, setStatusBarFontDarkInImmersion())
        } else
            StatusBarUtils.setStatusColor(this, setStatusBarColor())
        // The status bar is set up before setContentView, and the hooks run only after the layout
        // exists.
        setContentView(layoutResId)
        // Registering here lets dispose run on ON_DESTROY.
        lifecycle.addObserver(this)
        doBeforeUI()
        initUI()
        initData()
    }

    open fun setStatusBarColor(): Int = -1
    open fun setStatusBarFontDarkInImmersion(): Boolean = true

    override fun showLoading() {
        loading.show()
    }

    override fun hideLoading() {
        // Checking isShowing lets hideLoading be called when nothing is shown.
        if (loading.isShowing)
            loading.dismiss()
    }

    fun showLoading(content: String) {
        loading.show(content)
    }

    fun showLoading(@StringRes strRes: Int) {
        loading.show(getString(strRes))
    }

    /**
     * 权限申请
     * @param permission String
     * @param onGrant Function0<Unit>
     * @param onDeny Function0<Unit>
     */
    fun getPermissions(permission: String, onGrant: () -> Unit, onDeny: () -> Unit) {
        if (RxPermissions(this).isGranted(permission))//已同意过权限
            onGrant()
        else {//没有通过过权限
            // Only the latest request is kept; an earlier subscription is overwritten and
            // ON_DESTROY never disposes it.
            permissionSubscribe =
                RxPermissions(this).request(permission).subscribe { if (it) onGrant() else onDeny() }
        }
    }

    override fun getPermission(
        permissions: Array<String>,
        onGrant: () -> Unit,
        onDeny: () -> Unit
    ) {
        val rxPermissions = RxPermissions(this)
        //去除已同意过的权限
        val noPermission = ArrayList<String>()
        permissions.forEach { permission ->
            if (!rxPermissions.isGranted(permission))//没有用户已经同意的权限，添加到申请列表
                noPermission.add(permission)
        }
        // An empty or fully granted array calls onGrant at once, without a prompt.
        if (noPermission.isNotEmpty())
            permissionSubscribe =
                rxPermissions.request(*noPermission.toTypedArray()).subscribe { if (it) onGrant() else onDeny() }
        else//如果都通过，则直接同意
            onGrant()
    }

    /**
     * 检查是否获取到了权限
     * @param permissions Array<out String>
     * @return Boolean
     */
    fun isPermission(vararg permissions: String): Boolean {
        val rxPermissions = RxPermissions(this)
        permissions.forEach { permission ->
            if (!rxPermissions.isGranted(permission))
                return false
        }
        return true
    }

    open fun doBeforeUI() {}

    override fun initUI() {}

    open fun initData() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun dispose() {
        permissionSubscribe?.dispose()
    }

    //用户是否已经登录
    fun isUserLogin(): Boolean {
        // A null or empty token opens login as a side effect before returning false.
        return if (token.isNullOrEmpty()) {
            LoginTypeActivity.login(this)
            false
        } else
            true
    }
}
