/*
 * Hosts a file-picker fragment in an activity and returns the picked location to the caller as an
 * activity result. onCreate reads the options from intent extras into fields. onResume passes them
 * to the subclass's getFragment when no fragment exists yet. The fragment reports back through the
 * OnFilePickedListener callbacks, and each of them sets a result and finishes. A canceled result
 * is set up front, so leaving without a pick reports cancellation.
 */
package com.brarelix.saveit.utils.filepicker

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.brarelix.saveit.R
import com.nononsenseapps.filepicker.AbstractFilePickerFragment
import java.util.ArrayList

abstract class AbstractDirectoryPickerActivity<T> : AppCompatActivity(), AbstractFilePickerFragment.OnFilePickedListener {

    /**
     * This is read from the intent, and null is passed on unchanged to getFragment, which decides
     * the fallback location.
     */
    private var startPath: String? = null

    /**
     * These defaults apply when the intent lacks the matching extra: mode 0, no directory
     * creation, single selection, existing files allowed, and no single-click picking.
     */
    private var mode = 0
    private var allowCreateDir = false
    private var allowMultiple = false
    private var allowExistingFile = true
    private var singleClick = false

    private fun setTheme() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        when {
            // A missing "dark" preference counts as false, so the light theme is the default.
            !prefs.getBoolean("dark", false) -> {
                setTheme(R.style.DirectoryPickerAppTheme)
            }
            else -> {
                setTheme(R.style.DirectoryPickerAppDarkTheme)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place before the layout is
        // inflated.
        setTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nnf_activity_filepicker)

        intent?.let { intent ->
            startPath = intent.getStringExtra(EXTRA_START_PATH)
            mode = intent.getIntExtra(EXTRA_MODE, mode)
            allowCreateDir = intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, allowCreateDir)
            allowMultiple = intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, allowMultiple)
            allowExistingFile =
                intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, allowExistingFile)
            singleClick = intent.getBooleanExtra(EXTRA_SINGLE_CLICK, singleClick)
        }
        setResult(Activity.RESULT_CANCELED)
    }

    override fun onResume() {
        super.onResume()
        val fm = supportFragmentManager

        // Reusing the fragment tagged with TAG means only the first resume builds one from the
        // stored options, but the replace is still committed on every resume.
        var fragment: Fragment? = fm.findFragmentByTag(TAG)
        if (fragment == null) {
            fragment = getFragment(
                startPath,
                mode,
                allowMultiple,
                allowCreateDir,
                allowExistingFile,
                singleClick
            )
        }
        fm.beginTransaction()
            .replace(
                R.id.fragment,
                fragment,
                TAG
            )
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Extra state as a workaround for Android bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    override fun onFilePicked(file: Uri) {
        Intent().apply {
            data = file
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    override fun onFilesPicked(files: MutableList<Uri>) {
        val intent = Intent()
        // This flags the result as a multi-pick, unlike onFilePicked, which returns a single Uri
        // as data.
        intent.putExtra(EXTRA_ALLOW_MULTIPLE, true)

        // Return the picked uris both as a path list and as clip data
        val paths = ArrayList<String>()
        for (uri in files) {
            paths.add(uri.toString())
        }
        intent.putStringArrayListExtra(EXTRA_PATHS, paths)
        // The first Uri creates the ClipData, labeled "Paths" with no MIME types, and later Uris
        // are appended. For two Uris the result carries a two-entry path list and a two-item
        // ClipData. An empty list leaves clipData null.
        var clipdata: ClipData? = null
        for (uri in files) {
            if (clipdata == null) {
                clipdata = ClipData("Paths", arrayOf(), ClipData.Item(uri))
            } else {
                clipdata.addItem(ClipData.Item(uri))
            }
        }
        intent.clipData = clipdata
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        // Calling finish explicitly after the default back handling routes the close through the
        // override below.
        super.onBackPressed()
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            0, 0
        ) // Close without animation
    }

    /**
     * This builds the picker fragment from the options read in onCreate, and onResume calls it
     * only when no fragment is tagged with TAG.
     */
    protected abstract fun getFragment(
        startPath: String?,
        mode: Int,
        allowMultiple: Boolean,
        allowCreateDir: Boolean,
        allowExistingFile: Boolean,
        singleClick: Boolean
    ): AbstractFilePickerFragment<T>

    companion object {
        // EXTRA_ALLOW_MULTIPLE and EXTRA_PATHS also serve as keys in the result intent.
        private const val EXTRA_START_PATH = "nononsense.intent.START_PATH"
        private const val EXTRA_MODE = "nononsense.intent.MODE"
        private const val EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE"
        private const val EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR"
        private const val EXTRA_ALLOW_EXISTING_FILE = "android.intent.extra.ALLOW_EXISTING_FILE"
        private const val EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK"
        private const val EXTRA_PATHS = "nononsense.intent.PATHS"

        const val MODE_DIR = 1

        private const val TAG = "filepicker_fragment"
    }
}
