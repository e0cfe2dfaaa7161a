/*
 * Callback reporting a forgot-password result as success flag plus error.
 */
package com.dordemex.gemini.accountmanagement

interface ForgotPasswordCallback {
    fun onCallback(
        success: Boolean,
        error: String?
    )
}
