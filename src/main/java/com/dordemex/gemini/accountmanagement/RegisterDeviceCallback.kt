/*
 * Receives a device registration result: a success flag plus nullable error text.
 */
package com.dordemex.gemini.accountmanagement

interface RegisterDeviceCallback {
    fun onCallback(success: Boolean, error: String?)
}
