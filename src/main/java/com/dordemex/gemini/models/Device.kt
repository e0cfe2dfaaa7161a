/*
 * Holds one device record that Gson fills from JSON keys mixing capitalized and snake_case names.
 * Every property is nullable and starts null, so a key missing from the response leaves its
 * property null. Serializable lets the object go through Java serialization.
 */
package com.dordemex.gemini.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Device : Serializable {
    @SerializedName("Batch")
    var batch: String? = null

    @SerializedName("geo_city")
    var geo_city: String? = null

    @SerializedName("geo_country")
    var geo_country: String? = null

    @SerializedName("geo_state")
    var geo_state: String? = null

    @SerializedName("isOnline")
    var isOnline: Boolean? = null

    @SerializedName("Kit")
    var kit: String? = null

    @SerializedName("Nickname")
    var nickname: String? = null

    @SerializedName("Product")
    var product: String? = null

    @SerializedName("RegisteredDate")
    var registeredDate: String? = null

    @SerializedName("SerialNumber")
    var serialNumber: String? = null

    @SerializedName("shipment_date")
    var shipment_date: String? = null

    @SerializedName("UID")
    var uID: String? = null

    /**
     * Read as a JSON number, unlike the date fields, which stay raw strings.
     */
    @SerializedName("WarrantyLength")
    var warrantyLength: Int? = null

    @SerializedName("WarrantyStartDate")
    var warrantyStartDate: String? = null
}
