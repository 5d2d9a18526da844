/*
 * Holds one match with another user, built from a server JSON object, and mirrors its chat from a
 * Firebase Realtime Database reference. setReference attaches a child listener that turns each
 * valid database child into a Message, keeps it in messages and lastMessage, and announces it
 * through local broadcasts; a special content value instead removes the match via MatchController.
 * createMessage writes outgoing messages to the same reference and notifies the other user after a
 * successful write. Unread counting, marking as read and ordering compare sender ids with
 * UserController.user and this match's user.
 */
package com.telvavo.apparellat

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.gson.Gson
import org.json.JSONObject

class Match(json: JSONObject): Comparable<Match> {

    var id: Int = 0
    var user: User
    var status: Int = 0
    var meetings: Int = 0
    /**
     * Filled by the listener in setReference, in the order children are delivered; equal messages
     * are skipped there.
     */
    var messages = ArrayList<Message>()
    /**
     * Set to the most recently accepted message, and compareTo orders matches by its date.
     */
    var lastMessage: Message? = null

    private var _reference: DatabaseReference? = null
    fun getReference(): DatabaseReference? { return _reference }
    fun setReference(newReference: DatabaseReference?) {
        // The old listener is detached from the old reference first, so switching references never
        // leaves two listeners adding to the same list.
        val listener = _listener
        if (listener != null)
            _reference?.removeEventListener(listener)
        if (newReference != null) {
            _listener = object: ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                    val map = dataSnapshot.value as? HashMap<*, *>
                    map?.let {
                        val content = map["content"] as? String
                        // Whole-number timestamps arrive as Long and fractional ones as Double, so
                        // both are read as a Double; any other type leaves dateNumber null and the
                        // child is skipped.
                        val dateNumber = (map["created_on"] as? Long)?.toDouble() ?: map["created_on"] as? Double
                        val senderId = map["sender_id"] as? String
                        val senderName = map["sender_name"] as? String
                        val messageId = map["message_id"] as? String
                        val read = map["read"] as? Boolean
                        // Every field must be present and content non-empty; a child missing any
                        // of them is ignored without a broadcast.
                        if (dataSnapshot.key != null && content != null && content != "" && dateNumber != null && senderId != null
                            && senderName != null && messageId != null && read != null) {
                            val message = Message(dataSnapshot.key!!, Sender(senderId, senderName), content, messageId, dateNumber.toDate(), read)
                            // A message with this content marks the match as rejected
                            if (content == "f18a5f60330fd2ff05a6f7621dab527e9e35450c4db813f4fc6171246a87d73c73c83eb9aa4fac02401e2e0f1fe60bdc4677906af3a62389a666b53f05aaa264") {
                                // The match is removed and both broadcasts are sent, but the
                                // message is not added to messages.
                                MatchController.remove(this@Match)
                                LocalBroadcastManager.getInstance(MyApplication.instance.applicationContext)
                                        .sendBroadcast(Intent("messageReceived").apply {
                                            putExtra("message", Gson().toJson(message))
                                            putExtra("match_id", this@Match.id)
                                            putExtra("rejected", true)
                                        })
                                LocalBroadcastManager.getInstance(MyApplication.instance.applicationContext)
                                        .sendBroadcast(Intent("matchesLoaded"))
                                return
                            }

                            val myId = UserController.user?.id
                            val yourId = user.id
                            // Skipped when either id is unknown, when an equal message is already
                            // held, or when the sender is neither party; with my id 7 and the
                            // other user's id 9, a sender id "12" is dropped.
                            if (myId == null || yourId == null || messages.contains(message) || (message.sender.id != myId.toString() && message.sender.id != yourId.toString()))
                                return

                            messages.add(message)
                            lastMessage = message
                            LocalBroadcastManager.getInstance(MyApplication.instance.applicationContext)
                                    .sendBroadcast(Intent("messageReceived").apply {
                                        putExtra("message", Gson().toJson(message))
                                        putExtra("match_id", this@Match.id)
                                    })
                        }
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {}

                override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {}

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

                override fun onCancelled(databaseError: DatabaseError) {}
            }
            // Firebase calls onChildAdded for each existing child as well as for new ones, so
            // attaching replays the stored history into messages.
            _listener?.let { newReference.addChildEventListener(it) }
        }
        // Stored even when null, which leaves the match with no reference and no attached
        // listener.
        _reference = newReference
    }
    private var _listener: ChildEventListener? = null

    init {
        // getInt and getJSONObject throw JSONException when id, user or status is missing; only
        // meetings falls back to 0.
        id = json.getInt("id")
        user = User(json.getJSONObject("user"))
        status = json.getInt("status")
        meetings = json.optIntOrNull("meetings") ?: 0
    }

    fun createMessage(context: Context, sender: Sender, content: String): Message {
        val message = Message(sender, content)
        // Without a reference nothing is written and no notification is sent, yet the new message
        // is still returned.
        getReference()?.push()?.setValue(message.representation()) { error, _ ->
            if (error == null) {
                val userId = user.id
                val name = UserController.user?.name
                val surname = UserController.user?.surname
                if (userId != null && name != null && surname != null) {
                    // trim drops the joining space when a part is empty: name "Ana" and surname ""
                    // give "Ana".
                    val myName = "$name $surname".trim()
                    // Sent only after the write succeeded and when the other user's id and both
                    // parts of my name are known.
                    NotificationController.notificate(context, myName, content, userId)
                }
            }
        }
        // Returned at once, before the asynchronous write completes.
        return message
    }

    fun getUnreadMessages(): List<Message>? {
        val myId = UserController.user?.id
        val yourId = user.id
        myId?.let { senderId ->
            yourId?.let { receiverId ->
                return messages.filter { !it.read && it.sender.id != senderId.toString() && it.sender.id == receiverId.toString() }
            }
        }
        // Null rather than an empty list when either id is unknown; notRead turns that into 0.
        return null
    }

    fun notRead(): Int {
        return getUnreadMessages()?.size ?: 0
    }

    override fun compareTo(other: Match): Int {
        val lastSentDate = lastMessage?.sentDate
        val otherLastSentDate = other.lastMessage?.sentDate
        // Dates are compared only when both matches have a last message; otherwise the one with a
        // message sorts after the one without.
        if (lastSentDate != null && otherLastSentDate != null)
            return lastSentDate.compareTo(otherLastSentDate)
        else if (lastSentDate != null)
            return 1
        else if (otherLastSentDate != null)
            return -1
        // With no messages on either side the id decides, so id 3 comes before id 5.
        return id.compareTo(other.id)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Match)
            return false
        // Identity is the id alone, so two objects built from the same JSON are equal.
        return other.id == id
    }

    fun markAllMessagesAsRead() {
        messages.forEach { message ->
            if (message.sender.id != UserController.user?.id?.toString() &&
                message.sender.id == user.id?.toString())
                // Only the in-memory flag changes here, and messages sent by the current user are
                // left as they are.
                message.read = true
        }
    }
}
