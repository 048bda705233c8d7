/*
 * Shows a scrolling list of stickers with loading, empty and error states and a shuffle button.
 * onViewCreated finds the views, builds the adapter, wires the retry and shuffle clicks and the
 * scroll listener, and registers the view model observers. Only then does it call loadStickers,
 * which asks for a refresh when online and shows the error holder when offline. The shuffle
 * button's visibility is set from several places: the connectivity check at setup, sticker
 * arrival, an empty list and scroll direction.
 */
package com.brarelix.saveit.ui.fragments.stickles

import adapters.StickerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity
import com.brarelix.saveit.utils.ui.HackyLinearManager
import coroutines.launchIfStarted
import extensions.baseActivity
import extensions.isNetAvailable
import extensions.setFadeEffect
import menus.StickersMenuProvider
import viewmodel.StickersViewModel

class StickersFragment : Fragment(R.layout.fragment_stickles_latest) {
    private val viewModel: StickersViewModel by viewModels()
    private lateinit var stickerAdapter: StickerAdapter

    private val lazyHolder by lazy { }
    private val cache = LinkedHashMap<Any, Any>()

    private fun loadStickers(errorHolder: LinearLayout, progressBar: ProgressBar) {
        if (requireContext().isNetAvailable()) {
            // With no intent or no extra this is null or false, and the == true check below turns
            // both into false.
            val isFromNotification = requireActivity().intent?.getBooleanExtra("is_stickers_notif", false)
            errorHolder.visibility = View.GONE
            viewModel.updateCache(isFromNotification == true)
        } else {
            errorHolder.visibility = View.VISIBLE
            // The spinner is hidden only here; when online it stays up until the observeStickers
            // callback hides it.
            progressBar.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The menu is tied to the view lifecycle and is shown only while the view is at least
        // RESUMED.
        activity?.addMenuProvider(StickersMenuProvider(this), viewLifecycleOwner, Lifecycle.State.RESUMED)

        val progressBar = view.findViewById<ProgressBar>(R.id.loading)
        val scrollRecycler = view.findViewById<RecyclerView>(R.id.recyclerView)
        val emptyView = view.findViewById<TextView>(R.id.emptyView)
        val errorHolder = view.findViewById<LinearLayout>(R.id.error_holder)
        val retry = view.findViewById<MaterialButton>(R.id.refresh)
        val shuffleFab = view.findViewById<FloatingActionButton>(R.id.shuffle)

        // When offline, the button keeps its layout visibility until stickers arrive.
        if (requireContext().isNetAvailable()) shuffleFab.visibility = View.VISIBLE
        retry.setOnClickListener {
            loadStickers(errorHolder, progressBar)
        }

        // A null activity gives false here.
        val isAdRemoved = (baseActivity() as MoreStickersActivity?)?.isAdRemoved() == true
        stickerAdapter = StickerAdapter(this, true, viewModel, isAdRemoved) {
            startActivity(Intent(requireContext(), MoreStickersActivity::class.java))
        }

        // The counter lives in this closure, so it restarts at zero whenever the view is
        // recreated; the first click passes 1.
        var shuffleCount = 0
        shuffleFab.setOnClickListener {
            shuffleCount++
            viewModel.shuffleStickers(shuffleCount)
        }

        scrollRecycler.setFadeEffect()
        // The layout must declare a HackyLinearManager on this RecyclerView, or this cast throws.
        val layoutManager = scrollRecycler.layoutManager as HackyLinearManager
        scrollRecycler.adapter = stickerAdapter
        scrollRecycler.addOnScrollListener(ShuffleFabScrollListener(layoutManager, shuffleFab))

        viewModel.observeStickers(viewLifecycleOwner) {
            progressBar.visibility = View.GONE
            errorHolder.visibility = View.GONE
            shuffleFab.visibility = View.VISIBLE
        }

        viewModel.latestStickersList.observe(viewLifecycleOwner) {
            // Emptiness is read from the adapter's item count, not from the emitted list.
            val isEmpty = stickerAdapter.itemCount == 0
            emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
            if (isEmpty) shuffleFab.visibility = View.GONE
        }

        loadStickers(errorHolder, progressBar)
        launchIfStarted { stickerAdapter.notifyDataSetChanged() }
    }

    // Hides the shuffle button while scrolling down and brings it back when scrolling up.
    inner class ShuffleFabScrollListener(
        private val layoutManager: HackyLinearManager,
        private val shuffleFab: FloatingActionButton,
    ) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // When offline, scrolling leaves the button as it is.
            if (!requireContext().isNetAvailable()) return
            // Scrolling down while item 0 is still first visible keeps the button shown; once
            // first position is 1 or more it hides.
            if (dy > 0 && layoutManager.findFirstVisibleItemPosition() > 0) shuffleFab.hide()
            else if (dy < 0) shuffleFab.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied with each destroyed view.
        cache.clear()
    }

}
