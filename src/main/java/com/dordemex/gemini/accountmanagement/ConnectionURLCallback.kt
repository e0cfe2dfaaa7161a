/*
 * Callback that delivers a URL string, a success flag and an error.
 */
package com.dordemex.gemini.accountmanagement

interface ConnectionURLCallback {
    fun onCallback(url:String, success:Boolean, error:String)
}
