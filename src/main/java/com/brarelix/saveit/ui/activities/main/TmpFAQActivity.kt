package com.brarelix.saveit.ui.activities.main

import androidx.appcompat.app.AppCompatActivity

// Temporary, until FAQActivity.kt (issue 8) is in the build: the FAQ screen version X's settings
// open. Delete this file when FAQActivity.kt leaves the exclude list.
class FAQActivity : AppCompatActivity()
