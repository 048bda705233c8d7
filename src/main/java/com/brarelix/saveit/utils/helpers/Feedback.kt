/*
 * Assembles a plain-text block with the device name, OS release, app version and code, and network
 * operator, ending in a separator line. Each private helper supplies one field. On the failures
 * they catch, the helpers fall back to an empty string or 0, so a failed lookup leaves a blank or
 * zero field in place of an exception.
 */
package com.brarelix.saveit.utils.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils

object Feedback {

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        // With manufacturer M and model X the result is "M X". An empty manufacturer gives just X,
        // and an empty model gives just M.
        return if (!TextUtils.isEmpty(Build.MODEL)) {
            if (TextUtils.isEmpty(manufacturer)) {
                Build.MODEL
            } else "$manufacturer ${Build.MODEL}"

        } else manufacturer

    }

    fun buildDeviceUserInformation(context: Context): String {
        val feedback = StringBuilder()

        feedback.append(String.format("Device: %s\n", getDeviceName()))
        feedback.append(String.format("OS: %s\n", Build.VERSION.RELEASE))
        feedback.append(
            String
                .format(
                    "Version: %1\$s \nVersion Code: %2\$s\n",
                    getAppVersion(context),
                    getAppVersionCode(context)
                )
        )
        val carrier: String? = getCarrier(context)
        // The carrier line is left out when the operator name is empty, which includes the case
        // where getCarrier caught an exception.
        if (!TextUtils.isEmpty(carrier))
            feedback.append(
                String.format(
                    "Network Provider: %1\$s\n",
                    carrier
                )
            )

        feedback.append("==============================\n")

        return feedback.toString()
    }

    private fun getCarrier(context: Context): String {
        // Any exception from the telephony lookup becomes an empty string.
        return try {
            val manager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            manager.networkOperatorName
        } catch (e: Exception) {
            ""
        }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val pinfo = context.packageManager.getPackageInfo(
                context
                    .packageName,
                0
            )
            pinfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    private fun getAppVersionCode(context: Context): Int? {
        return try {
            // API 28 and later expose the code as a Long, which is narrowed to Int to match the
            // older versionCode field. If the package is not found, 0 is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                pInfo.longVersionCode.toInt()
            } else {
                val packageInfo = context.packageManager
                    .getPackageInfo(context.packageName, 0)
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}
