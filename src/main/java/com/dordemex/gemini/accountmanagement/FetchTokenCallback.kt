/*
 * Callback delivering a fetched token with a success flag and error.
 */
package com.dordemex.gemini.accountmanagement

interface FetchTokenCallback {
    fun onCallback(token: String?, success: Boolean, error: String?)
}
