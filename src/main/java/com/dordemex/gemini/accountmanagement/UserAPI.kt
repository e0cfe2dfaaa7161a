package com.dordemex.gemini.accountmanagement

import android.os.Handler
import android.os.Looper
import com.dordemex.gemini.models.Device
import com.dordemex.gemini.models.Statistics
import com.dordemex.gemini.network.GeminiMedicalAppService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.ArrayList
import java.util.concurrent.Executor

/**
 * Calls the back end through GeminiMedicalAppService. The base URL comes from the system property
 * "gemini.api.url". Every callback runs on the main thread. A failed call (an HTTP error or no
 * connection) answers success = false with the server's {"error": ...} text or the exception's
 * message.
 */
class UserAPI {

    class DeviceListResponse {
        @SerializedName("devices")
        var devices: ArrayList<Device>? = null
    }

    private val mainThread = Handler(Looper.getMainLooper())

    private val service: GeminiMedicalAppService = Retrofit.Builder()
        .baseUrl(System.getProperty("gemini.api.url", "http://api.example.invalid/")!!)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor(Executor { mainThread.post(it) })
        .build()
        .create(GeminiMedicalAppService::class.java)

    fun getDevices(token: String, callback: FetchDeviceListCallback) {
        service.fetchDeviceList(token).enqueue(object : Callback<DeviceListResponse?> {
            override fun onResponse(call: Call<DeviceListResponse?>, response: Response<DeviceListResponse?>) {
                val devices = response.body()?.devices
                if (response.isSuccessful && devices != null) {
                    callback.onCallback(devices, true, null)
                } else {
                    callback.onCallback(null, false, errorText(response))
                }
            }

            override fun onFailure(call: Call<DeviceListResponse?>, t: Throwable) {
                callback.onCallback(null, false, failureText(t))
            }
        })
    }

    fun deleteDeviceFromAccount(token: String, deviceSerialNumber: String, deviceId: String, callback: DeleteDeviceFromListCallback) {
        service.deleteDevice(token, deviceSerialNumber, deviceId).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    callback.onCallback(true, "")
                } else {
                    callback.onCallback(false, errorText(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                callback.onCallback(false, failureText(t))
            }
        })
    }

    fun registerDevice(token: String, serialNumber: String, uid: String, nickname: String, callback: RegisterDeviceCallback) {
        service.registerDeviceToAccount(token, serialNumber, uid, nickname).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    callback.onCallback(true, null)
                } else {
                    callback.onCallback(false, errorText(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                callback.onCallback(false, failureText(t))
            }
        })
    }

    fun createAccountEditCode(token: String, code: String, callback: AccountEditCodeCallback) {
        service.createEditAccountCode(token, code).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    callback.onCallback(true, "")
                } else {
                    callback.onCallback(false, errorText(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                callback.onCallback(false, failureText(t))
            }
        })
    }

    fun fetchStatisticsForDevice(token: String, serialNumber: String, uid: String, callback: FetchStatisticsCallback) {
        service.fetchStatistics(token, serialNumber, uid).enqueue(object : Callback<Statistics?> {
            override fun onResponse(call: Call<Statistics?>, response: Response<Statistics?>) {
                val statistics = response.body()
                if (response.isSuccessful && statistics != null) {
                    callback.onCallback(statistics, true, null)
                } else {
                    callback.onCallback(null, false, errorText(response))
                }
            }

            override fun onFailure(call: Call<Statistics?>, t: Throwable) {
                callback.onCallback(null, false, failureText(t))
            }
        })
    }

    fun updateWifiProvisioned(token: String, serialNumber: String, appVersion: String, platform: String, callback: WifiProvisionedCallback) {
        service.wifiProvisioned(token, serialNumber, appVersion, platform).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    callback.onCallback(true, null)
                } else {
                    callback.onCallback(false, errorText(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                callback.onCallback(false, failureText(t))
            }
        })
    }

    /**
     * The callback's first argument is the broker URL from the response's "url", or "" when the
     * call fails.
     */
    fun getURLForAWSConnection(requestType: String, serialNumber: String, token: String, callback: ConnectionURLCallback) {
        service.connectToAWS(requestType, serialNumber, token).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                val url = response.body()?.get("url")
                if (response.isSuccessful && url != null && url.isJsonPrimitive) {
                    callback.onCallback(url.asString, true, "")
                } else {
                    callback.onCallback("", false, errorText(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                callback.onCallback("", false, failureText(t))
            }
        })
    }

    /**
     * The "error" text of an error body such as {"error": "Unknown device"}. Without one it falls
     * back to the HTTP status, e.g. "HTTP 500".
     */
    private fun errorText(response: Response<*>): String {
        if (response.isSuccessful) {
            return "Unexpected response from the server"
        }
        try {
            val body = response.errorBody()?.string()
            if (body != null) {
                val error = Gson().fromJson(body, JsonObject::class.java)?.get("error")
                if (error != null && error.isJsonPrimitive) {
                    return error.asString
                }
            }
        } catch (e: Exception) {
            // Not a JSON object: the status line below is used.
        }
        return ("HTTP " + response.code() + " " + response.message()).trim()
    }

    private fun failureText(t: Throwable): String {
        return t.message ?: t.toString()
    }
}
