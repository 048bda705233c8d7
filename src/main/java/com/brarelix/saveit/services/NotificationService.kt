/*
 * Runs as a sticky foreground service that watches up to three status folders and reacts to each
 * file created in or moved into them. When the "notify" preference is on, an image or video file
 * gets a notification that opens a status screen. When "auto_save" is on, the file is copied
 * through HelperMethods on the IO dispatcher, and an auto-save notification is posted only after
 * the copy succeeds. The normal folder is always watched. The business and parallel-space folders
 * are watched only if their billing products are purchased when the service is created. The
 * ongoing notification's builder is exposed through the companion object.
 */
package com.brarelix.saveit.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.FileObserver
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.crashlytics.android.Crashlytics
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.main.OtherStatuses
import com.brarelix.saveit.activities.main.SettingsActivity
import com.brarelix.saveit.receivers.AutoSaveDismissReceiver
import com.brarelix.saveit.services.modal.FileObserverModal
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.isImage
import com.brarelix.saveit.utils.extensions.isVideo
import com.brarelix.saveit.utils.helpers.HelperMethods
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The service is its own CoroutineScope, so the launch in transfer runs on Dispatchers.IO, as set
 * by coroutineContext.
 */
class NotificationService : Service(), CoroutineScope
{
	
	// Image notifications use number, video ones number + 1 and auto-save ones number + 2. So normal
	// gets 1–3, business 4–6 and parallel 7–9. A null intentClass opens OtherStatuses.
	private val normalModal = FileObserverModal(Constants.path, 1, "Status Saver", R.drawable.notif, "normal", MainActivity::class.java)
	private val businessModal = FileObserverModal(Constants.business_Path, 4, "Status Saver (Business)", R.drawable.business_notif, "business", null)
	private val parallelModal = FileObserverModal(Constants.ps_Path, 7, "Status Saver (Parallel Space)", R.drawable.ps_notify, "ps", null)
	
	// These stay null until started in onCreate, and the business and parallel observers stay null
	// unless purchased; stopWatching uses safe calls, so null observers are simply skipped.
	private var fileObserver: PrivateFileObserver? = null
	private var businessObserver: PrivateFileObserver? = null
	private var psObserver: PrivateFileObserver? = null
	private var notificationManagerCompat: NotificationManagerCompat? = null
	private var billingProcessor: BillingProcessor? = null
	// This is set in onCreate, but transfer and transferWithoutCoroutine still check isInitialized
	// before use.
	private lateinit var helperMethods: HelperMethods
	
	override fun onBind(intent: Intent): IBinder? = null
	// Calling startForeground on every start refreshes the ongoing notification text from the
	// current "notify" preference, and START_STICKY lets the system recreate the service, possibly
	// with a null intent.
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
	{
		startForeground()
		return START_STICKY
	}
	
	override fun onCreate()
	{
		super.onCreate()
		// This puts the service in the foreground before the billing and observer set-up below
		// runs.
		startForeground()
		this.helperMethods = HelperMethods(this)
		this.notificationManagerCompat = NotificationManagerCompat.from(this)
		this.billingProcessor = BillingProcessor(this, null, null)
		
		fileObserver = PrivateFileObserver(normalModal)
		fileObserver?.startWatching()
		
		// Purchases are checked only here, so a purchase made later starts its observer only once
		// the service is created again.
		if (billingProcessor!!.isPurchased("business_statuses"))
		{
			businessObserver = PrivateFileObserver(businessModal)
			businessObserver?.startWatching()
		}
		if (billingProcessor!!.isPurchased("parallel_space"))
		{
			psObserver = PrivateFileObserver(parallelModal)
			psObserver?.startWatching()
		}
		
	}
	
	override fun onDestroy()
	{
		super.onDestroy()
		// The foreground notification is dropped first, then the observers stop so no further
		// events arrive, and billing is released last.
		stopForeground()
		stopWatching()
		billingProcessor?.release()
	}
	
	// Works only on API 26 and up; on older versions the service runs without an ongoing
	// notification. Creating channel "4896" again with the same id leaves the existing channel in
	// place.
	private fun startForeground()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			val channel = NotificationChannel("4896", "Status Saver Notification", NotificationManager.IMPORTANCE_DEFAULT)
			channel.enableVibration(false)
			(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
			
			val settingsIntent = Intent(this, SettingsActivity::class.java)
			                         .addFlags(
                                         Intent.FLAG_ACTIVITY_NEW_TASK or
                                                 Intent.FLAG_ACTIVITY_CLEAR_TOP
                                     )
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
			// updates it each time.
			val contentIntent = PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT)
			
			val contentTitle: String
			val contentText: String
			
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true))
			{
				contentTitle = "Notification."; contentText = "You will be Notified of New Statuses."
			} else
			{
				contentTitle = "Auto Save."; contentText = "New Statuses will be Automatically Saved."
			}
			
			val builder = NotificationCompat.Builder(this, "4896").apply {
				setContentTitle(contentTitle)
				setContentText(contentText)
				setSmallIcon(R.drawable.notif)
				setColor(this@NotificationService.getAccentColor())
				setContentIntent(contentIntent)
			}
			
			Companion.builder = builder
			val notification = builder.build()
			// Assigning the field replaces whatever flags build() set, so FLAG_ONLY_ALERT_ONCE is
			// the only flag left.
			notification.flags = Notification.FLAG_ONLY_ALERT_ONCE
			// Id 101 keeps the ongoing notification apart from the status ids 1–9.
			startForeground(101, notification)
		}
	}
	
	private fun stopForeground()
	{
		// Passing true also removes notification 101, matching the API 26 guard in
		// startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true)
	}
	
	private fun stopWatching()
	{
		fileObserver?.stopWatching()
		businessObserver?.stopWatching()
		psObserver?.stopWatching()
	}
	
	// As an inner class it can reach the service's preferences, notification helpers and transfer.
	// It subscribes to ALL_EVENTS but acts only on CREATE and MOVED_TO.
	private inner class PrivateFileObserver(private val observerModal: FileObserverModal) : FileObserver(observerModal.path, FileObserver.ALL_EVENTS)
	{
		init
		{
			Log.d("XPath", observerModal.path)
		}
		
		override fun onEvent(event: Int, path: String?)
		{
			if ((event == FileObserver.CREATE) || (event == FileObserver.MOVED_TO))
			{
				// Both preferences are read on every event, so changes take effect without
				// restarting the service.
				val allowNotificationPreference = PreferenceManager.getDefaultSharedPreferences(this@NotificationService).getBoolean("notify", true)
				val autoSavePreference = PreferenceManager.getDefaultSharedPreferences(this@NotificationService).getBoolean("auto_save", false)
				
				// The two checks are independent: with both on, a file is both announced and
				// saved, and a file that is neither image nor video can still be auto-saved.
				if (allowNotificationPreference)
				{
					if (path!!.isImage())
					{
						showImageStatusNotification(observerModal)
					}
					else if (path.isVideo())
					{
						showVideoStatusNotification(observerModal)
					}
				}
				
				if (autoSavePreference)
				{
					val dismissIntent = Intent(this@NotificationService, AutoSaveDismissReceiver::class.java)
					// This is the same id the auto-save notification is posted under, for example
					// 4 + 2 = 6 for the business folder.
					dismissIntent.putExtra("notifId", observerModal.number + 2)
					
					// A time-based request code gives each dismiss PendingIntent its own slot, so
					// FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
					val dismissPendingIntent = PendingIntent.getBroadcast(this@NotificationService, System.currentTimeMillis().toInt(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT)
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						val autoSavechannel = NotificationChannel("3333", "Auto Save Status", NotificationManager.IMPORTANCE_LOW)
						autoSavechannel.enableVibration(false)
						(this@NotificationService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(autoSavechannel)
					}
					
					val autoSaveBuilder = NotificationCompat.Builder(this@NotificationService, "3333").apply {
						setContentTitle(observerModal.notifTitle)
						setContentText("New Status Saved (Auto Save)")
						setContentIntent(dismissPendingIntent)
						setSmallIcon(observerModal.icon)
						setShowWhen(true)
						setVibrate(longArrayOf(0, 100, 100, 100))
						setColor(this@NotificationService.getAccentColor())
					}
					
					val autoSaveNotification = autoSaveBuilder.build()
					autoSaveNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE
					
					// The event path is relative to the watched folder, so it is appended to the
					// folder path.
					val sourcePath = observerModal.path + path!!
					
					// The notification is built now but posted only after the copy succeeds.
					transfer(sourcePath, autoSaveNotification, observerModal.number + 2)
				}
			}
		}
		
	}
	
	// Runs the copy on the IO dispatcher and posts the notification under notifId. Any exception
	// starts one more synchronous attempt through transferWithoutCoroutine, still on the same
	// coroutine's thread. Reusing the id means each folder shows only its latest auto-save notice.
	private fun transfer(sourceFile: String, notif: Notification, notifId: Int) = launch {
		if (!::helperMethods.isInitialized) helperMethods = HelperMethods(this@NotificationService)
		try
		{
			helperMethods.transfer(sourceFile)
			notificationManagerCompat!!.notify(notifId, notif)
		}
		catch (e: Exception)
		{
			transferWithoutCoroutine(sourceFile, notif, notifId)
		}
	}
	
	// This is the second attempt with the same steps. A failure here is sent to Crashlytics and
	// swallowed, so no auto-save notification appears.
	private fun transferWithoutCoroutine(sourceFile: String, notif: Notification, notifId: Int)
	{
		if (!::helperMethods.isInitialized) helperMethods = HelperMethods(this)
		try
		{
			helperMethods.transfer(sourceFile)
			notificationManagerCompat!!.notify(notifId, notif)
		}
		catch (e: Exception)
		{
			Crashlytics.logException(Exception("TransferWithoutCoroutine -> Exception@NotificationService: $e"))
		}
	}
	
	// Posts under modal.number, so a new image in the same folder replaces that folder's previous
	// image notification. A null intentClass sends the tap to OtherStatuses, with the folder's
	// statusType and isFromNotif as extras.
	private fun showImageStatusNotification(modal: FileObserverModal)
	{
		val builder = NotificationCompat.Builder(this, "1111")
		
		val cls = modal.intentClass ?: OtherStatuses::class.java
		
		val intent = Intent(this, cls).apply {
			addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK or
				Intent.FLAG_ACTIVITY_NO_HISTORY or
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			)
			putExtra("type", modal.statusType)
			putExtra("isFromNotif", true)
		}
		
		// A time-based request code keeps this PendingIntent apart from earlier ones, so their
		// extras are not overwritten.
		val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			val channel = NotificationChannel("1111", "New Image Status", NotificationManager.IMPORTANCE_HIGH)
			channel.enableVibration(true)
			(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
		}
		
		builder.setContentTitle(modal.notifTitle)
		           .setContentText("New Image Status, Refresh Now!")
		           .setContentIntent(pendingIntent)
		           .setSmallIcon(modal.icon)
		           .setShowWhen(true)
		           .setAutoCancel(true)
		           .setVibrate(longArrayOf(0, 100, 100, 100))
		           .setColor(getAccentColor())
		
		val notification = builder.build()
		// Here the flag is added with OR, so flags set by build(), such as auto-cancel, are kept.
		notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
		notificationManagerCompat!!.notify(modal.number, notification)
	}
	
	// Works like showImageStatusNotification but uses channel "2222", video text and id number +
	// 1, for example 7 + 1 = 8 for parallel space.
	private fun showVideoStatusNotification(modal: FileObserverModal)
	{
		val builder = NotificationCompat.Builder(this, "2222")
		
		val cls = modal.intentClass ?: OtherStatuses::class.java
		
		val intent = Intent(this, cls).apply {
			addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK or
				Intent.FLAG_ACTIVITY_NO_HISTORY or
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			)
			putExtra("type", modal.statusType)
			putExtra("isFromNotif", true)
		}
		
		val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			val videoStatusChannel = NotificationChannel("2222", "New Video Status", NotificationManager.IMPORTANCE_HIGH)
			videoStatusChannel.enableVibration(true)
			(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(videoStatusChannel)
		}
		
		builder.setContentTitle(modal.notifTitle)
		           .setContentText("New Video Status, Refresh Now!")
		           .setContentIntent(pendingIntent)
		           .setSmallIcon(modal.icon)
		           .setShowWhen(true)
		           .setAutoCancel(true)
		           .setVibrate(longArrayOf(0, 100, 100, 100))
		           .setColor(getAccentColor())
		
		val notification = builder.build()
		notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
		notificationManagerCompat!!.notify(modal.number + 1, notification)
	}
	
	companion object
	{
		/** Read by the support-library screens: the running service's notification builder, null until one is up. */
		@JvmStatic var builder: NotificationCompat.Builder? = null
			private set
	}
	
	// No Job is included, so coroutines from transfer are tied only to the IO dispatcher.
	override val coroutineContext: CoroutineContext
		get() = Dispatchers.IO
}
