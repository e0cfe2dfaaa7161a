// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import static com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.error;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.State;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool.UserRecord;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.*;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.*;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;

import java.util.ArrayList;
import java.util.Map;

/** A user of the pool, by id (null for "nobody"). Each call reads and writes the pool's stored state. */
public class CognitoUser {
    private final CognitoUserPool pool;
    private final String userId;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * onSuccess at once when this user holds the pool's unexpired session; otherwise
     * getAuthenticationDetails, whose continuation signs in with the details it is given.
     */
    public void getSessionInBackground(AuthenticationHandler handler) {
        State state = pool.load();
        // An expired session leads straight back to getAuthenticationDetails, because this stub
        // keeps no refresh token; the SDK first tries to renew the session with its refresh token.
        if (hasSession(state)) {
            // The session holds only an ID token. The SDK's session also carries access and
            // refresh tokens.
            CognitoUserSession session = new CognitoUserSession(new CognitoIdToken(state.token));
            pool.reply(null, () -> handler.onSuccess(session, null), handler::onFailure);
            return;
        }
        AuthenticationContinuation continuation = new AuthenticationContinuation() {
            @Override
            public void continueTask() {
                signIn(details, handler);
            }
        };
        pool.reply(null, () -> handler.getAuthenticationDetails(continuation, userId), handler::onFailure);
    }

    private void signIn(AuthenticationDetails details, AuthenticationHandler handler) {
        String id = details != null && details.getUserId() != null ? details.getUserId() : userId;
        State state = pool.load();
        UserRecord user = state.users.get(id);
        Exception error = null;
        if (user == null) {
            error = error("User does not exist.", "UserNotFoundException");
        } else if (details == null || !user.passwordHash.equals(CognitoUserPool.passwordHash(id, details.getPassword()))) {
            error = error("Incorrect username or password.", "NotAuthorizedException");
        } else if (!user.confirmed) {
            error = error("User is not confirmed.", "UserNotConfirmedException");
        } else {
            long now = System.currentTimeMillis() / 1000;
            state.currentUser = id;
            state.tokenExp = now + CognitoUserPool.SESSION_SECONDS;
            state.token = CognitoUserPool.idToken(state, id, user, now, state.tokenExp);
            pool.save(state);
        }
        CognitoUserSession session = new CognitoUserSession(new CognitoIdToken(state.token));
        pool.reply(error, () -> handler.onSuccess(session, null), handler::onFailure);
    }

    /** Forgets the session when this user holds it. */
    public void signOut() {
        State state = pool.load();
        if (userId != null && userId.equals(state.currentUser)) {
            state.currentUser = null;
            state.token = null;
            state.tokenExp = 0;
            pool.save(state);
        }
    }

    public void confirmSignUpInBackground(String code, boolean forcedAliasCreation, GenericHandler handler) {
        State state = pool.load();
        UserRecord user = state.users.get(userId);
        Exception error = user != null && user.confirmed
                ? error("User cannot be confirmed. Current status is CONFIRMED", "NotAuthorizedException")
                : useCode(user, code);
        if (user != null) {
            user.confirmed = user.confirmed || error == null;
            pool.save(state);
        }
        pool.reply(error, handler::onSuccess, handler::onFailure);
    }

    public void resendConfirmationCodeInBackground(VerificationHandler handler) {
        State state = pool.load();
        UserRecord user = state.users.get(userId);
        Exception error = user == null ? error("User does not exist.", "UserNotFoundException")
                : user.confirmed ? error("User is already confirmed.", "InvalidParameterException") : null;
        if (error == null) {
            CognitoUserPool.sendCode(user, "Sign-up", userId);
            pool.save(state);
        }
        // The delivery details passed to onSuccess are empty here, whereas the SDK reports where
        // and how the code was sent.
        pool.reply(error, () -> handler.onSuccess(new CognitoUserCodeDeliveryDetails()), handler::onFailure);
    }

    /** Logs a reset code and asks for it through getResetCode; confirmPasswordInBackground takes it. */
    public void forgotPasswordInBackground(ForgotPasswordHandler handler) {
        State state = pool.load();
        UserRecord user = state.users.get(userId);
        Exception error = resetRefused(user);
        if (error == null) {
            CognitoUserPool.sendCode(user, "Password reset", userId);
            pool.save(state);
        }
        // The continuation handed to getResetCode is empty, so the code and new password can only
        // come through confirmPasswordInBackground. The SDK's continuation takes them itself and
        // goes on with the reset.
        pool.reply(error, () -> handler.getResetCode(new ForgotPasswordContinuation()), handler::onFailure);
    }

    public void confirmPasswordInBackground(String code, String newPassword, ForgotPasswordHandler handler) {
        State state = pool.load();
        UserRecord user = state.users.get(userId);
        Exception error = resetRefused(user);
        if (error == null) {
            error = CognitoUserPool.checkPassword(newPassword);
        }
        if (error == null) {
            error = useCode(user, code);
            if (error == null) {
                user.passwordHash = CognitoUserPool.passwordHash(userId, newPassword);
            }
            pool.save(state);
        }
        pool.reply(error, handler::onSuccess, handler::onFailure);
    }

    /** Merges the attributes into the signed-in user's (a null value removes one). */
    public void updateAttributesInBackground(CognitoUserAttributes attributes, UpdateAttributesHandler handler) {
        State state = pool.load();
        boolean signedIn = hasSession(state);
        if (signedIn) {
            Map<String, String> stored = state.users.get(userId).attributes;
            for (Map.Entry<String, String> entry : attributes.getAttributes().entrySet()) {
                if (entry.getValue() == null) {
                    stored.remove(entry.getKey());
                } else {
                    stored.put(entry.getKey(), entry.getValue());
                }
            }
            pool.save(state);
        }
        pool.reply(signedIn ? null : notSignedIn(), () -> handler.onSuccess(new ArrayList<>()), handler::onFailure);
    }

    public void getDetailsInBackground(GetDetailsHandler handler) {
        State state = pool.load();
        boolean signedIn = hasSession(state);
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        if (signedIn) {
            attributes.getAttributes().putAll(state.users.get(userId).attributes);
        }
        pool.reply(signedIn ? null : notSignedIn(), () -> handler.onSuccess(new CognitoUserDetails(attributes)),
                handler::onFailure);
    }

    private boolean hasSession(State state) {
        return userId != null && userId.equals(state.currentUser) && state.users.containsKey(userId)
                && state.tokenExp > System.currentTimeMillis() / 1000;
    }

    private static Exception notSignedIn() {
        return error("User is not signed in.", "NotAuthorizedException");
    }

    /** Null when a password reset may go ahead for the user. */
    private static Exception resetRefused(UserRecord user) {
        return user == null ? error("User does not exist.", "UserNotFoundException")
                : user.confirmed ? null
                : error("Cannot reset password for the user as there is no registered/verified email",
                        "InvalidParameterException");
    }

    /**
     * Checks a sign-up or reset code: null when right (the code is then used up). A code that is
     * missing, older than a day or failed {@link CognitoUserPool#CODE_ATTEMPTS} times must be
     * requested again.
     */
    private static Exception useCode(UserRecord user, String code) {
        if (user == null) {
            return error("User does not exist.", "UserNotFoundException");
        }
        if (user.code == null || System.currentTimeMillis() - user.codeTime > CognitoUserPool.CODE_MILLIS) {
            user.code = null;
            return error("Invalid code provided, please request a code again.", "ExpiredCodeException");
        }
        if (!user.code.equals(code)) {
            if (++user.attempts >= CognitoUserPool.CODE_ATTEMPTS) {
                user.code = null;
            }
            return error("Invalid verification code provided, please try again.", "CodeMismatchException");
        }
        user.code = null;
        return null;
    }
}
