// Stand-in for the AWS Cognito user pool (sign-in service), used under Robolectric; not the real SDK.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One user pool for the whole app, kept as JSON under the key "pool" of the private
 * SharedPreferences file "cognito_stand_in", so it survives activity restarts. Pool id, client id,
 * secret and region are ignored. The Context may be null (callers pass Fragment.context): the pool
 * then uses the running application (ActivityThread.currentApplication()), or else the application
 * context of the last non-null Context given.
 * Codes are "emailed" by writing them to the Android log under the tag {@link #LOG_TAG}, as
 * "Sign-up code for USER: 123456" or "Password reset code for USER: 123456".
 * Every handler is called later on the main thread.
 */
public class CognitoUserPool {
    public static final String LOG_TAG = "CognitoStandIn";
    static final long SESSION_SECONDS = 3600;
    static final long CODE_MILLIS = 24 * 3600 * 1000L;
    static final int CODE_ATTEMPTS = 3;
    private static final String STORE = "cognito_stand_in";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Context lastContext;

    private final Context context;
    private final String userPoolId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** What the pool stores. */
    static class State {
        Map<String, UserRecord> users = new HashMap<>();
        String currentUser;
        String token;
        long tokenExp;
        String secret;
    }

    static class UserRecord {
        String passwordHash;
        boolean confirmed;
        String code;
        long codeTime;
        int attempts;
        Map<String, String> attributes = new HashMap<>();
    }

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.context = appContext(context);
        this.userPoolId = userPoolId;
    }

    private static synchronized Context appContext(Context given) {
        if (given != null) {
            lastContext = given.getApplicationContext() != null ? given.getApplicationContext() : given;
            return lastContext;
        }
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException ignored) {
            // not running inside an Android process: use the last context seen
        }
        return lastContext;
    }

    public String getUserPoolId() {
        return userPoolId;
    }

    /** The user signed in last (id null when nobody is). */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(this, load().currentUser);
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    /** A user without an id. */
    public CognitoUser getUser() {
        return new CognitoUser(this, null);
    }

    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, SignUpHandler handler) {
        State state = load();
        Exception error = state.users.containsKey(userId)
                ? error("User already exists", "UsernameExistsException") : checkPassword(password);
        if (error == null) {
            UserRecord user = new UserRecord();
            user.passwordHash = passwordHash(userId, password);
            user.attributes.putAll(userAttributes.getAttributes());
            sendCode(user, "Sign-up", userId);
            state.users.put(userId, user);
            save(state);
        }
        reply(error, () -> handler.onSuccess(new CognitoUser(this, userId), new SignUpResult(false)), handler::onFailure);
    }

    // ---- used by CognitoUser ----

    /** Calls onSuccess, or onFailure when there is an error, later on the main thread. */
    void reply(Exception error, Runnable onSuccess, Consumer<Exception> onFailure) {
        mainHandler.post(() -> {
            if (error == null) onSuccess.run(); else onFailure.accept(error);
        });
    }

    State load() {
        State state = GSON.fromJson(prefs().getString("pool", "{}"), State.class);
        if (state.secret == null) {
            state.secret = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        }
        return state;
    }

    void save(State state) {
        prefs().edit().putString("pool", GSON.toJson(state)).commit();
    }

    private SharedPreferences prefs() {
        if (context == null) {
            throw new IllegalStateException("No Context: create the first CognitoUserPool with a non-null Context");
        }
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    static AmazonServiceException error(String message, String errorCode) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setServiceName("AmazonCognitoIdentityProvider");
        e.setStatusCode(400);
        e.setErrorCode(errorCode);
        return e;
    }

    static Exception checkPassword(String password) {
        if (password == null || password.length() < 8) {
            return error("Password did not conform with policy: Password not long enough", "InvalidPasswordException");
        }
        return null;
    }

    /** Gives the user a new random 6-digit code and "emails" it to the log. */
    static void sendCode(UserRecord user, String purpose, String userId) {
        user.code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        user.codeTime = System.currentTimeMillis();
        user.attempts = 0;
        Log.i(LOG_TAG, purpose + " code for " + userId + ": " + user.code);
    }

    /** base64url(HMAC-SHA256(key, text)): password hashes and token signatures. */
    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64Url(mac.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String passwordHash(String userId, String password) {
        return hmac("user:" + userId, password);
    }

    /** A JWT (HS256, keyed by the pool's secret) whose payload holds the user's email and exp. */
    static String idToken(State state, String userId, UserRecord user, long issuedAt, long expires) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("cognito:username", userId);
        String email = user.attributes.get("email");
        payload.put("email", email != null ? email : userId);
        payload.put("iat", issuedAt);
        payload.put("exp", expires);
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + hmac(state.secret, unsigned);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
