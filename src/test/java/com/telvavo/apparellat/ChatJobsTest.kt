/*
 * Robolectric tests of the chat screens against the server started before each test, with messages
 * written straight into the room_<match id> children of Constants.Refs.databaseChats rather than
 * sent through the app. The helpers register users, make mutual matches, push messages with a
 * chosen sender and date, read a session's unread chat count from the server, and read a row's
 * text safely while the row is still missing. One test checks the chat rooms list: its order, the
 * last message, the day text, the unread badge and opening a room. The other checks a single chat:
 * history, live messages, read marks, sending, and closing when the rejection marker arrives.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservice.WebServiceStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {

    private lateinit var server: WebServiceStandIn

    @Before fun start() {
        server = TestApp.start()
    }

    @After fun stop() { server.stop() }

    /**
     * The email is the lowercased name at test.org, so each name is registered once per test;
     * register returns (user id, session).
     */
    private fun user(name: String, type: Int) = TestApp.register("${name.lowercase()}@test.org", type, name)

    /**
     * The other user accepts first and then this user does; the reply to the second accept carries
     * the created match, whose id also names its chat room.
     */
    private fun match(me: Pair<Int, String>, other: Pair<Int, String>): Int {
        TestApp.call("POST", "matches/accept/${me.first}", session = other.second)
        return TestApp.call("POST", "matches/accept/${other.first}", session = me.second).second.getJSONObject("match").getInt("id")
    }

    /**
     * Writes an unread message, the last argument being false, from the given user id under a new
     * push key in room_<room>. The fourth argument joins the text and the date, so equal texts
     * sent at different times still differ.
     */
    private fun push(room: Int, from: Pair<Int, String>, text: String, at: Date = Date()) = Constants.Refs.databaseChats
        .child("room_$room").push().setValue(Message("", Sender("${from.first}", "Other"), text, "$text$at", at, false).representation())

    /**
     * The server's unread chat count for a session.
     */
    private fun chats(session: String) = TestApp.call("GET", "notifications/quantity", session = session).second.getInt("chats")

    /**
     * Null while the row is not laid out yet, so a wait can poll it without throwing.
     */
    private fun text(row: View?, id: Int) = row?.findViewById<TextView>(id)?.text?.toString()


    /** Chat rooms lists the matches latest first with the last message, its day and the unread count, opens a room's chat and marks the chats read on the server. */
    @Test
    fun chatRooms() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        val bob = user("Bob", 0)
        val annaRoom = match(me, anna)
        val bobRoom = match(me, bob)
        val now = Date()
        // One day earlier, so its messages read as yesterday.
        val yesterday = Date(now.time - 86_400_000)
        // Nine messages dated yesterday in the second room and ten dated now in the first, so the
        // first room sorts to the top.
        repeat(9) { push(bobRoom, bob, "B$it", yesterday) }
        repeat(10) { push(annaRoom, anna, "A$it", now) }
        // A server-side chat notification for this user, so the mark-read after opening the list
        // shows as the count dropping to 0.
        TestApp.call("POST", "notifications/new_message", mapOf("title" to "Anna", "message" to "A9", "user_id" to me.first), anna.second)
        TestApp.signIn(me.second)
        val rooms = Robolectric.buildActivity(ChatRoomsActivity::class.java).setup().get()
        val list = rooms.findViewById<ListView>(R.id.listView)
        // Ten unread messages show as +9 and nine show as 9.
        TestApp.waitFor { text(list.getChildAt(0), R.id.numberOfMessagesTextView) == "+9" && text(list.getChildAt(1), R.id.numberOfMessagesTextView) == "9" }
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The expected row is the name, the last message A9 and today_at filled with now's HH:mm;
        // the second row shows B8 with yesterday_at.
        assertEquals(listOf("Anna Test", "A9", rooms.getString(R.string.today_at, time.format(now))),
            listOf(R.id.nameTextView, R.id.messageTextView, R.id.dateTextView).map { text(list.getChildAt(0), it) })
        assertEquals(listOf("Bob Test", "B8", rooms.getString(R.string.yesterday_at, time.format(yesterday))),
            listOf(R.id.nameTextView, R.id.messageTextView, R.id.dateTextView).map { text(list.getChildAt(1), it) })
        // Clicking the first row must start ChatActivity with that room's match id in the match_id
        // extra.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val next = shadowOf(rooms).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals(annaRoom, next.getIntExtra("match_id", 0))
        // Opening the list marks the chats read on the server.
        TestApp.waitFor { chats(me.second) == 0 }
    }

    /** the chat shows the history and live messages of its own match and marks them read, sends a message that notifies the other user, and closes on the rejection marker. */
    @Test
    fun chat() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        val bob = user("Bob", 0)
        val id = match(me, anna)
        val bobRoom = match(me, bob)
        // A message written before the chat opens arrives as history, counted as one item.
        push(id, anna, "Hola")
        TestApp.signIn(me.second)
        val rooms = Robolectric.buildActivity(ChatRoomsActivity::class.java).setup().get()
        val rows = rooms.findViewById<ListView>(R.id.listView)
        TestApp.waitFor { text(rows.getChildAt(0), R.id.messageTextView) == "Hola" }
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        // The chat is started from the intent the rooms list fired, so it gets the same match_id.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(rooms).nextStartedActivity).setup().get()
        val messages = chat.findViewById<MessagesList>(R.id.messagesList).adapter!!
        assertEquals(1, messages.itemCount)
        push(id, anna, "Com va?")
        // A live message adds a second item, and every message in the room must be marked read
        // while the chat is open.
        TestApp.waitFor { messages.itemCount == 2 && TestApp.room(id).all { it["read"] == true } }
        // A message in another room must stay unread, with notRead reaching 1 for that match, so
        // the open chat marks only its own room.
        push(bobRoom, bob, "Ei")
        TestApp.waitFor { MatchController.getAcceptedMatch(bobRoom)?.notRead() == 1 }
        val input = chat.findViewById<MessageInput>(R.id.input)
        // Sending through the chat input must add a third item and raise the other user's unread
        // chat count to 1.
        input.inputEditText.setText("Bé!")
        input.button.performClick()
        TestApp.waitFor { chats(anna.second) == 1 && messages.itemCount == 3 }
        // The sent message is stored last, with this user's id as text in sender_id.
        assertEquals(listOf("Hola", "Com va?", "Bé!"), TestApp.room(id).map { it["content"] })
        assertEquals("${me.first}", TestApp.room(id)[2]["sender_id"])
        // After the other user rejects and the marker is pushed into the room, the chat must
        // finish with RESULT_CANCELED and the match must leave the accepted list.
        TestApp.call("POST", "matches/reject/${me.first}", session = anna.second)
        push(id, anna, MARKER)
        TestApp.waitFor { chat.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chat).resultCode)
        assertNull(MatchController.getAcceptedMatch(id))
    }

    private companion object {
        /**
         * Message content that, pushed into a room, makes the open chat close; MatchJobsTest
         * expects the same value to be written on a reject.
         */
        const val MARKER = "f18a5f60330fd2ff05a6f7621dab527e9e35450c4db813f4fc6171246a87d73c73c83eb9aa4fac02401e2e0f1fe60bdc4677906af3a62389a666b53f05aaa264"
    }
}
