/*
 * Names the four login values that are stored as preference keys.
 */
package com.brarelix.saveit.utils.scrappers.login

enum class InfoType {
    CSRF, COOKIES, USER_ID, SESSION_ID
}
