/*
 * Calls sendWifiConfig with the SSID, password, PIN and the value 5, then returns what
 * parseMacAddressResponse makes of the device reply. Each IOException gives the device-echo error
 * message, with code 1 for a SocketException and 4 otherwise. Other errors print a stack trace and
 * give -1 with label 1142.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.io.IOException;
import java.net.SocketException;

import app.util.CommonUtils;

/**
 * Sends the home wifi settings to the device, encrypted with its PIN code. Unlike the other
 * tasks, it makes no network check first.
 */
public class SendWifiConfigTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String ssid;
    public final String password;
    public final String pinCode;

    public SendWifiConfigTask(CviLogic logic, CviCallBack callback, String ssid, String password, String pinCode) {
        super(callback);
        this.logic = logic;
        this.ssid = ssid;
        this.password = password;
        this.pinCode = pinCode;
    }

    @Override
    public String doInBackground(Void... params) {
        String result;
        try {
            String echoResult = CviLogic.getRestApi(this.logic).sendWifiConfig(this.ssid, this.password, this.pinCode, 5);
            result = CviLogic.parseMacAddressResponse(this.logic, echoResult);
        } catch (IOException e) {
            // SocketTimeoutException is not a SocketException, so a timeout lands here with code
            // 4. A ConnectException is a SocketException and gets code 1.
            if (e instanceof SocketException) {
                this.resultCode = 1;
            } else {
                this.resultCode = 4;
            }
            result = CviLogic.getDeviceEchoErrorMessage(this.logic);
        } catch (Exception e) {
            e.printStackTrace();
            this.resultCode = -1;
            result = CommonUtils.appendLogicLabel(this.logic, new StringBuilder(), "1142");
        }
        return result;
    }
}
