/*
 * Stores the login values in a private preferences file, one string per InfoType under the enum
 * name, and reports whether a user id and cookies are both stored.
 */
package com.brarelix.saveit.utils.scrappers.login

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class UserInfo(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE)

    /**
     * Save String data to preferences
     */
    fun saveInfo(infoType: InfoType, value: String) {
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(infoType.name, value)
        // apply writes in the background, but a read right after already sees the new value in
        // memory.
        editor.apply()
        Log.d("StatusSaver", "saveInfo: InfoType = ${infoType.name}")
    }

    fun getInfo(infoType: InfoType): String {
        // A missing key gives the empty-string default, so a value that was never saved reads as
        // "".
        return preferences.getString(infoType.name, "")!!
    }

    fun logout() {
        val editor: SharedPreferences.Editor = preferences.edit()
        // clear removes every key in this file, so all four values go at once.
        editor.clear()
        editor.apply()
    }

    fun isLoggedIn(): Boolean {
        val isUserIdAvailable = getInfo(InfoType.USER_ID).isNotEmpty()
        val areCookiesAvailable = getInfo(InfoType.COOKIES).isNotEmpty()
        // A stored user id with an empty cookie string still counts as logged out.
        return isUserIdAvailable && areCookiesAvailable
    }
}
