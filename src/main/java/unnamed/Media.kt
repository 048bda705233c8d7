package unnamed

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.PrimitiveKt
import java.io.File

/** One status file: a plain file below Android 11, a document of the granted tree from then on. */
class StatusFile(val name: String, val uri: Uri, val lastModified: Long) {
    val isVideo get() = PrimitiveKt.isVideoFileName(name)
}

/** Where WhatsApp keeps the statuses it has shown. */
object StoragePaths {
    fun resolveStatusesPath(app: Context) = resolve(app, "WhatsApp/Media/.Statuses", "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")

    fun resolveBusinessStatusesPath(app: Context) =
        resolve(app, "WhatsApp Business/Media/.Statuses", "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses")

    /** The granted tree URI from Android 11 on; before it the first of the two folders that exists. */
    private fun resolve(app: Context, legacy: String, scoped: String): String {
        if (isAtleast(30)) return preferences(app, "persistedTreeUri").getString("uri", "").orEmpty()
        val root = Environment.getExternalStorageDirectory()
        return File(root, legacy).takeIf { it.isDirectory }?.path ?: File(root, scoped).path
    }
}

/** Loads the statuses of the home screen's Images and Videos tabs once and shares them. */
class MainViewModel(val app: Application) : AndroidViewModel(app) {
    var statusesPath = ""
    val isBusiness = false
    val statuses = MutableLiveData<List<StatusFile>>()

    fun hasLoaded() = statuses.value != null

    fun loadStatuses() {
        val files = if (statusesPath.startsWith("content:"))
            DocumentFile.fromTreeUri(app, Uri.parse(statusesPath))?.listFiles().orEmpty()
                .filter { it.isFile && it.name?.startsWith(".") == false }
                .map { StatusFile(it.name!!, it.uri, it.lastModified()) }
        else File(statusesPath).listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") }
            .map { StatusFile(it.name, Uri.fromFile(it), it.lastModified()) }
        statuses.postValue(files.sortedByDescending { it.lastModified })
    }
}

/** The Images or the Videos tab: a grid of the statuses of that kind, newest first. */
class MediaFragment : Fragment(R.layout.fragment_media) {
    private val viewModel: MainViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val isVideo = requireArguments().getBoolean("isVideo")
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView)
        val emptyView = view.findViewById<TextView>(R.id.emptyView)
        grid.layoutManager = GridLayoutManager(requireContext(), 3)
        viewModel.statuses.observe(viewLifecycleOwner) { all ->
            val items = all.filter { it.isVideo == isVideo }
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = items.size
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_status, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val image = holder.itemView as ImageView
                    if (isVideo) image.setImageResource(R.drawable.video_tab_icon) else image.setImageURI(items[position].uri)
                }
            }
        }
    }
}

/** A status tab; the first flag is kept as the given code passes it. */
fun newMediaFragment(isWhatsApp: Boolean, isVideo: Boolean, path: String?) = MediaFragment().apply {
    arguments = Bundle().apply {
        putBoolean("isWhatsApp", isWhatsApp)
        putBoolean("isVideo", isVideo)
        putString("path", path)
    }
}

/** The Tools tab. */
class ToolsFragment : Fragment(R.layout.fragment_tools)
