package com.raltazo.jewelry.viewmodel

import android.provider.ContactsContract
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.raltazo.common.base.Application
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.config.Constant
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.mine.Contact
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.entity.mine.UploadContact

/**
 * Credit data: ID card sides, the picture lists, addresses and important contacts. The picture
 * LiveData carry only newly added urls, since the screen's adapters append what they receive.
 */
class CreditViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    val mineInfoLiveData = MutableLiveData<MineData>()

    val frontLiveData = MutableLiveData<String?>()
    val backLiveData = MutableLiveData<String?>()

    val premisesPermitsLiveData = MutableLiveData<List<String>>()
    val drivingPermitsLiveData = MutableLiveData<List<String>>()
    val providentFundLiveData = MutableLiveData<List<String>>()
    val bankStatementLiveData = MutableLiveData<List<String>>()
    val healthCardLiveData = MutableLiveData<List<String>>()
    val residencePermitLiveData = MutableLiveData<List<String>>()
    val otherLicenseLiveData = MutableLiveData<List<String>>()

    val saveSuccessLiveData = MutableLiveData<Any>()

    val updateContactLiveData = MutableLiveData<List<Contact>>()

    fun getCreditData() {
        api.getMyInfo()
            .compose(applySchedulers())
            .subscribe({
                mineInfoLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Uploads the phone's contacts when the server holds none yet. Needs READ_CONTACTS; nothing is
     * posted back.
     */
    fun hasContact() {
        api.contactList(1, Constant.pageSize)
            .filter { it.data.isEmpty() }
            .map { readContacts() }
            .filter { it.isNotEmpty() }
            .flatMap { api.updateContacts(Gson().toJson(it)) }
            .compose(applySchedulers())
            .subscribe({}, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    private fun readContacts(): List<UploadContact> {
        val list = mutableListOf<UploadContact>()
        Application.instance.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(UploadContact(cursor.getString(0) ?: "", cursor.getString(1) ?: ""))
            }
        }
        return list
    }

    /**
     * The ID card goes as [front, back] from frontLiveData and backLiveData; every list is sent as
     * a JSON array under the MineData field it is read back from.
     */
    fun updateCreditData(
        address: String,
        workplace: String,
        premises: List<String>,
        driving: List<String>,
        providentFund: List<String>,
        bankStatement: List<String>,
        healthCard: List<String>,
        residencePermit: List<String>,
        otherLicense: List<String>
    ) {
        val gson = Gson()
        val map = mapOf(
            "address" to address,
            "workplace" to workplace,
            "idcard_images" to gson.toJson(listOfNotNull(frontLiveData.value, backLiveData.value)),
            "house_certificate_images" to gson.toJson(premises),
            "driving_license_images" to gson.toJson(driving),
            "house_fund_images" to gson.toJson(providentFund),
            "bank_statement_images" to gson.toJson(bankStatement),
            "carte_vital_images" to gson.toJson(healthCard),
            "live_license_images" to gson.toJson(residencePermit),
            "others_images" to gson.toJson(otherLicense)
        )
        api.updateCreditData(map)
            .compose(applySchedulers())
            .subscribe({
                saveSuccessLiveData.value = it
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun uploadPremises(paths: List<String>) = upload(paths, premisesPermitsLiveData)

    fun uploadDrivingPermit(paths: List<String>) = upload(paths, drivingPermitsLiveData)

    fun uploadProvidentFund(paths: List<String>) = upload(paths, providentFundLiveData)

    fun uploadBankStatement(paths: List<String>) = upload(paths, bankStatementLiveData)

    fun uploadHealthCard(paths: List<String>) = upload(paths, healthCardLiveData)

    fun uploadResidencePermit(paths: List<String>) = upload(paths, residencePermitLiveData)

    fun uploadOtherLicense(paths: List<String>) = upload(paths, otherLicenseLiveData)

    fun uploadFront(path: String) = uploadOne(path, frontLiveData)

    fun uploadBack(path: String) = uploadOne(path, backLiveData)

    private fun uploadOne(path: String, liveData: MutableLiveData<String?>) {
        uploadImages(listOf(path))
            .compose(applySchedulers())
            .subscribe({
                liveData.value = it.data.url?.firstOrNull()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    private fun upload(paths: List<String>, liveData: MutableLiveData<List<String>>) {
        uploadImages(paths)
            .compose(applySchedulers())
            .subscribe({
                liveData.value = it.data.url ?: emptyList()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun saveImportantContact(list: MutableList<Contact>) {
        api.updateImportantContact(Gson().toJson(list))
            .compose(applySchedulers())
            .subscribe({
                updateContactLiveData.value = list
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

}
