/*
 * Holds the statistics response that Gson fills with per-mode entries and procedure entries. Each
 * list stays null when its key is missing. The nested types are inner classes, so each instance
 * belongs to an enclosing Statistics.
 */
package com.dordemex.gemini.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class Statistics : Serializable {
    @SerializedName("Modes")
    var modes: ArrayList<Mode>? = null

    @SerializedName("Procedures")
    var procedures: ArrayList<Procedure>? = null

    inner class Mode {
        @SerializedName("Mode_810")
        var mode_810: String? = null

        @SerializedName("Mode_980")
        var mode_980: String? = null

        @SerializedName("Mode_Dual")
        var mode_dual: String? = null
    }

    inner class Procedure {
        @SerializedName("CategoryID")
        var categoryId: String? = null

        /**
         * Kept as text, so callers must convert it before doing arithmetic.
         */
        @SerializedName("count")
        var count: String? = null

        @SerializedName("Name")
        var name: String? = null

        @SerializedName("OBJID")
        var objid: String? = null
    }
}
