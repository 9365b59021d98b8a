/*
 * Sends one device's desired-state command in the background through the shared MQTT helper. With
 * no network it returns an empty string and result code 3. A lost connection, a false publish
 * result or any exception gives result code -1 with a short message. Otherwise it returns JSON
 * with status 0 and the success value.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class PublishCommandTask extends CviCallbackTask {
    public final CviLogic cviLogic;
    public final BindingDevice device;
    public final JsonObject deviceState;

    public PublishCommandTask(CviLogic cviLogic, CviCallBack callBack, BindingDevice device, JsonObject deviceState) {
        super(callBack);
        this.cviLogic = cviLogic;
        this.device = device;
        this.deviceState = deviceState;
    }

    @Override
    public String doInBackground(Void... voids) {
        if( !CviLogic.checkNetworkAvailable(cviLogic) ){
            resultCode = 3;
            return "";
        }else{
            try{
                // Checked first so that a dropped link reports "Mqtt connect lost" rather than the
                // generic publish failure that publishDesiredState would also return.
                if( !CviLogic.getMqttHelper().isMqttConnected() ){
                    resultCode = -1;
                    return "Mqtt connect lost";
                }
                boolean push_success = CviLogic.getMqttHelper().publishDesiredState(device.getDeviceID(),
                        device.getModel(), deviceState);
                if( push_success == false ){
                    resultCode = -1;
                    return "publish failed";
                }
            }catch (Exception e){
                // Catches errors thrown while reading the model or the values inside
                // publishDesiredState, and reports them as a rejected command.
                resultCode = -1;
                return "Command not accept";
            }
            JsonObject localResult = new JsonObject();
            localResult.addProperty(CviLogic.getStatusKey(cviLogic), 0);
            localResult.addProperty(CviLogic.getMessageKey(cviLogic), CviLogic.getSuccessValue(cviLogic) );
            return localResult.toString();
        }
    }
}
