/*
 * Callback delivering a device list fetch result, success flag and error.
 */
package com.dordemex.gemini.accountmanagement

import com.dordemex.gemini.models.Device

import java.util.ArrayList

interface FetchDeviceListCallback {
    fun onCallback(devices: ArrayList<Device>?, success: Boolean, error: String?)
}
