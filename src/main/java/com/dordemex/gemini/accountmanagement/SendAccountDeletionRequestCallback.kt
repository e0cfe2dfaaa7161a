/*
 * Receives an account deletion request result: a success flag plus nullable error text.
 */
package com.dordemex.gemini.accountmanagement

interface SendAccountDeletionRequestCallback {
    fun onCallback(success: Boolean, error: String?)
}
