/*
 * Shows a match result: the match arrives as JSON in the "match" extra, is parsed in onCreate,
 * then fills the photos and headline in initController and is handed to MatchController. Button
 * handlers open a chat for the match, share a text naming the signed-in user, or close, and a
 * cancelled chat also closes this screen.
 */
package com.telvavo.apparellat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.squareup.picasso.Picasso

class MatchCreatedActivity : BaseActivity() {

    var match: Match? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_match_created)

        // Without the extra, match stays null, so there is no other-user photo, the headline has
        // no match part and nothing is passed to MatchController.
        if (intent.hasExtra("match")) {
            intent.getStringExtra("match")?.let {
                match = Gson().fromJson(it, Match::class.java)
            }
        }

        initController()
        match?.let { MatchController.add(this, it) }
    }

    fun initController() {
        val user = match?.user
        var text = user?.let {
            it.photoUrl?.let { photoUrl ->
                Picasso.get().load("${WebServiceController.server}//$photoUrl")
                    .resize(98.toPx(), 98.toPx())
                    .transform(CircleTransform(2.toPx()))
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.otherUserPhotoImageView))
            }

            // Name and surname are trimmed after joining, so an empty surname gives "Ana" rather
            // than "Ana ".
            getString(R.string.you_have_matched_with_x).format("${it.name} ${it.surname}".trim())
        } ?: ""

        UserController.user?.let {
            it.photoUrl?.let { photoUrl ->
                Picasso.get().load("${WebServiceController.server}//$photoUrl")
                    .resize(98.toPx(), 98.toPx())
                    .transform(CircleTransform(2.toPx()))
                    .centerCrop()
                    .into(findViewById<ImageView>(R.id.photoImageView))
            }

            // The signed-in user's type picks the role phrase: type 1 appends to_learn, any other
            // type appends to_teach.
            text = "$text ${
                getString(
                    when (it.type) {
                        1 -> R.string.to_learn
                        else -> R.string.to_teach
                    }
                )
            }"
        }

        findViewById<TextView>(R.id.matchTextView).text = text
    }

    fun sendMessage(view: View) {
        match?.let {
            startActivityForResult(
                Intent(this, ChatActivity::class.java).apply {
                    // 1893 is the request code that onActivityResult checks.
                    putExtra("match_id", it.id)
                },
                1893
            )
        }
    }

    fun close(view: View) {
        finish()
    }

    fun share(view: View) {
        val name = UserController.user?.name
        val surname = UserController.user?.surname

        // Sharing needs both names, so otherwise the tap does nothing.
        if (name == null || surname == null) {
            return
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "${getString(R.string.match_share).format("$name $surname".trim())}\r\nhttp://share.example/app"
            )
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        }

        startActivity(Intent.createChooser(intent, null))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a cancelled result from that chat closes this screen; any other result leaves it
        // open.
        if (requestCode == 1893 && resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }
}
