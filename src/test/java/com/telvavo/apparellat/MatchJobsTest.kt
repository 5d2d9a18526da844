/*
 * Robolectric tests of matching: the profile cards, navigation from notifications and the menu,
 * pending matches, the match created screen, the matches list with reject, and QR meeting
 * validation. They also check directly how Match sorts and counts unread messages, how
 * MatchController.get merges, and how CardsAdapter, MatchesAdapter and ChatsAdapter bind. The
 * screen tests register users on the server started before each test, sign one in, build
 * activities and poll TestApp.waitFor for the asynchronous results. Server state is read back
 * through TestApp.call and through one raw query of nearby users. The rule tests build models from
 * literal JSON and inflate adapters with a themed context instead of an activity.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import webservice.WebServiceStandIn
import java.net.URL
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MatchJobsTest {

    private lateinit var server: WebServiceStandIn
    /**
     * Getters, so each test reads the current application; themed applies AppTheme so layouts
     * inflated outside an activity still resolve their theme attributes.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val themed get() = ContextThemeWrapper(app, R.style.AppTheme)

    @Before fun start() {
        server = TestApp.start()
    }

    @After fun stop() { server.stop() }

    /**
     * The email is the lowercased name at test.org; the result is (user id, session).
     */
    private fun user(name: String, type: Int) = TestApp.register("${name.lowercase()}@test.org", type, name)

    /**
     * The from user accepts the to user, and the JSON body of the reply is returned; the second
     * accept of a pair carries the created match.
     */
    private fun accept(from: Pair<Int, String>, to: Pair<Int, String>) =
        TestApp.call("POST", "matches/accept/${to.first}", session = from.second).second

    /**
     * The server's accepted matches for a session.
     */
    private fun accepted(session: String) = TestApp.call("GET", "matches", session = session).second.getJSONArray("accepted")

    /**
     * Counts the users the server lists within distance 5 of the point (39.57, 2.65), using a raw
     * connection with a BEARER header instead of WebServiceController.
     */
    private fun nearby(session: String): Int {
        val connection = URL("${WebServiceController.server}/api/v3/users?distance=5&latitude=39.57&longitude=2.65").openConnection()
        connection.setRequestProperty("Authorization", "BEARER $session")
        return JSONArray(connection.getInputStream().reader().readText()).length()
    }

    /**
     * The card holder at an adapter position, or null while it is not laid out, so waits can poll
     * it.
     */
    private fun card(activity: Activity, position: Int) = activity.findViewById<RecyclerView>(R.id.recyclerView)
        .findViewHolderForAdapterPosition(position) as CardsAdapter.ViewHolder?

    private fun row(activity: Activity, position: Int) = activity.findViewById<ListView>(R.id.listView).getChildAt(position)

    /**
     * The latest dialog, cast to the appcompat AlertDialog class.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The text of a dialog's message view, by default the latest dialog's.
     */
    private fun message(dialog: AlertDialog = dialog()) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()


    /** nearby users of the other type as cards; a mutual accept opens Match created; a confirmed reject leaves the no-results card and is kept by the server. */
    @Test
    fun profileCards() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        user("Bob", 0)
        user("Carl", 1)
        // Registered at coordinates away from the others, so it must not appear among the nearby
        // cards; the type 1 user is left out as well.
        TestApp.register("far@test.org", 0, "Far", 41.39, 2.17)
        // The second user accepts first, so that user's card says they have matched this user.
        accept(anna, me)
        TestApp.signIn(me.second)
        val cards = Robolectric.buildActivity(ProfileCardsActivity::class.java).setup().get()
        // Four items means two user cards between the two padding cards.
        TestApp.waitFor { cards.adapter?.itemCount == 4 && card(cards, 2) != null }
        // Position 1 is the first user card; the user who accepted already shows x_has_matched_you
        // instead of the plain name.
        assertEquals(cards.getString(R.string.x_has_matched_you, "Anna Test"), card(cards, 1)!!.nameTextView.text.toString())
        assertEquals("Bob Test", card(cards, 2)!!.nameTextView.text.toString())
        // Accepting someone who already accepted creates the match and starts MatchCreatedActivity
        // with the match as JSON in the match extra.
        card(cards, 1)!!.acceptButton.performClick()
        var next: Intent? = null
        TestApp.waitFor { shadowOf(cards).nextStartedActivity?.also { next = it } != null }
        assertEquals(MatchCreatedActivity::class.java.name, next!!.component!!.className)
        assertEquals(anna.first, JSONObject(next!!.getStringExtra("match")!!).getJSONObject("user").getInt("id"))
        // The accepted card leaves, so three items remain and the next user moves to position 1.
        TestApp.waitFor { cards.adapter?.itemCount == 3 && card(cards, 1)?.nameTextView?.text.toString() == "Bob Test" }
        // Reject asks for confirmation first; the positive button sends it.
        card(cards, 1)!!.rejectButton.performClick()
        assertEquals(cards.getString(R.string.wanna_reject_user_), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With no users left, position 1 turns into the no-results card.
        TestApp.waitFor { card(cards, 1)?.noResultsLayout?.visibility == View.VISIBLE }
        // The server keeps the outcome: no nearby user is listed for this session any more.
        TestApp.waitFor { nearby(me.second) == 0 }
    }

    /** a notification's type opens matches or chats; the menu opens matches, chats and profile, its titles counting the unread notifications. */
    @Test
    fun profileCardsNavigation() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        accept(anna, me)
        // Two messages from the user who accepted, giving one unread match and two unread chats.
        repeat(2) { TestApp.call("POST", "notifications/new_message", mapOf("title" to "Anna", "message" to "Hola", "user_id" to me.first), anna.second) }
        TestApp.signIn(me.second)
        // Each launch copies this intent, so the two type extras never end up on the same intent.
        val intent = Intent(app, ProfileCardsActivity::class.java)
        // Type "0" at launch opens Matches.
        val controller = Robolectric.buildActivity(ProfileCardsActivity::class.java, Intent(intent).putExtra("type", "0")).setup()
        val cards = controller.get()
        assertEquals(MatchesActivity::class.java.name, shadowOf(cards).nextStartedActivity.component!!.className)
        // Type "1" delivered through newIntent to the running screen opens Chats.
        controller.newIntent(Intent(intent).putExtra("type", "1"))
        assertEquals(ChatRoomsActivity::class.java.name, shadowOf(cards).nextStartedActivity.component!!.className)
        // The menu sits on appcompat's action bar toolbar, and its titles are filled in once the
        // counts are fetched, so the test waits for them.
        val menu = cards.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        // Each title carries its count in parentheses: one unread match and two unread chats.
        TestApp.waitFor { menu.findItem(R.id.action_matches)?.title.toString() == "Parelles (1)" }
        assertEquals("Xats (2)", menu.findItem(R.id.action_chats).title.toString())
        // Each item must be handled, with performIdentifierAction returning true, and must start
        // its screen.
        for ((item, screen) in listOf(R.id.action_matches to MatchesActivity::class.java,
                R.id.action_chats to ChatRoomsActivity::class.java, R.id.action_profile to ProfileActivity::class.java)) {
            assertTrue(menu.performIdentifierAction(item, 0))
            assertEquals(screen.name, shadowOf(cards).nextStartedActivity.component!!.className)
        }
    }

    /**
     * True when any visible ProgressBar is found anywhere in the view tree, searching children
     * recursively.
     */
    private fun waiting(view: View): Boolean = view is ProgressBar && view.visibility == View.VISIBLE ||
        view is ViewGroup && (0 until view.childCount).any { waiting(view.getChildAt(it)) }

    /** Matches shows the pending button for a user who accepted me; a failed accept shows the error and stops waiting; accepting that card opens Match created and the server lists the match. */
    @Test
    fun pendingMatches() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        accept(anna, me)
        TestApp.signIn(me.second)
        val matches = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        val button = matches.findViewById<Button>(R.id.goToPendingMatchesButton)
        // The pending button shows once the list holds the user who accepted this one.
        TestApp.waitFor { button.visibility == View.VISIBLE }
        button.performClick()
        val next = shadowOf(matches).nextStartedActivity
        assertEquals(PendingMatchesActivity::class.java.name, next.component!!.className)
        val pending = Robolectric.buildActivity(PendingMatchesActivity::class.java, next).setup().get()
        TestApp.waitFor { card(pending, 1)?.nameTextView?.text.toString() == "Anna Test" }
        // An unknown session makes the accept fail on the server; the screen must show
        // unknown_error and leave no progress bar visible.
        UserController.setUserSession(app, "stale")
        card(pending, 1)!!.acceptButton.performClick()
        TestApp.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(pending.getString(R.string.unknown_error), message())
        assertFalse(waiting(pending.window.decorView))
        // With the real session back, the same card accepts, MatchCreatedActivity starts and the
        // server lists that user as the first accepted match.
        UserController.setUserSession(app, me.second)
        card(pending, 1)!!.acceptButton.performClick()
        TestApp.waitFor { shadowOf(pending).nextStartedActivity?.component?.className == MatchCreatedActivity::class.java.name }
        assertEquals(anna.first, accepted(me.second).getJSONObject(0).getJSONObject("user").getInt("id"))
    }

    /** Match created names the other user; its message button opens the chat for a result, and close or a cancelled chat close it. */
    @Test
    fun matchCreated() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        accept(anna, me)
        // Both accepts create the match; its JSON becomes a Match, which is passed as Gson JSON in
        // the match extra.
        val match = Match(accept(me, anna).getJSONObject("match"))
        TestApp.signIn(me.second)
        val intent = Intent(app, MatchCreatedActivity::class.java).putExtra("match", Gson().toJson(match))
        val created = Robolectric.buildActivity(MatchCreatedActivity::class.java, intent).setup().get()
        // The text is you_have_matched_with_x with the other user's name, a space, then to_learn.
        assertEquals(created.getString(R.string.you_have_matched_with_x, "Anna Test") + " " + created.getString(R.string.to_learn),
            created.findViewById<TextView>(R.id.matchTextView).text.toString())
        // The one view showing the given string; single fails when there is none or more than one.
        fun button(activity: Activity, text: Int) = ArrayList<View>().also {
            activity.window.decorView.findViewsWithText(it, activity.getString(text), View.FIND_VIEWS_WITH_TEXT) }.single()
        button(created, R.string.send_message).performClick()
        // send_message starts ChatActivity for a result, with request code 1893 and the match id
        // in match_id.
        val chat = shadowOf(created).nextStartedActivityForResult
        assertEquals(ChatActivity::class.java.name, chat.intent.component!!.className)
        assertEquals(1893, chat.requestCode)
        assertEquals(match.id, chat.intent.getIntExtra("match_id", 0))
        // RESULT_OK from the chat keeps this screen open; RESULT_CANCELED, which the chat returns
        // after a rejection, finishes it.
        shadowOf(created).receiveResult(chat.intent, Activity.RESULT_OK, null)
        assertFalse(created.isFinishing)
        shadowOf(created).receiveResult(chat.intent, Activity.RESULT_CANCELED, null)
        assertTrue(created.isFinishing)
        // A second instance from the same intent checks the close button on its own.
        val other = Robolectric.buildActivity(MatchCreatedActivity::class.java, intent).setup().get()
        button(other, R.string.close).performClick()
        assertTrue(other.isFinishing)
    }

    /** Matches lists the match with no meetings, a photo opens the user's profile, and a confirmed reject drops the match on the server and marks the chat room. */
    @Test
    fun matchesListAndReject() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        accept(anna, me)
        // Mutual accept; the match id is also its chat room's id.
        val id = accept(me, anna).getJSONObject("match").getInt("id")
        TestApp.signIn(me.second)
        val matches = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        TestApp.waitFor { row(matches, 0) != null }
        assertEquals("Anna Test", row(matches, 0).findViewById<TextView>(R.id.nameTextView).text.toString())
        // With no meetings, the city line ends with zero_meetings.
        assertTrue(row(matches, 0).findViewById<TextView>(R.id.cityTextView).text.endsWith(matches.getString(R.string.zero_meetings)))
        // A photo click starts ProfileActivity with the user as JSON in the user extra.
        row(matches, 0).findViewById<View>(R.id.photoImageView).performClick()
        var next: Intent? = null
        TestApp.waitFor { shadowOf(matches).nextStartedActivity?.also { next = it } != null }
        assertEquals(ProfileActivity::class.java.name, next!!.component!!.className)
        assertEquals(anna.first, JSONObject(next!!.getStringExtra("user")!!).getInt("id"))
        // A confirmed reject must write MARKER into the match's room, empty the list and remove
        // the match on the server.
        row(matches, 0).findViewById<View>(R.id.rejectMatchButton).performClick()
        assertEquals(matches.getString(R.string.wanna_reject_this_user_), message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { TestApp.room(id).any { it["content"] == MARKER } }
        TestApp.waitFor { matches.findViewById<ListView>(R.id.listView).adapter.count == 0 }
        assertEquals(0, accepted(me.second).length())
    }

    /** the teacher's validate shows the meeting QR code; the learner's scan of it confirms the meeting, which closes the teacher's QR screen and counts one meeting. */
    @Test
    fun meetingValidation() {
        // The type 0 user shows a QR code and the type 1 user scans it.
        val teacher = user("Teo", 0)
        val learner = user("Lia", 1)
        accept(learner, teacher)
        accept(teacher, learner)
        TestApp.signIn(teacher.second)
        val matches = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        TestApp.waitFor { row(matches, 0) != null }
        // For this user, validate starts QRActivity for a result with request code 1894; the
        // intent's token extra is the value the scan returns below.
        row(matches, 0).findViewById<View>(R.id.validateMeetingButton).performClick()
        var show: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        TestApp.waitFor { shadowOf(matches).nextStartedActivityForResult?.also { show = it } != null }
        assertEquals(QRActivity::class.java.name, show!!.intent.component!!.className)
        assertEquals(1894, show!!.requestCode)
        val qr = Robolectric.buildActivity(QRActivity::class.java, show!!.intent).setup().get()
        // A drawable on the QR view shows the code was drawn.
        assertNotNull((qr.findViewById<ImageView>(R.id.qrImageView)).drawable)

        // Signing in with the other session makes the same app act as the second user.
        TestApp.signIn(learner.second)
        val scanning = Robolectric.buildActivity(MatchesActivity::class.java).setup().get()
        TestApp.waitFor { row(scanning, 0) != null }
        // For this user, the same button starts ScannerActivity with IntentIntegrator's request
        // code.
        row(scanning, 0).findViewById<View>(R.id.validateMeetingButton).performClick()
        val scan = shadowOf(scanning).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        // Returns the scan result the way zxing's Intents.Scan.RESULT carries it, using the
        // teacher's token.
        shadowOf(scanning).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, show!!.intent.getStringExtra("token")))
        // The scan must finish the teacher's open QRActivity with RESULT_OK, without the test
        // handing it any result.
        TestApp.waitFor { qr.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(qr).resultCode)

        // As the teacher again, a RESULT_OK returned to Matches must refresh the row to
        // one_meeting.
        TestApp.signIn(teacher.second)
        shadowOf(matches).receiveResult(show!!.intent, Activity.RESULT_OK, null)
        TestApp.waitFor { row(matches, 0).findViewById<TextView>(R.id.cityTextView).text.endsWith(matches.getString(R.string.one_meeting)) }
        // Two meeting_confirmed dialogs are expected across the learner's scan and the teacher's
        // result.
        assertEquals(2, ShadowDialog.getShownDialogs().count { message(it as AlertDialog) == matches.getString(R.string.meeting_confirmed) })
    }

    /** Rule: matches sort by last message date, one with a message after one without, else by id; a message is one by its id; only the other user's unread messages count, none while my id is unknown. */
    @Test
    fun matchOrderAndUnread() {
        // Minimal matches whose user id is ten times the match id, so senders 10 to 40 are the
        // users of matches 1 to 4.
        fun match(id: Int) = Match(JSONObject("""{"id":$id,"status":1,"user":{"id":${id * 10}}}"""))
        // Times are in seconds, so at 100 gives Date(100 000 ms); both string arguments are built
        // from at, so two calls with the same at give equal messages.
        fun message(from: Int, at: Long, read: Boolean = false) = Message("k$at", Sender("$from", "X"), "Hola", "m$at", Date(at * 1000), read)
        val matches = (1..4).map { match(it) }
        // Match 3 has a message at 100 s and match 4 one at 50 s; matches 1 and 2 have none.
        matches[2].lastMessage = message(30, 100)
        matches[3].lastMessage = message(40, 50)
        // Expected order 1, 2, 4, 3: the matches without a message come first by id, then the rest
        // by date, 50 s before 100 s.
        assertEquals(listOf(1, 2, 4, 3), listOf(matches[2], matches[0], matches[3], matches[1]).sorted().map { it.id })
        // Equal messages collapse to one entry in a set.
        assertEquals(1, hashSetOf(message(10, 1), message(10, 1)).size)
        // Sender 10 is this match's user; one of its two messages is read, and 99 and 7 are other
        // ids.
        matches[0].messages.addAll(listOf(message(10, 1), message(10, 2, true), message(99, 3), message(7, 4)))
        // With no current user set here, nothing counts.
        assertEquals(0, matches[0].notRead())
        UserController.user = User(JSONObject("""{"id":7}"""))
        // With this user's id set to 7, only unread messages from the match's user 10 count: the
        // one at 1 s, not the read one, the one from 99 or this user's own.
        assertEquals(1, matches[0].notRead())
    }

    /** Rule: MatchController.get with clear replaces both lists; without clear it merges the accepted ones and leaves the pending ones. */
    @Test
    fun matchControllerGet() {
        val me = user("Mia", 1)
        val anna = user("Anna", 0)
        val bob = user("Bob", 0)
        accept(anna, me)
        val id = accept(me, anna).getJSONObject("match").getInt("id")
        // A third user who only accepted this one, so that user stays pending.
        accept(bob, me)
        TestApp.signIn(me.second)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A stale match with id 99 is preloaded into both lists to show which call keeps it.
        val stale = Match(JSONObject("""{"id":99,"status":1,"user":{"id":99}}"""))
        MatchController.accepted = mutableListOf(stale)
        MatchController.pending = mutableListOf(stale)
        var done = 0
        // done counts successes for the waits; any failure throws an AssertionError.
        val callback = object : Callback {
            override fun onSuccess(data: Any?) { done++ }
            override fun onFailure(data: Any?) { throw AssertionError(data) }
        }
        // Without clear, the server's accepted match is appended after the stale one and the
        // pending list stays as it was.
        MatchController.get(activity, false, callback)
        TestApp.waitFor { done == 1 }
        assertEquals(listOf(99, id), MatchController.accepted!!.map { it.id })
        assertEquals(listOf(99), MatchController.pending!!.map { it.id })
        // With clear, both lists are replaced: only the server's match stays accepted, and pending
        // holds the user who only accepted this one.
        MatchController.get(activity, true, callback)
        TestApp.waitFor { done == 2 }
        assertEquals(listOf(id), MatchController.accepted!!.map { it.id })
        assertEquals(listOf(bob.first), MatchController.pending!!.map { it.user.id })
    }

    /** Rule: the cards have a padding card at each end, around the users or around one no-results card. */
    @Test
    fun cardPadding() {
        val adapter = CardsAdapter(300, 10, app, object : CardsAdapter.IAdapterCallback {
            override fun rejectUser() {}
            override fun acceptUser(buttons: List<ImageButton>) {}
        })
        val parent = FrameLayout(themed)
        // Creates a holder for the position's view type and binds it, as a RecyclerView would.
        fun shown(position: Int) = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) }
        // An empty list gives three items: the two padding cards with one no-results card at
        // position 1.
        adapter.set(listOf())
        assertEquals(3, adapter.itemCount)
        assertEquals(View.VISIBLE, shown(1).noResultsLayout.visibility)
        // Three users give five items; the padding cards at the ends are INVISIBLE, so they keep
        // their space but show nothing.
        adapter.set(List(3) { User(JSONObject("""{"id":$it,"name":"U$it","surname":""}""")) })
        assertEquals(5, adapter.itemCount)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE), (0..4).map { shown(it).itemView.visibility })
        // Positions are shifted by the leading padding card, so position 3 holds the third user,
        // U2.
        assertEquals("U2", shown(3).nameTextView.text.toString())
    }

    /** Rule: a recycled card or row shows only its new user, with no name, city or photo of the one before, even when that photo arrives later. */
    @Test
    fun recycledViewsShowOnlyTheirUser() {
        // Holds back the slow photo until every view has been rebound to the second user.
        val release = CountDownLatch(1)
        // Requests whose path ends in slow.jpg are answered by this block, so the first user's
        // photo arrives only after countDown.
        TestApp.picasso({ it.path!!.endsWith("slow.jpg") }) { release.await(); Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }
        // The first user has a name, a city and the slow photo; the second has only an id.
        val before = JSONObject("""{"id":1,"name":"Anna","surname":"Test","photo":"slow.jpg","current_city":{"name":"Palma"}}""")
        val users = listOf(User(before), User(JSONObject("""{"id":2}""")))
        val matches = users.map { Match(JSONObject().put("id", it.id).put("status", 1).put("user", if (it.id == 1) before else JSONObject("""{"id":2}"""))) }
        val parent = FrameLayout(themed)
        val cards = CardsAdapter(300, 10, app, object : CardsAdapter.IAdapterCallback {
            override fun rejectUser() {}
            override fun acceptUser(buttons: List<ImageButton>) {}
        }).apply { set(users) }
        // Binds one card to position 1 and then rebinds it to position 2, the second user, as a
        // recycled holder would be reused.
        val card = cards.onCreateViewHolder(parent, cards.getItemViewType(1)).also { cards.onBindViewHolder(it, 1); cards.onBindViewHolder(it, 2) }
        val matchRows = MatchesAdapter(themed, object : MatchesAdapter.MatchClickListener {
            override fun onPhotoClick(v: View, position: Int) {}
            override fun onChatButtonClick(v: View, position: Int) {}
            override fun onRejectMatchButtonClick(v: View, position: Int) {}
            override fun onValidateMeetingButtonClick(v: View, position: Int) {}
        }).apply { setData(matches) }
        // Passing the row built for position 0 as convertView makes getView reuse it for position
        // 1, and the same is done for the chat rows.
        val matchRow = matchRows.getView(1, matchRows.getView(0, null, parent), parent)
        val chatRows = ChatsAdapter(themed).apply { setData(matches) }
        val chatRow = chatRows.getView(1, chatRows.getView(0, null, parent), parent)
        val photos = listOf(card.photoImageView, matchRow.findViewById(R.id.photoImageView), chatRow.findViewById<ImageView>(R.id.photoImageView))
        val placeholders = photos.map { it.drawable }
        // After reuse, every name and the card's city must be blank rather than the first user's.
        assertEquals(List(4) { "" }, listOf(card.nameTextView, card.cityTextView, matchRow.findViewById(R.id.nameTextView), chatRow.findViewById<TextView>(R.id.nameTextView)).map { it.text.toString() })
        // The reused match row's photo must carry no content description left from the first user.
        assertNull(matchRow.findViewById<View>(R.id.photoImageView).contentDescription)
        // Lets the slow photo finish, then runs the main looper for about a second so a late load
        // has time to land.
        release.countDown()
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        // The photos must keep the drawables they had after rebinding, so the late photo never
        // reaches a reused view.
        assertEquals(placeholders, photos.map { it.drawable })
    }

    /** Rule: a match row counts two or more meetings with the x_meetings text. */
    @Test
    fun meetingsText() {
        val adapter = MatchesAdapter(themed, object : MatchesAdapter.MatchClickListener {
            override fun onPhotoClick(v: View, position: Int) {}
            override fun onChatButtonClick(v: View, position: Int) {}
            override fun onRejectMatchButtonClick(v: View, position: Int) {}
            override fun onValidateMeetingButtonClick(v: View, position: Int) {}
        })
        // Three meetings is two or more, so the city line uses the x_meetings text with the count.
        adapter.setData(listOf(Match(JSONObject("""{"id":1,"status":1,"meetings":3,"user":{"id":2,"name":"Anna","surname":"Test"}}"""))))
        assertEquals("3 trobades", adapter.getView(0, null, FrameLayout(themed)).findViewById<TextView>(R.id.cityTextView).text.toString())
    }

    private companion object {
        /**
         * The same rejection marker as in ChatJobsTest; a reject is confirmed by finding it as the
         * content of a message in the room.
         */
        const val MARKER = "f18a5f60330fd2ff05a6f7621dab527e9e35450c4db813f4fc6171246a87d73c73c83eb9aa4fac02401e2e0f1fe60bdc4677906af3a62389a666b53f05aaa264"
    }
}
