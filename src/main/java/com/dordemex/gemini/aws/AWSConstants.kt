/*
 * Holds fixed settings for connecting to AWS IoT through Cognito in the US West 2 region, and the
 * subject fields for a certificate signing request. Its one mutable value, mqttStatus, starts as
 * "Disconnected" and is shared by every reader in the process.
 */
package com.dordemex.gemini.aws

import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions

object AWSConstants {
    val AWSRegion = Region.getRegion(Regions.US_WEST_2)
    val CognitoIdentityPoolId = "YOUR_COGNITO_IDENTITY_POOL_ID"
    val IOT_ENDPOINT = "http://your-iot-endpoint-ats.iot.us-west-2.amazonaws.com"
    val PolicyName = "Gemini2MobileAppIotPolicy"

    val CertificateSigningRequestCountryName = "USA"
    val userPoolID = "YOUR_USER_POOL_ID"
    val appClientID = "YOUR_APP_CLIENT_ID"

    val CertificateSigningRequestCommonName = "Gemini 2 Mobile App"
    val CertificateSigningRequestOrganizationName = "Example Company"
    val CertificateSigningRequestOrganizationalUnitName = "Example Org Unit"

    val AWSIoTDataManagerSTR = "MyIotDataManager"

    var mqttStatus = "Disconnected"

}
