// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import java.util.HashMap;
import java.util.Map;

/** Name/value attributes of a user (email, given_name, custom:..., ...). */
public class CognitoUserAttributes {
    private final Map<String, String> attributes = new HashMap<>();

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
