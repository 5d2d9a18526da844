package com.telvavo.apparellat

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.login.LoginManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import webservice.WebServiceStandIn
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.net.URLEncoder

/**
 * The host's part of a run: the stand-in web service on a loopback port with the app's server
 * setting pointed at it, and the manifest's providers set up as the system would.
 */
object TestApp {

    fun start(): WebServiceStandIn {
        // The app's objects, the database, the Facebook stand-in and the local broadcasts (with the
        // receivers of earlier tests' screens) outlive a test in the sandbox.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        UserController.user = null
        UserController.tmpPhoto = null
        UserController.setUserSession(RuntimeEnvironment.getApplication(), null)
        UserController.setCurrentFCMToken(RuntimeEnvironment.getApplication(), null)
        MatchController.clear()
        LoginManager.getInstance().logOut()
        LoginManager.signInForTest(null, null, null, null)
        listOf(Constants.Refs.databaseMatches, Constants.Refs.databaseMeetings, Constants.Refs.databaseChats).forEach { it.removeValue() }
        val server = WebServiceStandIn(0)
        server.start()
        WebServiceController.server = "http://127.0.0.1:${server.listeningPort}"
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(GenericFileProvider::class.java)
        return server
    }

    /** Picasso answers the pictures that match with the given load, as the network would, and the rest as before. */
    fun picasso(handles: (Uri) -> Boolean, load: () -> Bitmap) {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(object : RequestHandler() {
            override fun canHandleRequest(data: Request) = handles(data.uri)
            override fun load(request: Request, networkPolicy: Int) = Result(load(), Picasso.LoadedFrom.NETWORK)
        }).build())
    }

    /** Signs the app in with a session, as a stored one is loaded at the launch. */
    fun signIn(session: String) {
        UserController.setUserSession(RuntimeEnvironment.getApplication(), session)
        var done = false
        UserController.me(RuntimeEnvironment.getApplication(), object : Callback {
            override fun onSuccess(data: Any?) { done = true }
            override fun onFailure(data: Any?) { throw AssertionError(data) }
        })
        waitFor { done }
    }

    /** Lets the main thread run until the condition holds, as the app's answers arrive. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }

    /** A request to the stand-in as another device would send it; answers the status and JSON body. */
    fun call(method: String, action: String, form: Map<String, Any> = mapOf(), session: String? = null): Pair<Int, JSONObject> {
        val query = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        val get = method == "GET" || method == "DELETE"
        val connection = URL("${WebServiceController.server}/api/v3/$action" + if (get && query != "") "?$query" else "")
            .openConnection() as HttpURLConnection
        connection.requestMethod = method
        session?.let { connection.setRequestProperty("Authorization", "BEARER $it") }
        if (!get) {
            connection.doOutput = true
            connection.outputStream.use { it.write(query.toByteArray()) }
        }
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).use { it.readBytes() }
        return Pair(connection.responseCode, JSONObject(String(body).ifEmpty { "{}" }))
    }

    /** A complete user on the stand-in, as another device registers one; answers its id and session. */
    fun register(email: String, type: Int, name: String, latitude: Double = 39.57, longitude: Double = 2.65): Pair<Int, String> {
        val id = call("POST", "users/register", mapOf("email" to email, "password" to "secret")).second.getInt("id")
        val city = mapOf("[name]" to name + "ville", "[place_id]" to "$latitude,$longitude", "[latitude]" to latitude, "[longitude]" to longitude)
        call("POST", "users/edit", mapOf("registration" to id, "type" to type, "gender" to 1, "email" to email, "name" to name,
            "surname" to "Test", "postal_code" to "07001", "birthday" to "1990-01-01 00:00:00", "preferred_gender" to 3,
            "n_availability" to "0", "communications" to 0, "alternative_meeting_city" to false)
            + city.mapKeys { "meeting_city" + it.key } + city.mapKeys { "current_city" + it.key })
        return Pair(id, call("POST", "users/create_session", mapOf("email" to email, "password" to "secret", "device" to "test")).second.getString("session"))
    }

    /** The messages in a chat room of the database, as a listener hears them. */
    fun room(id: Int): List<Map<*, *>> {
        val found = mutableListOf<Map<*, *>>()
        val ref = Constants.Refs.databaseChats.child("room_$id")
        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) { found += snapshot.value as Map<*, *> }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addChildEventListener(listener)
        shadowOf(Looper.getMainLooper()).idle()
        ref.removeEventListener(listener)
        return found
    }
}
