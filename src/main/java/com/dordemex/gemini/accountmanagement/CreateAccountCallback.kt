/*
 * Callback that delivers a Gson JsonObject of user data, a success flag and an error string.
 */
package com.dordemex.gemini.accountmanagement

import com.google.gson.JsonObject

interface CreateAccountCallback {
    fun onCallback(userDict:JsonObject, success:Boolean, error:String)
}
