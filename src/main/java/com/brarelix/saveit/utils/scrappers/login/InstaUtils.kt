/*
 * Takes the cookie string from a finished Instagram login, keeps the session cookies it looks for,
 * and reads the user id, session id and CSRF token from them. When a user id was found, the token,
 * full cookie string, user id and session id are written through UserInfo.
 */
package com.brarelix.saveit.utils.scrappers.login

import android.content.Context
import java.util.regex.Pattern

class InstaUtils(private val context: Context) {
    /**
     * These hold the values found by the last extractFacebookCookies call and start as null for
     * each new instance.
     */
    private var csrf: String? = null
    private var sessionId: String? = null
    private var userId: String? = null

    private fun setCsrf(cookie: String?) {
        if (cookie == null) {
            csrf = null
            return
        }

        // The lazy group stops at the first ';', so the token must be followed by one. The
        // filtered string always has that, because every kept cookie gets "; " after it. Example:
        // "mid=a; csrftoken=xyz; " gives "xyz".
        val regex = "csrftoken=(.*?);"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(cookie)
        // With no match, csrf keeps its previous value.
        if (matcher.find()) {
            csrf = matcher.group(1)
        }
    }

    /**
     * Picks the session related cookies and saves the login details.
     */
    fun extractFacebookCookies(cookies: String) {
        val builder = StringBuilder()

        val cookieParts = cookies.split(";".toRegex()).toTypedArray()

        for (s in cookieParts) {
            val parts = s.split(";".toRegex()).toTypedArray()
            for (part in parts) {
                var cookie = part
                cookie = cookie.trim { it <= ' ' }
                // Names are matched by prefix, so any cookie whose name starts with these letters
                // is kept as well.
                if (cookie.startsWith("mid") || cookie.startsWith("s_network") ||
                    cookie.startsWith("csrftoken") ||
                    cookie.startsWith("sessionid") ||
                    cookie.startsWith("ds_user_id")
                ) {
                    builder.append(cookie)
                    builder.append("; ")
                    if (cookie.startsWith("sessionid")) {
                        val split = cookie.split("=".toRegex()).toTypedArray()
                        // A value that itself holds '=' splits into more than two parts and is
                        // stored as empty: "sessionid=abc" gives "abc" but "sessionid=a=b" gives
                        // "".
                        sessionId = if (split.size == 2) split[1] else ""
                    }
                    if (cookie.startsWith("ds_user_id")) {
                        val split = cookie.split("=".toRegex()).toTypedArray()
                        // Same rule: "ds_user_id=42" gives "42", and a later ds_user_id piece
                        // overwrites an earlier one.
                        userId = if (split.size == 2) split[1] else ""
                    }
                }
            }
        }

        val newCookie = builder.toString()
        builder.setLength(0)

        setCsrf(newCookie)
        // The full original cookie string is saved. The filtered string is only used to find the
        // CSRF token. A missing CSRF or session cookie is saved as "".
        if (userId != null) {
            // Nothing is saved when no ds_user_id cookie was found, and values stored earlier stay
            // in place.
            val userInfo = UserInfo(context)

            userInfo.saveInfo(InfoType.CSRF, csrf ?: "")
            userInfo.saveInfo(InfoType.COOKIES, cookies)
            userInfo.saveInfo(InfoType.USER_ID, userId!!)
            userInfo.saveInfo(InfoType.SESSION_ID, sessionId ?: "")
        }
    }
}
