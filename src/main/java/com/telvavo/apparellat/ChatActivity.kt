/*
 * Shows the chat for one accepted match. onCreate builds the sender from the signed-in user and
 * finds the match from the "match_id" extra. It then fills a ChatKit list with the match's
 * messages, marks unread ones as read in the chats database under the room key, and registers a
 * local receiver. "messageReceived" broadcasts either close the screen when this match is
 * rejected, with RESULT_CANCELED, or add a new message. The receiver is unregistered in onDestroy,
 * and back navigation returns RESULT_OK.
 */
package com.telvavo.apparellat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ChatActivity: BaseActivity() {

    var adapter: MessagesListAdapter<Message>? = null
    var match: Match? = null
    var sender: Sender? = null
    /**
     * Replaced with "room_" plus the match id in onCreate; used as the child key for this chat in
     * databaseChats.
     */
    var room = "room_id"
    /**
     * Nullable so onDestroy can unregister it exactly once and drop the reference.
     */
    private var messageReceivedBroadcastReceiver: BroadcastReceiver? = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // is it a rejected event?
            if (intent.hasExtra("rejected")) {
                // A missing id reads as 0, so it only matches a match whose id is 0.
                val matchId = intent.getIntExtra("match_id", 0)
                if (match != null && matchId == match?.id) {
                    MatchController.get(this@ChatActivity)
                    this@ChatActivity.setResult(RESULT_CANCELED)
                    this@ChatActivity.finish()
                }
            } else {
                // Only messages for accepted matches are shown, and only those of this chat's
                // match.
                val match = MatchController.getAcceptedMatch(intent.getIntExtra("match_id", 0))
                // The message must belong to this screen's match, which must still be accepted,
                // and carry a "message" JSON extra.
                if (match != null && match.id == this@ChatActivity.match?.id && intent.hasExtra("message") ) {
                    val message = Gson().fromJson(intent.getStringExtra("message"), Message::class.java)
                    if (message != null) {
                        this@ChatActivity.adapter!!.addToStart(message, true)
                        // Only unread messages from the other user that have a database key are
                        // written back as read; then the match's messages are marked read and
                        // "matchesLoaded" receivers are notified.
                        if (!message.read && message.sender.id != UserController.user?.id.toString() && message.key != null) {
                            message.read = true
                            Constants.Refs.databaseChats.child(room).child(message.key!!).setValue(message.representation())
                            match.markAllMessagesAsRead()
                            LocalBroadcastManager.getInstance(this@ChatActivity).sendBroadcast(Intent("matchesLoaded"))
                        }
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val user = UserController.user
        // The sender id is the user id as a string, the same form the receiver compares with
        // message.sender.id.
        if (user != null && user.id != null && user.name != null && user.surname != null) {
            sender = Sender(user.id.toString(), "${user.name} ${user.surname}".trim())
        } else {
            finish()
        }

        if (intent.hasExtra("match_id")) {
            match = MatchController.getAcceptedMatch(intent.getIntExtra("match_id", 0))
            if (match != null && user != null) {

                // The image loader ignores the url argument and always loads the matched user's
                // photo at 40dp with rounded corners; with no photo it loads nothing.
                adapter = MessagesListAdapter<Message>(user.id.toString(), object: ImageLoader {

                    override fun loadImage(imageView: ImageView?, url: String?, payload: Any?) {
                        if (match?.user?.photoUrl != null) {
                            Picasso.get().load(WebServiceController.server + "//" + match?.user?.photoUrl)
                                    .placeholder(R.drawable.avatar_selection_background)
                                    .resize(40.toPx(), 40.toPx())
                                    .transform(RoundedCornersTransformation(16.toPx(), 0))
                                    .centerCrop()
                                    .into(imageView)
                        }
                    }

                })
                findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)

                // Must be set before the unread loop below, which writes under this key.
                room = "room_${match!!.id}"

                // mark all unread messages as read
                val unreadMessages = match!!.getUnreadMessages()
                if (unreadMessages != null) {
                    for (message in unreadMessages) {
                        if (message.key != null) {
                            message.read = true
                            Constants.Refs.databaseChats.child(room).child(message.key!!).setValue(message.representation())
                        }
                    }
                    // Sent whenever the unread list is non-null, even if empty, so match lists
                    // elsewhere can refresh their unread state.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("matchesLoaded"))
                }

            } else {
                finish()
            }
        } else {
            finish()
        }

        // sorted relies on the ordering Message defines for its messages.
        adapter?.addToEnd(match!!.messages.sorted(), true)
        match?.user?.let {
            title = "${it.name} ${it.surname}".trim()
        }

        val input = findViewById<MessageInput>(R.id.input)
        // Blank input is ignored and text is trimmed; returning true lets ChatKit clear the field
        // either way.
        input.setInputListener { input ->
            if (input.toString().trim() != "" && this.sender != null) {
                match?.createMessage(this, this.sender!!, input.toString().trim())
            }
            true
        }

        // Rejections arrive on this same action, told apart by the "rejected" extra.
        val filter = IntentFilter().apply {
            addAction("messageReceived")
        }
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(messageReceivedBroadcastReceiver!!, filter)
        }

    }

    override fun onDestroy() {
        // Guards against a second unregister if onDestroy runs after the receiver was already
        // released.
        if (messageReceivedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).apply {
                unregisterReceiver(messageReceivedBroadcastReceiver!!)
            }
            messageReceivedBroadcastReceiver = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> { // Back button
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Both the back key and the up button end here, so the caller always gets RESULT_OK for a
     * normal exit.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

}
