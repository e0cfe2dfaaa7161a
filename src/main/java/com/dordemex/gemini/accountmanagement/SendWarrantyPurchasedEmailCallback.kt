/*
 * Receives the warranty-purchased email result: a success flag plus nullable error text.
 */
package com.dordemex.gemini.accountmanagement

interface SendWarrantyPurchasedEmailCallback {
    fun onCallback(success: Boolean, error: String?)
}
