/*
 * Reuses PendingMatchesActivity's users list, adapter, recycler view and loadProfiles hook, but
 * fills the list from a location search. onCreate registers three local broadcast receivers and
 * onDestroy unregisters them. A removed user drops its card, a changed profile reloads the search,
 * and a push refreshes the chat and match counts shown in the menu titles. A notification intent,
 * at creation or in onNewIntent, opens the matching screen on top. The filters screen returns the
 * city and distance that the next loadProfiles uses.
 */
package com.telvavo.apparellat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_pending_matches.*

/**
 * The main screen: nearby users as cards, accepted and rejected as the pending matches are. They
 * are looked for around the city chosen in the search filters, else around the user's meeting
 * cities.
 */
class ProfileCardsActivity : PendingMatchesActivity() {

    // null means no filter city, so loadProfiles falls back to the user's meeting cities.
    private var city: City? = null
    // Both counts are written by updateBadgeIcons and read by onPrepareOptionsMenu.
    private var chatsQuantity = 0
    private var matchesQuantity = 0

    private var userRemovedBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A user not in the list, or an intent without the extra (read as 0), gives -1, and
            // nothing changes.
            val index = users?.indexOfFirst { it.id == intent.getIntExtra("userId", 0) } ?: -1
            if (index >= 0) {
                users!!.removeAt(index)
                adapter?.set(users)
                // The adapter is notified one position past the list index. For example, the user
                // at index 2 is removed at position 3.
                adapter?.notifyItemRemoved(index + 1)
            }
        }
    }

    private var userProfileChangedBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadProfiles()
        }
    }

    private var updateBadgeIconsBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBadgeIcons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(userRemovedBroadcastReceiver!!, IntentFilter("userRemoved"))
            registerReceiver(userProfileChangedBroadcastReceiver!!, IntentFilter("userProfileChanged"))
            registerReceiver(updateBadgeIconsBroadcastReceiver!!, IntentFilter("notificationReceived"))
        }

        // A launch from a notification carries its type in the starting intent.
        openNotifiedScreen(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An existing instance that receives a new intent routes it the same way.
        openNotifiedScreen(intent)
    }

    /**
     * A notification's type names the screen whose notifications it counts: 0 matches, 1 chats.
     */
    private fun openNotifiedScreen(intent: Intent) {
        // Any other or absent type opens nothing.
        when (intent.getStringExtra("type")) {
            "0" -> startActivity(Intent(this, MatchesActivity::class.java))
            "1" -> startActivity(Intent(this, ChatRoomsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()

        // Matches are fetched only while none are loaded.
        if (MatchController.accepted == null) {
            MatchController.get(this)
        }
        // Counts are refreshed on every resume, as well as on each push.
        updateBadgeIcons()

        // A due review is asked for, and the next one comes a month later.
        val nextReview = ReviewController.getNextReview(this)
        // The stored time is compared in milliseconds; null means no review is scheduled.
        if (nextReview != null && nextReview <= System.currentTimeMillis()) {
            ReviewController.requestReview(this)
            ReviewController.clearRequestTiming(this)
            ReviewController.setRequestTiming(this, false)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).apply {
            userRemovedBroadcastReceiver?.let { unregisterReceiver(it) }
            userProfileChangedBroadcastReceiver?.let { unregisterReceiver(it) }
            updateBadgeIconsBroadcastReceiver?.let { unregisterReceiver(it) }
        }
        // After nulling, the ?.let guards above would skip these receivers if that block ran
        // again.
        userRemovedBroadcastReceiver = null
        userProfileChangedBroadcastReceiver = null
        updateBadgeIconsBroadcastReceiver = null
        super.onDestroy()
    }

    override fun loadProfiles() {
        val user = UserController.user
        // With a filter city, only it is searched and secondCity is null. Without one, meetingCity
        // is searched and alternativeMeetingCity is passed as the second point.
        val searchCity = city ?: user?.meetingCity
        val secondCity = if (city == null) user?.alternativeMeetingCity else null
        val latitude = searchCity?.latitude
        val longitude = searchCity?.longitude
        // Returns without a request if the adapter is not set up yet or the search city has no
        // coordinates.
        if (adapter == null || latitude == null || longitude == null) return

        UserController.get(this, UserController.maxDistance(this), latitude, longitude, secondCity?.latitude, secondCity?.longitude, object : Callback {
            override fun onSuccess(arg: Any?) {
                // Items that are not User are dropped; an arg that is not a list leaves users
                // null.
                users = (arg as? List<*>)?.filterIsInstance<User>()?.toMutableList()
                adapter?.set(users)
                adapter?.notifyDataSetChanged()
                // The new list starts at the top rather than at the previous scroll position.
                scrollPosition = 0
                if (users?.size ?: 0 > 0) recyclerView.scrollToPosition(0)
            }

            override fun onFailure(arg: Any?) {
                // Only String failures are shown; others fail silently.
                if (arg is String) showMessage(arg)
            }
        })
    }

    private fun updateBadgeIcons() {
        NotificationController.getQuantity(this, object : Callback {
            override fun onSuccess(arg: Any?) {
                // arg is read as (chats, matches). A non-Pair is ignored, and a non-Int element
                // counts as 0.
                val quantities = arg as? Pair<*, *> ?: return
                chatsQuantity = quantities.first as? Int ?: 0
                matchesQuantity = quantities.second as? Int ?: 0
                // Makes the menu prepare again, so onPrepareOptionsMenu rewrites the titles with
                // the new counts.
                invalidateOptionsMenu()
            }

            override fun onFailure(arg: Any?) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.profile_cards_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_matches)?.title = withQuantity(R.string.matches, matchesQuantity)
        menu?.findItem(R.id.action_chats)?.title = withQuantity(R.string.chats, chatsQuantity)
        return true
    }

    private fun withQuantity(text: Int, quantity: Int): String {
        // A quantity of 3 gives "<text> (3)"; 0 or less gives the text alone.
        return if (quantity > 0) "${getString(text)} ($quantity)" else getString(text)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_search_filters -> {
                val intent = Intent(this, SearchFiltersActivity::class.java)
                city?.let { intent.putExtra("city", Gson().toJson(it)) }
                intent.putExtra("maxDistance", UserController.maxDistance(this))
                // 1895 is the request code that onActivityResult matches.
                startActivityForResult(intent, 1895)
            }
            R.id.action_matches -> startActivity(Intent(this, MatchesActivity::class.java))
            R.id.action_chats -> startActivity(Intent(this, ChatRoomsActivity::class.java))
            R.id.action_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The returned city, or none, is searched around from now on; a returned distance is kept.
        if (requestCode == 1895 && resultCode == RESULT_OK) {
            // A result without a city extra sets city back to null, so the next search uses the
            // meeting cities again.
            city = data?.getStringExtra("city")?.let { Gson().fromJson(it, City::class.java) }
            if (data?.hasExtra("maxDistance") == true) {
                // The default 5 is never used, because hasExtra is checked first.
                UserController.setMaxDistance(this, data.getIntExtra("maxDistance", 5))
            }
            loadProfiles()
        }
    }
}
