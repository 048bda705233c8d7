/*
 * Gates entry to MainActivity on a folder grant made through the storage access framework. On
 * creation it reads a stored tree URI, and without one it opens the system folder picker. Once the
 * user picks a folder, the result handler persists read and write access, stores the URI and moves
 * on. The class is marked deprecated at warning level.
 */
package com.brarelix.saveit.api29

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brarelix.saveit.activities.main.BaseActivity
import com.brarelix.saveit.activities.main.MainActivity

@Suppress("DEPRECATION")
@Deprecated(
    message = "Use after Android R release.",
    replaceWith = ReplaceWith("Nothing", "Nothing..."),
    level = DeprecationLevel.WARNING
)
class SafPermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = getSharedPreferences("persistedTreeUri", MODE_PRIVATE).getString("uri", "")
        // An empty stored value means no folder has been granted yet, so the picker is shown.
        // Otherwise the app goes straight to MainActivity, and this activity finishes.
        if (uri!!.isEmpty()) {
            openDirectory()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun openDirectory() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        i.flags =
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // The request code 123 must match the check in onActivityResult.
        startActivityForResult(i, 123)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A canceled picker or another request code does nothing, which leaves this activity open
        // with nothing stored.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val dataUri = data.data
                if (dataUri != null) {
                    // Persisting the grant keeps access to the tree after the app restarts.
                    contentResolver.takePersistableUriPermission(
                        dataUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    grantUriPermission(
                        packageName, dataUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    // Saving under the key read in onCreate makes later launches skip the picker.
                    getSharedPreferences("persistedTreeUri", MODE_PRIVATE)
                        .edit().putString("uri", data.data!!.toString()).apply()

                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

}
