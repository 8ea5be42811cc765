/*
 * Lets the user edit their nickname and avatar. initData requests the profile, and myInfoData
 * stores it in mineData and fills the form. Picking an image through Matisse, after storage and
 * camera permission, uploads it; the first returned URL goes into mineData.uploadAvatar and is
 * shown. Save copies the nickname into mineData and passes it to editMyInfo, and the screen closes
 * only when editInfoData reports true.
 */
package com.raltazo.jewelry.ui.mine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.loadCircleImage
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.MatisseUtils
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.viewmodel.MineViewModel
import com.zhihu.matisse.Matisse
import kotlinx.android.synthetic.main.activity_account.*

/**
 * 账号管理
 */
class AccountActivity : ViewModelActivity<MineViewModel>(R.layout.activity_account) {

    // Holds the loaded profile plus pending edits; stays null until myInfoData emits, so the
    // nickname and avatar writes to it are skipped until then.
    private var mineData: MineData? = null

    override val viewModel: Lazy<MineViewModel> = viewModels()

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java).singleTop())
        }
    }

    // Matches the picker result in onActivityResult to the avatar selection.
    private val requestCodeAvatar = 1001

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.run {
            myInfoData.observe(this@AccountActivity, Observer {
                mineData = it
                setData()
            })
            avatarLiveData.observe(this@AccountActivity, Observer {
                // Takes the first URL only; a null or empty url list leaves avatar null, which
                // clears any earlier uploadAvatar.
                val avatar = it.url?.getOrNull(0)
                mineData?.uploadAvatar = avatar
                btn_account_save.isEnabled = canSave()
                // The uploaded path is joined to Constant.baseUrl here, while setData loads the
                // profile avatar exactly as given.
                img_account_avatar.loadCircleImage(Constant.baseUrl + avatar)
            })
            editInfoData.observe(this@AccountActivity, Observer {
                if (it) {
                    finish()
                }
            })
        }
    }

    override fun initUI() {

        et_account_nick.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Re-evaluated on every edit, and after an upload, so the save button tracks both
                // the nickname and the avatar state.
                btn_account_save.isEnabled = canSave()
            }
        })

        rl_account_avatar.setOnClickListener {
            getPermission(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                {
                    // Asks for one picture, which comes back to onActivityResult under
                    // requestCodeAvatar.
                    MatisseUtils.selectPicture(this, requestCodeAvatar, true, 1)
                },
                {
                    toast(R.string.permission_deny)
                }
            )
        }
        btn_account_save.setOnClickListener {
            mineData?.nickname = et_account_nick.text.toString()
            viewModel.value.editMyInfo(mineData)
        }
    }

    override fun initData() {
        viewModel.value.getMyInfo()
    }

    private fun setData() {
        // Setting the text fires afterTextChanged, so canSave is re-evaluated as soon as the
        // profile loads.
        et_account_nick.setText(mineData?.nickname ?: "")
        mineData?.avatar?.let {
            img_account_avatar.loadCircleImage(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns early, as does an empty selection, so uploadAvatar never
        // gets an empty list.
        if (resultCode != RESULT_OK) return
        val mSelected: List<String?>? = Matisse.obtainPathResult(data)
        if (mSelected.isNullOrEmpty()) return
        when (requestCode) {
            requestCodeAvatar -> {
                viewModel.value.uploadAvatar(mSelected)
            }
        }
    }

    // Needs a non-empty nickname plus either a stored avatar or an uploaded one. For example,
    // nickname "a" with an empty avatar and a null uploadAvatar gives false; after an upload fills
    // uploadAvatar it gives true. With mineData still null, both avatar checks see null, so the
    // result is false.
    private fun canSave(): Boolean {
        if (et_account_nick.text.isNullOrEmpty()) return false
        if (mineData?.avatar.isNullOrEmpty()) {
            if (mineData?.uploadAvatar.isNullOrBlank()) {
                return false
            }
        }
        return true
    }


}
