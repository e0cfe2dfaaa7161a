/*
 * Connects the app to an MQTT broker for one device and turns what arrives into app-wide
 * broadcasts. connectToAWS sets up Cognito credentials from the caller's ID token. It then calls
 * getURLString, which asks UserAPI for a connection URL. On success, a main-thread task builds the
 * MqttAndroidClient, connects it, and after connecting subscribes to the device's "<id>/out"
 * topic. connectAndSubscribe and publishToTopic use the shared client field that this callback
 * sets, so they rely on an earlier successful URL callback.
 */
package com.dordemex.gemini.aws;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.dordemex.gemini.accountmanagement.ConnectionURLCallback;
import com.dordemex.gemini.accountmanagement.UserAPI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class AWSManager {
    private static AWSManager instance;

    /**
     * Lazily creates the single instance. Only the first call's context is kept; later calls
     * ignore their argument.
     */
    public static AWSManager getInstance(Context context) {
        if (instance == null) {
            instance = new AWSManager(context);
        }
        return instance;
    }

    private AWSManager(Context context) {
        // Only the application context is stored, so this long-lived singleton holds no activity
        // reference.
        this.context = context.getApplicationContext();
    }

    AlertDialog.Builder builder;
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";                 // replace with your own Pool Id
    private static final Regions MY_REGION = Regions.US_WEST_2;                                                     // replace with your own region

    private Context context;

    CognitoCachingCredentialsProvider credentialsProvider;
    MqttAndroidClient client;
    /**
     * Written by connectToAWS. The MQTT client id is built from the same pattern again in
     * getURLString, so both always match.
     */
    String clientId;

    public void connectToAWS(String deviceId, String idToken) {

        // Example: deviceId "abc" gives "g2_abc_app".
        clientId = String.format("g2_%s_app",deviceId);

        credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                COGNITO_POOL_ID,
                MY_REGION); // Region

        Map<String, String> logins = new HashMap<>();

        // this IdP login key uses userpool id
        logins.put("cognito-idp." + MY_REGION.getName() + ".amazonaws.com/" + "YOUR_USER_POOL_ID", idToken);

        credentialsProvider.setLogins(logins);

        builder = new AlertDialog.Builder(context);

        // The device id is passed as forTopic, so it is both part of the client id and the prefix
        // of the subscribed topic.
        getURLString(deviceId, idToken);
    }

    /**
     * Fetches the broker URL asynchronously and, on success, creates, connects and subscribes a
     * new client. Nothing here waits for the result.
     */
    public void getURLString(final String forTopic, final String idToken) {

        new UserAPI().getURLForAWSConnection("2", forTopic, idToken, new ConnectionURLCallback() {
            @Override
            public void onCallback(String url, boolean success, String error) {
                // When success is false nothing is created, and client keeps its earlier value,
                // which is null before the first success.
                if (success) {

                    // The callback's thread is not fixed here, so client creation and connect are
                    // moved onto the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // MemoryPersistence keeps in-flight QoS 1 state only in memory, so
                                // it does not survive the process.
                                client = new MqttAndroidClient(context.getApplicationContext(), url, String.format("g2_%s_app",forTopic), new MemoryPersistence());

                                MqttConnectOptions options = new MqttConnectOptions();
                                // With a clean session the broker drops earlier subscriptions on
                                // each connect, which is why the subscription is made in onSuccess
                                // after every connect.
                                options.setCleanSession(true);

                                client.setCallback(new MqttCallback() {
                                    @Override
                                    public void connectionLost(Throwable cause) {
                                        Log.d("CONNECT","LOST  " + cause);

                                        // Uses the same action as a received message but adds no
                                        // "deviceMessage" extra, so receivers can only tell a lost
                                        // connection by that missing extra.
                                        Intent intent = new Intent("subscriptionSuccess");
                                        intent.setPackage(context.getPackageName());
                                        context.getApplicationContext().sendBroadcast(intent);
                                    }

                                    @Override
                                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                                        // Reached only by messages that no per-subscription
                                        // listener handles, such as topics subscribed through
                                        // connectAndSubscribe; they are only logged.
                                        Log.d("MESSAGE ", "ARRIVED");
                                    }

                                    @Override
                                    public void deliveryComplete(IMqttDeliveryToken token) {
                                        Log.d("DELIVERY", "COMPLETE");
                                    }
                                });

                                IMqttActionListener actionListener = new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken asyncActionToken) {
                                        Log.d("ACTION LISTEN ","RUN SUCCESS");

                                        try {
                                            // Example: forTopic "abc" subscribes to "abc/out". QoS
                                            // 1 is at-least-once delivery, so a receiver may get
                                            // the same message twice.
                                            client.subscribe(String.format("%s/out",forTopic), 1, new IMqttMessageListener() {
                                                @Override
                                                public void messageArrived(String topic, MqttMessage message) throws Exception {
                                                    Log.d("IMQTT ", "MESSAGE ARRIVED " + message.toString());

                                                    try {
                                                        Log.d("TAG", "Message arrived:");
                                                        Log.d("TAG", "   Topic: " + topic);
                                                        Log.d("TAG", " Message: " + message);
                                                        Intent intent = new Intent("subscriptionSuccess");
                                                        intent.setPackage(context.getPackageName());
                                                        intent.putExtra("deviceMessage",message.toString());
                                                        // The broadcast is limited to this app's package, so
                                                        // only its own receivers get the payload.
                                                        context.getApplicationContext().sendBroadcast(intent);

                                                    } catch (UnsupportedOperationException e) {
                                                        Log.e("TAG", "Message encoding error.", e);
                                                    }
                                                }
                                            });

                                        } catch (MqttException e) {
                                            Log.d("RUN SUBSCRIBE ", "EXCEPTION " + e.getLocalizedMessage());
                                        }

                                    }

                                    @Override
                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                                        Log.d("FAILURE ", "EXCEPTION " + exception.getLocalizedMessage());

                                    }
                                };


                                // Connect is asynchronous: its outcome arrives at actionListener,
                                // and the null argument means no user context is attached.
                                client.connect(options ,null, actionListener);

                            } catch (MqttException e) {
                                Log.d("CONNECTION ", "EXCEPTION " + e.getLocalizedMessage());
                            }
                        }
                    });


                }
            }
        });
    }

    /**
     * Subscribes with QoS 1 and no message listener, so arrivals on this topic go to the client
     * callback's messageArrived and are only logged, not broadcast.
     */
    public void connectAndSubscribe(String topic, String message) {

        try {
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    Log.d("SUBSCRIBE 405", "SUCCESS");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d("SUBSCRIBE SUCCESS 409", "FAILURE " + exception.getLocalizedMessage());
                }
            });
        } catch (MqttException e) {
            Log.d("SUBSCRIBE ", "FAILURE " + e.getLocalizedMessage());
        }

    }

    public void publishToTopic(String key, String topic) {

        // Example: key "k1" gives "@@@fw_update,k1)", closing parenthesis included.
        String message = String.format("@@@fw_update,%s)", key);

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setQos(1);

        try {
            // Publishes at QoS 1 without waiting for the delivery token; completion is reported
            // only through the callback's deliveryComplete log.
            client.publish(topic, mqttMessage);
        } catch (MqttException e) {
            Log.d("ERROR ","PUBLISHING " + e);
        }

        // Logged whether or not publish threw, so this line alone does not show the message was
        // sent.
        Log.d("PUBLISHING ","... " + key);

    }

}
