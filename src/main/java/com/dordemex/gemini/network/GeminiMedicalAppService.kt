package com.dordemex.gemini.network

import com.dordemex.gemini.accountmanagement.UserAPI
import com.dordemex.gemini.models.Statistics
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * A null argument drops its header, query or form field from the request instead of sending it
 * empty, so a null token sends no Authorization header at all.
 */
interface GeminiMedicalAppService {

    // Create the user account
    @FormUrlEncoded
    @POST("register.php")
    fun createAccount(
        @Field("email") email: String, @Field("password") password: String
    ): Call<JsonObject>

    // Logs in the user with their credentials.
    @FormUrlEncoded
    @POST("login.php")
    fun loginUser(
        @Field("email") email: String, @Field("password") password: String
    ): Call<JsonObject>

    // Call for Forgot Password, the user enters their email address.
    @FormUrlEncoded
    @Headers("String: \"\"") // Used to change the header for this particular call
    @POST("forgot.php")
    fun forgotPassword(@Field("email") email: String): Call<JsonObject>

    // Call for editAccount, called when the user wants to change their first and last name.
    @FormUrlEncoded
    @Headers("String: \"\"") // Used to change the header for this particular call
    @POST("edit_account.php")
    fun editAccount(
        @Field("LoginID") objid: String?,
        @Field("token") token: String?,
        @Field("FirstName") firstName: String?,
        @Field("LastName") lastName: String?
    ): Call<JsonObject>

    // Requests deletion of the user's account.
    @GET("send-account-deletion-request")
    fun sendAccountDeletionRequest(@Header("Authorization") token: String): Call<JsonObject?>

    // Verifies the confirmation code for an account change.
    @GET("verify-change")
    fun createEditAccountCode(
        @Header("Authorization") token: String, @Query("ConfirmationCode") code: String
    ): Call<JsonObject?>

    // Call for Statistics
    @GET("statistics")
    fun fetchStatistics(
        @Header("Authorization") token: String,
        @Query("SerialNumber") serialNumber: String,
        @Query("UID") uid: String
    ): Call<Statistics?>

    // Call for fetchDeviceList (get list of devices for user)
    @GET("device-list")
    fun fetchDeviceList(@Header("Authorization") token: String?): Call<UserAPI.DeviceListResponse?>

    // Register the device with the account.
    @GET("register-device")
    fun registerDeviceToAccount(
        @Header("Authorization") token: String,
        @Query("SerialNumber") serialNumber: String,
        @Query("UID") uid: String,
        @Query("Nickname") nickname: String
    ): Call<JsonObject?>

    // Edit the nickname of the device.
    @GET("edit-device")
    fun editDevice(
        @Header("Authorization") token: String,
        @Query("SerialNumber") serialNumber: String,
        @Query("UID") uid: String,
        @Query("Nickname") nickname: String
    ): Call<JsonObject?>

    // Delete Device from the account
    @GET("delete-device")
    fun deleteDevice(
        @Header("Authorization") token: String,
        @Query("SerialNumber") serialNumber: String,
        @Query("UID") uid: String): Call<JsonObject?>

    // Marks the device as connected to the user's wifi network.
    @GET("set-wifi-provisioned-for-device")
    fun wifiProvisioned(@Header("Authorization") token: String,
                        @Query("SerialNumber") serialNumber: String,
                        @Query("AppVersion") version: String,
                        @Query("AppPlatform") platform: String): Call<JsonObject?>

    // Sends the warranty purchased email.
    @GET("send-warranty-purchased-email")
    fun sendWarrantyPurchasedEmailCall(@Header("Authorization") token: String): Call<JsonObject?>

    // Submits a warranty purchase with the payment method nonce.
    @GET("process-card")
    fun submitPurchase(
        @Header("Authorization") token: String?,
        @Query("paymentMethodNonce") nonce: String?,
        @Query("WarrantyAmount") amount: Any?,
        @Query("WarrantyLength") length: Any?,
        @Query("UID") uid: String?,
        @Query("SerialNumber") serialNumber: String?
    ): Call<UserAPI.DeviceListResponse?>

    // Creates the Stripe payment intent.
    @GET("create-payment-intent")
    fun completeStripePaymentCall(
        @Header("Authorization") token: String,
        @Query("WarrantyID") warrantyID: String,
        @Query("SerialNumber") serialNumber: String,
        @Query("PaymentMethod") paymentMethodID: String
    ): Call<JsonObject?>

    // Creates the Stripe payment intent in test mode.
    @GET("create-payment-intent-test")
    fun completeStripePaymentCallTest(
        @Header("Authorization") token: String?,
        @Query("WarrantyID") warrantyID: String?,
        @Query("SerialNumber") serialNumber: String?,
        @Query("PaymentMethod") paymentMethodID: String?
    ): Call<JsonObject?>

    // Requests an AWS connection URL for the device.
    @GET("request-url?")
    fun connectToAWS(@Query("RequestType") requestType: String,
                     @Query("SerialNumber") serialNumber: String,
                     @Header("Authorization") token: String): Call<JsonObject?>
}
