// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/** Handed to AuthenticationHandler.getAuthenticationDetails; continueTask() signs in with the details set. */
public abstract class AuthenticationContinuation {
    protected AuthenticationDetails details;

    public void setAuthenticationDetails(AuthenticationDetails details) {
        this.details = details;
    }

    public abstract void continueTask();
}
