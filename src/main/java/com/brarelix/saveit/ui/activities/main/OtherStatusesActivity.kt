package com.brarelix.saveit.ui.activities.main

/** The other-statuses screen; its own jobs come with the status fragment that opens it. */
class OtherStatusesActivity : BaseActivity()
