/*
 * Lets the user choose a city and a maximum distance and hands them back to the activity that
 * started it. Both values can be pre-filled from "city" (a Gson JSON string) and "maxDistance"
 * launch extras, and the city field otherwise shows the user's meeting city. A new city arrives
 * from CitySelectorActivity under request code 1888, and the seek bar sets the distance. The
 * search action returns RESULT_OK with only the values that are set, while the close icon returns
 * RESULT_CANCELED.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_search_filters.*

class SearchFiltersActivity : BaseActivity() {
    // Step size and minimum distance at once, so seek bar progress 0 means 5 km.
    private val distanceSliderInterval = 5
    private var city: City? = null
    // Stays null until an extra or the slider sets it, and while null no "maxDistance" extra is
    // returned.
    private var maxDistance: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_filters)
        title = getString(R.string.search_filters)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close_icon);

        // Only the text is filled here; city stays null, so no "city" extra is returned unless one
        // is passed in or picked.
        cityEditText.setText(UserController.user?.meetingCity?.name)

        if (intent.hasExtra("city")){
            intent.getStringExtra("city")?.let {
                city = Gson().fromJson(it, City::class.java)
                cityEditText.setText(city?.name)
            }
        }

        if (intent.hasExtra("maxDistance")){
            maxDistance = intent.getIntExtra("maxDistance", distanceSliderInterval)

            distanceTextView.text = "%d km".format(maxDistance)
            // Reverses the offset used in onProgressChanged: a maxDistance of 25 sets progress 20.
            // The listener is attached only afterwards, so this does not call it.
            distanceSeekBar.progress = maxDistance!! - distanceSliderInterval
        }

        distanceSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, i: Int, fromUser: Boolean) {
                // Snap the distance to steps of distanceSliderInterval
                val progress = i / distanceSliderInterval * distanceSliderInterval
                // Integer division truncates before the offset is added: i = 23 gives 23 / 5 = 4,
                // then 20, then maxDistance 25.
                maxDistance = progress + distanceSliderInterval

                distanceTextView.text = "%d km".format(maxDistance)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        UserController.user?.fullname?.let { fullname -> UserController.user?.id?.let { id ->
            FirebaseController.log(firebaseAnalytics, "obrir_cercador", listOf(
                Pair("id_usuari", id.toString()),
                Pair("usuari", fullname),
            ))
        } }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1888 is the request code used in goToCitySelector.
        if(requestCode == 1888){
            if(data != null && data.hasExtra("city")){

                data.getStringExtra("city")?.let {
                    city = Gson().fromJson(it, City::class.java)

                    cityEditText.setText(city?.name)
                }
            }else{
                // A result with no data or no "city" extra clears the chosen city and shows the
                // meeting city name again.
                city = null
                cityEditText.setText(UserController.user?.meetingCity?.name)
            }
        }
    }

    fun goToCitySelector(view: View){
        val intent = Intent(this, CitySelectorActivity::class.java)
        startActivityForResult(intent, 1888);
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            android.R.id.home -> {
                hideKeyboard()
                setResult(RESULT_CANCELED)
                finish()
                return true
            }
            // The extras use the same keys onCreate reads, so a result can be passed back as the
            // launch extras.
            R.id.action_search -> {

                val returnIntent = Intent()

                city?.let{
                    returnIntent.putExtra("city", Gson().toJson(city))
                }

                maxDistance?.let {
                    returnIntent.putExtra("maxDistance", it)
                }

                setResult(RESULT_OK, returnIntent)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // After the search branch, control also falls through to the superclass call.
        return super.onOptionsItemSelected(item)
    }
}
