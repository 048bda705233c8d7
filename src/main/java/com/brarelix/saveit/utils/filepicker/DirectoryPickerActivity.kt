package com.brarelix.saveit.utils.filepicker

import android.os.Environment
import com.nononsenseapps.filepicker.AbstractFilePickerFragment
import com.nononsenseapps.filepicker.FilePickerFragment
import java.io.File

/**
 * Picker over local File paths; the options read from the launching intent are handed to the
 * fragment unchanged.
 */
class DirectoryPickerActivity : AbstractDirectoryPickerActivity<File>() {

    override fun getFragment(startPath: String?, mode: Int, allowMultiple: Boolean, allowCreateDir: Boolean, allowExistingFile: Boolean, singleClick: Boolean): AbstractFilePickerFragment<File> {
        val fragment = FilePickerFragment()
        // startPath is allowed to be null. In that case, default folder is external storage and not the
        // top of the filesystem.
        val path = startPath ?: Environment.getExternalStorageDirectory().path
        fragment.setArgs(path, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick)
        return fragment
    }
}
