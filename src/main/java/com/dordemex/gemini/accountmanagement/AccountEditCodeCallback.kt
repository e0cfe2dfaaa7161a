/*
 * Callback that reports success or failure with an error string.
 */
package com.dordemex.gemini.accountmanagement

interface AccountEditCodeCallback {
    fun onCallback(success:Boolean, error:String)
}
