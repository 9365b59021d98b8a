/*
 * Registers a discovered device with the server off the main thread. After a network check it
 * clears the account's home cache, sends the device host and PIN to registerDevice, and returns
 * what parseErrorResponse makes of the reply. A thrown error sets resultCode to 4 and returns a
 * message instead, and success leaves resultCode as it was.
 */
package app.cvi.task;

import app.util.CommonUtils;

import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketException;

/**
 * Binds a discovered device through its host address, with the given PIN code.
 */
public class BindDeviceTask extends CviCallbackTask
{
    public final CviLogic logic;
    public final BonjourDevice device;
    public final String pinCode;

    public BindDeviceTask(
        CviLogic    logic,
        CviCallBack callback,
        BonjourDevice device,
        String pinCode
    ) {
        super(callback);
        this.logic  = logic;
        this.device = device;
        this.pinCode = pinCode;
    }

    @Override
    public String doInBackground(Void ...params)
    {
        String dataResponse;

        // With no network, no request is made and resultCode becomes 3.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            resultCode = 3;
            dataResponse = "";

        } else {
            try {
                // The cache is cleared before the request, so it stays cleared even when
                // registerDevice throws.
                CviLogic.getAccountStore(logic).clearHomeCache();

                String response = CviLogic.getRestApi(logic).registerDevice(device.getHost(), pinCode);
                dataResponse = CviLogic.parseErrorResponse(logic, response);

            } catch (SocketException err) {
                resultCode = 4;
                dataResponse = CviLogic.getConnectTimeoutMessage(logic);

            } catch (Exception err) {
                resultCode = 4;
                // The result is the unknown-error message with the label 2036 appended directly
                // after it.
                dataResponse = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "2036");
            }

        }

        return dataResponse;
    }

}
