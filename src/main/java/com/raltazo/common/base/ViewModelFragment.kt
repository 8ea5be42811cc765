/*
 * Fragment base for a BaseViewModel subclass: doBeforeUI calls initViewModel, which toasts each
 * non-null showMessageLiveData value; overriding without super drops those toasts.
 */
package com.raltazo.common.base

import androidx.annotation.LayoutRes
import com.raltazo.common.extension.toast
import kotlin.Lazy

abstract class ViewModelFragment<ViewModel : BaseViewModel>(@LayoutRes layoutRes: Int) :
    BaseFragment(layoutRes) {

    abstract val viewModel: Lazy<ViewModel>

    open fun initViewModel() {
        viewModel.value.showMessageLiveData.observe(this) { it?.let { toast(it) } }
    }

    override fun doBeforeUI() {
        initViewModel()
    }
}
