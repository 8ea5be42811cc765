/*
 * Edits up to three important contacts: two required slots, plus a third slot that is shown and
 * saved only while rbHasMate is checked. A caller opens the screen through edit, passing the
 * current list as an array extra, and initData copies that array into the fields. Every
 * relationship field opens one shared popup, whose callback writes the chosen value back into the
 * field for the slot it was opened from. Save validates the fields, then sends two or three
 * Contacts to the view model. When updateContactLiveData emits, the saved list is returned to the
 * caller under the same extra key with RESULT_OK.
 */
package com.raltazo.jewelry.ui.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Contact
import com.raltazo.jewelry.popup.RelationShipPopupWindow
import com.raltazo.jewelry.viewmodel.CreditViewModel
import kotlinx.android.synthetic.main.activity_contacts.*

class ContactsActivity : ViewModelActivity<CreditViewModel>(R.layout.activity_contacts) {
    companion object{
        private const val EXTRA_KEY = "EXTRA_KEY"
        /**
         * A null list puts a null extra, so initData fills nothing and checks neither mate radio
         * button.
         */
        fun edit(activity: Activity, list: List<Contact>?, requestCode: Int) {
            val intent = Intent(activity, ContactsActivity::class.java)
                .putExtra(EXTRA_KEY, list?.toTypedArray())
            activity.startActivityForResult(intent.singleTop(), requestCode)
        }
    }

    override val viewModel: Lazy<CreditViewModel> = viewModels()

    // Built once on first click and reused by all three relationship fields. Each click handler
    // calls setContactNo with 1, 2 or 3 first, and the callback routes the chosen relationship to
    // that slot's field; any other index is ignored.
    private val relationPopupWindow by lazy {
        RelationShipPopupWindow(
            this
        ) { index, relationship ->
            when (index) {
                1 -> {
                    etContactRelationship1.text = relationship
                }
                2 -> {
                    etContactRelationship2.text = relationship
                }
                3 -> {
                    etContactRelationship3.text = relationship
                }
            }
        }
    }


    override fun initUI() {
        etContactRelationship1.setOnClickListener {
            relationPopupWindow.setContactNo(1).showPopupWindow()
        }
        etContactRelationship2.setOnClickListener {
            relationPopupWindow.setContactNo(2).showPopupWindow()
        }
        etContactRelationship3.setOnClickListener {
            relationPopupWindow.setContactNo(3).showPopupWindow()
        }
        // Hiding the third slot leaves its text in place, but save skips it because contact3 is
        // only built while rbHasMate is checked.
        mateGroup.setOnCheckedChangeListener { _, checkedId ->
            viewHasMate.visibility = if (checkedId == R.id.rbHasMate) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        btnSave.setOnClickListener {
            if (canSave()) {
                // The first argument is always null, and the third is the slot number as a string,
                // matching the field group the values are read from.
                val contact1 = Contact(
                    null,
                    etContactRelationship1.text.toString(),
                    "1",
                    etContactName1.text.toString(),
                    etContactMobile1.text.toString()
                )
                val contact2 = Contact(
                    null,
                    etContactRelationship2.text.toString(),
                    "2",
                    etContactName2.text.toString(),
                    etContactMobile2.text.toString()
                )
                val contact3 = if (rbHasMate.isChecked) {
                    Contact(
                        null,
                        etContactRelationship3.text.toString(),
                        "3",
                        etContactName3.text.toString(),
                        etContactMobile3.text.toString()
                    )
                } else null
                viewModel.value.saveImportantContact(
                    if (contact3 == null) {
                        mutableListOf(contact1, contact2)
                    } else {
                        mutableListOf(contact1, contact2, contact3)
                    }
                )
            }
        }
    }

    override fun initData() {
        // A missing or non-array extra casts to null, so no field is filled.
        val contacts = intent.getSerializableExtra(EXTRA_KEY) as? Array<Contact>
        if (contacts != null) {
            if (contacts.isNotEmpty()) {
                val contactType1: Contact = contacts[0]
                etContactName1.setText(contactType1.name)
                etContactMobile1.setText(contactType1.mobile)
                etContactRelationship1.text = contactType1.relationship
            }
            // Slots fill by position, so a two-element array fills slots 1 and 2 and then checks
            // rbHasNotMate.
            if (contacts.size > 1) {
                val contactType2: Contact = contacts[1]
                etContactName2.setText(contactType2.name)
                etContactMobile2.setText(contactType2.mobile)
                etContactRelationship2.text = contactType2.relationship
            }
            // Checking rbHasMate here fires the mateGroup listener, which shows the third slot.
            // Even an empty array reaches the else branch and checks rbHasNotMate.
            if (contacts.size > 2) {
                val contactType3: Contact = contacts[2]
                rbHasMate.isChecked = true
                etContactName3.setText(contactType3.name)
                etContactMobile3.setText(contactType3.mobile)
                etContactRelationship3.text = contactType3.relationship
            } else {
                rbHasNotMate.isChecked = true
            }
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // The saved list is written into this activity's own intent, and that intent is reused as
        // the result, so the caller reads it under EXTRA_KEY.
        viewModel.value.updateContactLiveData.observe(this) {
            toast(R.string.save_contact_success)
            intent.putExtra(EXTRA_KEY, it.toTypedArray())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    // Checks run in a fixed order and stop at the first empty field, showing one toast for it. For
    // example, if name 1 is filled but mobile 1 is empty, only the mobile toast appears and false
    // is returned. The checks test isEmpty only, so whitespace-only input passes, and the third
    // slot is checked only while rbHasMate is checked.
    private fun canSave(): Boolean {
        when {
            etContactName1.text.isEmpty() -> {
                toast(R.string.please_input_contact_name)
            }
            etContactMobile1.text.isEmpty() -> {
                toast(R.string.please_input_contact_mobile)
            }
            etContactRelationship1.text.isEmpty() -> {
                toast(R.string.please_input_contact_relation)
            }
            etContactName2.text.isEmpty() -> {
                toast(R.string.please_input_contact_name)
            }
            etContactMobile2.text.isEmpty() -> {
                toast(R.string.please_input_contact_mobile)
            }
            etContactRelationship2.text.isEmpty() -> {
                toast(R.string.please_input_contact_relation)
            }
            rbHasMate.isChecked && (etContactName3.text.isEmpty()) -> {
                toast(R.string.please_input_contact_name)
            }
            rbHasMate.isChecked && (etContactMobile3.text.isEmpty()) -> {
                toast(R.string.please_input_contact_mobile)
            }
            rbHasMate.isChecked && (etContactRelationship3.text.isEmpty()) -> {
                toast(R.string.please_input_contact_relation)
            }
            else -> {
                return true
            }
        }
        return false
    }
}
