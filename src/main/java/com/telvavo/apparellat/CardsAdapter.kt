/*
 * Shows user cards in a RecyclerView with an invisible padding card before and after them, or a
 * single "no results" card when the loaded list is empty. Accept and reject taps go from each
 * ViewHolder to an IViewHolderCallback made in onCreateViewHolder, which forwards them to the
 * IAdapterCallback given to the constructor. The list lives in one field that set replaces, and
 * set does not notify the adapter itself.
 */
package com.telvavo.apparellat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

class CardsAdapter
    (private val itemWidth: Int, private val padding: Int,
     private val context: Context, private val adapterCallback: IAdapterCallback)
        : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

    companion object {

        /**
         * Padding cards are inflated invisible at the padding width, while item cards are visible
         * at itemWidth.
         */
        private const val VIEW_TYPE_PADDING = 1
        private const val VIEW_TYPE_ITEM = 2

    }

    interface IAdapterCallback {

        fun rejectUser()
        fun acceptUser(buttons: List<ImageButton>)

    }

    // While null, getItemCount returns 0 and nothing is drawn; an empty list still yields three
    // positions.
    private var users: List<User>? = null

    class ViewHolder(private val view: View, private val viewHolderCallback: IViewHolderCallback, private val context: Context): RecyclerView.ViewHolder(view), View.OnClickListener {

        interface IViewHolderCallback {

            fun rejectUser()
            fun acceptUser(buttons: List<ImageButton>)

        }

        var photoImageView: ImageView = view.findViewById(R.id.photoImageView)
        var matchedTextView: TextView = view.findViewById(R.id.matchedTextView)
        var nameTextView: TextView = view.findViewById(R.id.nameTextView)
        var cityTextView: TextView = view.findViewById(R.id.cityTextView)
        var rejectButton: ImageButton = view.findViewById(R.id.rejectButton)
        var acceptButton: ImageButton = view.findViewById(R.id.acceptButton)
        var noResultsLayout: ConstraintLayout = view.findViewById(R.id.noResultsLayout)

        init {
            rejectButton.setOnClickListener(this)
            acceptButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when (v) {
                acceptButton -> {
                    // Both buttons are handed on, accept first, so the receiver can act on them;
                    // reject passes nothing.
                    viewHolderCallback.acceptUser(listOf(acceptButton, rejectButton))
                }
                rejectButton -> {
                    viewHolderCallback.rejectUser()
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_card, parent, false)
        // Padding cards reuse the card layout but stay invisible, so they only take up space at
        // the two ends of the row.
        if (viewType == VIEW_TYPE_PADDING) {
            view.visibility = View.INVISIBLE
            view.layoutParams.width = padding
        } else {
            view.visibility = View.VISIBLE
            view.layoutParams.width = itemWidth
        }
        return ViewHolder(view, object: ViewHolder.IViewHolderCallback {

            override fun rejectUser() {
                adapterCallback.rejectUser()
            }

            override fun acceptUser(buttons: List<ImageButton>) {
                adapterCallback.acceptUser(buttons)
            }

        }, context)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> {
                VIEW_TYPE_PADDING
            }
            // The last position is padding: with 3 users the count is 5, so positions 0 and 4 are
            // padding and 1 to 3 are items; with an empty list coerceAtLeast(1) makes position 2
            // padding and leaves position 1 as the no-results card.
            position == users?.size?.coerceAtLeast(1)?.plus(1) -> {
                VIEW_TYPE_PADDING
            }
            else -> VIEW_TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // Cards plus two padding slots, with at least one card so an empty list still has room for
        // the no-results card.
        return users?.size?.coerceAtLeast(1)?.plus(2) ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only positions 1 to size map to a user, at index position - 1, so padding positions skip
        // binding.
        if (users != null && !users!!.isEmpty() && position > 0 && position <= users!!.size) {
            val user = users!![position - 1]
            // Holders are recycled, so every field is reset before the new user's data is written.
            holder.noResultsLayout.visibility = View.GONE
            holder.rejectButton.isEnabled = true
            holder.acceptButton.isEnabled = true
            holder.matchedTextView.visibility = View.GONE
            holder.nameTextView.text = ""
            holder.cityTextView.text = ""
            if (user.photoUrl != null) {
                Picasso.get().load(WebServiceController.server + "//" + user.photoUrl).placeholder(R.drawable.avatar_selection_background).into(holder.photoImageView)
            } else {
                // Cancels any earlier load for this recycled view so it cannot overwrite the
                // placeholder later.
                Picasso.get().cancelRequest(holder.photoImageView)
                holder.photoImageView.setImageResource(R.drawable.avatar_selection_background)
            }
            if (user.name != null && user.surname != null) {
                // trim drops the joining space when the name or surname is empty.
                val name = "${user.name!!} ${user.surname!!}".trim()
                if (user.pendingMatch) {
                    holder.matchedTextView.visibility = View.VISIBLE
                    holder.nameTextView.text = String.format(context.getString(R.string.x_has_matched_you), name)
                } else {
                    holder.nameTextView.text = name
                }
            }
            if (user.currentCity?.name != null) {
                holder.cityTextView.text = user.currentCity?.name
            }
        } else if (users != null && users!!.isEmpty()) {
            holder.noResultsLayout.visibility = View.VISIBLE
        }

    }

    // Callers must trigger a refresh after this, because getItemCount and binding read the new
    // list only when the RecyclerView asks again.
    fun set(users: List<User>?) {
        this.users = users
    }

}
