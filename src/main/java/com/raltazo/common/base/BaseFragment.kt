package com.raltazo.common.base

import android.os.Bundle
import android.view.View

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.raltazo.jewelry.popup.LoadingProgress
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.disposables.Disposable

/**
 * The layout is inflated by the Fragment constructor, so no onCreateView override is needed.
 */
abstract class BaseFragment(@LayoutRes private val layoutRes: Int) : Fragment(layoutRes), UI {
    /**
     * Created on first use; context must not be null then, so use it only while attached.
     */
    private val loading by lazy { LoadingProgress(context) }
    private var hasLoaded = false//是否已经加载过数据
    private var permissionDisposable: Disposable? = null
    private var permissionSubscribe: Disposable? = null

    /**
     * super is not called; the base implementation does nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        doBeforeUI()
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // initData runs on the first onResume only, for lazy loading; later resumes skip it while
        // this instance lives.
        if (!hasLoaded) {//没有加载过数据
            initData()
            hasLoaded = true
        }
    }

    /**
     * Only permissionSubscribe is disposed; a single-permission request stored in
     * permissionDisposable stays subscribed.
     */
    override fun onDestroy() {
        super.onDestroy()
        permissionSubscribe?.let {
            if (!it.isDisposed)
                it.dispose()
        }
    }

    /**
     * 进行页面布局前的提前准备
     */
    open fun doBeforeUI() {}

    override fun showLoading() {
        loading.show()
    }

    override fun hideLoading() {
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
            permissionDisposable =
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
        // Only missing permissions are requested; with none missing, onGrant runs at once.
        if (noPermission.isNotEmpty())
            permissionSubscribe =
                rxPermissions.request(*noPermission.toTypedArray()).subscribe { if (it) onGrant() else onDeny() }
        else//如果都通过，则直接同意
            onGrant()
    }

    override fun initUI() {}

    open fun initData() {}

}
