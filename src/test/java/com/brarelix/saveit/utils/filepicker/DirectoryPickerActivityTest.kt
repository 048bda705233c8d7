/*
 * Opens the directory picker at a temporary cache folder, browses into its Saved subfolder and
 * picks it. withText walks the view tree depth first and returns the first TextView whose text
 * matches exactly, so the test clicks rows and buttons by their label. The result is expected to
 * be RESULT_OK with a file URI for the chosen folder.
 */
package com.brarelix.saveit.utils.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DirectoryPickerActivityTest {
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    @Test
    fun theFolderBrowsedToIsReturned() {
        val start = File(RuntimeEnvironment.getApplication().cacheDir, "pick").apply { File(this, "Saved").mkdirs() }
        val intent = Intent(RuntimeEnvironment.getApplication(), DirectoryPickerActivity::class.java)
            .putExtra("nononsense.intent.START_PATH", start.path)
        val picker = Robolectric.buildActivity(DirectoryPickerActivity::class.java, intent).setup().get()
        // The folder listing loads after setup, so the looper must run before the Saved row
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        val root = picker.window.decorView
        root.withText("Saved")!!.performClick()
        root.withText("Choose")!!.performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(Uri.fromFile(File(start, "Saved")), shadowOf(picker).resultIntent.data)
    }
}
