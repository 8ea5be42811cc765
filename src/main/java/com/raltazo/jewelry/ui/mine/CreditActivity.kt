/*
 * Runs a credit verification form with seven picture grids, the two sides of an ID card, a list of
 * important contacts, and home and work addresses. initData asks the view model to load saved
 * data. The mineInfoLiveData observer then fills the text fields and ID images, and pushes each
 * image list into that grid's own LiveData, whose observer adds it to the adapter. Tapping an
 * empty cell asks for storage and camera permission and opens the Matisse picker with a request
 * code. onActivityResult uses that code to send the chosen paths to the matching upload method.
 * Save sends the addresses and every grid's items to updateCreditData, and the screen closes once
 * saveSuccessLiveData fires.
 */
package com.raltazo.jewelry.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.px
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.MatisseUtils
import com.raltazo.common.widget.decoration.GridItemDecoration
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.PictureAdapter
import com.raltazo.jewelry.entity.mine.Contact
import com.raltazo.jewelry.viewmodel.CreditViewModel
import com.zhihu.matisse.Matisse

/**
 * 认证
 */
class CreditActivity : ViewModelActivity<CreditViewModel>(R.layout.activity_credit) {

    companion object {
        /**
         * Marks the intent single-top so an existing instance on top is reused. When the caller is
         * not an Activity, such as an application context, it also adds the new-task setting,
         * which Android requires to start an activity from outside an Activity.
         */
        fun startActivity(context: Context) {
            val intent = Intent(context, CreditActivity::class.java).singleTop()
            if (context !is Activity)
                intent.newTask()
            context.startActivity(intent)
        }
    }

    /**
     * Each grid pairs an adapter built with 3 and an item layout with a request code. The code
     * ties the picker result back to that grid in onActivityResult. Grids using
     * item_credit_upload_3 get wider spacing in initUI.
     */
    private val premisesPermitAdapter = PictureAdapter(3, R.layout.item_credit_upload_2)

    /**
     * The ten request codes (1001 to 1010) must stay distinct, because onActivityResult picks the
     * upload target by comparing against them.
     */
    private val requestCodePremisesPermit = 1001

    private val drivingPermitAdapter = PictureAdapter(3, R.layout.item_credit_upload_2)

    private val requestCodeDrivingPermit = 1002

    private val providentFundAdapter = PictureAdapter(3, R.layout.item_credit_upload_3)

    private val requestCodeProvidentFund = 1003

    private val bankStatementAdapter = PictureAdapter(3, R.layout.item_credit_upload_2)

    private val requestCodeBankStatement = 1004

    private val healthCardAdapter = PictureAdapter(3, R.layout.item_credit_upload_2)

    private val requestCodeHealthCard = 1005

    private val residencePermitAdapter = PictureAdapter(3, R.layout.item_credit_upload_3)

    private val requestCodeResidencePermit = 1006

    private val otherLicenseAdapter = PictureAdapter(3, R.layout.item_credit_upload_2)

    private val requestCodeOtherLicense = 1007

    /**
     * Codes for single-picture picks of the ID card front and back.
     */
    private val requestCodeFront = 1008

    private val requestCodeBack = 1009

    /**
     * Code for the contacts editor; its result is handled apart from every picture code.
     */
    private val requestCodeContact = 1010


    /**
     * viewModels() scopes the view model to this activity, so its LiveData values outlive a
     * configuration change and are delivered again to the new observers.
     */
    override val viewModel: Lazy<CreditViewModel> = viewModels()

    /**
     * Sets up all seven grids the same way: attach the adapter, add spacing, and open the picker
     * only from a blank cell. Then it wires the label, the contact row, the ID card slots and the
     * save button.
     */
    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvPremisesPermit).apply {
            adapter = premisesPermitAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        premisesPermitAdapter.setOnItemClickListener { _, _, position ->
            val item = premisesPermitAdapter.data[position]
            // Only a blank entry opens the picker, so tapping a picture already shown does
            // nothing. The number offered is what is left of 3: with one picture present, 3 - 1 =
            // 2 more can be picked.
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodePremisesPermit,
                            true,
                            3 - premisesPermitAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Same pattern as the premises grid, with its own adapter and request code.
        findViewById<RecyclerView>(R.id.rvDrivingPermit).apply {
            adapter = drivingPermitAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        drivingPermitAdapter.setOnItemClickListener { _, _, position ->
            val item = drivingPermitAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeDrivingPermit,
                            true,
                            3 - drivingPermitAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Uses 15.px spacing like the residence permit grid, both of which use the
        // item_credit_upload_3 layout.
        findViewById<RecyclerView>(R.id.rvProvidentFund).apply {
            adapter = providentFundAdapter
            addItemDecoration(GridItemDecoration(0, 15.px))
        }
        providentFundAdapter.setOnItemClickListener { _, _, position ->
            val item = providentFundAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeProvidentFund,
                            true,
                            3 - providentFundAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Same pattern as the premises grid, for bank statements.
        findViewById<RecyclerView>(R.id.rvBankStatement).apply {
            adapter = bankStatementAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        bankStatementAdapter.setOnItemClickListener { _, _, position ->
            val item = bankStatementAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeBankStatement,
                            true,
                            3 - bankStatementAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Same pattern as the premises grid, for the health card.
        findViewById<RecyclerView>(R.id.rvHealthCard).apply {
            adapter = healthCardAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        healthCardAdapter.setOnItemClickListener { _, _, position ->
            val item = healthCardAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeHealthCard,
                            true,
                            3 - healthCardAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Same pattern as the provident fund grid, with 15.px spacing.
        findViewById<RecyclerView>(R.id.rvResidencePermit).apply {
            adapter = residencePermitAdapter
            addItemDecoration(GridItemDecoration(0, 15.px))
        }
        residencePermitAdapter.setOnItemClickListener { _, _, position ->
            val item = residencePermitAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeResidencePermit,
                            true,
                            3 - residencePermitAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Same pattern as the premises grid, for other licenses.
        findViewById<RecyclerView>(R.id.rvOtherLicense).apply {
            adapter = otherLicenseAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        otherLicenseAdapter.setOnItemClickListener { _, _, position ->
            val item = otherLicenseAdapter.data[position]
            if (item.isBlank()) {
                getPermission(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    onGrant = {
                        MatisseUtils.selectPicture(
                            this,
                            requestCodeOtherLicense,
                            true,
                            3 - otherLicenseAdapter.getRealItem().size
                        )
                    },
                    onDeny = { toast(R.string.permission_deny) })
            }
        }


        // Builds the label as the plain title followed by the hint. The hint is drawn at 0.8 of
        // the normal size in colour YD6, and the two spans are nested so both apply to the hint
        // alone.
        val otherLicenseLabel = findViewById<TextView>(R.id.tvOtherLicense)
        otherLicenseLabel.text = buildSpannedString {
            append(getString(R.string.other_license))
            inSpans(RelativeSizeSpan(0.8F)) {
                inSpans(ForegroundColorSpan(ContextCompat.getColor(this@CreditActivity, R.color.YD6))) {
                    append(getString(R.string.other_license_hint))
                }
            }
        }

        findViewById<TextView>(R.id.tvCreditContact)
            .setOnClickListener {
                // Opens the contacts editor with the contacts currently held in mineInfoLiveData,
                // or null if nothing is loaded. It uses requestCodeContact so the edited list
                // comes back through onActivityResult.
                getPermissions(
                    Manifest.permission.READ_CONTACTS,
                    onGrant = {
                        viewModel.value.hasContact()
                        ContactsActivity.edit(
                            this,
                            viewModel.value.mineInfoLiveData.value?.important_contacts,
                            requestCodeContact
                        )
                    },
                    onDeny = { toast(R.string.permission_deny_contact) })
            }

        findViewById<ConstraintLayout>(R.id.viewFront)
            .setOnClickListener {
                // A new front image can be picked only while the slot is null. With one picture
                // allowed, the delete icon has to clear the slot before a replacement can be
                // chosen.
                if (viewModel.value.frontLiveData.value == null) {
                    getPermission(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                        onGrant = {
                            MatisseUtils.selectPicture(
                                this,
                                requestCodeFront,
                                true,
                                1
                            )
                        },
                        onDeny = { toast(R.string.permission_deny) })
                }
            }

        // Setting null makes the frontLiveData observer clear the image and hide this icon.
        findViewById<ImageView>(R.id.ivDeleteFront).setOnClickListener {
            viewModel.value.frontLiveData.value = null
        }

        // Mirrors the front slot for the back of the ID card.
        findViewById<ConstraintLayout>(R.id.viewBack)
            .setOnClickListener {
                if (viewModel.value.backLiveData.value == null) {
                    getPermission(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                        onGrant = {
                            MatisseUtils.selectPicture(
                                this,
                                requestCodeBack,
                                true,
                                1
                            )
                        },
                        onDeny = { toast(R.string.permission_deny) })
                }
            }

        // Clears the back slot; the observer hides the image and this icon.
        findViewById<ImageView>(R.id.ivDeleteBack).setOnClickListener {
            viewModel.value.backLiveData.value = null
        }

        // The contact row's text is the only required field. The addresses may be empty and are
        // sent as typed, together with each grid's getRealItem() list.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val contact = findViewById<TextView>(R.id.tvCreditContact)
                .text
            if (contact.isEmpty()) {
                toast(R.string.please_input_contact)
                return@setOnClickListener
            }

            val address =
                findViewById<EditText>(R.id.etCreditHomeAddress).text.toString()
            val workplace =
                findViewById<EditText>(R.id.etCreditWorkAddress).text.toString()
            viewModel.value.updateCreditData(
                address, workplace,
                premisesPermitAdapter.getRealItem(),
                drivingPermitAdapter.getRealItem(),
                providentFundAdapter.getRealItem(),
                bankStatementAdapter.getRealItem(),
                healthCardAdapter.getRealItem(),
                residencePermitAdapter.getRealItem(),
                otherLicenseAdapter.getRealItem()
            )
        }
    }

    /**
     * Starts the load whose result reaches mineInfoLiveData and fills the form.
     */
    override fun initData() {
        viewModel.value.getCreditData()
    }


    override fun initViewModel() {
        super.initViewModel()
        // Each grid observer appends the emitted list to what the adapter already shows, and null
        // emissions are ignored. The mineInfoLiveData observer clears all adapters before it
        // re-emits stored lists.
        viewModel.value.premisesPermitsLiveData.observe(this) {
            if (it != null)
                premisesPermitAdapter.addData(it)
        }

        viewModel.value.drivingPermitsLiveData.observe(this) {
            if (it != null)
                drivingPermitAdapter.addData(it)
        }

        viewModel.value.providentFundLiveData.observe(this) {
            if (it != null)
                providentFundAdapter.addData(it)
        }

        viewModel.value.bankStatementLiveData.observe(this) {
            if (it != null)
                bankStatementAdapter.addData(it)
        }

        viewModel.value.healthCardLiveData.observe(this) {
            if (it != null)
                healthCardAdapter.addData(it)
        }

        viewModel.value.residencePermitLiveData.observe(this) {
            if (it != null)
                residencePermitAdapter.addData(it)
        }

        viewModel.value.otherLicenseLiveData.observe(this) {
            if (it != null)
                otherLicenseAdapter.addData(it)
        }

        // A null or blank value empties the image and hides the delete icon. Otherwise the value
        // is loaded with corner radius 5. A value starting with "http" (which also covers "https")
        // is used as is, and any other value, such as "/img/a.jpg", becomes Constant.baseUrl +
        // "/img/a.jpg".
        viewModel.value.frontLiveData.observe(this) {
            if (it.isNullOrBlank()) {
                findViewById<ImageView>(R.id.ivCreditFront)
                    .setImageDrawable(null)
                findViewById<ImageView>(R.id.ivDeleteFront)
                    .visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.ivCreditFront)
                    .loadRoundImage(
                        if (it.startsWith("http")) {
                            it
                        } else {
                            Constant.baseUrl + it
                        }, 5
                    )
                findViewById<ImageView>(R.id.ivDeleteFront)
                    .visibility = View.VISIBLE
            }
        }
        // Same rules as the front observer, applied to the back image and its delete icon.
        viewModel.value.backLiveData.observe(this) {
            if (it.isNullOrBlank()) {
                findViewById<ImageView>(R.id.ivCreditBack)
                    .setImageDrawable(null)
                findViewById<ImageView>(R.id.ivDeleteBack)
                    .visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.ivCreditBack)
                    .loadRoundImage(
                        if (it.startsWith("http")) {
                            it
                        } else {
                            Constant.baseUrl + it
                        }, 5
                    )
                findViewById<ImageView>(R.id.ivDeleteBack)
                    .visibility = View.VISIBLE
            }
        }

        // Any emission counts as success: it shows the toast and closes the screen.
        viewModel.value.saveSuccessLiveData.observe(this) {
            toast(R.string.save_credit_success)
            finish()
        }

        // Rebuilds the form from loaded data. Writing to frontLiveData and backLiveData runs their
        // observers, so the ID slots update through the same path as uploads.
        viewModel.value.mineInfoLiveData.observe(this) { data ->
            val idCard = data.idcard_images
            // The first ID image is taken as the front and the second as the back. With only one
            // image, backLiveData is not written and keeps its previous value.
            if (idCard.isNullOrEmpty()) {
                viewModel.value.frontLiveData.value = null
                viewModel.value.backLiveData.value = null
            } else {
                viewModel.value.frontLiveData.value = idCard[0]
                if (idCard.size > 1)
                    viewModel.value.backLiveData.value = idCard[1]
            }
            // Each load replaces the pictures shown, so a recreated screen, which gets the last
            // lists again from the view model, does not show them twice. Empty or null image lists
            // are skipped and leave their adapter empty.
            listOf(premisesPermitAdapter, drivingPermitAdapter, providentFundAdapter, bankStatementAdapter,
                healthCardAdapter, residencePermitAdapter, otherLicenseAdapter).forEach { it.setNewInstance(null) }
            // Each non-empty list is pushed into its grid's LiveData, and the observer above
            // appends it to the adapter that was just cleared.
            if (!data.house_certificate_images.isNullOrEmpty()) {
                viewModel.value.premisesPermitsLiveData.value = data.house_certificate_images
            }
            if (!data.driving_license_images.isNullOrEmpty()) {
                viewModel.value.drivingPermitsLiveData.value = data.driving_license_images
            }
            if (!data.house_fund_images.isNullOrEmpty()) {
                viewModel.value.providentFundLiveData.value = data.house_fund_images
            }
            if (!data.bank_statement_images.isNullOrEmpty()) {
                viewModel.value.bankStatementLiveData.value = data.bank_statement_images
            }
            if (!data.carte_vital_images.isNullOrEmpty()) {
                viewModel.value.healthCardLiveData.value = data.carte_vital_images
            }
            if (!data.live_license_images.isNullOrEmpty()) {
                viewModel.value.residencePermitLiveData.value = data.live_license_images
            }
            if (!data.others_images.isNullOrEmpty()) {
                viewModel.value.otherLicenseLiveData.value = data.others_images
            }

            // Addresses are overwritten on every load, including with whatever data.address and
            // data.workplace hold.
            findViewById<EditText>(R.id.etCreditHomeAddress).setText(data.address)
            findViewById<EditText>(R.id.etCreditWorkAddress).setText(data.workplace)

            // Each contact becomes one line, "relationship name mobile". Two contacts give "Father
            // A 123\nFriend B 456", because the trailing newline of the last line is deleted. If
            // the list is empty or null, the row keeps its current text.
            if (!data.important_contacts.isNullOrEmpty()) {
                val textView = findViewById<TextView>(R.id.tvCreditContact)
                val sb = StringBuilder()
                data.important_contacts!!.forEach {
                    sb.append(it.relationship)
                        .append(" ")
                        .append(it.name)
                        .append(" ")
                        .append(it.mobile)
                        .append("\n")
                }
                sb.deleteCharAt(sb.lastIndex)
                textView.text = sb.toString()
            }
        }
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker or editor changes nothing. The
     * contact code is checked first, and every other code is treated as a picture result from
     * Matisse.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeContact) {
                // The safe cast yields null if the extra is missing or not an Array<Contact>, and
                // then nothing is updated.
                val contactData =
                    data?.getSerializableExtra("EXTRA_KEY") as? Array<Contact>
                if (contactData != null) {
                    // Stores the edited list on the loaded info, so the next edit starts from it.
                    // This only takes effect if mineInfoLiveData already holds a value.
                    viewModel.value.mineInfoLiveData.value?.important_contacts = contactData.asList()
                    // An empty returned array is still stored above, but the row text is left as
                    // it was. Non-empty arrays are formatted the same way as loaded contacts.
                    if (!contactData.isNullOrEmpty()) {
                        val textView = findViewById<TextView>(R.id.tvCreditContact)
                        val sb = StringBuilder()
                        contactData.forEach {
                            sb.append(it.relationship)
                                .append(" ")
                                .append(it.name)
                                .append(" ")
                                .append(it.mobile)
                                .append("\n")
                        }
                        sb.deleteCharAt(sb.lastIndex)
                        textView.text = sb.toString()
                    }
                }
            } else {
                // The paths are handed to the upload methods, and results reach the screen through
                // the view model's LiveData. An empty or null result is ignored.
                val picPaths = Matisse.obtainPathResult(data)
                if (!picPaths.isNullOrEmpty()) {
                    // A code that matches none of the branches is ignored.
                    when (requestCode) {
                        requestCodePremisesPermit -> {
                            viewModel.value.uploadPremises(picPaths)
                        }
                        requestCodeDrivingPermit -> {
                            viewModel.value.uploadDrivingPermit(picPaths)
                        }
                        requestCodeProvidentFund -> {
                            viewModel.value.uploadProvidentFund(picPaths)
                        }
                        requestCodeBankStatement -> {
                            viewModel.value.uploadBankStatement(picPaths)
                        }
                        requestCodeHealthCard -> {
                            viewModel.value.uploadHealthCard(picPaths)
                        }
                        requestCodeResidencePermit -> {
                            viewModel.value.uploadResidencePermit(picPaths)
                        }
                        requestCodeOtherLicense -> {
                            viewModel.value.uploadOtherLicense(picPaths)
                        }
                        // The ID slots were opened with a limit of 1, so only the first path is
                        // uploaded. The non-empty check above guarantees index 0 exists.
                        requestCodeFront -> {
                            viewModel.value.uploadFront(picPaths[0])
                        }
                        requestCodeBack -> {
                            viewModel.value.uploadBack(picPaths[0])
                        }
                    }
                }
            }
        }
    }

}
