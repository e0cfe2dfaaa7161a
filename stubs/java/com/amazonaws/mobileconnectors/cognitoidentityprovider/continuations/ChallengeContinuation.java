// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

/** Only used as a type in handler signatures. */
public class ChallengeContinuation {
}
