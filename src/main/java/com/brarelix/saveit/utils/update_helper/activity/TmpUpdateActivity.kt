package com.brarelix.saveit.utils.update_helper.activity

import androidx.appcompat.app.AppCompatActivity

// Temporary, until UpdateActivity.kt (issue 14, the update screen) is in the build: the screen
// version X's Splash opens. Delete this file when UpdateActivity.kt leaves the exclude list.
class UpdateActivity : AppCompatActivity()
