/*
 * Signs in to AWS through a Cognito federated identity, holds one AWS IoT MQTT connection, and
 * maps device shadow messages to and from app-level property names. The sign-in state comes from
 * signInWithCognito and the AWSMobileClient onResult callback. The connection state comes from
 * onStatusChanged. Both are plain fields that background tasks poll through isSignedIn and
 * isMqttConnected. setDevices records the devices and subscribes to each device's shadow get and
 * update accepted topics, then requestDeviceStatus publishes get requests. Replies reach
 * onMessageArrived and go out as broadcast Intents. Model descriptions from CacheStore drive both
 * buildStatusJson for incoming data and publishDesiredState for outgoing data.
 */
package app.cvi.task;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.util.CommonUtils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.FederatedSignInOptions;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviLogic;
import com.seltedor.iot_lib.api.DeviceStatusReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IotMqttHelper implements Callback, AWSIotMqttNewMessageCallback, AWSIotMqttClientStatusCallback{

    private String tag = "MqttHelper";
    private boolean debug = false;

    /**
     * Shared helper created on the first getInstance call. The Context given then is kept, and
     * Context arguments on later calls are ignored.
     */
    private static IotMqttHelper instance = null;
    private Context context;

    private AWSMobileClient mobileClient;
    private CacheStore deviceStore;
    private String clientId;
    private UserStateDetails userStateDetails;
    private AWSIotMqttManager mqttManager;
    private CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Device IDs with hyphens removed. These match the thing names in shadow topics and the
     * resource ID taken from incoming topics.
     */
    private String[] deviceIds;
    /**
     * Set by signInWithCognito, and by onResult whenever the mobile client reports a user state.
     */
    private boolean signedIn;
    /**
     * Changed only by onStatusChanged, so it lags behind connect and disconnect calls.
     */
    private boolean mqttConnected;
    /**
     * BindingDevice list, searched to find a device's model when a shadow message arrives.
     */
    private List devices;
    private final Regions region = Regions.AP_NORTHEAST_1;

    /**
     * Maps a model ID to the Map parsed from its decrypted product config. Entries are only ever
     * added, so each model is decrypted and parsed once.
     */
    private HashMap modelCache;

    public static IotMqttHelper getInstance(Context context){
        if( instance == null ){
            instance = new IotMqttHelper(context);
        }
        return instance;
    }

    /**
     * Reads the client ID from the existing CacheStore, so that store must already exist.
     * initialize registers this object as the callback, so onResult may sign in and connect later
     * without any further call.
     */
    private IotMqttHelper(Context context){
        this.context = context;
        this.mobileClient = AWSMobileClient.getInstance();
        this.deviceStore = CacheStore.getExistingInstance();
        this.clientId = deviceStore.getClientId();
        this.signedIn = false;
        this.mqttConnected = false;

        mobileClient.initialize(context, this);
        modelCache = new HashMap();
    }


    // type: 0 bool, 1 float, 2 int, 3 string, 4 byte
    private JsonObject copyTypedProperty(JsonObject lhs, String lhs_key, JsonObject rhs, String rhs_key , int type){
        if( lhs_key != null && rhs_key != null &&
                !lhs_key.isEmpty() && !rhs_key.isEmpty() ){
            if( rhs.has(rhs_key) ){
                try {
                    switch (type) {
                        case 0:
                            lhs.addProperty(lhs_key, rhs.get(rhs_key).getAsBoolean());
                            break;
                        case 1:
                            lhs.addProperty(lhs_key, rhs.get(rhs_key).getAsFloat());
                            break;
                        case 2:
                            lhs.addProperty(lhs_key, rhs.get(rhs_key).getAsInt());
                            break;
                        case 3:
                            lhs.addProperty(lhs_key, rhs.get(rhs_key).getAsString());
                            break;
                        case 4:
                            lhs.addProperty(lhs_key, rhs.get(rhs_key).getAsByte());
                            break;
                        default:
                            break;
                    }
                } catch (JsonParseException e) {
                }
            }
        }
        return lhs;
    }

    /**
     * Turns a reported shadow state into app properties. The fixed keys F1–F4 become online,
     * ota_start, ota_result and ota_progress. Then every trait of every part in the model is
     * copied from its trait_index key to a name made from display_name, lowercased with spaces
     * turned into underscores, so "Fan Speed" becomes fan_speed.
     */
    private JsonObject buildStatusJson( String model_id, JsonObject jo ){
        JsonObject props = new JsonObject();
        props = copyTypedProperty(props, "online", jo, "F1", 0);
        props = copyTypedProperty(props, "ota_start", jo, "F2", 0);
        props = copyTypedProperty(props, "ota_result", jo, "F3", 2);
        props = copyTypedProperty(props, "ota_progress", jo, "F4", 2);

        Map model_map = (Map)modelCache.get(model_id);
        if( model_map == null ){
            CacheStore store = CacheStore.getExistingInstance();
            String model_config = store.decryptProductValue(model_id);

            try {
                model_map = CviLogic.convertJsonObject(new JSONObject(model_config));
                modelCache.put(model_id, model_map);
            } catch (JSONException e) {
                // When the config will not parse, only the fixed F1–F4 properties are returned.
                // Nothing is cached, so the next message tries again.
                return props;
            }
        }
        ArrayList part_ids = (ArrayList)model_map.get("part_ids");
        for( int i=0; i<part_ids.size(); i++ ){
            Map part = (Map)part_ids.get(i);
            ArrayList trait_ids = (ArrayList)part.get("trait_ids");
            for( int j=0; j<trait_ids.size(); j++ ){
                Map trait = (Map)trait_ids.get(j);
                int data_type = (int)trait.get("data_type");

                String display_name = (String)trait.get("display_name");
                String name = display_name.toLowerCase().replace(" ", "_");
                String trait_index = (String)trait.get("trait_index");


                // The trait's data_type is used directly as the copy type code, so the two
                // numberings must match. Values outside 0–4 are skipped.
                switch( data_type ){
                    case 0:
                        props = copyTypedProperty(props, name, jo, trait_index, 0);
                        break;
                    case 1:
                        props = copyTypedProperty(props, name, jo, trait_index, 1);
                        break;
                    case 2:
                        props = copyTypedProperty(props, name, jo, trait_index, 2);
                        break;
                    case 3:
                        props = copyTypedProperty(props, name, jo, trait_index, 3);
                        break;
                    case 4:
                        props = copyTypedProperty(props, name, jo, trait_index, 4);
                        break;
                    default:
                        break;
                }
            }
        }
        return props;
    }

    /**
     * topic here is the hyphen-free device ID. The matching device's model is used, and if several
     * match the last one wins. With no match the model ID is the empty string. A payload without
     * state.reported, or any exception, ends the method silently without a broadcast.
     */
    private void handleGetAccepted( String topic, String json ){
        Intent intent = new Intent();
        try {
            Gson gson = new Gson();
            JsonObject state = gson.fromJson(json, JsonObject.class).getAsJsonObject("state");
            if( state.has("reported") ){
                JsonObject r = state.getAsJsonObject("reported");
                String model_id = "";
                for( int i=0; i<devices.size(); i++ ){
                    if( ((BindingDevice) devices.get(i)).getDeviceID().replace("-","").equals(topic) ){
                        model_id = ((BindingDevice) devices.get(i)).getModel();
                    }
                }
                JsonObject props = buildStatusJson(model_id, r);
                intent.setAction(DeviceStatusReceiver.GET_STATUS_ACTION);
                intent.putExtra("device_id", topic);
                intent.putExtra("data", props.toString());
                context.sendBroadcast(intent);

            }else{
                throw new JsonParseException("get/accepted");
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same lookup as handleGetAccepted, but the broadcast action depends on the payload. A
     * reported F1 becomes online and selects attach or detach: for example, {"F1":false} sends
     * DEVICE_DETACH_ACTION. Without F1 the action is UPDATE_STATUS_ACTION. Payloads without
     * reported are ignored.
     */
    private void handleUpdateAccepted( String topic, String json ){
        Intent intent = new Intent();
        try {
            Gson gson = new Gson();
            JsonObject state = gson.fromJson(json, JsonObject.class).getAsJsonObject("state");
            if( state.has("reported") ){
                JsonObject r = state.getAsJsonObject("reported");
                String model_id = "";
                for( int i=0; i<devices.size(); i++ ){
                    if( ((BindingDevice) devices.get(i)).getDeviceID().replace("-","").equals(topic) ){
                        model_id = ((BindingDevice) devices.get(i)).getModel();
                    }
                }
                JsonObject props = buildStatusJson(model_id, r);

                if( props.has("online") ){
                    if( props.get("online").getAsBoolean() ){
                        intent.setAction(DeviceStatusReceiver.DEVICE_ATTACH_ACTION);
                    }else{
                        intent.setAction(DeviceStatusReceiver.DEVICE_DETACH_ACTION);
                    }
                }else{
                    intent.setAction(DeviceStatusReceiver.UPDATE_STATUS_ACTION);
                }
                intent.putExtra("device_id", topic);
                intent.putExtra("data", props.toString());
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no device list was set or the client is not connected. A failure on one
     * device does not stop the others.
     */
    public void unsubscribeDeviceTopics(){
        if( deviceIds == null ){
            return;
        }
        if( !mqttConnected ){
            return;
        }
        for( String device_id : deviceIds ){
            try {
                device_id = device_id.replace("-", "");
                String update_topic = String.format("$aws/things/%s/shadow/update/accepted", device_id);
                String get_topic = String.format("$aws/things/%s/shadow/get/accepted", device_id);

                mqttManager.unsubscribeTopic(update_topic);
                mqttManager.unsubscribeTopic(get_topic);

            } catch (Exception e) {
            }
        }
    }

    /**
     * A null list leaves the stored devices unchanged, and the following requestDeviceStatus call
     * then returns at once. Subscriptions are made only while connected, with QoS 0 and this
     * object as the message callback, so setDevices called before the connection completes
     * subscribes to nothing.
     */
    public void setDevices( List devices ){
        if( devices != null ) {
            this.devices = devices;
            String[] _devices = new String[devices.size()];
            for( int i=0; i<devices.size(); i++ ){
                _devices[i] = ((BindingDevice)devices.get(i)).getDeviceID().replace("-","");
            }
            this.deviceIds = _devices;
            if( mqttConnected ){
                // subscribe to shadow
                for( String device_id : deviceIds ){
                    try {
                        device_id = device_id.replace("-", "");
                        // add device update accepted
                        String update_topic = String.format("$aws/things/%s/shadow/update/accepted", device_id);
                        String get_topic = String.format("$aws/things/%s/shadow/get/accepted", device_id);
                        mqttManager.subscribeToTopic(update_topic,
                                AWSIotMqttQos.QOS0, this);
                        mqttManager.subscribeToTopic(get_topic,
                                AWSIotMqttQos.QOS0, this);
                    } catch (Exception e) {
                    }
                }
            }
        }
        requestDeviceStatus(devices);
    }

    /**
     * Blocking federated sign-in, which must run off the main thread. signedIn becomes true only
     * for the SIGNED_IN state, and any exception makes it false. Re-initializing afterwards makes
     * the mobile client call onResult, which connects MQTT when the user is signed in.
     */
    @WorkerThread
    public boolean signInWithCognito( String cognitoId, String cognitoToken ){
        try {
            FederatedSignInOptions opts = FederatedSignInOptions.builder()
                    .cognitoIdentityId(cognitoId)
                    .build();
            this.userStateDetails = mobileClient.federatedSignIn("cognito-identity.amazonaws.com",
                    cognitoToken,
                    opts);

            if( userStateDetails.getUserState() == UserState.SIGNED_IN ){
                this.signedIn = true;
            }else{
                this.signedIn = false;
            }
            // reinitialize
            mobileClient.initialize(this.context, this);
        } catch (Exception e) {
            this.signedIn = false;
        }
        return signedIn;
    }

    /**
     * The reverse of buildStatusJson: app names become trait_index keys. Only traits whose
     * permission_trait_type is 2 are copied, and of the fixed keys only the OTA fields F2–F4 are
     * sent. The result is published as {"state":{"desired":{...}}} to the device's shadow update
     * topic. It returns true only when the client is connected and the publish call does not
     * throw.
     */
    public boolean publishDesiredState(@NonNull String device_id, @NonNull String model_id, @NonNull JsonObject values){
        JsonObject props = new JsonObject();
        JsonObject state = new JsonObject();

        props = copyTypedProperty(props, "F2", values, "ota_start", 0);
        props = copyTypedProperty(props, "F3", values, "ota_result", 2);
        props = copyTypedProperty(props, "F4", values, "ota_progress", 2);

        // Shares the model cache with buildStatusJson, so a model already seen in an incoming
        // message is not decrypted again.
        Map model_map = (Map)modelCache.get(model_id);
        if( model_map == null ){
            CacheStore store = CacheStore.getExistingInstance();
            String model_config = store.decryptProductValue(model_id);

            try {
                model_map = CviLogic.convertJsonObject(new JSONObject(model_config));
                modelCache.put(model_id, model_map);
            } catch (JSONException e) {
            }
        }

        boolean is_node = (boolean)model_map.get("is_node");
        ArrayList part_ids = (ArrayList)model_map.get("part_ids");
        for( int i=0; i<part_ids.size(); i++ ){
            Map part = (Map)part_ids.get(i);
            ArrayList trait_ids = (ArrayList)part.get("trait_ids");
            for( int j=0; j<trait_ids.size(); j++ ){
                Map trait = (Map)trait_ids.get(j);
                int data_type = (int)trait.get("data_type");
                int max_value = (int)trait.get("max_value");
                int min_value = (int)trait.get("min_value");
                int permission_trait_type = (int)trait.get("permission_trait_type");

                String display_name = (String)trait.get("display_name");
                String name = display_name.toLowerCase().replace(" ", "_");
                String trait_index = (String)trait.get("trait_index");

                if( permission_trait_type == 2 ) {
                    switch (data_type) {
                        case 0:
                            props = copyTypedProperty(props, trait_index, values, name, 0);
                            break;
                        case 1:
                            props = copyTypedProperty(props, trait_index, values, name, 1);
                            break;
                        case 2:
                            if( trait_index != null && name != null &&
                                    !trait_index.isEmpty() && !name.isEmpty() ) {
                                if (values.has(name)) {
                                    try {
                                        // clamp to the trait's range
                                        int val = values.get(name).getAsInt();
                                        // With min_value 0 and max_value 100, a requested 150
                                        // becomes 100 and -5 becomes 0.
                                        val = val < max_value ? val : max_value;
                                        val = val > min_value ? val : min_value;
                                        props.addProperty(trait_index, val);
                                    } catch (JsonParseException e) {
                                    }
                                }
                            }
                            break;
                        case 3:
                            props = copyTypedProperty(props, trait_index, values, name, 3);
                            break;
                        case 4:
                            props = copyTypedProperty(props, trait_index, values, name, 4);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        state.add("desired", props);
        // For example, a request for ota_start true alone yields
        // {"state":{"desired":{"F2":true}}}.
        String state_json = CommonUtils.concat3("{\"state\":", state.toString(), "}");

        String topic = String.format("$aws/things/%s/shadow/update",
                device_id.replace("-",""));

        try {
            if( mqttConnected ){
                mqttManager.publishString(state_json, topic, AWSIotMqttQos.QOS0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Does nothing unless signed in. Re-initializing after sign-out makes onResult report the new
     * state, which clears signedIn.
     */
    public void signOut(){
        if( this.signedIn ){
            disconnectMqtt();
            this.mobileClient.signOut();

            mobileClient.initialize(this.context, this);
        }
    }

    public void reinitialize(Context context){
        mobileClient.initialize(context,this);
    }

    /**
     * Replaces the stored device list, then publishes an empty message to each device's shadow get
     * topic. Replies come back on get/accepted only if setDevices subscribed earlier. Publishing
     * depends on signedIn rather than mqttConnected, and per-device errors are ignored.
     */
    public void requestDeviceStatus( List devices ){
        if( devices == null ){
            return;
        }
        this.devices = devices;
        String[] _devices = new String[devices.size()];
        for( int i=0; i<devices.size(); i++ ){
            _devices[i] = ((BindingDevice)devices.get(i)).getDeviceID().replace("-","");
        }
        this.deviceIds = _devices;

        if( signedIn ){
            for (String device_id : deviceIds) {
                String topic = String.format("$aws/things/%s/shadow/get",
                        device_id.replace("-", ""));
                try {
                    if (signedIn) {
                        mqttManager.publishString("", topic, AWSIotMqttQos.QOS0);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean isSignedIn(){
        return signedIn;
    }

    public boolean isMqttConnected(){
        return mqttConnected;
    }

    /**
     * Does nothing unless signed in. The manager and the credentials provider are created once and
     * then reused on every reconnect. connect returns before the link is up, and the outcome
     * arrives through onStatusChanged.
     */
    public void connectMqtt(){
        try {
            if( !signedIn ){
                return;
            }
            // assume already signedIn
            if( mqttManager == null ) {
                mqttManager = new AWSIotMqttManager(clientId, "YOUR_ENDPOINT_ID-ats.iot.ap-northeast-1.amazonaws.com");
            }
            if( credentialsProvider == null ) {
                credentialsProvider = new CognitoCachingCredentialsProvider(this.context,
                        "ap-northeast-1:YOUR_IDENTITY_POOL_ID", // Identity pool ID
                        region); // Region
            }
            mqttManager.connect(credentialsProvider, (AWSIotMqttClientStatusCallback) this);
            mqttManager.setKeepAlive(5000);
        } catch (Exception e) {
        }
    }

    /**
     * A topic such as $aws/things/<id>/shadow/get/accepted splits into "$aws", "things", "<id>"
     * and so on, so index 2 is the device ID. The get and update checks are independent, and a
     * topic matching neither is ignored.
     */
    @Override
    public void onMessageArrived(String topic, byte[] data) {
        try {
            String message = new String(data, "UTF-8");
            String[] _topic = topic.split("/");
            String resource_id = _topic[2];
            if( topic.contains("/get/accepted") ){
                handleGetAccepted(resource_id, message);
            }
            if( topic.contains("/update/accepted") ){
                handleUpdateAccepted(resource_id, message);
            }

        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public void onResult(Object o) {
        this.userStateDetails = (UserStateDetails) o;
        switch( this.userStateDetails.getUserState() ){
            case SIGNED_IN:
                this.signedIn = true;
                connectMqtt();
                break;
            case SIGNED_OUT:
                this.signedIn = false;
                break;
            default:
                this.signedIn = false;
                break;
        }

    }

    @Override
    public void onError(Exception e) {
    }

    /**
     * Only Connected sets the flag. Connecting, Reconnecting and ConnectionLost all clear it, so
     * callers polling isMqttConnected see true only once the link is fully up.
     */
    @Override
    public void onStatusChanged(AWSIotMqttClientStatus awsIotMqttClientStatus, Throwable throwable) {
        if( awsIotMqttClientStatus == AWSIotMqttClientStatus.Connected ){
            this.mqttConnected = true;
        }else{
            this.mqttConnected = false;
        }
    }

    /**
     * Does not clear mqttConnected itself; the flag follows the status callback. A clean session
     * is requested so that the next connect starts a fresh broker session instead of resuming the
     * old subscriptions.
     */
    public void disconnectMqtt(){
        try{
            if( mqttManager != null ){
                // disconnect first
                mqttManager.disconnect();
            }
            if( mqttManager != null ) {
                mqttManager.setCleanSession(true);
            }

        }catch (Exception e){
        }
    }
}
