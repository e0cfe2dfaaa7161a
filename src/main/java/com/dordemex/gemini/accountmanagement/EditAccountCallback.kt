/*
 * Reports the outcome of an account edit as a success flag and error text.
 */
package com.dordemex.gemini.accountmanagement

interface EditAccountCallback {

    fun onCallback(
        success: Boolean,
        error: String)
}
