/*
 * Handed to bindService so that the binding exists; neither callback reads or keeps anything.
 */
package connection

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

/** Keeps the status watcher bound (and so running); its bare Binder offers no calls to make. */
class NotificationServiceConnection(private val context: Context) : ServiceConnection {
    /**
     * The binder is not stored, so nothing calls into the service.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {}

    override fun onServiceDisconnected(name: ComponentName) {}
}
