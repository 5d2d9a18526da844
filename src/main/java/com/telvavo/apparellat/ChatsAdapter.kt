/*
 * Turns a list of matches into chat rows for a ListView, each showing a photo, a name, an unread
 * count and the last message. The activity passes the list in with setData and then calls
 * notifyDataSetChanged itself. getView reuses inflated rows through a ViewHolder kept in the
 * view's tag. Because of that, every field is either set or cleared on each bind, so a recycled
 * row never shows the previous match's data.
 */
package com.telvavo.apparellat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

class ChatsAdapter(context: Context): BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var matches: List<Match>? = null
    val context = context


    fun setData(matches: List<Match>?) {
        this.matches = matches
    }

    override fun getCount(): Int {
        // A null list counts as zero rows, so the list never asks getItem or getItemId, which
        // assert non-null, for a position.
        return matches?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return matches!![position]
    }

    override fun getItemId(position: Int): Long {
        // The match id doubles as the stable row id.
        return matches!![position].id.toLong()
    }

    override fun getView(position: Int, convertView_: View?, parent: ViewGroup?): View {

        var convertView = convertView_

        // A new row is inflated only when no recycled view is offered. The holder caches the child
        // lookups so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_chat, parent, false)
            convertView!!.tag = ViewHolder(convertView)
        }

        val holder = convertView.tag as ViewHolder
        val match = getItem(position) as Match
        val matchedUser = match.user

        // Show main photo or placeholder
        if (matchedUser.photoUrl != null) {
            // The URL joins the server and photoUrl with "//". The image is resized to a 64dp
            // square, cropped to centre and given 20dp rounded corners, with the placeholder shown
            // while it loads.
            Picasso.get()
                    .load(WebServiceController.server + "//" + matchedUser.photoUrl)
                    .placeholder(R.drawable.avatar_selection_background)
                    .resize(64.toPx(), 64.toPx())
                    .transform(RoundedCornersTransformation(20.toPx(), 0))
                    .centerCrop()
                    .into(holder.photoImageView)
        } else {
            // A load still pending for the row's previous user would replace the placeholder.
            Picasso.get().cancelRequest(holder.photoImageView)
            holder.photoImageView.setImageResource(R.drawable.avatar_selection_background)
        }

        // Show name and surname
        val name = matchedUser.name
        val surname = matchedUser.surname
        // Cleared first, so a recycled row does not keep the previous user's name.
        holder.nameTextView.text = ""
        // If either part is null, the name stays blank. trim drops the gap when one part is empty,
        // so name "Ana" with surname "" shows "Ana".
        if (name != null && surname != null)
        {
            holder.nameTextView.text = "$name $surname".trim()
        }

        // Show number of not read messages (up to 9)
        val numberOfMessages = match.notRead()
        if (numberOfMessages > 0) {
            // For example, 3 unread shows "3" and 12 unread shows "+9". Zero hides the badge
            // entirely with GONE.
            holder.numberOfMessagesTextView.text = if (numberOfMessages <= 9) numberOfMessages.toString() else  "+9"
            holder.numberOfMessagesTextView.visibility = View.VISIBLE
        } else {
            holder.numberOfMessagesTextView.visibility = View.GONE
        }

        // Show last message and when was sent it
        val lastMessage = match.lastMessage
        // With no last message, both texts are cleared so a recycled row shows nothing stale.
        if (lastMessage != null) {
            holder.dateTextView.text = lastMessage.sentDate.toReadableString(context)
            holder.messageTextView.text = lastMessage.content
        }
        else {
            holder.dateTextView.text = ""
            holder.messageTextView.text = ""
        }

        return convertView
    }


    class ViewHolder(view: View) {
        val photoImageView: ImageView
        val nameTextView: TextView
        val dateTextView: TextView
        val numberOfMessagesTextView: TextView
        val messageTextView: TextView

        init {
            photoImageView = view.findViewById(R.id.photoImageView)
            nameTextView = view.findViewById(R.id.nameTextView)
            dateTextView = view.findViewById(R.id.dateTextView)
            numberOfMessagesTextView = view.findViewById(R.id.numberOfMessagesTextView)
            messageTextView = view.findViewById(R.id.messageTextView)
        }
    }
}
