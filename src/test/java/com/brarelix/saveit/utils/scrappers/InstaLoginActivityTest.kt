/*
 * Checks the login web view's client: it starts on the login page, survives a failed subresource,
 * keeps navigation inside the login flow and ends the login once the session cookies are present.
 * The client is taken from the Robolectric shadow of the web view in webContainer and called
 * directly, with cookies set through CookieManager beforehand. After login UserInfo exposes the
 * stored cookie values, and extractFacebookCookies replaces them.
 */
package com.brarelix.saveit.utils.scrappers

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.LegacyStatuses
import com.brarelix.saveit.utils.scrappers.login.InfoType
import com.brarelix.saveit.utils.scrappers.login.InstaLoginActivity
import com.brarelix.saveit.utils.scrappers.login.InstaUtils
import com.brarelix.saveit.utils.scrappers.login.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstaLoginActivityTest {
    @Test
    @Suppress("DEPRECATION")
    fun theLoginPageKeepsToInstagramAndItsCookiesLogTheUserIn() {
        LegacyStatuses.grant()
        val login = Robolectric.buildActivity(InstaLoginActivity::class.java).setup().get()
        val web = login.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        assertEquals("https://www.instagram.com/accounts/login/", shadowOf(web).lastLoadedUrl)

        // a failed image keeps the page; "Login with Facebook" is turned back to the Instagram login;
        // a page with only the cookies set before the login is only loaded
        client.onReceivedError(web, java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest, null)
        assertEquals(View.VISIBLE, web.visibility)
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.facebook.com/v2.2/dialog/oauth?channel=1"))
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "mid=m0")
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.instagram.com/accounts/onetap/"))
        assertFalse(login.isFinishing)

        val home = "https://www.instagram.com/"
        listOf("csrftoken=tok", "mid=m1", "sessionid=s1", "ds_user_id=42", "rur=x").forEach { CookieManager.getInstance().setCookie(home, it) }
        // Once csrftoken, sessionid and ds_user_id are all set, the home URL finishes the activity
        // and UserInfo reads tok, 42 and s1.
        client.shouldOverrideUrlLoading(web, home)
        val user = UserInfo(login)
        assertTrue(login.isFinishing)
        assertTrue(user.isLoggedIn())
        assertEquals(listOf("tok", "42", "s1"), listOf(InfoType.CSRF, InfoType.USER_ID, InfoType.SESSION_ID).map(user::getInfo))
        InstaUtils(login).extractFacebookCookies("ds_user_id=43")
        // A cookie string holding only ds_user_id replaces the stored set, so CSRF and session id
        // come back as empty strings and the user id as 43.
        assertEquals(listOf("", "43", ""), listOf(InfoType.CSRF, InfoType.USER_ID, InfoType.SESSION_ID).map(user::getInfo))
    }
}
