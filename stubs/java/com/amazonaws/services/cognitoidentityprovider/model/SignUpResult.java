// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.services.cognitoidentityprovider.model;

public class SignUpResult {
    private final Boolean userConfirmed;

    public SignUpResult(Boolean userConfirmed) {
        this.userConfirmed = userConfirmed;
    }

    public Boolean isUserConfirmed() {
        return userConfirmed;
    }
}
