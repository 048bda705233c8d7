/*
 * Runs the update scan against a local HTTP server and the purchase check with a signature that
 * does not verify. The handler reads reply at request time, so changing reply between scans
 * changes what the next scan receives, and updater.url points the scan at the server; both are
 * undone in finally.
 */
package com.brarelix.saveit.utils

import android.content.Context
import com.brarelix.saveit.act.XEnv
import com.brarelix.saveit.utils.update_helper.ScanUrlTask
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class XUpdateAndPurchaseTest {

    @Test
    fun scanCachesOnlyANewerVersion() {
        var reply = """{"version_code": 50000, "version_name": "5.0"}"""
        // Port 0 lets the OS pick a free port, read back from server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of 0 in sendResponseHeaders sends the body chunked, so any reply size
            // works.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(reply.toByteArray()) } }
            start()
        }
        System.setProperty("updater.url", "http://127.0.0.1:${server.address.port}/updater.json")
        try {
            val prefs = XEnv.app.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE)
            reply = """{"version_code": 1, "version_name": "0.1"}"""
            ScanUrlTask(XEnv.app).execute()
            Thread.sleep(500); XEnv.idle()
            // Version 1 is not newer than the app, so nothing is cached and the default 0 comes
            // back.
            assertEquals(0, prefs.getInt("version_code", 0))
            reply = """{"version_code": 50000, "version_name": "5.0"}"""
            ScanUrlTask(XEnv.app).execute()
            XEnv.settle { prefs.contains("version_code") }
            assertEquals(50000 to "5.0", prefs.getInt("version_code", 0) to prefs.getString("version_name", null))
        } finally {
            System.clearProperty("updater.url")
            server.stop(0)
        }
    }

    @Test
    fun aPurchaseWithoutGooglesSignatureIsNotValid() {
        var result: Boolean? = null
        VerifyPurchase("""{"productId":"rads","purchaseState":0}""", "c2lnbmF0dXJl") { result = it }.execute()
        XEnv.settle { result != null }
        assertEquals(false, result)
    }
}
