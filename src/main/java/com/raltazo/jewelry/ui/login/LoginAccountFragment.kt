/*
 * Provides the account-and-password login screen, backed by a LoginViewModel shared with its host
 * activity. Two text watchers keep the login button's enabled state in step with canLogin() after
 * every edit. The remaining click handlers either pass the typed credentials to the view model,
 * switch the shared page value to mobile login, or start other screens: password recovery, WeChat
 * login and the agreement or privacy web pages.
 */
package com.raltazo.jewelry.ui.login

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.extension.singleTop
import com.raltazo.common.util.ThirdLoginUtils
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.LoginViewModel

class LoginAccountFragment : ViewModelFragment<LoginViewModel>(R.layout.fragment_login_account) {
    /**
     * The store and factory come from requireActivity(), so every fragment of the same activity
     * gets this one LoginViewModel instance. It is only created when value is first read, which
     * here happens inside click handlers.
     */
    override val viewModel: Lazy<LoginViewModel> = createViewModelLazy(LoginViewModel::class, { requireActivity().viewModelStore }, { requireActivity().defaultViewModelProviderFactory })

    override fun initViewModel() {
    }

    override fun initUI() {
        // Each watcher rereads both fields through canLogin(), so editing either field alone can
        // enable or disable the button.
        requireView().findViewById<EditText>(R.id.etMobile).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled = canLogin()
            }
        })

        requireView().findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled = canLogin()
            }
        })
        requireView().findViewById<ImageView>(R.id.ivPasswordVisible).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With the icon unselected (password hidden), a click picks VISIBLE_PASSWORD; with
                // it selected, a click picks PASSWORD.
                requireView().findViewById<EditText>(R.id.etPassword).inputType = if (requireView().findViewById<ImageView>(R.id.ivPasswordVisible).isSelected) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                }
                // Moves the cursor to the end of the text after the input type is replaced. An
                // empty field gives position 0.
                requireView().findViewById<EditText>(R.id.etPassword).setSelection(requireView().findViewById<EditText>(R.id.etPassword).text?.length ?: 0)
                // The selected state records whether the password is currently shown, so it is
                // flipped only after the input type is switched; the check above reads the
                // state from before the click.
                requireView().findViewById<ImageView>(R.id.ivPasswordVisible).isSelected = !requireView().findViewById<ImageView>(R.id.ivPasswordVisible).isSelected
            }
        })
        requireView().findViewById<TextView>(R.id.tvForgetPassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(context, ForgetPasswordActivity::class.java).singleTop())
            }
        })
        // Both fields are read when the button is clicked, not cached from the watchers. The
        // strings are passed exactly as typed.
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                viewModel.value.accountLogin(requireView().findViewById<EditText>(R.id.etMobile).text.toString(), requireView().findViewById<EditText>(R.id.etPassword).text.toString())
            }
        })
        requireView().findViewById<TextView>(R.id.tvLoginMobile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Writes MOBILE into the activity-scoped view model's page value, so any observer
                // of that shared instance sees the switch.
                viewModel.value.pageLiveData.value = LoginTypeActivity.Type.MOBILE
            }
        })
        requireView().findViewById<ImageView>(R.id.ivLoginWechat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hands off to ThirdLoginUtils with the fragment's context. No result is handled
                // in this fragment.
                ThirdLoginUtils.wxLogin(requireContext())
            }
        })
        requireView().findViewById<TextView>(R.id.tvLoginUserAgreement).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // TYPE_AGREEMENT and TYPE_PRIVACY pick which page WebViewActivity opens.
                WebViewActivity.startActivity(requireContext(), TYPE_AGREEMENT)
            }
        })
        requireView().findViewById<TextView>(R.id.tvLoginPrivacyPolicy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                WebViewActivity.startActivity(requireContext(), TYPE_PRIVACY)
            }
        })
    }

    // Login needs a mobile number of at least 11 characters and a non-empty password
    private fun canLogin(): Boolean {
        // Length counts every character, not only digits. For example, "1380013800" (10
        // characters) fails, but "13800138000" with password "a" passes. The empty check comes
        // first, so length is only read when the field has text.
        return !(requireView().findViewById<EditText>(R.id.etMobile).text.isNullOrEmpty() || requireView().findViewById<EditText>(R.id.etMobile).text.length < 11 || requireView().findViewById<EditText>(R.id.etPassword).text.isNullOrEmpty())
    }
}
