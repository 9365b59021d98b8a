/*
 * Runs in the background to bring up the MQTT broker link for a list of devices, reporting each
 * step as a JSON progress string. With no network it stops with result code 3. Otherwise it either
 * reuses an existing sign-in and connection, dropping the old topic subscriptions first, or
 * fetches a token, signs in and connects, in that order. It then hands the devices to the shared
 * helper. The steps share the cognitoId and cognitoToken fields, so sign-in depends on the fetch
 * having filled them. The returned JSON has status 0 on success, or -1 with each step's flag.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class ConnectBrokerTask extends CviCallbackTask {
    public final CviLogic cviLogic;
    public final List devices;
    public String cognitoId; // save for reuse
    public String cognitoToken; // save for reuse

    public ConnectBrokerTask(CviLogic cviLogic, CviCallBack callBack, List devices) {
        super(callBack);
        this.cviLogic = cviLogic;
        this.devices = devices;
    }

    /**
     * Runs one numbered step and returns whether it succeeded. Every progress message carries
     * "step" so listeners can tell the steps apart. Step numbers outside 1–5 publish nothing and
     * return false. Only step 4 uses the devices argument.
     */
    private boolean runStep( int step, List devices ){
        JsonObject jo = new JsonObject();
        jo.addProperty("step", step);
        boolean step_result = false;

        switch ( step ) {
            case 1:
                // fetch cognito token
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "Update cognito token ....");
                publishProgress(jo.toString());
                try {
                    String json = CviLogic.fetchCognitoToken(cviLogic);
                    Gson gson = new Gson();
                    // The payload is parsed once per field. A missing key makes get() return null,
                    // and the NullPointerException is caught below, so the step reports false. If
                    // only the token is missing, cognitoId may already be updated.
                    cognitoId = gson.fromJson(json, JsonObject.class).get("cognitoID").getAsString();
                    cognitoToken = gson.fromJson(json, JsonObject.class).get("cognitoToken").getAsString();
                    step_result = true;
                } catch (Exception e ) {
                    step_result = false;
                    e.printStackTrace();
                }
                break;
            case 2:
                // signin with amazon service
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "AWSClientSign ...");
                publishProgress(jo.toString());
                // Relies on the fields filled by step 1. If that step failed, they still hold null
                // or the values from an earlier run.
                step_result = CviLogic.getMqttHelper().signInWithCognito(cognitoId, cognitoToken);
                // The message key is dropped so that the second progress report carries only the
                // step number and the sign-in result.
                jo.remove(CviLogic.getMessageKey(cviLogic));
                jo.addProperty("aws_signed", step_result);
                publishProgress(jo.toString());
                break;
            case 3:
                // connect to mqtt
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "MQTT connecting ...");
                publishProgress(jo.toString());
                // Drops any existing session before connecting, so the connect does not start on
                // top of an old one.
                CviLogic.getMqttHelper().disconnectMqtt();
                CviLogic.getMqttHelper().connectMqtt();
                // The connected flag is set asynchronously by the helper's status callback, so
                // this polls up to 20 times at 250 ms, about 5 seconds. Setting i to 20 ends the
                // loop after the current sleep, so even an instant connect waits 250 ms.
                for( int i=0; i<20; i++ ){
                    if( CviLogic.getMqttHelper().isMqttConnected() ){
                        // ends the wait after this sleep
                        i = 20;
                    }
                    try{Thread.sleep(250);}catch (Exception e ){}
                }
                // Read again after the loop, so a connection that completes during the last sleep
                // still counts.
                boolean connected = CviLogic.getMqttHelper().isMqttConnected();
                jo.remove(CviLogic.getMessageKey(cviLogic));
                jo.addProperty("mqtt_connect", connected);
                publishProgress(jo.toString());
                step_result = connected;
                break;
            case 4:
                // subscribe device topic
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "Subscribe topic(s)");
                publishProgress(jo.toString());
                // setDevices subscribes only when the client is connected, and it also requests
                // each device's status. The step reports true whatever happens there.
                CviLogic.getMqttHelper().setDevices(devices);
                step_result = true;
                break;
            case 5:
                // unsubscribe device topics
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "Unsubscribe topic(s)");
                publishProgress(jo.toString());
                CviLogic.getMqttHelper().unsubscribeDeviceTopics();
                step_result = true;
                break;
            default:
                break;
        }
        return step_result;
    }

    @Override
    public String doInBackground(Void... voids) {
        // Code 3 with an empty string marks a missing network, separately from the broker failures
        // below.
        if( !CviLogic.checkNetworkAvailable(cviLogic) ){
            resultCode = 3;
            return "";
        } else {
            // check mqtt is connected
            boolean step1 = false;
            boolean step2 = false;
            boolean step3 = false;
            boolean step4 = false;

            boolean signed_in = CviLogic.getMqttHelper().isSignedIn();
            boolean mqtt_connected = CviLogic.getMqttHelper().isMqttConnected();

            JsonObject localResult = new JsonObject();

            // make sure mqtt is connect to aws
            if( signed_in && mqtt_connected ){
                step1 = true;
                step2 = true;
                step3 = true;
                JsonObject jo = new JsonObject();
                jo.addProperty(CviLogic.getMessageKey(cviLogic), "Mqtt already connected");
                publishProgress(jo.toString());
                runStep(5, null);
            }else{
                // The three steps run in order with no early stop. A later step still runs after
                // an earlier one fails, and each result is recorded.
                step1 = runStep(1, null);
                step2 = runStep(2, null);
                step3 = runStep(3, null);
            }
            step4 = runStep(4, devices);
            if( step1 && step2 && step3 && step4  ){
                // success
                localResult.addProperty(CviLogic.getStatusKey(cviLogic), 0);
                localResult.addProperty(CviLogic.getMessageKey(cviLogic), CviLogic.getSuccessValue(cviLogic) );
            }else{
                // The per-step flags show where setup stopped. For example, a token fetch that
                // works followed by a failed sign-in gives step1 true, step2 false and step3
                // false, because connectMqtt does nothing while not signed in.
                localResult.addProperty("step1",step1);
                localResult.addProperty("step2",step2);
                localResult.addProperty("step3",step3);
                localResult.addProperty("step4",step4);
                localResult.addProperty(CviLogic.getStatusKey(cviLogic), -1);
                localResult.addProperty(CviLogic.getMessageKey(cviLogic), "Broker not ready");
            }
            return localResult.toString();
        }
    }
}
