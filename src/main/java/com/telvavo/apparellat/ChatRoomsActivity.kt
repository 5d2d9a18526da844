/*
 * Shows the user's accepted matches as a list of chat rooms and opens a chat when a row is tapped.
 * Data flows from MatchController.accepted through loadData into ChatsAdapter. loadData runs on
 * resume and whenever a "matchesLoaded" or "messageReceived" local broadcast arrives. Pulling to
 * refresh on either the list or the empty view asks MatchController for data again. Both broadcast
 * receivers are registered in onCreate and released in onDestroy.
 */
package com.telvavo.apparellat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ChatRoomsActivity : BaseActivity() {

    var adapter: ChatsAdapter? = null
    /**
     * Holds the same list that loadData hands to the adapter, so a clicked position indexes the
     * match shown in that row.
     */
    var matches: List<Match>? = null
    /**
     * Stays non-null from construction until onDestroy unregisters it and clears it.
     */
    private var matchesLoadedBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadData()
        }
    }
    private var updateBadgeIconsBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBadgeIcons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_rooms)

        title = getString(R.string.chats)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = ChatsAdapter(this)

        findViewById<ListView>(R.id.listView).adapter = adapter
        // The empty view is itself a SwipeRefreshLayout, so pull-to-refresh still works when there
        // are no chats.
        findViewById<ListView>(R.id.listView).emptyView = findViewById<SwipeRefreshLayout>(R.id.emptyView)

        findViewById<ListView>(R.id.listView).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // This is null when nothing has been loaded yet, in which case the click is
                // ignored.
                val match = matches?.get(position)
                if (match != null) {
                    val intent = Intent(this@ChatRoomsActivity, ChatActivity::class.java)
                    // Passes the match id to the chat screen under the "match_id" extra key.
                    intent.putExtra("match_id", match.id)
                    startActivity(intent)
                }
            }
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

        // Both refresh layouts run the same refresh, so pulling works whether or not the list has
        // rows.
        findViewById<SwipeRefreshLayout>(R.id.emptyView).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

        // Register for the particular broadcast based on ACTION string
        val filter = IntentFilter("matchesLoaded")
        // Both actions go to the same receiver, so a new message also re-sorts and redraws the
        // list.
        filter.addAction("messageReceived")
        LocalBroadcastManager.getInstance(this).registerReceiver(matchesLoadedBroadcastReceiver!!, filter)

        // Register to receive notification broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(updateBadgeIconsBroadcastReceiver!!, IntentFilter("notificationReceived"))
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true;
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        loadData()

        // loadData first shows whatever is already held. A fetch is started only when no accepted
        // list exists yet.
        if (MatchController.accepted == null) {
            MatchController.get(this)
        }
        updateBadgeIcons()
    }


    override fun onDestroy() {
        // Each field is set to null after unregistering, so the null check skips any repeated
        // unregister.
        if (matchesLoadedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(matchesLoadedBroadcastReceiver!!)
            matchesLoadedBroadcastReceiver = null
        }

        if (updateBadgeIconsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBadgeIconsBroadcastReceiver!!)
            updateBadgeIconsBroadcastReceiver = null
        }

        super.onDestroy()
    }


    private fun updateBadgeIcons() {
        // This runs on every resume and on each "notificationReceived" broadcast while the
        // activity exists.
        NotificationController.markAllAsRead(this, 1)
    }


    private fun refreshData() {
        // The callback only hides the waiting state and shows a failure message when it is a
        // String. The list itself changes only when loadData runs.
        MatchController.get(this, callback = object : Callback {
            override fun onSuccess(arg: Any?) {
                hideWaiting()
            }

            override fun onFailure(arg: Any?) {
                hideWaiting()
                if (arg is String) {
                    showMessage(arg)
                }
            }
        })
    }


    private fun loadData() {
        // sorted() uses Match's natural order and reversed() flips it, so the last match in that
        // order comes first. The result is null when accepted is null, and the adapter then
        // reports zero rows.
        matches = MatchController.accepted?.sorted()?.reversed()
        adapter?.setData(matches)
        adapter?.notifyDataSetChanged()
        // Besides redrawing, loadData ends any running pull-to-refresh animation on either layout.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        if (findViewById<SwipeRefreshLayout>(R.id.emptyView).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.emptyView).isRefreshing = false
        }
    }
}
