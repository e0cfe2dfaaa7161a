/*
 * Callback that reports success with an error string that may be null.
 */
package com.dordemex.gemini.accountmanagement

interface BuyWarrantyCallback {
    fun onCallback(success:Boolean, error:String?)
}
