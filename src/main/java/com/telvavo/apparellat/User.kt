/*
 * Models one app user: the constructor fills the profile from an optional web-service JSON object,
 * and the methods send that profile and match decisions back to the server. accept and reject post
 * to match endpoints, remove the user from MatchController's pending list, optionally push a
 * message to a Firebase database node, and log an analytics event. save is the only way in to
 * edit: when id is null it registers first, stores the returned id, and then calls edit in
 * registration mode. A FirebaseAnalytics instance in the companion is shared by every User and is
 * set up the first time any User is constructed.
 */
package com.telvavo.apparellat

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.RequestParams
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date

/**
 * With a null json every field keeps its default: nulls, 0 for completed and communications, and
 * false for pendingMatch.
 */
class User(json: JSONObject? = null) {
    companion object {
        /**
         * Shared by all instances and read by the analytics logging in accept and reject; it is
         * created once in init and never reset.
         */
        private var firebaseAnalytics: FirebaseAnalytics? = null
    }

    var id: Int? = null
    var type: Int? = null
    var photo: Bitmap? = null
    var photoUrl: String? = null
    var gender: Int? = null
    var email: String? = null
    var name: String? = null
    var surname: String? = null
    var motherTongue: String? = null
    var postalCode: String? = null
    var phone: String? = null
    var birthday: Date? = null
    var preferredGender: Int? = null
    var observations: String? = null
    var completed: Int = 0
    var communications: Int = 0
    // Comma-separated list of availability options
    private var _availability: String? = null
    var facebookId: String? = null
    /**
     * Sent only on registration without a facebookId; in edit it goes out only together with
     * currentPassword, as a password change.
     */
    var password: String? = null
    var currentPassword: String? = null
    var currentCity: City? = null
    var meetingCity: City? = null
    var alternativeMeetingCity: City? = null
    var pendingMatch: Boolean = false

    /**
     * The trim removes the joining space when a part is missing: name "Anna" with a null surname
     * gives "Anna ", trimmed to "Anna"; both null give "".
     */
    val fullname: String get() {
        return "${name ?: ""} ${surname ?: ""}".trim()
    }

    init {
        json?.let {
            id = it.optIntOrNull("id")
            type = it.optIntOrNull("type")
            photoUrl = it.optStringOrNull("photo")
            gender = it.optIntOrNull("gender")
            email = it.optStringOrNull("email")
            name = it.optStringOrNull("name")
            surname = it.optStringOrNull("surname")
            motherTongue = it.optStringOrNull("mother_tongue")
            postalCode = it.optStringOrNull("postal_code")
            phone = it.optStringOrNull("phone")
            // Parsed with dateFromWebService; edit turns it back with webServiceString, so the two
            // formats must stay paired.
            birthday = it.optStringOrNull("birthday")?.let { d -> d.dateFromWebService() }
            preferredGender = it.optIntOrNull("preferred_gender")
            observations = it.optStringOrNull("observations")
            // The server key is "n_availability", and edit sends the value back under the same
            // key.
            _availability = it.optStringOrNull("n_availability")
            facebookId = it.optStringOrNull("fbid")
            communications = it.optInt("communications", 0)
            // A City is built only when the key exists and is not JSON null; if the value is not
            // an object, the safe cast passes null to City.
            currentCity = if (it.has("current_city") && !it.isNull("current_city")) {
                City(it.get("current_city") as? JSONObject)
            } else null
            meetingCity = if (it.has("meeting_city") && !it.isNull("meeting_city")) {
                City(it.get("meeting_city") as? JSONObject)
            } else null
            alternativeMeetingCity = if (it.has("alternative_meeting_city") && !it.isNull("alternative_meeting_city")) {
                City(it.get("alternative_meeting_city") as? JSONObject)
            } else null
            pendingMatch = it.optBoolean("pending_match", false)
        }

        // Uses the application instance rather than a caller's Context, so it can run from any
        // constructor call.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.instance)
        }
    }

    fun availability(): String? {
        return this._availability
    }

    /**
     * Identity is the server id alone, so two users that are both unsaved (null id) compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is User && other.id == id
    }

    /**
     * Null id hashes to 0, which agrees with equals treating all null-id users as one.
     */
    override fun hashCode(): Int {
        return id ?: 0
    }

    /**
     * The photo Bitmap reference is shared, and the cities are copied through City.clone;
     * password, currentPassword and pendingMatch are left at their defaults in the copy.
     */
    fun clone(): User {
        val user = User()
        user.id = id
        user.type = type
        user.photo = photo
        user.photoUrl = photoUrl
        user.gender = gender
        user.email = email
        user.name = name
        user.surname = surname
        user.motherTongue = motherTongue
        user.postalCode = postalCode
        user.phone = phone
        user.birthday = birthday
        user.preferredGender = preferredGender
        user.observations = observations
        user.completed = completed
        user.communications = communications
        user._availability = _availability
        user.facebookId = facebookId
        user.currentCity = currentCity?.clone()
        user.meetingCity = meetingCity?.clone()
        user.alternativeMeetingCity = alternativeMeetingCity?.clone()
        return user
    }

    /**
     * Treats _availability as a comma-joined set: null or "" gives an empty list; adding "c" to
     * "a,b" gives "a,b,c", and adding "a" leaves it unchanged.
     */
    fun add(availability: String) {
        var options = if (this._availability != null) {
            this._availability!!.split(",").toMutableList()
        } else mutableListOf()
        // Splitting "" yields [""], which would otherwise leave a leading empty entry, as in ",c".
        if (options.size == 1 && options[0] == "") options = mutableListOf()
        if (!options.contains(availability)) {
            options.add(availability)
        }
        this._availability = options.joinToString(",")
    }

    /**
     * Drops every entry equal to the argument: "a,b" minus "a" gives "b", and "a" minus "a" gives
     * "". A null value also ends up as "".
     */
    fun remove(availability: String) {
        var options = this._availability?.split(",")?.filter { it != availability }?.toMutableList()
                ?: mutableListOf()
        // Handles the case where _availability was "" and the split left a single empty entry.
        if (options.size == 1 && options[0] == "") options = mutableListOf()
        this._availability = options.joinToString(",")
    }

    /**
     * Does nothing when id is null, and the callback is then never called. Otherwise it posts to
     * matches/accept/<id>.
     */
    fun accept(context: Context, callback: Callback) {
        if (this.id != null) {
            WebServiceController.requestData(context, "matches/accept/${this.id!!}",
                    WebServiceController.HTTPMethod.POST, callback = object : Callback {
                override fun onSuccess(arg: Any?) {
                    val res = arg as? JSONObject
                    var match: Match? = null
                    // The response may lack "match", and then the callback receives null.
                    if (res != null && res.has("match")) {
                        match = Match(res.getJSONObject("match"))
                    }
                    // The pending entry is removed and the caller is notified before the database
                    // push and the analytics work run.
                    MatchController.removePendingMatch(this@User)
                    callback.onSuccess(match)

                    val user = UserController.user
                    val id = user?.id
                    val name = user?.name
                    val surname = user?.surname
                    // The database message is pushed only when a match came back and the signed-in
                    // user has an id, a name and a surname. It goes under user_<this user's id>,
                    // so the accepted user is the one being notified.
                    if (match != null && id != null && name != null && surname != null) {
                        val fullname = "$name $surname".trim()
                        val message = Message(Sender(id.toString(), fullname), "1")
                        Constants.Refs.databaseMatches
                                .child("user_${this@User.id}")
                                .push()
                                .setValue(message.representation())

                    }
                    // ReviewController's timing is updated after every successful accept, whether
                    // or not a match was returned.
                    ReviewController.setRequestTiming(context)
                    val userFullname = UserController.user?.fullname
                    val userId = UserController.user?.id
                    // The event is logged only when a signed-in user id and the shared analytics
                    // instance both exist.
                    userId?.let {
                        firebaseAnalytics?.let {
                            val user2Id = this@User.id.toString()
                            FirebaseController.log(it, "parella_acceptada", listOf(
                                    "id_usuari" to userId.toString(),
                                    "id_usuari_acceptat" to user2Id,
                                    "usuari" to userFullname!!,
                                    "usuari_acceptat" to this@User.fullname
                            ))
                        }
                    }
                }

                // The server's failure payload is ignored, and callers always get the generic
                // unknown_error text.
                override fun onFailure(arg: Any?) {
                    callback.onFailure(context.getString(R.string.unknown_error))
                }

            })
        }
    }

    /**
     * Makes no web-service call. It only pushes a message from the signed-in user to the meetings
     * node of this user, and skips that when either side is missing an id or the sender lacks a
     * name or surname.
     */
    fun notifyMeetingConfirmed(match: Match) {
        if (this.id != null) {
            val user = UserController.user
            val id = user?.id
            val name = user?.name
            val surname = user?.surname
            if (id != null && name != null && surname != null) {
                val fullname = "$name $surname".trim()
                val message = Message(Sender(id.toString(), fullname), "1")
                Constants.Refs.databaseMeetings
                        .child("user_${this@User.id}")
                        .push()
                        .setValue(message.representation())
            }
        }
    }

    /**
     * The callback is optional, and success always reports null. Like accept, it does nothing when
     * id is null.
     */
    fun reject(context: Context, callback: Callback? = null) {
        if (this.id != null) {
            WebServiceController.requestData(context, "matches/reject/${this.id!!}",
                    WebServiceController.HTTPMethod.POST, callback = object : Callback {
                override fun onSuccess(arg: Any?) {
                    MatchController.removePendingMatch(this@User)
                    callback?.onSuccess(null)

                    val name = UserController.user?.fullname
                    UserController.user?.id?.let { userId ->
                        val user2Id = this@User.id.toString()
                        firebaseAnalytics?.let {
                            FirebaseController.log(it, "parella_rebutjada", listOf(
                                    "id_usuari" to userId.toString(),
                                    "id_usuari_rebutjat" to user2Id,
                                    "usuari" to name!!,
                                    "usuari_rebutjat" to this@User.fullname))
                        }

                    }
                }

                override fun onFailure(arg: Any?) {
                    callback?.onFailure(context.getString(R.string.unknown_error))
                }

            })
        }
    }

    /**
     * These required fields are checked here and again in edit. Failure is reported through the
     * callback as empty_fields, never thrown.
     */
    fun save(context: Context, callback: Callback) {
        if (this.email != null
                && type != null
                && this.gender != null
                && name != null
                && surname != null
                && this.postalCode != null
                && this.birthday != null
                && this.preferredGender != null
                && this._availability != null) {
            // A null id means the account does not exist yet: register, then edit with
            // registration = true.
            if (this.id == null) {
                val params = RequestParams()
                params.put("email", this.email!!)
                // facebookId takes precedence over password. With neither one, registration stops
                // before any request is made.
                if (this.facebookId != null) {
                    params.put("fbid", this.facebookId!!)
                } else {
                    if (this.password != null) {
                        params.put("password", this.password!!)

                    } else {
                        callback.onFailure(context.getString(R.string.empty_fields))
                        return
                    }
                }
                WebServiceController.requestData(context, "users/register",
                        WebServiceController.HTTPMethod.POST, params, callback = object : Callback {
                    override fun onSuccess(arg: Any?) {
                        val res = arg as? JSONObject
                        // A success body without "id" is treated as a failure.
                        if (res != null && res.has("id")) {
                            this@User.id = res.getInt("id")
                            // Once the account exists the password is cleared from the object, so
                            // later edits do not resend it unless it is set again together with
                            // currentPassword.
                            this@User.password = null
                            edit(context, true, callback = callback)
                        } else {
                            callback.onFailure(context.getString(R.string.unknown_error))
                        }
                    }

                    override fun onFailure(arg: Any?) {
                        // Registration failures carry a Pair whose second element is the JSON
                        // body, as do edit failures below.
                        val res = (arg as? Pair<*, *>)?.second as JSONObject?

                        var message: String? = null
                        if (res != null) {
                            if (res.has("error")) {
                                message = res.getString("error")
                            }
                        }
                        // Falls back to unknown_error when the body is missing or has no "error"
                        // key.
                        if (message == null) message = context.getString(R.string.unknown_error)
                        callback.onFailure(message)
                    }

                })

            } else {
                edit(context, callback = callback)
            }
        } else {
            callback.onFailure(context.getString(R.string.empty_fields))
        }
    }

    /**
     * Besides save's required fields, id must also be set. In registration mode the id is sent as
     * "registration" in place of any password change.
     */
    private fun edit(context: Context, registration: Boolean = false, callback: Callback) {
        if (this.id != null
                && this.email != null
                && this.type != null
                && this.gender != null
                && this.name != null
                && this.surname != null
                && this.postalCode != null
                && this.birthday != null
                && this.preferredGender != null
                && this._availability != null) {
            val params = RequestParams()
            params.put("type", this.type!!)
            params.put("gender", this.gender!!)
            params.put("email", this.email!!)
            params.put("name", this.name!!)
            params.put("surname", this.surname!!)
            params.put("postal_code", this.postalCode!!)
            params.put("birthday", this.birthday!!.webServiceString())
            params.put("preferred_gender", this.preferredGender!!)
            params.put("n_availability", this._availability!!)
            params.put("communications", this.communications)
            if (registration) {
                params.put("registration", this.id!!)
            } else {
                // A password change is sent only when both the new and the current password are
                // present.
                if (this.password != null && this.currentPassword != null) {
                    params.put("password", this.password!!)
                    params.put("current_password", this.currentPassword!!)
                }
            }
            if (this.observations != null) {
                params.put("observations", this.observations!!)
            }
            if (this.phone != null) {
                params.put("phone", this.phone!!)
            }
            if (this.motherTongue != null) {
                params.put("mother_tongue", this.motherTongue!!)
            }
            // Only a Bitmap set on the object is uploaded, as an in-memory JPEG at quality 100. A
            // user loaded from JSON has only photoUrl, so no photo is resent.
            if (photo != null) {
                val bos = ByteArrayOutputStream()
                photo!!.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                val array = bos.toByteArray()
                val stream = ByteArrayInputStream(array)
                params.put("photo", stream)
            }
            // A city is sent as a map only when name, placeId, latitude and longitude are all
            // present. A city without latitude, for example, is sent as false.
            if (this.meetingCity != null
                    && this.meetingCity!!.name != null
                    && this.meetingCity!!.placeId != null
                    && this.meetingCity!!.latitude != null
                    && this.meetingCity!!.longitude != null) {
                val meetingCity = HashMap<String, Any>()
                meetingCity["name"] = this.meetingCity!!.name!!
                meetingCity["place_id"] = this.meetingCity!!.placeId!!
                meetingCity["latitude"] = this.meetingCity!!.latitude!!
                meetingCity["longitude"] = this.meetingCity!!.longitude!!
                params.put("meeting_city", meetingCity)
            } else {
                params.put("meeting_city", false)
            }
            if (this.currentCity != null
                    && this.currentCity!!.name != null
                    && this.currentCity!!.placeId != null
                    && this.currentCity!!.latitude != null
                    && this.currentCity!!.longitude != null) {
                val currentCity = HashMap<String, Any>()
                currentCity["name"] = this.currentCity!!.name!!
                currentCity["place_id"] = this.currentCity!!.placeId!!
                currentCity["latitude"] = this.currentCity!!.latitude!!
                currentCity["longitude"] = this.currentCity!!.longitude!!
                params.put("current_city", currentCity)
            } else {
                params.put("current_city", false)
            }
            if (this.alternativeMeetingCity != null
                    && this.alternativeMeetingCity!!.name != null
                    && this.alternativeMeetingCity!!.placeId != null
                    && this.alternativeMeetingCity!!.latitude != null
                    && this.alternativeMeetingCity!!.longitude != null) {
                val alternativeMeetingCity = HashMap<String, Any>()
                alternativeMeetingCity["name"] = this.alternativeMeetingCity!!.name!!
                alternativeMeetingCity["place_id"] = this.alternativeMeetingCity!!.placeId!!
                alternativeMeetingCity["latitude"] = this.alternativeMeetingCity!!.latitude!!
                alternativeMeetingCity["longitude"] = this.alternativeMeetingCity!!.longitude!!
                params.put("alternative_meeting_city", alternativeMeetingCity)
            } else {
                params.put("alternative_meeting_city", false)
            }

            WebServiceController.requestData(context, "users/edit",
                    WebServiceController.HTTPMethod.POST, params, callback = object : Callback {
                // The response body is ignored, and the server's data is not copied back into this
                // object.
                override fun onSuccess(arg: Any?) {
                    callback.onSuccess(null)
                }

                override fun onFailure(arg: Any?) {
                    // Same error extraction as in registration, but the safe cast yields null
                    // instead of throwing when the payload is not a JSONObject.
                    val res = (arg as? Pair<*, *>)?.second as? JSONObject
                    var message: String? = null
                    if (res != null) {
                        if (res.has("error")) {
                            message = res.getString("error")
                        }
                    }
                    if (message == null) message = context.getString(R.string.unknown_error)
                    callback.onFailure(message)
                }

            })
        } else {
            // Reached directly from the registration success path if a required field was cleared
            // while the request was in flight.
            callback.onFailure(context.getString(R.string.empty_fields))
        }
    }
}
