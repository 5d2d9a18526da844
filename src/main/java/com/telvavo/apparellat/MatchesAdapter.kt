/*
 * Feeds a list widget with match rows. setData stores the list, and getView inflates or reuses a
 * row, then binds the matched user's photo, name, city and meeting count. It also stamps the row
 * position on the clickable views. Each row's ViewHolder forwards taps on the photo and the three
 * buttons to the MatchClickListener, reading the position back from the tapped view's tag. setData
 * does not notify the widget itself.
 */
package com.telvavo.apparellat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

class MatchesAdapter(private val context: Context, val listener: MatchClickListener) : BaseAdapter()
{

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until setData is called; getCount and getItem treat null like an empty list.
     */
    private var matches: List<Match>? = null

    fun setData(matches: List<Match>?)
    {
        this.matches = matches

    }

    override fun getCount(): Int
    {
        return matches?.count() ?: 0
    }

    override fun getItem(position: Int): Any?
    {
        val matches = matches
        // A position at or past the end yields null instead of throwing, and getView then binds
        // nothing user-specific.
        if (matches != null && position < matches.size)
        {
            return matches[position]
        }

        return null
    }

    override fun getItemId(position: Int): Long
    {
        // Unlike getItem, this expects data to be set and the position to be in range.
        return matches!![position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {

        var convertView = convertView
        if (convertView == null)
        {

            convertView = inflater.inflate(R.layout.listview_item_match, parent, false)

            // The holder is built once per inflated view and kept in its tag, so recycled rows
            // skip findViewById and listener wiring.
            convertView!!.tag = ViewHolder(convertView, position, WeakReference(listener))
        }


        val holder = convertView.tag as ViewHolder
        // Tags are re-stamped on every bind because a recycled view's holder still carries the
        // position it was created for; ViewHolder.onClick reads these tags.
        holder.photoImageView.tag = position
        holder.openChatButton.tag = position
        holder.rejectMatchButton.tag = position
        holder.validateMeetingButton.tag = position

        val match = getItem(position) as? Match
        // With no item or no user, the row keeps whatever an earlier bind left in it.
        match?.user?.let { user ->
            if (user.photoUrl != null)
            {
                // Picasso replaces any earlier request still pending on this same image view and
                // shows the placeholder until the image arrives.
                Picasso
                        .get()
                        .load("${WebServiceController.server}//${user.photoUrl}")
                        .placeholder(R.drawable.avatar_selection_background)
                        .resize(64.toPx(), 64.toPx())
                        .transform(RoundedCornersTransformation(20.toPx(), 0))
                        .centerCrop()
                        .into(holder.photoImageView)
            }
            else
            {
                // Set explicitly so a recycled row does not keep another user's photo, nor get it
                // from a load still pending.
                Picasso.get().cancelRequest(holder.photoImageView)
                holder.photoImageView.setImageResource(R.drawable.avatar_selection_background)
            }

            // Cleared first, so a recycled row does not keep another user's name.
            holder.nameTextView.text = ""
            holder.photoImageView.contentDescription = null
            if (user.name != null && user.surname != null)
            {
                holder.nameTextView.text = "${user.name} ${user.surname}".trim()
                // Gives the clickable photo a spoken description built from the displayed name.
                holder.photoImageView.contentDescription = "Veure perfil de ${holder.nameTextView.text}"
            }

            var cityText = ""
            // With a city named A and 3 meetings, the text is A, a blank line, then the x_meetings
            // string formatted with 3.
            if (user.currentCity?.name != null)
            {
                cityText += "${user.currentCity?.name}\n\n"
            }
            // Only 0 and 1 get their own strings; any other count, negatives included, goes
            // through the x_meetings template.
            cityText += when (match.meetings)
            {
                0 -> context.getString(R.string.zero_meetings)
                1 -> context.getString(R.string.one_meeting)
                else -> String.format(context.getString(R.string.x_meetings), match.meetings)
            }
            holder.cityTextView.text = cityText
        }

        return convertView
    }

    interface MatchClickListener
    {
        fun onPhotoClick(v: View, position: Int)
        fun onChatButtonClick(v: View, position: Int)
        fun onRejectMatchButtonClick(v: View, position: Int)
        fun onValidateMeetingButtonClick(v: View, position: Int)
    }

    /**
     * The listener is held only weakly, so once it is collected, taps do nothing.
     */
    class ViewHolder(view: View, position: Int, private val listenerReference: WeakReference<MatchClickListener>) : View.OnClickListener
    {


        val photoImageView: ImageView = view.findViewById(R.id.photoImageView)
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val cityTextView: TextView = view.findViewById(R.id.cityTextView)
        val openChatButton: RelativeLayout = view.findViewById(R.id.openChatButton)
        val rejectMatchButton: Button = view.findViewById(R.id.rejectMatchButton)
        val validateMeetingButton: Button = view.findViewById(R.id.validateMeetingButton)

        init
        {
            photoImageView.tag = position
            openChatButton.tag = position
            rejectMatchButton.tag = position
            validateMeetingButton.tag = position

            photoImageView.setOnClickListener(this)
            openChatButton.setOnClickListener(this)
            rejectMatchButton.setOnClickListener(this)
            validateMeetingButton.setOnClickListener(this)

        }


        override fun onClick(v: View?)
        {
            when (v)
            {
                // Matches by identity against the holder's own views and ignores any other view.
                photoImageView -> listenerReference.get()?.onPhotoClick(v, v.tag as Int)
                openChatButton -> listenerReference.get()?.onChatButtonClick(v, v.tag as Int)
                rejectMatchButton -> listenerReference.get()?.onRejectMatchButtonClick(v, v.tag as Int)
                validateMeetingButton -> listenerReference.get()?.onValidateMeetingButtonClick(v, v.tag as Int)
            }
        }
    }
}
