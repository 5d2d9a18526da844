package com.telvavo.apparellat

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.loopj.android.http.RequestParams

import org.json.JSONObject

object MatchController {

    /** Database queries for listening to new matches and confirmed meetings. */
    var matchesQuery: DatabaseReference? = null
    private var matchesQueryListener: ChildEventListener? = null
    var meetingsQuery: DatabaseReference? = null
    private var meetingsQueryListener: ChildEventListener? = null

    /** if user has signed in into Firebase, as they must be to listen to database */
    var userSignedInFirebase = false

    /** Lists of matches. */
    var pending: MutableList<Match>? = null
    var accepted: MutableList<Match>? = null

    /** Get accepted match by id. */
    fun getAcceptedMatch(id: Int): Match? {
        val result = accepted?.filter { it.id == id }
        // When several accepted matches share the id, the first one is returned. The result is
        // null when accepted is null or nothing matches.
        return if (result?.isNotEmpty() == true)
            result.first()
        else
            null
    }

    /** Removes match with user from pending and accepted lists. */
    fun removePendingMatch(user: User) {
        pending = pending?.filter { it.user.id != user.id }?.toMutableList()
        // Only the first accepted entry for this user has its reference cleared, and that has to
        // happen before the filter makes it unreachable.
        accepted?.filter { it.user.id == user.id }?.firstOrNull()?.setReference(null)
        accepted = accepted?.filter { it.user.id != user.id }?.toMutableList()
    }

    /**
     * Asks matching client to generate a meeting token.
     * @param context The context used for the request and for error messages.
     */
    fun obtainMeetingCode(context: Context, match: Match, callback: Callback?) {
        val id = match.id
        WebServiceController.requestData(
            context,
            "matches/obtain_meeting_token/$id",
            callback = object : Callback {

                override fun onSuccess(arg: Any?) {
                    if (arg is JSONObject)
                        // The callback gets Pair(token, error), and either one may be null.
                        // Failures send Pair(null, generic message).
                        callback?.onSuccess(
                            Pair(
                                arg.optStringOrNull("token"),
                                arg.optStringOrNull("error")
                            )
                        )
                    else
                        callback?.onFailure(
                            Pair<String?, String?>(
                                null,
                                context.getString(R.string.unknown_error)
                            )
                        )
                }

                override fun onFailure(arg: Any?) {
                    callback?.onFailure(
                            Pair<String?, String?>(
                                null,
                                context.getString(R.string.unknown_error)
                            ))
                }
            }
        )
    }

    /**
     * Says to matching client that a meeting with the other user has taken
     * place.
     * @param context The context used for the request and for error messages.
     */
    fun confirmMeeting(context: Context, token: String, callback: Callback?) {
        val params = RequestParams()
        params.put("token", token)
        WebServiceController.requestData(
            context,
            "matches/confirm_meeting",
            WebServiceController.HTTPMethod.POST,
            params,
            callback = object : Callback {
                override fun onSuccess(arg: Any?) {
                    if (arg is JSONObject)
                        // A response only counts as a success if it carries "match". Otherwise the
                        // server's "error" is used, falling back to the generic message.
                        if (arg.has("match"))
                            callback?.onSuccess(
                                Match(arg.getJSONObject("match"))
                            )
                        else
                            callback?.onFailure(
                                arg.optStringOrNull("error") ?: context.getString(R.string.unknown_error)
                            )
                    else
                        callback?.onFailure(context.getString(R.string.unknown_error))
                }

                override fun onFailure(arg: Any?) {
                    callback?.onFailure(context.getString(R.string.unknown_error))
                }
            })
    }

    /**
     * Asks matching client for matches and does what's necessary with it.
     * @param activity The activity that calls the function.
     * @param clear If the list should be cleared.
     */
    fun get(activity: Activity, clear: Boolean = true, callback: Callback? = null) {
        /* First, sign in into Firebase. */
        if (userSignedInFirebase) {
            val id = UserController.user?.id
            // Listeners are registered only once per sign-in; clear() removes them and resets the
            // query to null so the next get registers them again. Nothing is watched while the
            // user id is null.
            if (matchesQuery == null && id != null) {
                /* Watch for new matches. */
                matchesQuery = Constants.Refs.databaseMatches.child("user_" + id)
                matchesQueryListener = object : ChildEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        /* We wont go about reporting this. */
                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                        /* Who needs a proper list? */
                    }

                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        /* Here we don't care if the match was updated. */
                    }

                    // Firebase also fires this for every child already present when the listener
                    // is attached, so each of those triggers a non-clearing refresh as well.
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        get(activity, false)
                    }

                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        /* Removed entries are ignored. */
                    }
                }
                matchesQuery!!.addChildEventListener(matchesQueryListener!!)
            }
            if (meetingsQuery == null && id != null) {
                /* Watch for new confirmed meetings */
                meetingsQuery = Constants.Refs.databaseMeetings.child(
                    "user_" + id
                )
                meetingsQueryListener = object : ChildEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        /* We wont go about reporting this. */
                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                        /* Who needs a proper list? */
                    }

                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        /* Changed entries are ignored. */
                    }

                    // This also fires for meetings already stored when the listener is attached,
                    // so receivers can get one broadcast per existing entry.
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        // Notify listeners that a meeting was confirmed.
                        LocalBroadcastManager.getInstance(activity)
                            .sendBroadcast(Intent("meetingConfirmed"))
                    }

                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        /* Removed entries are ignored. */
                    }
                }
                meetingsQuery!!.addChildEventListener(meetingsQueryListener!!)
            }


            WebServiceController.requestData(
                activity,
                "matches",
                callback = object : Callback {

                    override fun onSuccess(arg: Any?) {
                        if (arg is JSONObject &&
                            arg.has("pending") &&
                            arg.has("accepted")) {
                            val jsonaccepted = arg.getJSONArray("accepted")
                            val jsonpending = arg.getJSONArray("pending")
                            if (clear) {
                                // Drop the chat references of the old matches before the lists are
                                // replaced, since they are unreachable afterwards.
                                clearDatabaseQueries()
                                accepted = mutableListOf()
                                pending = mutableListOf()

                                for (i in 0 until jsonpending.length()) {
                                    //Inserting matches at a Match list
                                    val match = Match(jsonpending.getJSONObject(i))
                                    //If not already there, locally add the match.
                                    if (!pending!!.contains(match))
                                        pending?.add(match)
                                }
                                for (i in 0 until jsonaccepted.length()) {
                                    //Inserting matches at a Match list
                                    val match = Match(jsonaccepted.getJSONObject(i))
                                    //If not already there, locally add the match.
                                    if (!accepted!!.contains(match)) {
                                        accepted?.add(match)
                                        addDatabaseQuery(activity, match)
                                    }
                                }
                            } else { // not clearing
                                /* If `accepted` is not initialized. */
                                if (accepted == null) {
                                    accepted = mutableListOf()
                                }
                                for (i in 0 until jsonaccepted.length()) {
                                    //Inserting matches at a Match list
                                    val match = Match(jsonaccepted.getJSONObject(i))
                                    //If not already there, locally add the match.
                                    if (!accepted!!.contains(match)) {
                                        accepted?.add(match)
                                        addDatabaseQuery(activity, match)
                                    }
                                }
                            }
                            // Review timing is only set once at least one accepted match exists.
                            if (jsonaccepted.length() > 0)
                                ReviewController.setRequestTiming(activity)
                            callback?.onSuccess(null)
                            LocalBroadcastManager.getInstance(activity)
                                .sendBroadcast(Intent("matchesLoaded"))
                        } else {
                            callback?.onFailure(
                                activity.getString(R.string.unknown_error)
                            )
                        }
                    }

                    override fun onFailure(arg: Any?) {
                        // A JSONObject from the failed request is passed to the callback as is;
                        // anything else becomes the generic error message.
                        val second = (arg as? Pair<*, *>)?.second as JSONObject?
                        if (second != null)
                            callback?.onFailure(second)
                        else
                            callback?.onFailure(activity.getString(R.string.unknown_error))
                    }
                })
        } else {
            // Not yet signed in to Firebase: sign in anonymously first, then run get again with
            // the same arguments. The listener is scoped to the activity, so it is dropped if the
            // activity stops before sign-in completes.
            FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(
                activity
            ) { task ->
                if (task.isSuccessful) {
                    userSignedInFirebase = true
                    get(activity, clear, callback)
                } else {
                    //Send message saying query could not be made.
                    callback?.onFailure(task.exception?.localizedMessage)
                }
            }
        }
    }

    /** Add new match to accepted list. */
    fun add(context: Context, match: Match) {
        // This is false when accepted is null, so nothing is added before the first successful
        // get.
        if (accepted?.contains(match) == false) {
            /* Clear the chat room of the match. */
            Constants.Refs.databaseChats.child(
                "room_" + match.id
            ).removeValue()
            accepted?.add(match)
            addDatabaseQuery(context, match)
        }
    }

    /** Remove confirmed match from accepted list. */
    fun remove(match: Match) {
        // The reference is cleared before removal, so this match stops listening to its chat room
        // even if it is still held elsewhere.
        match.setReference(null)
        accepted = accepted?.filter { it != match }?.toMutableList()
    }

    /** Clear all queries to database. */
    fun clear() {
        // Listeners are detached before the queries are nulled, because afterwards nothing could
        // remove them.
        matchesQueryListener?.let {
            matchesQuery?.removeEventListener(it)
        }
        matchesQuery = null
        meetingsQueryListener?.let {
            meetingsQuery?.removeEventListener(it)
        }
        meetingsQuery = null

        clearDatabaseQueries()
        // Setting the lists to null, not empty, makes add() do nothing until get() runs again.
        accepted = null
        pending = null
    }

    /** Clear only database queries from fetched matches. */
    private fun clearDatabaseQueries(){
        accepted?.forEach {
            it.setReference(null)
        }
        pending?.forEach {
            it.setReference(null)
        }
    }

    /** Add database query for listening for messages. */
    private fun addDatabaseQuery(context: Context, match: Match){
        // Each match listens to its own chat room, at "room_" followed by its id.
        match.setReference(
                Constants.Refs.databaseChats.child(
                    "room_" + match.id
        ))
    }
}
