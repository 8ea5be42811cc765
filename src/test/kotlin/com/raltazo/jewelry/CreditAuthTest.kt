package com.raltazo.jewelry

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aliyun.aliyunface.api.ZIMFacade
import com.contrarywind.view.WheelView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.raltazo.common.network.ApiFactory
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.adapter.PictureAdapter
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.mine.Contact
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.ContactsActivity
import com.raltazo.jewelry.ui.mine.CreditActivity
import com.raltazo.jewelry.ui.mine.auth.AuthActivity
import com.raltazo.jewelry.ui.mine.auth.AuthDoneActivity
import com.raltazo.jewelry.ui.mine.auth.AuthSecondActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's phone book, as the contacts provider answers the app's query. */
class CreditPhoneBook : ContentProvider() {
    /**
     * Returning true marks the provider as started, so Robolectric serves queries from it.
     */
    override fun onCreate() = true
    /**
     * Every query gets the same single row, whatever the uri, selection or order. The column names
     * come from the caller's projection, so the two values fill the first two projected columns in
     * that order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("张三", "13700000001")) }
    /**
     * Writes store nothing: inserts return null and deletes and updates report zero rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class CreditAuthTest : AppTest() {

    /**
     * With verifyCode null the face check is refused, which the face test relies on before it sets
     * CODE_PASSED. Resetting here keeps a pass from carrying into later tests.
     */
    @After
    fun faceStandInBack() {
        ZIMFacade.verifyCode = null
    }

    @Test
    fun importantContactsAreValidatedSavedAndWrittenBack() {
        val mobile = signIn().mobile!!
        // Registered under the contacts authority so the app's phone book query reaches
        // CreditPhoneBook. READ_CONTACTS is granted next so the read is not refused.
        Robolectric.buildContentProvider(CreditPhoneBook::class.java).create("com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val credit = start(CreditActivity::class.java)
        settle()
        click(credit.findViewById(R.id.tvCreditContact))
        // The entry opens the contacts screen for a result. The request is kept so the result can
        // be handed back to credit below.
        val request = shadowOf(credit).nextStartedActivityForResult
        assertEquals(ContactsActivity::class.java.name, request.intent.component?.className)
        // The upload follows the tap on the credit screen, before the contacts screen is even
        // created.
        waitUntil("phone book uploaded") { server.user(mobile)!!.phoneBook == listOf(mapOf("name" to "张三", "mobile" to "13700000001")) }

        val contacts = start(ContactsActivity::class.java, request.intent)
        val save = contacts.findViewById<View>(R.id.btnSave)
        fun field(id: Int, text: String) = contacts.findViewById<EditText>(id).setText(text)
        // Each save reports only the first problem, in a fixed order: contact 1's name, then its
        // relationship, then contact 2's mobile.
        click(save)
        assertEquals("请输入联系人姓名", lastToast())
        field(R.id.etContactName1, "王父")
        field(R.id.etContactMobile1, "13700000011")
        click(save)
        assertEquals("请选择与联系人的关系", lastToast())
        relationship(contacts, R.id.etContactRelationship1, 0)
        field(R.id.etContactName2, "王母")
        click(save)
        assertEquals("请输入联系人手机号", lastToast())
        field(R.id.etContactMobile2, "13700000012")
        relationship(contacts, R.id.etContactRelationship2, 1)
        // Choosing a mate shows a third contact block, which then has to be filled before saving
        // succeeds. Its relationship field starts with a preset text.
        click(contacts.findViewById(R.id.rbHasMate))
        assertTrue(contacts.findViewById<View>(R.id.viewHasMate).isShown)
        click(save)
        assertEquals("请输入联系人姓名", lastToast())
        field(R.id.etContactName3, "李妻")
        field(R.id.etContactMobile3, "13700000013")
        assertEquals("配偶", contacts.findViewById<TextView>(R.id.etContactRelationship3).text.toString())
        // The wheel pick replaces the preset text; the server list below shows the picked value
        // was stored.
        relationship(contacts, R.id.etContactRelationship3, 2)
        click(save)
        waitUntil("contacts saved") { contacts.isFinishing }
        assertEquals("联系人保存成功", lastToast())
        assertEquals(listOf("父亲" to "王父", "母亲" to "王母", "亲属" to "李妻"),
            server.user(mobile)!!.importantContacts.map { it["relationship"] to it["name"] })

        // The result is not delivered on its own. receiveResult feeds the contacts screen's result
        // into credit's request, which renders one line per contact as "relationship name mobile",
        // joined by newlines.
        shadowOf(credit).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(contacts).resultIntent)
        assertEquals("父亲 王父 13700000011\n母亲 王母 13700000012\n亲属 李妻 13700000013",
            credit.findViewById<TextView>(R.id.tvCreditContact).text.toString())
    }

    @Test
    fun picturesAddressesAndContactsAreSavedAndLoadedBack() {
        val mobile = signIn().mobile!!
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        var credit = start(CreditActivity::class.java)
        settle()
        // Saving without emergency contacts is refused with a toast, and creditInfo stays 0.
        click(credit.findViewById(R.id.btnSave))
        assertEquals("请填写紧急联系人", lastToast())
        assertEquals(0, server.user(mobile)!!.creditInfo)

        // contacts as the contacts screen stores them
        ApiFactory.create(MineApi::class.java).updateImportantContact(Gson().toJson(listOf(
            Contact(null, "父亲", "1", "王父", "13700000011"), Contact(null, "母亲", "2", "王母", "13700000012")))).blockingFirst()
        // A new screen is needed because the first one loaded contacts before any existed. This
        // one reads them when it is created.
        credit = start(CreditActivity::class.java)
        val contact = credit.findViewById<TextView>(R.id.tvCreditContact)
        waitUntil("contacts loaded") { contact.text.toString() == "父亲 王父 13700000011\n母亲 王母 13700000012" }

        // Both delete icons are checked only after the front and back pictures are both set.
        pickPicture(credit, credit.findViewById(R.id.viewFront))
        pickPicture(credit, credit.findViewById(R.id.viewBack))
        waitUntil("ID pictures shown") { credit.findViewById<ImageView>(R.id.ivCreditFront).drawable != null && credit.findViewById<ImageView>(R.id.ivCreditBack).drawable != null }
        assertTrue(credit.findViewById<View>(R.id.ivDeleteFront).isShown && credit.findViewById<View>(R.id.ivDeleteBack).isShown)
        GROUPS.forEach { id ->
            val rv = credit.findViewById<RecyclerView>(id)
            // Row 0 of an empty group is the one that is tapped. Picking there gives the group
            // exactly one picture.
            pickPicture(credit, row(rv, 0))
            waitUntil("picture in group $id") { pictures(rv).size == 1 }
        }
        // a second premises picture, then the first is removed
        val premises = credit.findViewById<RecyclerView>(R.id.rvPremisesPermit)
        // With one picture in the group, the next pick is made from row 1.
        pickPicture(credit, row(premises, 1))
        waitUntil("second picture") { pictures(premises).size == 2 }
        val kept = pictures(premises)[1]
        // Deleting row 0 leaves only the second picture, which is compared by value with kept.
        click(row(premises, 0).findViewById(R.id.ivDelete))
        assertEquals(listOf(kept), pictures(premises))

        credit.findViewById<EditText>(R.id.etCreditHomeAddress).setText("杭州市西湖区文三路1号")
        credit.findViewById<EditText>(R.id.etCreditWorkAddress).setText("杭州市滨江区网商路2号")
        click(credit.findViewById(R.id.btnSave))
        waitUntil("credit saved") { credit.isFinishing }
        assertEquals("资料提交成功", lastToast())
        val user = server.user(mobile)!!
        assertEquals("杭州市西湖区文三路1号" to "杭州市滨江区网商路2号", user.homeAddress to user.workplace)
        // The front and back pictures are stored as one list of two under idcard_images.
        assertEquals(2, user.images["idcard_images"]!!.size)
        assertEquals(listOf(kept), user.images["house_certificate_images"])
        // There are eight lists in all, the ID pair plus the seven groups, and none of them is
        // empty.
        assertTrue(user.images.values.all { it.isNotEmpty() } && user.images.size == 8)
        assertEquals("order confirmation no longer answers 7006", 1, user.creditInfo)

        // The controller is kept so the same screen can be recreated further down.
        val screen = controller(CreditActivity::class.java)
        var again = screen.get()
        waitUntil("saved data loaded") { again.findViewById<EditText>(R.id.etCreditWorkAddress).text.toString() == "杭州市滨江区网商路2号" }
        assertTrue(again.findViewById<View>(R.id.ivDeleteFront).isShown && again.findViewById<View>(R.id.ivDeleteBack).isShown)
        GROUPS.forEach { assertEquals(1, pictures(again.findViewById(it)).size) }

        // recreated, as on rotation, the screen still shows each picture once
        again = screen.recreate().get()
        settle()
        GROUPS.forEach { assertEquals(1, pictures(again.findViewById(it)).size) }
    }

    @Test
    fun bankAuthThenFaceCheckThenMineShowsVerified() {
        val mobile = signIn().mobile!!
        val auth = fromMineTab(AuthActivity::class.java)
        fun field(id: Int, text: String) = auth.findViewById<EditText>(id).setText(text)
        val put = auth.findViewById<View>(R.id.btn_auth_put)
        field(R.id.et_auth_name, "王小明")
        // This number is refused by the app's own check, with a toast. The number set on the next
        // line passes that check.
        field(R.id.et_auth_idcard, "123456789012345678")
        click(put)
        assertEquals("请输入正确的身份证号", lastToast())
        field(R.id.et_auth_idcard, "110105199003071239")
        field(R.id.et_auth_card, "6222020200112233445")
        field(R.id.et_auth_phone, mobile)
        val send = auth.findViewById<TextView>(R.id.tvSend)
        click(send)
        // While the resend countdown runs, the send button stays disabled.
        waitUntil("code sent") { lastToast() == "发送成功" && send.text.endsWith("秒后重新发送") }
        assertFalse(send.isEnabled)
        field(R.id.et_auth_code, server.lastCode(mobile)!!)
        click(put)
        // A successful bank auth opens the face step and sets the server's authStatus to 1.
        val face = next(AuthSecondActivity::class.java)
        assertEquals("认证成功", lastToast())
        assertEquals(1, server.user(mobile)!!.authStatus)

        click(face.findViewById(R.id.btn_auth_face))
        // The face check is refused while verifyCode is still null, and authStatus does not
        // change.
        waitUntil("face check refused") { lastToast() == "\u8ba4\u8bc1\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!" }
        assertEquals(1, server.user(mobile)!!.authStatus)
        // Once verifyCode is set to pass, the second tap finishes the screen and authStatus
        // becomes 2.
        ZIMFacade.verifyCode = ZIMFacade.CODE_PASSED
        click(face.findViewById(R.id.btn_auth_face))
        waitUntil("face check passed") { face.isFinishing }
        assertEquals("\u8ba4\u8bc1\u6210\u529f", lastToast())
        assertEquals("order confirmation no longer answers 7005", 2, server.user(mobile)!!.authStatus)

        // With authStatus 2, the mine tab's auth entry opens AuthDoneActivity instead.
        fromMineTab(AuthDoneActivity::class.java)
    }

    @Test
    fun aRefusedIdNumberLeavesTheCodeForTheCorrectedSubmit() {
        val mobile = signIn().mobile!!
        val auth = start(AuthActivity::class.java)
        fun field(id: Int, text: String) = auth.findViewById<EditText>(id).setText(text)
        field(R.id.et_auth_name, "王小明")
        field(R.id.et_auth_idcard, "510104198808081234")
        field(R.id.et_auth_card, "6222020200112233445")
        field(R.id.et_auth_phone, mobile)
        click(auth.findViewById(R.id.tvSend))
        waitUntil("code sent") { lastToast() == "发送成功" }
        field(R.id.et_auth_code, server.lastCode(mobile)!!)
        // The server refuses this ID number.
        click(auth.findViewById(R.id.btn_auth_put))
        waitUntil("ID number refused") { lastToast() == "身份证号码有误" }
        // Only the ID number is corrected; the code already typed is sent again. A refused submit
        // must therefore leave that code usable.
        field(R.id.et_auth_idcard, "510104198808081235")
        click(auth.findViewById(R.id.btn_auth_put))
        next(AuthSecondActivity::class.java)
    }

    @Test
    fun leavingRealNameAuthAsksInTheQuitPopup() {
        signIn()
        val auth = start(AuthActivity::class.java)
        val title = auth.findViewById<TitleBar>(R.id.titleBar)
        // The left title button asks before leaving. Cancel closes the popup and keeps the screen;
        // OK finishes it.
        title.performLeftClick()
        settle()
        var popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        click(popup.contentView.findViewById(R.id.tvCancel))
        settle()
        assertFalse(popup.isShowing || auth.isFinishing)
        title.performLeftClick()
        settle()
        // The popup is read again, because the second tap shows a new popup window.
        popup = shadowOf(app).latestPopupWindow
        click(popup.contentView.findViewById(R.id.tvOK))
        assertTrue(auth.isFinishing)
    }

    /** Opens the mine tab of a new main screen, once its profile is loaded taps the auth entry, and returns the screen it opens. */
    private fun <T : Activity> fromMineTab(expected: Class<T>): T {
        val main = start(MainActivity::class.java)
        // The test waits for the nickname because the auth entry is tapped only once the profile
        // is loaded.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        waitUntil("profile on the mine tab") { main.findViewById<TextView>(R.id.tv_mine_nick)?.text?.isNotEmpty() == true }
        click(main.findViewById(R.id.tv_mine_auth))
        return next(expected)
    }

    /** Taps [tap], then answers the image picker the app started with one picture. */
    private fun pickPicture(screen: Activity, tap: View) {
        click(tap)
        // The tap must have started a picker for a result, or there is nothing to answer.
        val request = shadowOf(screen).nextStartedActivityForResult ?: throw AssertionError("no picker started")
        // nanoTime gives each picked picture its own file, so pictures within one test stay
        // distinct.
        val file = File(app.cacheDir, "pic${System.nanoTime()}.png")
        file.writeBytes(javaClass.getResourceAsStream("/standin/server/avatar.png")!!.readBytes())
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Opens the relationship popup of [field], turns its wheel to [item] and confirms. The settle
     * gives the popup time to close before the next step.
     */
    private fun relationship(screen: Activity, field: Int, item: Int) {
        click(screen.findViewById(field))
        waitUntil("relationship popup") { shadowOf(app).latestPopupWindow?.isShowing == true }
        val content = shadowOf(app).latestPopupWindow.contentView
        content.findViewById<WheelView>(R.id.wheelRelationShip).currentItem = item
        click(content.findViewById(R.id.tvConfirm))
        settle(500)
    }

    /**
     * toList takes a copy, so later adapter changes do not alter a value already read.
     */
    private fun pictures(rv: RecyclerView) = (rv.adapter as PictureAdapter).getRealItem().toList()



    companion object {
        // The seven picture groups, not counting the ID front and back.
        val GROUPS = listOf(R.id.rvPremisesPermit, R.id.rvDrivingPermit, R.id.rvProvidentFund, R.id.rvBankStatement,
            R.id.rvHealthCard, R.id.rvResidencePermit, R.id.rvOtherLicense)
    }
}
