/*
 * Sends the desired-state command {"ota_start": otaStart} for one bound device through CviLogic's
 * MQTT helper and reports the outcome. doInBackground sets resultCode to 3 when the network check
 * fails. It sets -1 when MQTT is disconnected, publishing fails or an exception occurs, and
 * returns a short message. On success it returns JSON with the status key set to 0 and the message
 * key set to the success value.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.BindingDevice;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

public class OtaStartTask extends CviCallbackTask {

    private final CviLogic logic;
    private final boolean otaStart;
    private final BindingDevice bindingDevice;

    public OtaStartTask(CviLogic logic, CviCallBack cviCallBack, boolean otaStart, BindingDevice bindingDevice) {
        super(cviCallBack);
        this.logic = logic;
        this.otaStart = otaStart;
        this.bindingDevice = bindingDevice;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            return "";
        }

        try {
            JsonObject otaStartCommand = new JsonObject();
            otaStartCommand.addProperty("ota_start", otaStart);

            if (!CviLogic.getMqttHelper().isMqttConnected()) {
                resultCode = -1;
                return "Mqtt connect lost";
            }

            if (!CviLogic.getMqttHelper().publishDesiredState(bindingDevice.getDeviceID(), bindingDevice.getModel(), otaStartCommand)) {
                resultCode = -1;
                return "Mqtt not connect";
            }
        } catch (Exception e) {
            resultCode = -1;
            return "Command not accept";
        }

        JsonObject result = new JsonObject();
        result.addProperty(CviLogic.getStatusKey(logic), 0);
        result.addProperty(CviLogic.getMessageKey(logic), CviLogic.getSuccessValue(logic));
        return result.toString();
    }
}
