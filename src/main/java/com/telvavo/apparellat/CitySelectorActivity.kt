/*
 * Each edit in the search field is trimmed and sent to the geocoder for at most 10 matches. show
 * turns the addresses into City items and replaces the list's contents on the UI thread. geocoder
 * and adapter are created in onCreate before the text watcher is attached, and search and show
 * depend on both. A tapped row finishes with RESULT_OK and that City as JSON. Up hides the
 * keyboard and finishes with RESULT_CANCELED.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView

import com.google.gson.Gson

import java.io.IOException

/**
 * Looks cities up with the device's geocoder as the user types; the tapped one goes back as Gson
 * JSON under "city".
 */
class CitySelectorActivity : BaseActivity() {

    var geocoder: Geocoder? = null
    /**
     * ArrayAdapter renders each City row with its toString.
     */
    var adapter: ArrayAdapter<City>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_selector)
        title = getString(R.string.select_city)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        geocoder = Geocoder(this)
        // The list must be mutable, because show calls clear and addAll on it. An immutable list
        // such as listOf() would throw on those calls.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf<City>())
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        // position indexes the adapter's current items, so getItem returns the City that the
        // tapped row shows.
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("city", Gson().toJson(adapter?.getItem(position))))
            finish()
        }

        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // afterTextChanged fires on every edit, so each keystroke starts a new lookup.
                search(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun search(text: String) {
        // Text that trims to nothing, such as "   ", clears the list without calling the geocoder.
        if (text == "") {
            show(listOf())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, the listener form delivers results through a callback, and show
            // is posted to the UI thread because it changes the adapter.
            geocoder?.getFromLocationName(text, 10) { addresses -> runOnUiThread { show(addresses) } }
        } else {
            // Below API 33 only the blocking call exists, so it runs on a new thread to keep the
            // UI thread free.
            Thread {
                val addresses = try {
                    @Suppress("DEPRECATION")
                    geocoder?.getFromLocationName(text, 10)
                } catch (e: IOException) {
                    // An IOException, like a null result, ends as an empty list.
                    null
                }
                runOnUiThread { show(addresses ?: listOf()) }
            }.start()
        }
    }

    private fun show(addresses: List<Address>) {
        adapter?.clear()
        adapter?.addAll(addresses.map {
            City().apply {
                // locality is preferred. For example, an address with no locality but a
                // featureName takes the featureName.
                name = it.locality ?: it.featureName
                // An adminArea "A" and a countryName "B" give "A, B", one of them alone gives just
                // that one, and neither gives "", which ifEmpty turns into null.
                fullname = listOfNotNull(it.adminArea, it.countryName).joinToString(", ").ifEmpty { null }
                latitude = it.latitude
                longitude = it.longitude
                // The geocoder gives no place id, so the place's name and position make its key.
                placeId = "$name@$latitude,$longitude"
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                hideKeyboard()
                setResult(RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
