/*
 * Shows the accepted matches held by MatchController in the reverse of their natural sort order,
 * with a button to pending matches when any exist. It also handles per-row actions: open a
 * profile, open a chat, reject a user, or validate a meeting. Data goes one way: MatchController
 * fetches, then onResume or a "matchesLoaded" local broadcast runs loadData, which copies the
 * controller's lists into the adapter and the pending button. Two receivers are registered in
 * onCreate and unregistered in onDestroy. Meeting validation goes through a QR scan sent to
 * confirmMeeting, or a QRActivity result. Both paths end in meetingConfirmed.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator

import kotlinx.android.synthetic.main.activity_matches.*

class MatchesActivity : BaseActivity(), MatchesAdapter.MatchClickListener {

    // Created in onCreate. It is nullable, so the broadcast and controller callbacks use safe
    // calls.
    var adapter: MatchesAdapter? = null

    // Snapshot of the accepted matches last passed to the adapter. It is null while
    // MatchController has none loaded.
    var matches: List<Match>? = null

    // Reloads the list on each "matchesLoaded" local broadcast. It is set to null in onDestroy
    // after being unregistered, so it is never unregistered twice.
    private var matchesLoadedBroadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadData()
        }
    }

    // Runs updateBadgeIcons on each "notificationReceived" local broadcast.
    private var updateBadgeIconsBroadcastReceiver: BroadcastReceiver? =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateBadgeIcons()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_matches)

        title = getString(R.string.matches)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // The activity serves as both the context and the row click listener.
        adapter = MatchesAdapter(this, this)
        listView.adapter = adapter
        // emptyView is itself a SwipeRefreshLayout, so pull-to-refresh works both when rows exist
        // and when the list is empty.
        listView.emptyView = emptyView
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })
        emptyView.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

        // Registered in onCreate rather than onResume, so broadcasts still reload the list while
        // the activity is paused, until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            matchesLoadedBroadcastReceiver!!,
            IntentFilter("matchesLoaded")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateBadgeIconsBroadcastReceiver!!,
            IntentFilter("notificationReceived")
        )
    }

    override fun onResume() {
        super.onResume()

        // Shows whatever MatchController already holds. A fetch starts only when accepted is still
        // null. The fresh list then appears only when a later "matchesLoaded" broadcast or
        // loadData call arrives.
        loadData()
        if (MatchController.accepted == null) {
            MatchController.get(this)
        }

        updateBadgeIcons()
    }

    override fun onDestroy() {
        if (matchesLoadedBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(matchesLoadedBroadcastReceiver!!)
            matchesLoadedBroadcastReceiver = null
        }

        if (updateBadgeIconsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(updateBadgeIconsBroadcastReceiver!!)
            updateBadgeIconsBroadcastReceiver = null
        }

        super.onDestroy()
    }

    private fun updateBadgeIcons() {
        // Called on each resume and on each "notificationReceived" broadcast.
        NotificationController.markAllAsRead(this, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The action bar up arrow simply finishes this activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ========== Listeners

    fun goToPendingMatches(view: View) {
        this.startActivity(Intent(this, PendingMatchesActivity::class.java))
    }

    // Re-fetches matches. The callback only hides progress and shows a String error. The list and
    // the refresh spinners change only when loadData runs.
    fun refreshData() {
        MatchController.get(this, callback = object : Callback {
            override fun onSuccess(response: Any?) {
                hideWaiting()
            }

            override fun onFailure(error: Any?) {
                hideWaiting()
                val message = error as? String
                if (message != null) {
                    showMessage(message)
                }
            }
        })
    }

    private fun loadData() {
        // Posted to the UI thread because loadData is reached from broadcast receivers and
        // controller callbacks, not only from lifecycle methods.
        runOnUiThread {
            // Elvis binds tighter than ">", so this reads (size ?: 0) > 0. For example, pending =
            // null gives 0 and GONE, while 3 pending gives VISIBLE.
            goToPendingMatchesButton.visibility = if (MatchController.pending?.size ?: 0 > 0) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Sorts by Match's own ordering, then reverses it. For example, a natural order [a, b,
            // c] is shown as [c, b, a]. A null accepted list gives null to the adapter.
            matches = MatchController.accepted?.sorted()?.reversed()
            adapter?.setData(matches)
            adapter?.notifyDataSetChanged()

            // Both refresh indicators are cleared here, so whichever one started a pull stops
            // spinning.
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
            if (emptyView.isRefreshing) {
                emptyView.isRefreshing = false
            }
        }
    }

    // ========== MatchesAdapter.MatchClickListener interface

    override fun onPhotoClick(view: View, position: Int) {
        // The safe cast makes any item that is not a Match behave like a missing row.
        val match = adapter?.getItem(position) as? Match
        val userId = match?.user?.id
        // Rows without a user id are ignored, and no progress indicator is shown for them.
        if (userId != null) {
            showWaiting()
            // Fetches the full user before opening the profile. The user is passed as a Gson JSON
            // string under "user", so the receiving screen must deserialize it.
            UserController.get(this, userId, object : Callback {
                override fun onSuccess(response: Any?) {
                    hideWaiting()
                    val user = response as? User
                    if (user != null) {
                        val intent = Intent(this@MatchesActivity, ProfileActivity::class.java)
                        intent.putExtra("user", Gson().toJson(user))
                        this@MatchesActivity.startActivity(intent)
                    } else {
                        showMessage(R.string.unknown_error)
                    }
                }

                override fun onFailure(error: Any?) {
                    hideWaiting()
                    val message = error as? String
                    if (message != null) {
                        showMessage(message)
                    }
                }
            })
        }
    }

    override fun onChatButtonClick(view: View, position: Int) {
        val match = adapter?.getItem(position) as? Match
        if (match != null) {
            val intent = Intent(this@MatchesActivity, ChatActivity::class.java)
            // Only the match id is passed to the chat screen.
            intent.putExtra("match_id", match.id)
            this@MatchesActivity.startActivity(intent)
        }
    }

    override fun onValidateMeetingButtonClick(view: View, position: Int) {
        val match = adapter?.getItem(position) as? Match
        // The tap is ignored unless both a match and a current user exist.
        if (match != null && UserController.user != null) {
            // Users whose type is not 0 scan a code. Type 0 users obtain a code and display it.
            // The scan result returns through onActivityResult.
            if (UserController.user?.type != 0) {
                println("DBG - VALIDATE open scanner!!")
                val integrator = IntentIntegrator(this)
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                integrator.setCaptureActivity(ScannerActivity::class.java)
                integrator.setPrompt("")
                integrator.setCameraId(0)
                integrator.setBeepEnabled(true)
                integrator.setBarcodeImageEnabled(true)
                integrator.setOrientationLocked(false)
                // initiateScan uses IntentIntegrator's own request code, which parseActivityResult
                // later recognizes.
                integrator.initiateScan()
            } else {
                println("DBG - VALIDATE show QR!!")
                showWaiting()
                // The callbacks expect a Pair whose first item is the token and whose second item
                // is an error message.
                MatchController.obtainMeetingCode(
                    this,
                    match,
                    object : Callback {
                        override fun onSuccess(response: Any?) {
                            hideWaiting()
                            // For example, Pair("abc", null) opens QRActivity with token "abc".
                            // Pair(null, "expired") shows "expired". A response that is not a Pair
                            // shows unknown_error.
                            val result = response as? Pair<*, *>
                            if (result != null) {
                                val token = result.first as? String
                                if (token != null) {
                                    println("DBG - token: $token")
                                    val intent =
                                        Intent(this@MatchesActivity, QRActivity::class.java)
                                    intent.putExtra("token", token)
                                    // 1894 must stay equal to the request code checked in
                                    // onActivityResult.
                                    this@MatchesActivity.startActivityForResult(intent, 1894)
                                } else {
                                    val error = result.second as? String
                                    if (error != null) {
                                        showMessage(error)
                                    } else {
                                        showMessage(R.string.unknown_error)
                                    }
                                }
                            } else {
                                showMessage(R.string.unknown_error)
                            }
                        }

                        override fun onFailure(error: Any?) {
                            hideWaiting()
                            // Failures use the same Pair shape, reading only the message in
                            // second.
                            val result = error as? Pair<*, *>
                            if (result != null) {
                                val error = result.second as? String
                                if (error != null) {
                                    showMessage(error)
                                } else {
                                    showMessage(R.string.unknown_error)
                                }
                            } else {
                                showMessage(R.string.unknown_error)
                            }
                        }
                    }
                )
            }
        }
    }

    override fun onRejectMatchButtonClick(view: View, position: Int) {
        val match = adapter?.getItem(position) as? Match
        val user = match?.user
        if (user != null) {
            // A yes/no dialog. The negative action does nothing.
            showMessage(
                getString(R.string.wanna_reject_this_user_),
                positiveAction = DialogInterface.OnClickListener { dialog, which ->
                    showWaiting()
                    user.reject(this, object : Callback {
                        override fun onSuccess(response: Any?) {
                            // Success does not hide progress directly. refreshData hides it when
                            // the re-fetch ends.
                            this@MatchesActivity.refreshData()

                            // Send chat message
                            val me = UserController.user
                            val idUser = me?.id
                            val nameUser = me?.name
                            val surnameUser = me?.surname
                            // The chat message is written only when id, name and surname are all
                            // non-null. The display name is trimmed, so name "Ana" with an empty
                            // surname gives "Ana".
                            if (idUser != null && nameUser != null && surnameUser != null) {
                                val sender = Sender(
                                    idUser.toString(),
                                    "$nameUser $surnameUser".trim()
                                )
                                val message = Message(
                                    sender,
                                    "f18a5f60330fd2ff05a6f7621dab527e9e35450c4db813f4fc6171246a87d73c73c83eb9aa4fac02401e2e0f1fe60bdc4677906af3a62389a666b53f05aaa264"
                                )
                                // The room path is "room_" plus the match id, for example
                                // "room_42". Each push() adds a new entry rather than overwriting
                                // one.
                                Constants.Refs.databaseChats.child("room_${match.id}").push()
                                    .setValue(message.representation())
                            }
                        }

                        override fun onFailure(error: Any?) {
                            // On failure, progress is hidden and no message is shown.
                            this@MatchesActivity.hideWaiting()
                        }
                    })
                },
                negativeAction = DialogInterface.OnClickListener { _, _ -> }
            )
        }
    }

    // ========== QR Scanner Listener

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // ZXing returns null for request codes other than its own, which lets 1894 fall through to
        // the check below. A cancelled scan returns a result with null contents, so it also falls
        // through.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null) {
            val token = scanResult.contents
            if (token != null) {
                println("DBG code: $token")
                checkToken(token)
                // Returns so a scanned token is not also handled by the 1894 branch.
                return
            }
        }

        // Only an OK result from QRActivity counts as a confirmation. Other results are ignored.
        if (requestCode == 1894 && resultCode == Activity.RESULT_OK) {
            meetingConfirmed()
        }
    }

    private fun meetingConfirmed() {
        showMessage(R.string.meeting_confirmed)

        // Both outcomes reload the list, so it reflects whatever MatchController holds, even after
        // a failed fetch.
        MatchController.get(this, callback = object : Callback {
            override fun onSuccess(response: Any?) {
                loadData()
            }

            override fun onFailure(error: Any?) {
                loadData()
            }
        })
    }

    private fun checkToken(token: String) {
        showWaiting()
        // Sends the scanned token to the controller. A Match response means the meeting is
        // confirmed, while a String response on success is shown as an error.
        MatchController.confirmMeeting(
            this,
            token,
            object : Callback {
                override fun onSuccess(response: Any?) {
                    hideWaiting()
                    val match = response as? Match
                    if (match != null) {
                        // Send confirmation notification
                        match.user.notifyMeetingConfirmed(match)

                        meetingConfirmed()
                    } else {
                        val error = response as? String
                        if (error != null) {
                            showMessage(error)
                        } else {
                            showMessage(R.string.unknown_error)
                        }
                    }
                }

                override fun onFailure(error: Any?) {
                    hideWaiting()
                    // Non-String errors fall back to the generic unknown_error text.
                    val error = error as? String
                    if (error != null) {
                        showMessage(error)
                    } else {
                        showMessage(R.string.unknown_error)
                    }
                }
            }
        )

    }
}
