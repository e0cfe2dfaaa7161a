/*
 * Reports whether removing a device from a list succeeded, with error text.
 */
package com.dordemex.gemini.accountmanagement

interface DeleteDeviceFromListCallback {

    fun onCallback(
        success: Boolean,
        error: String)
}
