/*
 * Waits for a network to become available. When the current Wi-Fi SSID, with its quotes stripped,
 * equals ssid, it binds the whole process to that network, unregisters itself and calls the
 * subclass's onBound. A network that does not match only sets bound to false. The
 * ConnectivityManager is fetched lazily in onAvailable or unregister, so unregister works even if
 * no network was ever reported.
 */
package app.cvi.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;

import com.seltedor.iot_lib.api.CviLogic;

public abstract class WifiNetworkListener extends ConnectivityManager.NetworkCallback{
    private String tag = "WifiListen";
    public String ssid;
    public String password;
    private ConnectivityManager connectivityManager;
    private Context context;
    /**
     * Result of the last bind attempt; false until a matching network appears.
     */
    public boolean bound = false;

    public WifiNetworkListener(CviLogic logic, Context context, String ssid, String password){
        // Tag gets the SSID appended, e.g. "WifiListen:Home".
        this.tag = this.tag+":"+ssid;
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.bound = false;
    }

    public WifiNetworkListener(CviLogic logic, Context context, String ssid){
        this.tag = this.tag+":"+ssid;
        this.context = context;
        this.ssid = ssid;
        // Without a password argument the field is the empty string, not null.
        this.password = "";
        this.bound = false;
    }

    public abstract void onBound(String ssid);

    /*
    *注销网络回调
    */
    public void unregister(){
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered, e.g. after onAvailable has already removed it; the exception is ignored.
        try {
            connectivityManager.unregisterNetworkCallback(this);
        } catch (IllegalArgumentException e){
        }
    }

    /*
    *SSID 匹配时将进程绑定到该网络
    */
    @Override
    public void onAvailable(Network network) {
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager  wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getSSID returns the name in double quotes, e.g. "\"Home\"" becomes Home, which
        // can then be compared with ssid.
        String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"","");
        String selfssid = this.ssid;
        if (ssid.equals(selfssid)){
            // bound keeps what bindProcessToNetwork returned, and onBound is called even when that
            // was false.
            bound = connectivityManager.bindProcessToNetwork(network);
            // After the first match the callback is removed, so later networks are not examined.
            connectivityManager.unregisterNetworkCallback(this);
            onBound(ssid);
        }else {
            bound = false;
        }
    }
}
