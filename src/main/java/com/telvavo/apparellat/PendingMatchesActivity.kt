/*
 * Shows pending match users as a horizontal row of cards and lets the user accept or reject the
 * card centred on screen. Card width and side padding are measured on the first pre-draw. A scroll
 * listener then sums horizontal offsets, derives the centred index and snaps to it when scrolling
 * stops. The adapter is created in that same pass, and its callback removes the chosen user from
 * the shared users list, updates the adapter and sends a local "userRemoved" broadcast.
 * loadProfiles fills users from MatchController.pending but does nothing until the adapter exists,
 * so data only appears after that first pre-draw.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.ImageButton

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_pending_matches.*

open class PendingMatchesActivity : BaseActivity() {
    // Set while loadProfiles copies data and checked under a lock, so an overlapping call returns
    // without reloading.
    private var isLoadingData = false
    // Index into users read by the accept and reject callbacks, which also remove the user at this
    // index; it stays -1 until the first scroll event sets it.
    private var selectedUserIndex = -1
    // When true, onDestroy sends a local "userProfileChanged" broadcast.
    private var hasChanged = false

    // Cards in display order; null until loadProfiles finds pending matches, and onResume uses
    // that null to decide whether to load.
    var users: MutableList<User>? = null

    // Recomputed from scrollPosition on every scroll event and clamped to the users range.
    var selectedIndex = 0
    // Card width in pixels, set once in the pre-draw pass and zero before it.
    var itemWidth = 0
    // Space left on each side of a centred card: half of the width not taken by the card.
    var padding = 0
    // Distance from the list's left edge to the centre of the first card; minus padding it is half
    // a card, which turns the index formula into rounding to the nearest card.
    var halfScreen = 0
    // Total horizontal scroll accumulated from onScrolled deltas rather than read from the view,
    // so every path that removes cards or resets the list adjusts it by hand.
    var scrollPosition = 0

    var adapter: CardsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pending_matches)
        title = getString(R.string.pending_matches)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView.setHasFixedSize(true)

        // Sizes are only known after measuring, so all setup waits for the first pre-draw.
        recyclerView.getViewTreeObserver()
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removing the listener first makes the adapter, scroll listener and first
                    // load happen once, not on every frame.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this)
                    // Example: a measured width of 1080 with a 96px margin gives itemWidth 984,
                    // padding 48 and halfScreen 540.
                    itemWidth =
                        (recyclerView.getMeasuredWidth()
                                - 32.toPx())
                    padding = (recyclerView.measuredWidth - itemWidth) / 2
                    halfScreen = padding + itemWidth / 2
                    scrollPosition = 0

                    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(
                            recyclerView: RecyclerView,
                            newState: Int
                        ) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // The lock is the anonymous listener object, not the activity, so it
                            // does not exclude loadProfiles.
                            synchronized(this) {
                                // Snapping only when idle means the smoothScrollBy it starts ends
                                // in another idle state where missingPx is 0, so no further scroll
                                // follows.
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    calculatePositionAndScroll(recyclerView)
                                }
                            }
                        }

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // dx is the change since the previous call, positive when the content
                            // moves left, so the sum tracks absolute offset only if no call is
                            // missed.
                            scrollPosition += dx

                            if (users != null) {
                                // Example with itemWidth 984 and halfScreen 540: scrollPosition
                                // 1000 gives floor(1492 / 984) = 1, and 1500 gives floor(1992 /
                                // 984) = 2, so a card is selected once over half of it has passed.
                                selectedIndex =
                                    (Math.floor(
                                        (scrollPosition + halfScreen - padding).toDouble() / itemWidth
                                    )).toInt()
                                // With an empty list the upper check sets the index to size - 1,
                                // which is -1.
                                if (selectedIndex < 0) selectedIndex = 0
                                if (selectedIndex > users!!.size - 1) selectedIndex =
                                    users!!.size - 1

                                // The callbacks read only selectedUserIndex, so this copy is what
                                // links scrolling to accept and reject.
                                if (selectedIndex != selectedUserIndex) {
                                    selectedUserIndex = selectedIndex
                                }

                                Log.d("JRM", "scrollPosition: $scrollPosition")
                                Log.d("JRM", "selectedUserIndex: $selectedUserIndex")
                            }
                        }
                    })

                    adapter =
                        CardsAdapter(
                            itemWidth,
                            padding,
                            this@PendingMatchesActivity,
                            object : CardsAdapter.IAdapterCallback {
                                override fun rejectUser() {
                                    // Nothing below runs until the positive button is pressed; the
                                    // negative action does nothing.
                                    showMessage(R.string.wanna_reject_user_,
                                        positiveAction = DialogInterface.OnClickListener { dialog, which ->
                                            // Rechazar al usuario
                                            val user =
                                                if (users != null) users!!.get(selectedUserIndex) else null
                                            user?.reject(this@PendingMatchesActivity)

                                            // Recargar listas
                                            if (users != null) {
                                                // Removal uses the same index as the lookup above,
                                                // so the removed entry is the one passed to reject.
                                                users!!.removeAt(selectedUserIndex)
                                            }

                                            if (adapter != null) {
                                                adapter!!.set(users)
                                            }
                                            if (adapter != null) {
                                                // The adapter is told of the removal at the list
                                                // index plus one rather than at the index itself.
                                                adapter!!.notifyItemRemoved(selectedUserIndex + 1)
                                            }

                                            // Corrección de la posible sobrepocición
                                            if (users != null && selectedUserIndex == users!!.size) {
                                                // When the last card was removed the index now
                                                // equals size, so the offset is pulled back one
                                                // card. Example: 3 users, index 2 at scrollPosition
                                                // 1968 leaves size 2 and scrollPosition 984,
                                                // pointing at index 1.
                                                scrollPosition -= itemWidth
                                            }

                                            // Actualizar match en el listado de matches
                                            if (user != null) {
                                                // Sent only when a user was found, carrying its id
                                                // under "userId".
                                                val intent = Intent("userRemoved")
                                                intent.putExtra("userId", user.id)
                                                LocalBroadcastManager.getInstance(this@PendingMatchesActivity)
                                                    .sendBroadcast(
                                                        intent
                                                    )
                                            }
                                        },
                                        negativeAction = DialogInterface.OnClickListener { dialog, which -> })
                                }

                                // Buttons are disabled and layout frozen before the asynchronous
                                // accept, so the selection cannot change until onSuccess or
                                // onFailure answers.
                                override fun acceptUser(buttons: List<ImageButton>) {
                                    val user =
                                        if (this@PendingMatchesActivity.users != null) users!!.get(
                                            selectedUserIndex
                                        ) else null
                                    if (user != null) {
                                        // Desactivar botones
                                        for (button in buttons) {
                                            button.isEnabled = false
                                        }

                                        // Bloquear selección del RecyclerView
                                        recyclerView.setLayoutFrozen(true)

                                        // Mostrar mensaje de espera
                                        this@PendingMatchesActivity.validatingUser()

                                        // Aceptar usuario
                                        user.accept(
                                            this@PendingMatchesActivity,
                                            object : Callback {
                                                override fun onSuccess(ev: Any?) {
                                                    // Ocultar mensaje de espera
                                                    recyclerView.setLayoutFrozen(false)
                                                    // Both outcomes unfreeze the layout and hide the
                                                    // waiting message before anything else.
                                                    userValidated()

                                                    // El mensaje le puede llegar a llegar vacío
                                                    if (ev is Match) {
                                                        // Usuario validado, tenemos match
                                                        mutualMatchCreated(ev)
                                                    }

                                                    // Usuario validado, recargar listas
                                                    if (users != null) {
                                                        // Same removal, adapter update and offset correction
                                                        // as the reject path.
                                                        users!!.removeAt(selectedUserIndex)
                                                    }
                                                    if (adapter != null) {
                                                        adapter!!.set(users)
                                                    }
                                                    if (adapter != null) {
                                                        adapter!!.notifyItemRemoved(selectedUserIndex + 1)
                                                    }

                                                    // Corrección de la posible sobrepocición
                                                    if (users != null && selectedUserIndex == users!!.size) {
                                                        scrollPosition -= itemWidth
                                                    }


                                                    // Actualizar match en el listado de matches
                                                    val intent = Intent("userRemoved")
                                                    // No null check is needed here because accept is
                                                    // only called after user was found non-null.
                                                    intent.putExtra("userId", user.id)
                                                    LocalBroadcastManager.getInstance(this@PendingMatchesActivity)
                                                        .sendBroadcast(
                                                            intent
                                                        )
                                                }

                                                // Failure undoes the lockout and keeps the user in
                                                // the list; an error is shown only when ev is a
                                                // String.
                                                override fun onFailure(ev: Any?) {
                                                    // Activar botones
                                                    for (button in buttons) {
                                                        button.isEnabled = true
                                                    }

                                                    // Desbloquear selección del RecyclerView
                                                    recyclerView.setLayoutFrozen(false)
                                                    userValidated()

                                                    // Mostrar el error
                                                    if (ev is String) {
                                                        showMessage(ev)
                                                    }
                                                }
                                            })
                                    }
                                }
                            })

                    // The adapter must be set before loadProfiles, which returns at once while
                    // adapter is null.
                    recyclerView.setAdapter(adapter)

                    // Cargar datos
                    loadProfiles()

                    return true
                }
            })
    }

    override fun onResume() {
        super.onResume()

        // On the first resume the adapter is still null, so this call does nothing; later resumes
        // reload only while no users are held.
        if (users == null) loadProfiles()
    }

    override fun onDestroy() {
        // Sent before super.onDestroy so the activity is still a valid context for
        // LocalBroadcastManager.
        if (hasChanged) LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("userProfileChanged"))
        super.onDestroy()
    }

    fun calculatePositionAndScroll(recyclerView: RecyclerView) {
        // Math.max keeps the target at 0 when an empty list left selectedIndex at -1.
        scrollListToPosition(recyclerView, Math.max(selectedIndex, 0))
    }

    private fun scrollListToPosition(recyclerView: RecyclerView, expectedPosition: Int) {
        // The padding terms cancel, so the target is index * itemWidth. For example, index 2 with
        // itemWidth 900 gives 1800. From a scrollPosition of 1750, the view scrolls by 50px.
        val targetScrollPosition = expectedPosition * itemWidth + padding - padding
        // The gap is taken from the tracked scrollPosition, not the view, so any drift in that sum
        // moves the snap target.
        val missingPx = targetScrollPosition.toFloat() - scrollPosition

        // missingPx is truncated to whole pixels, and no scroll is started when the card is
        // already aligned.
        if (missingPx != 0f) recyclerView.smoothScrollBy(missingPx.toInt(), 0)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.getItemId()) {
            // The action bar Up button is handled as a plain back press.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    open fun loadProfiles() {
        synchronized(this) {
            // The check also skips loading while adapter is null, which is the case before the
            // first pre-draw.
            if (isLoadingData == false && adapter != null) {
                isLoadingData = true

                val pending = MatchController.pending
                if (pending != null) {
                    // The safe cast gives null if the mapped list is not a MutableList, leaving
                    // users null and the adapter empty.
                    this.users = pending.map { it.user } as? MutableList<User>
                    if (adapter != null) adapter!!.set(users)
                    if (adapter != null) adapter!!.notifyDataSetChanged()
                    // The tracked offset is reset together with scrollToPosition(0) so both start
                    // at the first card.
                    scrollPosition = 0
                    // Skipped for an empty list, where position 0 does not exist.
                    if (users != null && users!!.size > 0) recyclerView.scrollToPosition(0)
                }

                isLoadingData = false
            }
        }
    }

    // Called only from the accept flow, paired with userValidated on both of its outcomes.
    fun validatingUser() {
        // Mostrar mensaje de espera
        showWaiting()
    }

    fun userValidated() {
        // Ocultar mensaje de espera
        hideWaiting()
    }

    fun mutualMatchCreated(match: Match) {
        // Usuario validado, tenemos match
        val intent = Intent(this, MatchCreatedActivity::class.java)
        // The match travels as a Gson JSON string under "match", so the receiving activity has to
        // parse it back.
        intent.putExtra("match", Gson().toJson(match))
        startActivity(intent)
    }
}
