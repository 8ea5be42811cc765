/*
 * Phone-number login screen, sharing LoginViewModel with its host activity. On first launch it
 * shows an agreement popup. The login button asks the view model to send a code, and the returned
 * ticket opens the code-entry screen. Other ways in are one-key verification through SecVerify,
 * switching to account login by setting the shared page value, and WeChat login. Links open the
 * agreement and privacy pages.
 */
package com.raltazo.jewelry.ui.login

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.firstLoad
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.toast
import com.raltazo.common.util.ThirdLoginUtils
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.popup.AgreementPopupWindow
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.LoginViewModel
import com.mob.secverify.SecVerify
import com.mob.secverify.VerifyResultCallback
import kotlinx.android.synthetic.main.fragment_login_mobile.*
import kotlin.system.exitProcess
import razerdp.util.KeyboardUtils

class LoginMobileFragment :
        ViewModelFragment<LoginViewModel>(R.layout.fragment_login_mobile) {

    /**
     * Scoped to the activity, so pageLiveData, loadingLiveData and codeTicketLiveData are the
     * instances the host activity observes.
     */
    override val viewModel: Lazy<LoginViewModel> = activityViewModels()

    /**
     * Built lazily, only when firstLoad finds the flag set. Agreeing (value 1) clears the flag, so
     * later launches skip the popup.
     */
    private val popupAgreement: AgreementPopupWindow by lazy {
        AgreementPopupWindow(requireContext(), { agree ->
            // Declining the agreement closes the app
            if (agree == 1) requireContext().firstLoad = false
            else exitProcess(0)
        })
    }

    override fun initUI() {
        firstLoad()
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
            ) = Unit

            override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) = Unit

            // Only length is tested: with 10 characters typed the button stays disabled, and the
            // 11th enables it.
            override fun afterTextChanged(s: Editable?) {
                // Login is enabled once a full 11-digit number is entered
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled =
                        s?.isNotEmpty() == true && s.length >= 11
            }
        })
        // The keyboard is closed first, then MainActivity starts in a new, cleared task and this
        // activity finishes, so Back cannot return here.
        titleLoginType.setRightClickListener {
            if (KeyboardUtils.isOpen()) KeyboardUtils.close(requireView().findViewById<EditText>(R.id.etMobile))
            startActivity(Intent(context, MainActivity::class.java).newTask().clearTask())
            activity?.finish()
        }
        tvOneKey.setOnClickListener {
            SecVerify.verify(object : VerifyResultCallback {
                override fun initCallback(cb: VerifyResultCallback.VerifyCallCallback) {
                    cb.onOtherLogin { }
                    // The three values from the verify result go unchanged to the view model,
                    // which performs the login.
                    cb.onComplete { verifyResult ->
                        viewModel.value.oneKeyLogin(
                                verifyResult.token,
                                verifyResult.opToken,
                                verifyResult.operator
                        )
                    }
                    // The auth page is closed before the toast, and a null exception message shows
                    // no toast at all.
                    cb.onFailure { verifyException ->
                        SecVerify.finishOAuthPage()
                        verifyException.message?.let { toast(it) }
                    }
                }
            })
        }

        tvAccount.setOnClickListener {
            viewModel.value.pageLiveData.value = LoginTypeActivity.Type.ACCOUNT
        }

        btnLogin.setOnClickListener {
            viewModel.value.sendCode(
                    "login_confirmation",
                    requireView().findViewById<EditText>(R.id.etMobile).text.toString()
            )
        }

        ivLoginWechat.setOnClickListener {
            // The hint is set before handing off to WeChat, since the result does not come back
            // through this listener.
            viewModel.value.loadingLiveData.value = getString(R.string.call_wx_hint)
            ThirdLoginUtils.wxLogin(requireContext())
        }

        tvLoginUserAgreement.setOnClickListener {
            WebViewActivity.startActivity(requireContext(), TYPE_AGREEMENT)
        }

        tvLoginPrivacyPolicy.setOnClickListener {
            WebViewActivity.startActivity(requireContext(), TYPE_PRIVACY)
        }
    }

    override fun initViewModel() {
        // A null ticket is ignored. The number is read from etMobile when the ticket arrives, not
        // when the code was requested.
        viewModel.value.codeTicketLiveData.observe(viewLifecycleOwner, { ticket ->
            ticket?.let {
                InputVerifyCodeActivity.login(
                        requireContext(),
                        requireView().findViewById<EditText>(R.id.etMobile).text.toString(),
                        it
                )
            }
        })
    }

    private fun firstLoad() {
        // Comparing with true treats a null flag as not first launch.
        if (requireContext().firstLoad == true) popupAgreement.showPopupWindow()
    }
}
