/*
 * Handles Android network service discovery events and starts a resolve for each found service
 * whose name contains serviceFilter, or for every service when the filter is "NAN". Each resolve
 * gets a ServiceResolveListener that points back here and reads logic, serviceFilter and
 * replacement. Through ScanResultNotifier, results either stream to callback.onUpdate or, in
 * single-match mode, finish with callback.onDone for the device whose MAC equals macAddress. A
 * failed stop posts ScanStopNotifier to the main thread.
 */
package app.cvi.task;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

public class BonjourDiscoveryListener implements NsdManager.DiscoveryListener {
    public final CviLogic logic;
    public String tag;
    public String serviceFilter;
    public CviCallBack callback;
    /**
     * False sends every resolved service to onUpdate; true reports only the one whose macAddress
     * matches, through onDone.
     */
    public boolean singleMatch;
    public String macAddress;
    /**
     * Set only by the single-match constructor; ScanResultNotifier calls setCancelRequested on it
     * once the match arrives.
     */
    public CviCallbackTask task;
    /**
     * Replaces serviceFilter in the reported name, e.g. filter "ab" and replacement "X" turn
     * "ab-01" into "X-01".
     */
    public String replacement;

    /**
     * Browse-all mode: macAddress and task stay null, which is fine because ScanResultNotifier
     * reads them only when singleMatch is true.
     */
    public BonjourDiscoveryListener(CviLogic logic, String replacement, String serviceFilter, CviCallBack callback){
        this.logic = logic;
        tag = "BonjourListener";
        this.serviceFilter = serviceFilter;
        this.callback = callback;
        singleMatch = false;
        this.replacement = replacement;
    }

    /**
     * Single-match mode, for finding one device by MAC and then cancelling task.
     */
    public BonjourDiscoveryListener(CviLogic logic, String replacement, String serviceFilter, String macAddress, String bonjourServiceName, CviCallbackTask task, CviCallBack callback){
        this.logic = logic;
        tag = "BonjourListener";
        this.serviceFilter = serviceFilter;
        this.macAddress = macAddress;
        this.callback = callback;
        singleMatch = true;
        this.replacement = replacement;
        this.task = task;
    }

    // Called as soon as service discovery begins.
    @Override
    public void onDiscoveryStarted(String regType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        String message = "onServiceFound()"+info+" "+info.getServiceName();
        // Resolve services whose name contains the filter; the filter "NAN" accepts every service.
        if (info.getServiceName().contains(serviceFilter)){
            // Every resolve gets a fresh ServiceResolveListener, and all of them share this
            // object's fields.
            CviLogic.getNsdManager(logic).resolveService(info, new ServiceResolveListener(this));
        } else {
            if (serviceFilter.equals("NAN")){
                CviLogic.getNsdManager(logic).resolveService(info, new ServiceResolveListener(this));
            }
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        // When the network service is no longer available.
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        // The stop failure reaches callback.onDone as a status-1 "Scan stop" result, posted
        // through runOnMainThread.
        CviLogic.runOnMainThread(new ScanStopNotifier(this));
    }
}
