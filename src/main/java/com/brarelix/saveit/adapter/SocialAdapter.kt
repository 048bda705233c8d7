/*
 * Fills a RecyclerView list whose first row is a collapsible form that builds a chat link from a
 * country code, number and message, and whose other rows are cards with fixed titles, texts and
 * gradients. onCreateViewHolder picks the layout from getItemViewType, and onBindViewHolder either
 * wires the form's buttons or fills each card by its position. A tap on a card goes to the
 * listener as that position. The form opens its link through the fragment's startActivity and
 * reports problems through the fragment's showThemedSnackbar. A remote config flag read in
 * getItemCount decides whether a sixth card exists.
 */
package com.brarelix.saveit.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.fragments.SocialFragment
import com.brarelix.saveit.utils.remote_config.RemoteConfig

/**
 * The fragment supplies the activity, context, startActivity and snackbar used here. The listener
 * gets the adapter position of a tapped card, 1 or higher, because row 0 never calls it.
 */
class SocialAdapter(
    private val socialFragment: SocialFragment,
    private val listener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once with the fragment's activity, so the adapter must be created while the fragment
     * is attached; requireActivity throws otherwise.
     */
    private val remoteConfig = RemoteConfig(socialFragment.requireActivity())

    /**
     * Holds the views of row 0. The number container starts with whatever visibility the layout
     * gives it, and after that only toggle changes it.
     */
    class MessengerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val placeholder: TextView = itemView.findViewById(R.id.placeholder)
        private val container: LinearLayout = itemView.findViewById(R.id.number_container)

        val countryCode: TextInputLayout = itemView.findViewById(R.id.country_code)
        val number: TextInputLayout = itemView.findViewById(R.id.number)
        val message: TextInputLayout = itemView.findViewById(R.id.inputLayout)
        val openChat: MaterialButton = itemView.findViewById(R.id.open_chat)

        // Opens or shuts the form and rewrites the hint to match: GONE becomes VISIBLE with the
        // hide hint, and VISIBLE or INVISIBLE becomes GONE with the use hint.
        fun toggle() {
            when (container.visibility) {
                View.GONE -> {
                    container.visibility = View.VISIBLE
                    placeholder.text =
                        "Send a message to any number registered on WhatsApp without saving.\n\nClick again to Hide."
                }
                else -> {
                    container.visibility = View.GONE
                    placeholder.text =
                        "Send a message to any number registered on WhatsApp without saving.\n\nClick to Use."
                }
            }
        }
    }

    /**
     * Holds one card row; gradienter is the view whose background gets the gradient set in
     * onBindViewHolder.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardView)
        val gradienter: View = itemView.findViewById(R.id.gradienter)
        val title: TextView = itemView.findViewById(R.id.title)
        val explanation: TextView = itemView.findViewById(R.id.explanation)
    }

    /**
     * viewType comes from getItemViewType, so 0 (position 0 only) gets the message form layout and
     * every other value gets the card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.widget_send_message_to_wa, parent, false)
            MessengerViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_social, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's own adapter position is used instead of the position argument, both for the
        // view type and for the value the card's click listener captures.
        val pos = holder.adapterPosition

        // Type 0 means onCreateViewHolder made a MessengerViewHolder, which is why the cast below
        // holds.
        if (getItemViewType(pos) == 0) {
            with(holder as MessengerViewHolder) {
                // The fields are read when the button is tapped, not when the row is bound, so the
                // link uses whatever the user typed last.
                openChat.setOnClickListener {
                    val countryCodeText = countryCode.editText?.text.toString()
                    val numberText = number.editText?.text.toString()
                    val messageText = message.editText?.text.toString()

                    // Both the code and the number must be non-empty. The message may be empty and
                    // is then sent as an empty text parameter.
                    if (countryCodeText.isNotEmpty() && numberText.isNotEmpty()) {
                        // Every plus sign is removed from the country code before the number is
                        // added, so "+44" with "12345" gives "4412345", the same as "44" with
                        // "12345".
                        val completeNumber = if (countryCodeText.contains("+")) countryCodeText.replace("+", "") + numberText else countryCodeText + numberText

                        try {
                            // Only the message is URL-encoded; the joined number goes in as typed.
                            // Any exception while building or starting the intent falls to the
                            // catch below, for example startActivity throwing when no app can
                            // handle the link.
                            val url = "http://api.whatsapp.com/send?phone=$completeNumber&text=${Uri.encode(messageText)}"
                            socialFragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

                            /** Collapse after opening the chat **/
                            toggle()

                            // The analytics event is logged only after startActivity returns
                            // without throwing, under the event name "socials" with the key
                            // event_social.
                            val bundles = Bundle()
                            bundles.putString("event_social", "social_open_chat")
                            FirebaseAnalytics.getInstance(socialFragment.requireContext()).logEvent("socials", bundles)
                        } catch (e: Exception) {
                            socialFragment.showThemedSnackbar("Error...")
                        }
                    } else socialFragment.showThemedSnackbar("You missed something...")
                }

                // A tap anywhere on the card opens or shuts the form.
                cardView.setOnClickListener {
                    toggle()
                }
            }
        } else {
            with(holder as ViewHolder) {
                // Positions 1 to 4 get fixed texts and gradients. Any other position takes the
                // else branch, which in practice is 5 when the extra card is enabled. The last
                // expression of each branch is its GradientDrawable, running from top-left to
                // bottom-right, and that becomes drawable.
                val drawable = when (pos) {
                    1 -> {
                        /** FACEBOOK DOWNLOADER **/
                        title.text = "Facebook Downloader"
                        explanation.text = "Login with your FB account credentials,\n\n" +
                                "In your facebook's timeline/feed, click on any Video to either Play or Download it."
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor("#4267B2"), Color.parseColor("#1a2228"))
                        )
                    }

                    2 -> {
                        /** INSTA DOWNLOADER **/
                        title.text = "Instagram Downloader"
                        // Uses a Spannable so part of the text can be bold, unlike the plain
                        // strings of the other cards.
                        explanation.text = getInstaExplanation()
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor("#5F0A87"), Color.parseColor("#A4508B"))
                        )
                    }

                    3 -> {
                        /** TIKTOK DOWNLOADER **/
                        title.text = "TikTok Downloader"
                        explanation.text =
                            "Similar as Insta,\n\nJust share the video url here and the video will be downloaded in your device."
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor("#0D324D"), Color.parseColor("#7F5A83"))
                        )
                    }

                    4 -> {
                        /** TWITTER DOWNLOADER **/
                        title.text = "Twitter Downloader"
                        explanation.text =
                            "Simply Copy/Paste the tweet link and the video, if available, will be downloaded in your device."
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor("#009FFD"), Color.parseColor("#2A2A72"))
                        )
                    }

                    else -> {
                        /** GAMEZOP **/
                        title.text = "Gamezop:\nEarn Money"
                        explanation.text =
                            "Play some awesome and lightweight games.\n\nYou can earn some real money by playing these games."
                        GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            intArrayOf(Color.parseColor("#5F72BE"), Color.parseColor("#9921E8"))
                        )
                    }
                }

                // Each bind sets a new drawable, so a recycled holder's old gradient is always
                // replaced.
                gradienter.background = drawable

                // The listener is replaced on each bind and reports pos, the position at bind
                // time.
                cardView.setOnClickListener {
                    listener(pos)
                }
            }
        }
    }

    /**
     * Builds the text as a plain sentence, then a bold label, then the private-account line. The
     * bold span covers exactly the label, from 0 to its length, and SPAN_EXCLUSIVE_EXCLUSIVE stops
     * it from growing over the text appended after it.
     */
    private fun getInstaExplanation(): Spannable {
        val instaExplainer = SpannableStringBuilder()

        val spannableInstaNote = SpannableString("Note:")
        spannableInstaNote.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannableInstaNote.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        instaExplainer.append("Just share the Instagram Post's Url here and you can easily download it.\n\n")
        instaExplainer.append(spannableInstaNote)
        instaExplainer.append(" You'll have to login just once if the Insta Ac. is Private.")
        return instaExplainer
    }

    /**
     * Only position 0 is the form; this has to agree with the casts in onBindViewHolder.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    /**
     * With the flag on there are six rows, positions 0 to 5, so position 5 reaches the else card.
     * With it off there are five rows, and that card is never shown.
     */
    override fun getItemCount(): Int = if (remoteConfig.isGamezopMenuEnabled) 6 else 5
}
