/*
 * Builds a JSON record from each resolved NSD service and posts it to the main thread through
 * ScanResultNotifier. The record holds the name with serviceFilter replaced, the host without
 * slashes, the port as text, the binding stage, and the MAC_ADDR, Brand and Model attributes. A
 * resolve that fails with FAILURE_ALREADY_ACTIVE is issued again at once with a fresh listener.
 * Other failures drop the service without a report.
 */
package app.cvi.task;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.seltedor.iot_lib.api.CviLogic;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class ServiceResolveListener implements NsdManager.ResolveListener {
    public final BonjourDiscoveryListener listener;

    public ServiceResolveListener(BonjourDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // NsdManager refuses a new resolve while another one is running; the retry is repeated
            // each time this error comes back.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE){
                CviLogic.getNsdManager(listener.logic).resolveService(serviceInfo, new ServiceResolveListener(listener));
            }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        JsonObject rs = new JsonObject();
        // A missing "Reference" reads as empty, so the service counts as unbind.
        byte[] reference = (byte[]) serviceInfo.getAttributes().get("Reference");
        String data = reference == null ? "" : new String(reference, StandardCharsets.UTF_8);
        rs.addProperty("name", serviceInfo.getServiceName().replace(listener.serviceFilter, listener.replacement));
        rs.addProperty("name", serviceInfo.getServiceName().replace(listener.serviceFilter, listener.replacement));
        rs.addProperty("host", serviceInfo.getHost().toString().replace("/",""));
        rs.addProperty("port", Integer.toString(serviceInfo.getPort()));
        // Substring match, so "st=2" anywhere in the Reference text counts as binding.
        if (data.contains("st=2"))
            rs.addProperty("stage", "binding");
        else
            rs.addProperty("stage", "unbind");
        // A missing attribute makes new String(null, ...) throw, and the catch stores "unknow";
        // ScanResultNotifier then never matches this record.
        try {
            rs.addProperty("macAddress", new String((byte[]) serviceInfo.getAttributes()
                    .get("MAC_ADDR"), StandardCharsets.UTF_8));
        }catch (Exception e){
            rs.addProperty("macAddress", "unknow");
        }
        try {
            rs.addProperty("brand", new String((byte[]) serviceInfo.getAttributes()
                    .get("Brand"), StandardCharsets.UTF_8));
        }catch (Exception e){
            rs.addProperty("brand", "unknow");
        }
        try {
            rs.addProperty("model", new String((byte[]) serviceInfo.getAttributes()
                    .get("Model"), StandardCharsets.UTF_8));
        }catch (Exception e){
            rs.addProperty("model", "unknow");
        }
        // The record reaches the callback on the main thread, not on the thread that delivered the
        // resolve.
        CviLogic.runOnMainThread(new ScanResultNotifier(listener, rs));
    }
}
