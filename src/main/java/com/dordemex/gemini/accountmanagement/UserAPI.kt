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

    private companion object {
        const val UNEXPECTED = "Unexpected response from the server"
    }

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
        enqueue(service.fetchDeviceList(token)) { body, error ->
            val devices = body?.devices
            if (devices != null) callback.onCallback(devices, true, null) else callback.onCallback(null, false, error ?: UNEXPECTED)
        }
    }

    fun deleteDeviceFromAccount(token: String, deviceSerialNumber: String, deviceId: String, callback: DeleteDeviceFromListCallback) {
        enqueue(service.deleteDevice(token, deviceSerialNumber, deviceId)) { _, error -> callback.onCallback(error == null, error ?: "") }
    }

    fun registerDevice(token: String, serialNumber: String, uid: String, nickname: String, callback: RegisterDeviceCallback) {
        enqueue(service.registerDeviceToAccount(token, serialNumber, uid, nickname)) { _, error -> callback.onCallback(error == null, error) }
    }

    fun createAccountEditCode(token: String, code: String, callback: AccountEditCodeCallback) {
        enqueue(service.createEditAccountCode(token, code)) { _, error -> callback.onCallback(error == null, error ?: "") }
    }

    fun fetchStatisticsForDevice(token: String, serialNumber: String, uid: String, callback: FetchStatisticsCallback) {
        enqueue(service.fetchStatistics(token, serialNumber, uid)) { body, error ->
            if (body != null) callback.onCallback(body, true, null) else callback.onCallback(null, false, error ?: UNEXPECTED)
        }
    }

    fun updateWifiProvisioned(token: String, serialNumber: String, appVersion: String, platform: String, callback: WifiProvisionedCallback) {
        enqueue(service.wifiProvisioned(token, serialNumber, appVersion, platform)) { _, error -> callback.onCallback(error == null, error) }
    }

    /**
     * The callback's first argument is the broker URL from the response's "url", or "" when the
     * call fails.
     */
    fun getURLForAWSConnection(requestType: String, serialNumber: String, token: String, callback: ConnectionURLCallback) {
        enqueue(service.connectToAWS(requestType, serialNumber, token)) { body, error ->
            val url = body?.get("url")
            if (url != null && url.isJsonPrimitive) callback.onCallback(url.asString, true, "") else callback.onCallback("", false, error ?: UNEXPECTED)
        }
    }

    /**
     * Enqueues [call]; [answer] gets the body of a successful response with a null error, or a
     * null body with the error text of a failed one.
     */
    private fun <T> enqueue(call: Call<T>, answer: (body: T?, error: String?) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) answer(response.body(), null) else answer(null, errorText(response))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                answer(null, t.message ?: t.toString())
            }
        })
    }

    /**
     * The "error" text of an error body such as {"error": "Unknown device"}. Without one it falls
     * back to the HTTP status, e.g. "HTTP 500".
     */
    private fun errorText(response: Response<*>): String {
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
}
