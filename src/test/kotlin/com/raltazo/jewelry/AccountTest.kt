package com.raltazo.jewelry

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.HomeApi
import com.raltazo.jewelry.apis.LoginApi
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.ui.cart.OrderSubmitActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.AccountActivity
import com.raltazo.jewelry.ui.mine.ChangeActivity
import com.raltazo.jewelry.ui.mine.ChangePWActivity
import com.raltazo.jewelry.ui.mine.SecurityActivity
import com.raltazo.jewelry.ui.mine.SetActivity
import com.raltazo.jewelry.ui.mine.address.AddressActivity
import com.raltazo.jewelry.ui.mine.address.AddressAddActivity
import com.raltazo.jewelry.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/**
 * Account, address, security and WeChat bind flows, driven through the screens. The results are
 * checked on the server's user records.
 */
class AccountTest : AppTest() {

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Reaches security the way a user does: mine tab, then settings, then the account entry.
     */
    private fun security(): SecurityActivity {
        val set = opens(mineTab().get(), R.id.tv_mine_set, SetActivity::class.java)
        return opens(set, R.id.tv_set_account, SecurityActivity::class.java)
    }

    /** Taps the code view and waits for the countdown that follows the stand-in's answer; returns the code sent. */
    private fun requestCode(a: Activity, id: Int, mobile: String): String {
        click(a.findViewById(id))
        // The label only ends with the countdown text once the send request has answered.
        waitUntil("code sent") { text(a, id).endsWith("秒后重发") }
        // The code last sent to this mobile. !! fails the test if no code was sent.
        return server.lastCode(mobile)!!
    }

    /** Taps the avatar, grants what it asks for and answers the picker with a large photo; returns the photo once the upload shows. */
    private fun uploadAvatar(account: AccountActivity): File {
        val avatar = account.findViewById<ImageView>(R.id.img_account_avatar)
        click(account.findViewById(R.id.rl_account_avatar))
        val ask = shadowOf(account).lastRequestedPermission
        // Storage read and camera must be asked for together. Their order is not checked.
        assertEquals(setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), ask.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        // The permission result is delivered by hand, with every permission granted.
        account.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // This is the picker intent the avatar tap launched.
        val picker = startedIntent()!!
        val photo = File(app.cacheDir, "photo.png").apply {
            // 1800×1400 random pixels barely compress as PNG, so the file is larger than the JPEG
            // the app uploads. Seed 1 gives the same image every run.
            val img = BufferedImage(1800, 1400, BufferedImage.TYPE_INT_RGB)
            val rnd = java.util.Random(1)
            for (y in 0 until 1400) for (x in 0 until 1800) img.setRGB(x, y, rnd.nextInt())
            ImageIO.write(img, "png", this)
        }
        // The upload counts as shown only when a different drawable object replaces this one.
        val shown = avatar.drawable
        shadowOf(account).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // A 30 s limit, since compressing and uploading the large image takes longer than an
        // ordinary wait.
        waitUntil("uploaded avatar shown", 30000) { avatar.drawable != null && avatar.drawable !== shown }
        return photo
    }

    @Test
    fun accountUploadsACompressedAvatarAndSavesTheProfile() {
        val mobile = signIn().mobile!!
        val mainCtl = mineTab()
        val account = opens(mainCtl.get(), R.id.img_mine_more, AccountActivity::class.java)
        val nick = account.findViewById<EditText>(R.id.et_account_nick)
        val save = account.findViewById<View>(R.id.btn_account_save)
        val avatar = account.findViewById<ImageView>(R.id.img_account_avatar)
        // Save needs both a nickname and an avatar, so the loaded profile must have both.
        waitUntil("profile") { nick.text.isNotEmpty() && avatar.drawable != null }
        assertTrue(save.isEnabled)
        nick.setText("")
        assertFalse("no nickname, no save", save.isEnabled)

        val photo = uploadAvatar(account)

        nick.setText("新昵称")
        assertTrue(save.isEnabled)
        click(save)
        waitUntil("saved") { account.isFinishing }
        val user = server.user(mobile)!!
        assertEquals("新昵称", user.nickname)
        val stored = URL(server.baseUrl + user.avatar).readBytes()
        // 0xFF 0xD8 open every JPEG. Being smaller than the PNG shows the upload was compressed.
        assertTrue("compressed to JPEG", stored[0] == 0xFF.toByte() && stored[1] == 0xD8.toByte() && stored.size < photo.length())

        // Pausing and resuming the tab must make it show the saved nickname.
        mainCtl.pause().resume()
        waitUntil("mine tab shows the new nickname") { text(mainCtl.get(), R.id.tv_mine_nick) == "新昵称" }
    }

    @Test
    fun aNewAvatarLetsAUserWithoutOneSave() {
        val mobile = signIn().mobile!!
        // Cleared before the account screen opens, so the profile loads without an avatar.
        server.user(mobile)!!.avatar = null
        val account = opens(mineTab().get(), R.id.img_mine_more, AccountActivity::class.java)
        val save = account.findViewById<View>(R.id.btn_account_save)
        waitUntil("profile") { account.findViewById<EditText>(R.id.et_account_nick).text.isNotEmpty() }
        assertFalse("no avatar, no save", save.isEnabled)
        uploadAvatar(account)
        assertTrue(save.isEnabled)
    }

    @Test
    fun addressesAreAddedWithEachFieldsHintEditedAndDeleted() {
        val mobile = signIn().mobile!!
        val list = opens(mineTab().get(), R.id.tv_mine_address, AddressActivity::class.java)
        settle()
        // With no addresses, the list holds a single row carrying the add button.
        click(rows(list).single().findViewById(R.id.btn_address_add))
        val add = next(AddressAddActivity::class.java)
        val save = add.findViewById<View>(R.id.btn_credit_info_save)
        // Each tap reports the first empty field, in order: name, phone, area, detail.
        fun saveShows(message: String) { click(save); assertEquals(message, lastToast()) }
        saveShows("请输入收货人姓名")
        add.findViewById<EditText>(R.id.et_address_addressee).setText("张三")
        saveShows("请输入收货人手机号")
        add.findViewById<EditText>(R.id.et_address_phone).setText("13800001111")
        saveShows("请选择所在地区")
        // The area dialog can only be filled once the regions are read.
        waitUntil("regions read") { add.viewModel.value.provinceUIData != null }
        click(add.findViewById(R.id.frameArea))
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        val columns = ArrayList<NumberPicker>()
        fun collect(v: View) { if (v is NumberPicker) columns += v else if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(root)
        // The columns are province, city and district.
        assertEquals(3, columns.size)
        assertEquals("广东省", columns[0].displayedValues[0])
        // Index 1 in the city and district columns, which the next assertion expects to be 深圳市 and
        // 福田区.
        columns[1].value = 1
        columns[2].value = 1
        click(byText(root, "确定"))
        assertEquals("广东省 深圳市 福田区", text(add, R.id.tv_address_area))
        saveShows("请输入详细地址")
        add.findViewById<EditText>(R.id.et_address_detail).setText("深南大道1号")
        click(save)
        waitUntil("added") { add.isFinishing }
        assertEquals("地址添加成功", lastToast())
        val a = server.user(mobile)!!.addresses.single()
        // The area is stored as region codes, not names.
        assertEquals(listOf("张三", "13800001111", "440000", "440300", "440304", "深南大道1号"),
            listOf(a.name, a.mobile, a.province, a.city, a.district, a.address))
        waitUntil("list shows it") { rows(list).first().findViewById<TextView>(R.id.tv_address_name)?.text?.toString() == "张三" }
        // The list joins area and detail with no spaces, while the area label uses spaces.
        assertEquals("广东省深圳市福田区深南大道1号", rows(list).first().findViewById<TextView>(R.id.tv_address_detail).text.toString())

        click(rows(list).first().findViewById(R.id.tv_address_edit))
        val edit = next(AddressAddActivity::class.java)
        assertEquals("广东省 深圳市 福田区", text(edit, R.id.tv_address_area))
        edit.findViewById<EditText>(R.id.et_address_addressee).setText("张三丰")
        click(edit.findViewById(R.id.btn_credit_info_save))
        waitUntil("edited") { edit.isFinishing }
        assertEquals("修改成功", lastToast())
        // a is the server's own record, so the edit is seen on it in place.
        assertEquals("张三丰", a.name)
        waitUntil("list shows the edit") { rows(list).first().findViewById<TextView>(R.id.tv_address_name)?.text?.toString() == "张三丰" }

        click(rows(list).first().findViewById(R.id.tv_address_edit))
        val del = next(AddressAddActivity::class.java)
        click(del.findViewById(R.id.tvDelete))
        waitUntil("deleted") { del.isFinishing }
        assertEquals("删除成功", lastToast())
        assertTrue(server.user(mobile)!!.addresses.isEmpty())
    }

    @Test
    fun orderSubmissionShowsTheDefaultAddressAndPicksAnother() {
        signIn()
        val mine = ApiFactory.create(MineApi::class.java)
        // Added through the API, not the screens. "1" marks the default.
        fun address(name: String, default: String) = mine.addAddress(mapOf("name" to name, "mobile" to "13800002222", "province" to "440000",
            "city" to "440100", "district" to "440104", "address" to "北京路1号", "is_default" to default)).blockingFirst()
        // The non-default address is added first, so the default is not simply the first one
        // added.
        address("王五", "0")
        address("李四", "1")
        val goods = ApiFactory.create(HomeApi::class.java).getIndex(mapOf("page" to 1, "rows" to 10)).blockingFirst().data.take(1)
        val submit = start(OrderSubmitActivity::class.java,
            Intent(app, OrderSubmitActivity::class.java).putExtra("EXTRA_KEY", goods.toTypedArray() as java.io.Serializable))
        // Name and mobile are separated by two spaces.
        waitUntil("default address") { text(submit, R.id.tvName) == "李四  13800002222" }

        val pick = opens(submit, R.id.frameAddress, AddressActivity::class.java)
        waitUntil("addresses") { rows(pick).size == 2 }
        // The default is the second row, the later one added. The list keeps the order of adding.
        assertTrue("default badge", rows(pick)[1].findViewById<View>(R.id.tv_address_default).isShown)
        assertFalse(rows(pick)[0].findViewById<View>(R.id.tv_address_default).isShown)
        click(rows(pick)[0])
        // Tapping a row closes the list at once, before the submit screen shows the pick.
        assertTrue(pick.isFinishing)
        waitUntil("picked address") { text(submit, R.id.tvName) == "王五  13800002222" }
        assertEquals("广东省广州市越秀区北京路1号", text(submit, R.id.tvAddress))
    }

    @Test
    fun changePasswordNeedsMatchingEntriesAndTheNewOneLogsIn() {
        val mobile = signIn(password = "pass12345").mobile!!
        val security = security()
        // Only the first 3 and last 4 digits show; e.g. 13800001111 becomes 138****1111.
        assertEquals(mobile.take(3) + "****" + mobile.takeLast(4), text(security, R.id.tv_security_phone))
        assertEquals("去绑定", text(security, R.id.tv_security_wx))
        assertEquals("修改密码", text(security, R.id.tv_security_login))

        val change = opens(security, R.id.rl_security_password, ChangePWActivity::class.java)
        assertEquals(mobile, text(change, R.id.tv_change_phone))
        val save = change.findViewById<View>(R.id.btn_change_save)
        // Save stays disabled until the fields are filled.
        assertFalse(save.isEnabled)
        change.findViewById<EditText>(R.id.et_change_code).setText(requestCode(change, R.id.tv_change_code, mobile))
        change.findViewById<EditText>(R.id.et_security_new_pw).setText("newpass678")
        // Differs only in the last character, to reach the mismatch check.
        change.findViewById<EditText>(R.id.et_security_pw_again).setText("newpass679")
        click(save)
        assertEquals("两次输入的密码不一致", lastToast())
        change.findViewById<EditText>(R.id.et_security_pw_again).setText("newpass678")
        click(save)
        waitUntil("saved") { change.isFinishing }
        assertEquals("密码设置成功", lastToast())

        val login = ApiFactory.create(LoginApi::class.java)
        assertTrue(login.login(mapOf("login_type" to "1", "mobile" to mobile, "password" to "newpass678")).blockingFirst().data.token!!.isNotEmpty())
        // After the change, the old password must be refused.
        assertTrue(runCatching { login.login(mapOf("login_type" to "1", "mobile" to mobile, "password" to "pass12345")).blockingFirst() }.isFailure)
    }

    @Test
    fun changeMobileMovesTheAccountToTheNewNumber() {
        val mobile = signIn().mobile!!
        val id = server.user(mobile)!!.id
        val security = security()
        val newMobile = Stand.newMobile()
        /** Both steps, the first with what [typed] makes of the code the current mobile got. */
        fun change(typed: (String) -> String): ChangeActivity {
            val change = opens(security, R.id.tv_security_phone, ChangeActivity::class.java)
            assertEquals("验证码将发送至 $mobile", text(change, R.id.tv_change_receive))
            change.findViewById<EditText>(R.id.et_change_code).setText(typed(requestCode(change, R.id.tv_change_code, mobile)))
            click(change.findViewById(R.id.btn_change_save))
            assertTrue(change.findViewById<View>(R.id.ll_change_second).isShown)
            change.findViewById<EditText>(R.id.et_change_new).setText(newMobile)
            change.findViewById<EditText>(R.id.et_change_new_code).setText(requestCode(change, R.id.tv_change_new_code, newMobile))
            click(change.findViewById(R.id.btn_change_save))
            return change
        }

        // six digits that are not the code sent to the current mobile move nothing
        val refused = change { sent -> if (sent == "123456") "654321" else "123456" }
        waitUntil("refused") { lastToast() == "验证码错误" }
        assertFalse(refused.isFinishing)
        // After the refusal, the account still belongs to the current mobile.
        assertEquals(id, server.user(mobile)?.id)

        // The same steps with the real code, on a newly opened ChangeActivity.
        val change = change { it }
        waitUntil("changed") { change.isFinishing }
        assertEquals("手机号更换成功", lastToast())
        assertEquals(id, server.user(newMobile)?.id)
        // The old mobile no longer finds the user, so the account was moved, not copied.
        assertNull(server.user(mobile))
        assertEquals(newMobile.take(3) + "****" + newMobile.takeLast(4), text(start(SecurityActivity::class.java), R.id.tv_security_phone))
    }

    @Test
    fun bindWeChatThroughWeChatsAnswer() {
        val mobile = signIn().mobile!!
        val security = security()
        click(security.findViewById(R.id.tv_security_wx))
        // Without the WeChat app, the tap only shows the install toast. WeChat's answer is
        // delivered by hand below.
        assertEquals("请先安装微信客户端", lastToast())

        // WeChat's answer to the auth request, as WeChat sends it to the app's WXEntryActivity
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wxcode$mobile"; state = "auth" }
        // The checksum extra is computed from the same content, version and package put in the
        // intent.
        val content = "weixin://sendresp"
        val version = 0x28000000
        val intent = Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", version).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, version, "com.tencent.mm"))
        // setup() runs onCreate, whose handleIntent passes resp to onResp, which posts the
        // ThirdLoginEvent.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
        waitUntil("bound") { lastToast() == "微信绑定成功" }
        // The server stores an openid derived from the code sent in the answer.
        assertEquals("wx_wxcode$mobile", server.user(mobile)!!.openid)
        assertEquals("已绑定", text(security, R.id.tv_security_wx))
    }
}
