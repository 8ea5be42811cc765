package com.raltazo.jewelry

import android.view.View
import com.raltazo.common.extension.firstLoad
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.raltazo.jewelry.ui.login.SplashActivity
import com.raltazo.jewelry.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun freshInstallShowsLoginAndTheAgreementOnce() {
        start(SplashActivity::class.java)
        val login = next(LoginTypeActivity::class.java)
        assertTrue(login.findViewById<View>(R.id.etMobile).isShown)
        // The agreement is a PopupWindow over the login screen, so the test finds it through the
        // app shadow, not the activity's views.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue("agreement popup shows on first run", popup != null && popup.isShowing)
        click(popup.contentView.findViewById(R.id.btnConfirm))
        assertEquals(false, app.firstLoad)
    }

    @Test
    fun storedSessionOpensMainAndOneWithoutMobileIsCleared() {
        signIn()
        start(SplashActivity::class.java)
        next(MainActivity::class.java)

        // A stored user without a mobile must not reach main: splash sends it to login and drops
        // the token.
        app.userInfo = app.userInfo!!.copy(mobile = null)
        start(SplashActivity::class.java)
        next(LoginTypeActivity::class.java)
        assertNull(app.token)
    }
}
