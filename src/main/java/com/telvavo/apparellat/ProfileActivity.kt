/*
 * Shows a user's profile: the signed-in user's own when no "user" extra is passed, or another user
 * decoded from JSON in that extra. The user is resolved once in onCreate and kept in the user
 * field, which the menu, onResume and showProfileData each compare with UserController.user to
 * choose own-profile behaviour. Own profiles get an edit menu item and the account buttons
 * (resources, logout, about). Views are refilled on every onResume, and visits to other profiles
 * are logged to Firebase Analytics.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : BaseActivity() {

    // Null until initController runs; stays null if the extra is present but holds a null string.
    var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)
        setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close_icon)

        initController()
    }

    // Sets up the unsubscribe link before resolving which user to show.
    private fun initController() {
        val unsubscribeText: String = getString(R.string.unsubscribe_text)
        val unsubscribeLinkString: String = getString(R.string.unsubscribe_email)
        // The clickable span covers the first place the address string appears inside the full
        // unsubscribe text.
        val startIndexOfLink: Int = unsubscribeText.indexOf(unsubscribeLinkString)
        val endIndexOfLink: Int = startIndexOfLink + unsubscribeLinkString.length
        val spannableString: Spannable = Spannable.Factory.getInstance().newSpannable(unsubscribeText)
        val clickableSpan: ClickableSpan = object:ClickableSpan(){
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW)
                // The unsubscribe_email string is the recipient.
                intent.data = Uri.parse("mailto:$unsubscribeLinkString")
                startActivity(intent)
            }
        }
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either end.
        spannableString.setSpan(clickableSpan, startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.unsubscribeTextView.text = spannableString
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        this.unsubscribeTextView.movementMethod = LinkMovementMethod.getInstance()

        // The extra carries a User serialised as JSON, which Gson turns back into a User object.
        if (intent.hasExtra("user")){
            val userJson: String? = this.intent.getStringExtra("user")
            if (userJson != null){
                this.user = Gson().fromJson<User>(userJson,
                    User::class.java
                )
            }
        }else{
            this.user = UserController.user
        }
        // Another user's profile: hide the account actions
        if (this.user != UserController.user){
            this.buttonsWrapperLayout.visibility = View.GONE
        }
    }

    // Runs after onCreate has set user, so only the own profile gets the edit item; returning true
    // still shows the action bar menu.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (this.user == UserController.user) {
            menuInflater.inflate(R.menu.edit_menu, menu)
        }
        return true
    }


    // The edit item starts the editor but is not marked handled, so it still goes on to the
    // superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_edit -> {
                startActivity(Intent(this, EditProfileActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Runs after onCreate and again on returning from EditProfileActivity, so the shown data is
    // redrawn each time.
    override fun onResume() {
        super.onResume()
        // When the user field is equal to the signed-in user, it is pointed at the controller's
        // current object before redrawing.
        if (this.user == UserController.user) {
            this.user = UserController.user
        }
        showProfileData()
    }

    // Fills the profile views from user, returning early if a required field is missing.
    private fun showProfileData() {

        // Log the visit when viewing someone else's profile
        if (this.user?.id != UserController.user?.id) {
            // The event is only logged when the signed-in user's name and id and the visited
            // user's id are all non-null.
            UserController.user?.fullname?.let { selfFullname ->
                UserController.user?.id?.let { selfId ->
                    this.user?.id?.let { visitedUserId ->
                        FirebaseController.log(
                            FirebaseAnalytics.getInstance(this), "veure_fitxa", listOf(
                                Pair("id_usuari", selfId.toString()),
                                Pair("id_usuari_vist", visitedUserId.toString()),
                                Pair("usuari", selfFullname),
                                Pair("usuari_vist", this.user!!.fullname)
                            )
                        )
                    }
                }
            }
        }

        // If any of these fields is null, the method returns and the views keep whatever they
        // showed before.
        if (this.user?.name == null || this.user?.surname == null || this.user?.currentCity == null || this.user?.preferredGender == null || this.user?.availability() == null){
            return
        }

        this.user?.photoUrl?.let {
            Picasso.get()
                .load("${WebServiceController.server}//$it")
                .placeholder(R.drawable.avatar_selection_background)
                .into(this.photoImageView)
        }
        // trim drops the joining space when a part is empty, e.g. name "Ana" and surname "" give
        // "Ana".
        this.nameTextView.text = "${this.user!!.name!!} ${this.user!!.surname!!}".trim()
        this.cityTextView.text = this.user!!.currentCity!!.name!!

        if (this.user?.observations != null && this.user?.observations != "") {
            this.observationsTextView.text = this.user!!.observations!!
            this.observationsTextView.visibility = View.VISIBLE
        }else{
            this.observationsTextView.visibility = View.GONE
        }

        // preferredGender is 1-based
        val genderDefinitions: List<Int> =
            listOf(R.string.only_men, R.string.only_women, R.string.both_men_and_women)
        // Only values 1 to 3 map to a label; e.g. 2 selects index 1, only_women, and anything else
        // clears the text.
        if(this.user!!.preferredGender!! < 1 || this.user!!.preferredGender!! > 3){
            this.preferredGenderTextView.text = ""
        }else{
            this.preferredGenderTextView.text = getString(genderDefinitions[this.user!!.preferredGender!! - 1])
        }

        // "0" marks working days, "1" marks weekends
        if (this.user?.availability() != null){
            // Both markers give all_week, one marker gives its own label, and neither leaves the
            // previous text unchanged.
            if (this.user!!.availability()!!.contains("0") && this.user!!.availability()!!.contains("1")){
                this.scheduleTextView.text = getString(R.string.all_week)
            }
            else if (this.user!!.availability()!!.contains("0")){
                this.scheduleTextView.text = getString(R.string.working_days)
            } else if (this.user!!.availability()!!.contains("1")){
                this.scheduleTextView.text = getString(R.string.weekends)
            }
        }else{
            this.scheduleTextView.text = ""
        }
    }

    fun showResources(view: View){
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partners.example/recursos"))
        startActivity(browserIntent)
    }


    // Asks for confirmation first; the negative action does nothing and just closes the dialog.
    fun logout(view: View) {
        showMessage(
            R.string.wanna_logout_,
            positiveAction = {dialog, which ->
                UserController.logout(this@ProfileActivity)
                val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
                this@ProfileActivity.startActivity(intent)
                this@ProfileActivity.finishAffinity()
            },
            negativeAction = {dialog, which ->  }
        )
    }

    fun goToAbout(view: View) {
        startActivity(Intent(this, AboutActivity::class.java))
    }



}
