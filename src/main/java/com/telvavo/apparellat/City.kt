/*
 * Holds a city read from an optional JSON object, with a display string and a field-by-field copy.
 */
package com.telvavo.apparellat

import org.json.JSONObject

class City(json: JSONObject? = null) {

    var id: Int? = null
    var name: String? = null
    var fullname: String? = null
    var placeId: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    init {
        // Without JSON, every field stays null, which is how clone starts its empty copy.
        if (json != null)
        {
            id = json.optIntOrNull("id")
            name = json.optStringOrNull("name")
            placeId = json.optStringOrNull("place_id")
            latitude = json.optDoubleOrNull("latitude")
            longitude = json.optDoubleOrNull("longitude")
        }
    }


    override fun toString(): String {
        val text = this.name ?: ""
        // For example, name "Lyon" with fullname "Lyon, France" gives "Lyon (Lyon, France)". A
        // null or empty name gives "" even when fullname is set.
        return if (this.fullname != null && text != "")
            "$text (${this.fullname})"
        else
            text
    }


    public fun clone(): City {
        // Every field is an immutable value, so copying the references gives an independent City
        // whose changes do not touch the original.
        val city = City()
        city.id = this.id
        city.name = this.name
        city.fullname = this.fullname
        city.placeId = this.placeId
        city.latitude = this.latitude
        city.longitude = this.longitude
        return city
    }
}
