/*
 * Lets the user add a new address or edit or delete an existing one, passing the work to
 * AddressViewModel. If an Address arrives in the intent, the form is prefilled and the delete
 * action is shown; otherwise saving adds a new record. A three-level picker, filled from province
 * data the view model loads in initData, sets provinceId, cityId, areaId and the area text. Any
 * value posted to changeLiveData shows a message, posts an AddressChangeEvent on RxBus and closes
 * the screen.
 */
package com.raltazo.jewelry.ui.mine.address

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.viewModels
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.contrarywind.interfaces.IPickerViewData
import androidx.core.content.ContextCompat
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.bus.AddressChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.CityEntity
import com.raltazo.common.util.AreaEntity
import com.raltazo.common.util.ProvinceEntity
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Address
import com.raltazo.jewelry.viewmodel.ADD
import com.raltazo.jewelry.viewmodel.AddressViewModel
import com.raltazo.jewelry.viewmodel.DELETE
import com.raltazo.jewelry.viewmodel.MODIFY
import razerdp.util.KeyboardUtils

class AddressAddActivity : ViewModelActivity<AddressViewModel>(R.layout.activity_address_add) {
    companion object {
        /**
         * Passing null opens the screen in add mode, because no extra is put and initUI finds
         * nothing under "EXTRA_KEY".
         */
        fun startActivity(context: Context, address: Address? = null) {
            val intent = Intent(context, AddressAddActivity::class.java).singleTop()
            address?.run {
                intent.putExtra("EXTRA_KEY", address)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Non-null only in edit mode; confirm uses it to choose between editAddress and addAddress,
     * and delete takes its id.
     */
    private var address: Address? = null

    override val viewModel: Lazy<AddressViewModel> = viewModels()

    override fun initUI() {
        // The safe cast leaves address null when the extra is missing or is not an Address.
        address = intent?.getSerializableExtra("EXTRA_KEY") as? Address
        address?.run {
            findViewById<TitleBar>(R.id.titleBar).setTitleTextContent(getString(R.string.address_edit))
            findViewById<EditText>(R.id.et_address_addressee).setText(this.name)
            findViewById<EditText>(R.id.et_address_phone).setText(this.mobile)
            findViewById<TextView>(R.id.tv_address_area).text = "${this.province_text} ${this.city_text} ${this.district_text}"
            // Keeping the stored ids lets an edit save without reopening the picker; a new picker
            // selection overwrites them.
            provinceId = this.province
            cityId = this.city
            areaId = this.district
            findViewById<EditText>(R.id.et_address_detail).setText(this.address)
            // Elvis binds tighter than ==, so this reads (is_default ?: "0") == "1" and a null
            // flag counts as not default.
            findViewById<Switch>(R.id.sw_set_voice).isChecked = is_default?:"0" == "1"
            findViewById<TextView>(R.id.tvDelete).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btn_credit_info_save).setOnClickListener {
            confirm()
        }

        findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            // Without an id, tapping delete does nothing.
            address?.id?.run {
                viewModel.value.delAddress(this)
            }
        }

        findViewById<LinearLayout>(R.id.frameArea).setOnClickListener {
            KeyboardUtils.close(this@AddressAddActivity)
            // The picker is refilled on each tap, so it uses the latest loaded lists; if
            // provinceUIData is still null it is shown without being refilled.
            viewModel.value.provinceUIData?.run {
                areaOption.setPicker(
                    provinceUIList,
                    cityUIList,
                    areaUIList
                )
            }
            areaOption.show()
        }
    }

    override fun initData() {
        viewModel.value.getProvinceFromAssets()
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any emitted value closes the screen; values other than ADD, MODIFY or DELETE just show
        // no message.
        viewModel.value.changeLiveData.observe(this) { type ->
            (type as? Int)?.run {
                when (type) {
                    ADD -> toast("\u5730\u5740\u6dfb\u52a0\u6210\u529f")
                    MODIFY -> toast("\u4fee\u6539\u6210\u529f")
                    DELETE -> toast("\u5220\u9664\u6210\u529f")
                    else -> {
                    }
                }
            }
            // The event carries an empty Address, so listeners learn only that the address list
            // changed.
            RxBus.post(AddressChangeEvent(Address()))
            finish()
        }
    }

    /**
     * Checks fields in form order and stops at the first empty one, showing that field's hint as
     * the message; the detail field uses a fixed message instead.
     */
    private fun confirm() {
        val addressee = findViewById<EditText>(R.id.et_address_addressee).text.toString().trim()
        if (addressee.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_address_addressee).hint.toString())
            return
        }

        val phoneNumber = findViewById<EditText>(R.id.et_address_phone).text.toString().trim()
        if (phoneNumber.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_address_phone).hint.toString())
            return
        }

        // This checks the displayed text, not the ids; in edit mode initUI has already filled the
        // text.
        val area = findViewById<TextView>(R.id.tv_address_area).text.toString().trim()
        if (area.isEmpty()) {
            toast(findViewById<TextView>(R.id.tv_address_area).hint.toString())
            return
        }

        val detailAddress = findViewById<EditText>(R.id.et_address_detail).text.toString().trim()
        if (detailAddress.isEmpty()) {
            toast("\u8bf7\u8f93\u5165\u8be6\u7ec6\u5730\u5740")
            return
        }

        // The flag is sent as the string "1" or "0", the same encoding initUI reads back.
        val isDefault = if (findViewById<Switch>(R.id.sw_set_voice).isChecked) ("1") else ("0")

        if (address != null) {
            // An address with no id saves nothing, and the screen stays open.
            address?.id?.run {
                viewModel.value.editAddress(
                    this, addressee, phoneNumber,
                    provinceId ?: "0",
                    cityId ?: "0",
                    areaId ?: "0",
                    detailAddress,
                    isDefault
                )
            }
        } else {
            viewModel.value.addAddress(
                addressee, phoneNumber,
                provinceId ?: "0",
                cityId ?: "0",
                areaId ?: "0",
                detailAddress,
                isDefault
            )
        }
    }

    /**
     * Built lazily on the first tap of the area row, once the activity is in use.
     */
    private val areaOption: OptionsPickerView<IPickerViewData> by lazy {
        // The listener maps the three selected indices through provinceList, so that list must
        // match the UI lists given to setPicker index for index; for example, 2, 0, 3 picks
        // provinceList[2], its cityList[0] and that city's areaList[3].
        OptionsPickerBuilder(this, OnOptionsSelectListener { options1, options2, options3, v ->
            // 返回的分别是三个级别的选中位置
            viewModel.value.provinceList?.run {
                var provinceBean: ProvinceEntity = this.get(options1)
                provinceId = provinceBean.provinceId.toString()
                var cityBean: CityEntity = provinceBean.cityList.get(options2)
                cityId = cityBean.cityId.toString()
                var areaBean: AreaEntity = cityBean.areaList.get(options3)
                areaId = areaBean.id.toString()
                var areaText: String =
                    provinceBean.provinceName + " " + cityBean.cityName + " " + areaBean.areaName
                findViewById<TextView>(R.id.tv_address_area).text = areaText
            }
        })
            .setTitleText(getString(R.string.input_mine_city))
            .setTitleColor(ContextCompat.getColor(this, R.color.B33))
            .setTitleBgColor(ContextCompat.getColor(this, R.color.white)).build<IPickerViewData>()
    }

    /**
     * These stay null until edit-mode prefill or a picker selection sets them; confirm sends "0"
     * for any that are still null.
     */
    private var provinceId : String? = null
    private var cityId : String? = null
    private var areaId : String? = null
}
