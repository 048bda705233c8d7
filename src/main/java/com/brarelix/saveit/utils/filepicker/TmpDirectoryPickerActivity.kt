package com.brarelix.saveit.utils.filepicker

import androidx.appcompat.app.AppCompatActivity

// Temporary, until DirectoryPickerActivity.kt (issue 14, the folder picker) is in the build: the
// screen version X's settings open for the storage folder. Delete this file when
// DirectoryPickerActivity.kt leaves the exclude list.
class DirectoryPickerActivity : AppCompatActivity()
