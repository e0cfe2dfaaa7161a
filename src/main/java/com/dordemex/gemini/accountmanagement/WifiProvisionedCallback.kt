/*
 * Receives a Wi-Fi provisioning result: a success flag plus nullable error text.
 */
package com.dordemex.gemini.accountmanagement

interface WifiProvisionedCallback {
    fun onCallback(success: Boolean, error: String?)
}
