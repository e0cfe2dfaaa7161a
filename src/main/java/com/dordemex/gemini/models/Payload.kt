/*
 * Holds one device status payload that Gson maps by key name, with the annotations placed on the
 * backing fields. Most values are nullable and stay null when their key is absent. Only flag and
 * time are non-null with defaults, so they keep those defaults when the JSON leaves them out.
 */
package com.dordemex.gemini.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Payload : Serializable {

    @field:SerializedName("batch") var batch: String? = null

    @field:SerializedName("ble") var ble: Int? = null

    @field:SerializedName("cal810") var cal810: Int? = null

    @field:SerializedName("cal980") var cal980: Int? = null

    @field:SerializedName("df_button") var df_button: Int? = null

    @field:SerializedName("df_data") var df_data: String? = null

    @field:SerializedName("display_data") var display_data: String? = null
    /**
     * Defaults to false, so a missing key reads as false rather than unknown.
     */
    @field:SerializedName("flag") var flag: Boolean = false

    @field:SerializedName("fw_up") var fw_up: String? = null

    @field:SerializedName("fw_ver") var fw_ver: String? = null

    @field:SerializedName("geo_lat") var geo_lat: String? = null

    @field:SerializedName("geo_lng") var geo_lng: String? = null

    @field:SerializedName("I") var i: Int? = null

    @field:SerializedName("life810") var life810: Int? = null

    @field:SerializedName("life980") var life980: Int? = null

    @field:SerializedName("serial_num") var serial_num: String? = null

    /**
     * Set to the current date when the object is built, and kept unless the JSON supplies a time
     * for Gson to parse.
     */
    @field:SerializedName("time") var time: Date = Date()

    @field:SerializedName("update_status") var update_status: Int? = null

    @field:SerializedName("updating") var updating: Int? = null

    @field:SerializedName("V") var v: Int? = null

    @field:SerializedName("wifi") var wifi: Int? = null

}
