/*
 * Drives the app under Robolectric from the command line. start prepares the environment from
 * system properties and then walks through up to ten activities. For each one it builds the
 * activity, lets the main looper run, prints and screenshots it, and follows the next started
 * activity. While nothing has been started, it plays the queued taps from -Dclick. clicks,
 * answered and picked persist across screens, so each tap, permission request and picker is
 * handled only once.
 */
package com.brarelix.saveit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.brarelix.saveit.ui.activities.shorts.ShortsFile
import com.brarelix.saveit.ui.activities.shorts.ShortsScraperHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs the app under Robolectric as a device would. It starts the
 * manifest's launcher activity, or the one named by -Dactivity (".ui.X" or a full class name) with
 * the extras of -Dextras ("key=value;key2=true;n=3"), lets the main looper run, follows every
 * activity that a screen starts, and for each prints its class, title, visible texts and clickable
 * items and writes target/screens/N-Class.png. -Dclick="Grant,Images" taps, in turn, the views
 * (or dialog buttons) with those texts, as a person would; a permission the app then asks for is
 * granted, and a folder picker is answered with -Dtree (a tree URI) when given (a screen named by
 * -Dactivity finds that folder already granted). -Dstatuses=DIR places DIR's files in WhatsApp's
 * status folder (StatusesFolder); -Dlegacy=DIR in the middle version's folder, with storage
 * granted (LegacyStatuses). Run only by `mvn test -Pstart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // the manifest's androidx.startup provider, which Robolectric creates only on first use
        app.contentResolver.acquireContentProviderClient(app.packageName + ".androidx-startup")?.close()
        // Files are placed before any activity starts, so the first screen already sees them.
        System.getProperty("statuses")?.let { StatusesFolder.place(File(it)) }
        System.getProperty("legacy")?.let { com.brarelix.saveit.activities.LegacyStatuses.place(File(it)) }
        val named = System.getProperty("activity").orEmpty()
        // a screen named directly finds the folder granted before (-Dtree), as after the splash on a device
        System.getProperty("tree")?.takeIf { named.isNotEmpty() }?.let { unnamed.preferences(app, "persistedTreeUri").edit().putString("uri", it).apply() }
        // -Dfragment=.ui.fragments.X: a screen fragment no activity of the app hosts, shown in a plain one
        val hosted = System.getProperty("fragment")?.let { if (it.startsWith(".")) app.packageName + it else it }
        // A hosted fragment runs inside a bare AppCompatActivity. Otherwise the launcher intent is
        // used, or -Dactivity with a leading dot expanded to the package name, so .ui.Main becomes
        // <package>.ui.Main.
        var intent: Intent? = if (hosted != null) Intent(app, AppCompatActivity::class.java)
        else if (named.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)
        else Intent().setClassName(app, if (named.startsWith(".")) app.packageName + named else named)
        // Pairs without '=' are dropped, and split with limit 2 keeps any later '=' inside the
        // value. For example, "n=3;on=true;q=a=b" gives Int 3, Boolean true and String "a=b".
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                // The order matters. Only the exact text true or false becomes a Boolean, so
                // "True" stays a String, and whole numbers then become Ints.
                value == "true" || value == "false" -> intent!!.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent!!.putExtra(key, value.toInt())
                else -> intent!!.putExtra(key, value)
            }
        }
        // -Dshorts="url,url;url": the pages of the shorts feed, whose loader is not in the tree
        System.getProperty("shorts")?.let { feed ->
            ShortsScraperHandler.shortsFileList.value = feed.split(';').map { page -> page.split(',').map(::ShortsFile) }
        }
        // -Dexternal=<dir>: the device's external storage (legacy status folders), e.g. files placed in <dir>/WhatsApp/Media/.Statuses
        System.getProperty("external")?.let { ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(it)) }
        // and a screen named by -Dactivity finds storage granted, as after the splash
        if (System.getProperty("external") != null && named.isNotEmpty() && !named.endsWith("Splash"))
            // A directly named screen ending in Splash is left out here, so it still meets storage
            // that has not been granted.
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // as on a device, the app carries a signing certificate (this run's own, not the publisher's)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(android.content.pm.Signature("0ddba110"))
        // Robolectric's native graphics looks up its JNI classes on first use; from an image loader's
        // worker thread that lookup aborts the run, so a first decode is done here on the main thread
        File.createTempFile("warm", ".png").also { it.deleteOnExit() }.inputStream().use { android.graphics.BitmapFactory.decodeFileDescriptor(it.fd) }
        // -Doffline=true: no network, as in flight mode
        if (System.getProperty("offline") == "true")
            // A null active network is what the app's connectivity checks read as being offline.
            shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Screenshots are written relative to the working directory.
        File("target/screens").mkdirs()
        var screen = 0
        // At most ten screens are followed, so two activities that keep starting each other still
        // end the run.
        while (intent != null && screen < 10) {
            val name = intent.component?.className
            val cls = try {
                // asSubclass throws for a class that is not an Activity, which lands in the same
                // catch. The return there ends the whole run, not just this screen.
                Class.forName(name!!).asSubclass(Activity::class.java)
            } catch (e: Exception) {
                println("== $name: not in the build (README, \"Not built\")"); return
            }
            val activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            // Only the first screen hosts the fragment. commitNow attaches it before the looper
            // idles.
            if (hosted != null && screen == 0) (activity as AppCompatActivity).supportFragmentManager.beginTransaction()
                .add(android.R.id.content, Class.forName(hosted).getDeclaredConstructor().newInstance() as Fragment).commitNow()
            idle()
            screen++
            var view = 0
            // A screen's first capture is named N-Class. Later captures after taps add -1, -2 and
            // so on.
            show(activity, "$screen-${cls.simpleName}")
            intent = next(activity)
            // Taps are used only while this screen has started nothing. Any taps left over carry
            // on to the next screen.
            while (intent == null && clicks.isNotEmpty()) {
                val text = clicks.removeAt(0)
                // An open dialog is searched first, so a dialog button wins over a view behind it
                // with the same text.
                val target = dialog()?.let { find(it, text) } ?: find(activity.window.decorView, text)
                println("-- click \"$text\"" + if (target == null) ": not on this screen" else "")
                // A text that is not found ends the tapping. Since no activity has been started
                // either, the run ends too.
                target?.performClick() ?: break
                idle()
                // Idling after the grant lets the permission result take effect before the next
                // started activity is checked.
                grantRequests(activity)
                idle()
                intent = next(activity)
                // A new capture is taken only when the tap left the activity open and started
                // nothing.
                if (intent == null && !activity.isFinishing) show(activity, "$screen-${cls.simpleName}-${++view}")
            }
            if (activity.isFinishing) println("(finished)")
        }
    }

    /**
     * Blank entries left by stray commas are dropped. find matches the texts regardless of case.
     */
    private val clicks = System.getProperty("click").orEmpty().split(',').filter { it.isNotBlank() }.toMutableList()
    /**
     * Holds the last answered permission request, compared by identity, so the same request is
     * never granted twice.
     */
    private var answered: Any? = null
    /**
     * Holds the last outside intent handled, so the same picker is not answered again in a later
     * drain.
     */
    private var picked: Intent? = null

    /**
     * Only a dialog that is still showing counts. If the latest dialog was dismissed, this returns
     * null.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun show(activity: Activity, name: String) {
        println("== Screen $name: ${activity.javaClass.name}")
        println("title: ${activity.title}")
        dump(activity.window.decorView.rootView)
        shot(activity.window.decorView.rootView, File("target/screens/$name.png"))
        dialog()?.let { println("dialog:"); dump(it); shot(it, File("target/screens/$name-dialog.png")) }
    }

    /**
     * The activity on top after this screen: the last one it started (all started ones are taken,
     * as a device creates each). A folder picker is answered with -Dtree, or left.
     */
    private fun next(activity: Activity): Intent? {
        var top: Intent? = null
        while (true) {
            // Activity-level starts, including starts for a result, are drained before the
            // application's. The loop keeps pulling until every queue is empty.
            val started = shadowOf(activity).nextStartedActivityForResult?.intent ?: shadowOf(activity).nextStartedActivity
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return top
            if (started.component != null) top = top ?: started  // the newest comes first
            else if (started.action != "android.content.pm.action.REQUEST_PERMISSIONS" && started !== picked) {
                // The picker is remembered before it is answered, so meeting it again in a later
                // drain skips it.
                picked = started
                val tree = System.getProperty("tree")
                println("-- outside the app: ${started.action}" + (tree?.let { ", answered with $it" } ?: ""))
                // Only a document-tree picker, and only when -Dtree is given, gets a result. Other
                // outside intents are just printed.
                if (started.action == Intent.ACTION_OPEN_DOCUMENT_TREE && tree != null) {
                    // The tree URI comes back as the result's data, just as the picker would
                    // return it.
                    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(android.net.Uri.parse(tree)))
                    idle()
                }
            }
        }
    }

    /** A permission request the tap led to is answered "Allow", as the system dialog would be. */
    private fun grantRequests(activity: Activity) {
        // This is null when the activity never asked for a permission.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        println("-- permission ${request.requestedPermissions.joinToString()} granted")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // as on a device, the storage group is granted whole
        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // An all-zero IntArray marks every permission as granted, because PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if ((view as? TextView)?.text?.toString().equals(text, true) || view.contentDescription?.toString().equals(text, true))
            // A match inside a clickable row returns the nearest clickable ancestor, so tapping a
            // label taps its row. If there is no clickable ancestor, the matched view itself is
            // returned.
            return generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view
        // a clickable with no text is named by its class, as the dump prints it
        if (view.isClickable && label(view) == null && view.javaClass.simpleName == text) return view
        // The search is depth-first with children in order, so the first match in drawing order
        // wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun idle() {
        // Each of the 20 rounds advances the looper clock by 100 ms and then sleeps 50 ms of real
        // time. Delayed posts of up to two seconds therefore run, and background threads get time
        // to post back.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
    }

    private fun dump(view: View) {
        if (view.visibility != View.VISIBLE) return
        // Only ids with a non-zero package byte are named, which leaves out generated view ids. A
        // failed lookup leaves the id out.
        val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        if (view is TextView && !view.text.isNullOrBlank()) println("text: ${view.text}" + (id?.let { " [$it]" } ?: ""))
        if (view.isClickable) println("clickable: ${view.javaClass.simpleName}" + (id?.let { " [$it]" } ?: "") +
            (label(view)?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
    }

    /**
     * A group with no text of its own takes the first label found among its children, depth-first.
     */
    private fun label(view: View): CharSequence? = (view as? TextView)?.text ?: view.contentDescription
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { label(group.getChildAt(it)) } }

    private fun shot(root: View, file: File) {
        // A view that has not been laid out has zero size. Coercing each side to at least 1 keeps
        // createBitmap from throwing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The quality value has no effect on PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $file")
    }
}
