/*
 * Serves as the library's front object: the constructor loads the account cache, the shared
 * session helper and a REST client, and reads optional branding overrides from a raw JSON
 * resource. Most request methods check their arguments, return false on bad input, and otherwise
 * pass a task object to startTaskWithTimeout. That method tracks the task in pendingTasks, runs it
 * on the AsyncTask thread pool and posts a TaskCanceller after the allowed time. Static helpers
 * that take a CviLogic give task classes access to private fields, and turn raw server or device
 * JSON into envelopes with status, message and optional data or error description. Bonjour
 * discovery stores its NsdManager and listener in fields that each discovery request replaces.
 */
package com.seltedor.iot_lib.api;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import app.util.CommonUtils;
import app.cvi.task.SilentCallback;
import app.cvi.task.LoginTask;
import app.cvi.task.SetupWifiTask;
import app.cvi.task.ForgotPasswordTask;
import app.cvi.task.ChangePasswordTask;
import app.cvi.task.SendWifiConfigTask;
import app.cvi.task.MemberInfoTask;
import app.cvi.task.TimeoutCheckTask;
import app.cvi.task.UpdateUserNameTask;
import app.cvi.task.ScanTimeoutTask;
import app.cvi.task.OwnerListTask;
import app.cvi.task.HomeListTask;
import app.cvi.task.SharerListTask;
import app.cvi.task.ManageHomeTask;
import app.cvi.task.RoomListTask;
import app.cvi.task.RoomDetailTask;
import app.cvi.task.ForcedOutCheckTask;
import app.cvi.task.BonjourDiscoveryListener;
import app.cvi.task.ManageRoomTask;
import app.cvi.task.WifiNetworkListener;
import app.cvi.task.DeviceListTask;
import app.cvi.task.CviCallbackTask;
import app.cvi.task.DeviceDetailTask;
import app.cvi.task.EditDeviceTask;
import app.cvi.task.TaskCanceller;
import app.cvi.task.ZoneListTask;
import app.cvi.task.TokenExpiredException;
import app.cvi.task.ManageZoneTask;
import app.cvi.task.ApiException;
import app.cvi.task.BindDeviceTask;
import app.cvi.task.UnbindDeviceTask;
import app.cvi.task.IotMqttHelper;
import app.cvi.task.PublishCommandTask;
import app.cvi.task.AccessDeniedException;
import app.cvi.task.ConnectBrokerTask;
import app.cvi.task.CacheStore;
import app.cvi.task.RegisterTask;
import app.cvi.task.OtaStartTask;
import app.cvi.task.ManageOwnerTask;
import app.cvi.task.ManageSharerTask;

import com.seltedor.iot_lib.wifi.WifiAutoConnectManager;
import com.seltedor.iot_lib.wifi.WifiAutoConnectManager.WifiCipherType;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CviLogic {
    /**
     * Added to the timeout before TaskCanceller fires. For caller-given timeouts the range
     * 3000–60000 ms becomes 8000–65000 ms; for fixed bases it gives 15000, 25000 or 35000 ms.
     * Example: requestHomeList(10000, d) schedules the canceller after 15000 ms.
     */
    private int cancelAllowanceMs = 5000;

    private Handler handler;
    private Context context;

    /**
     * Replaced by each call to requestCheckHomeDevice or requestDiscoverDevices, so the static
     * getters always return the listener of the latest discovery.
     */
    private BonjourDiscoveryListener discoveryListener;
    private NsdManager nsdManager;
    private REST_API restApi;
    private CacheStore accountStore;
    /**
     * Static, so all instances share one session helper; requestDeviceStatus and isSessionValid
     * read it without going through an instance.
     */
    private static IotMqttHelper mqttHelper;
    /**
     * Holds only tasks started by startTaskWithTimeout. Entries are cast both to AsyncTask and to
     * CviCallbackTask. Tasks started with execute elsewhere, such as ForcedOutCheckTask, are never
     * added, so cancelPendingTasks cannot reach them.
     */
    private List pendingTasks;

    /**
     * Stays null unless the raw config contains brand_id, so getBrandId can return null.
     */
    private String brandId;
    static {
        // Runs once when the class is first loaded, before any instance exists; getST below needs
        // this library, and if it cannot be loaded the class fails to initialise.
        System.loadLibrary("cviot-lib");
    }
    @Keep
    public native String getST();
    /**
     * Field initialisers run before the constructor body, so every new instance calls the native
     * method once; the value is the NSD service type passed to discoverServices.
     */
    private final String serviceType = getST();

    /**
     * Defaults used when the raw config lacks product_filter or brand_name; both are passed to
     * every BonjourDiscoveryListener.
     */
    private String productFilter = "Cvi";
    private String brandName = "Opro9";
    /**
     * JSON property names and values used by every envelope this class builds; tasks read them
     * through the static getters, so changing one changes every response the library returns.
     */
    private String statusKey = "status";
    private String messageKey = "message";
    private String errorKey = "error";
    private String errorDescriptionKey = "error_description";
    private String successValue = "success";
    private String failedValue = "failed";

    /**
     * Message texts placed under messageKey on failure. Tasks read several of them through the
     * static getters.
     */
    private String connectTimeoutMessage = "Connect timeout";
    private String permissionDeniedMessage = "Permission deny";
    private String forcedLogoutMessage = "Forced logout";
    private String loginExpiredMessage = "Login expired";
    private String connectErrorMessage = "Unable to connect server/device .";
    /**
     * Callers append a fixed code right after the colon, giving for example "Unknow error :2416".
     */
    private String unknownErrorMessage = "Unknow error :";
    private String deviceEchoErrorMessage = "Device echo error";

    /**
     * Uses host index 0 for REST_API.create.
     */
    public CviLogic(Context context) {
        this(context, 0);
    }

    /**
     * Static accessors like this let task classes reach private members; each one only forwards to
     * the given instance.
     */
    public static boolean checkNetworkAvailable(CviLogic logic) {
        return logic.isNetworkAvailable();
    }

    public static boolean refreshSession(CviLogic logic) throws ApiException {
        return logic.refreshSessionIfNeeded();
    }

    public static CacheStore getAccountStore(CviLogic logic) {
        return logic.accountStore;
    }

    public static String getConnectErrorMessage(CviLogic logic) {
        return logic.connectErrorMessage;
    }

    public static String getPermissionDeniedMessage(CviLogic logic) {
        return logic.permissionDeniedMessage;
    }

    public static String getLoginExpiredMessage(CviLogic logic) {
        return logic.loginExpiredMessage;
    }

    public static String getForcedLogoutMessage(CviLogic logic) {
        return logic.forcedLogoutMessage;
    }

    public static String getBrandId(CviLogic logic) {
        return logic.brandId;
    }

    public static Context getContext(CviLogic logic) {
        return logic.context;
    }

    public static String getDeviceEchoErrorMessage(CviLogic logic) {
        return logic.deviceEchoErrorMessage;
    }

    public static BonjourDiscoveryListener getDiscoveryListener(CviLogic logic) {
        return logic.discoveryListener;
    }

    public static NsdManager getNsdManager(CviLogic logic) {
        return logic.nsdManager;
    }

    public static REST_API getRestApi(CviLogic logic) {
        return logic.restApi;
    }

    public static String getErrorKey(CviLogic logic) {
        return logic.errorKey;
    }

    /**
     * Requests the Cognito identity for the logged in account, refreshing the session once if the token has expired.
     */
    public static String fetchCognitoToken(CviLogic logic) {
        // Every failure path below reuses this object with status -1 and sets only the message. A
        // successful path returns the separate envelope from buildCognitoJson, which has status 0.
        JsonObject result = new JsonObject();
        result.addProperty(logic.statusKey, -1);
        String accessToken = logic.accountStore.getAccessToken();
        String refreshToken = logic.accountStore.getRefreshToken();
        String machineId = logic.accountStore.getMachineId();
        String response;
        // All three stored credentials must be non-empty; otherwise the result is "Login expired"
        // and no request is made.
        if (!accessToken.isEmpty() && !refreshToken.isEmpty() && !machineId.isEmpty()) {
            try {
                // If the broker response lacks IdentityId or Token, buildCognitoJson throws, and
                // the generic catch below reports the unknown-error message.
                response = logic.buildCognitoJson(logic.restApi.getBrokerToken());
            } catch (AccessDeniedException e) {
                result.addProperty(logic.messageKey, logic.permissionDeniedMessage);
                response = result.toString();
            } catch (TokenExpiredException e) {
                try {
                    // The session is refreshed at most once. If the second getBrokerToken call
                    // fails for any reason, the inner catch reports forced logout.
                    if (logic.refreshSessionIfNeeded()) {
                        response = logic.buildCognitoJson(logic.restApi.getBrokerToken());
                    } else {
                        result.addProperty(logic.messageKey, logic.loginExpiredMessage);
                        response = result.toString();
                    }
                } catch (Exception ex) {
                    result.addProperty(logic.messageKey, logic.forcedLogoutMessage);
                    response = result.toString();
                }
            } catch (SocketTimeoutException e) {
                result.addProperty(logic.messageKey, logic.connectTimeoutMessage);
                response = result.toString();
            } catch (Exception e) {
                // Any exception not matched above, including JSON problems in buildCognitoJson,
                // ends up here.
                result.addProperty(logic.messageKey, logic.unknownErrorMessage + "2416");
                response = result.toString();
            }
        } else {
            result.addProperty(logic.messageKey, logic.loginExpiredMessage);
            response = result.toString();
        }
        return response;
    }

    public static String getStatusKey(CviLogic logic) {
        return logic.statusKey;
    }

    public static String getMessageKey(CviLogic logic) {
        return logic.messageKey;
    }

    public static String getSuccessValue(CviLogic logic) {
        return logic.successValue;
    }

    public static String getConnectTimeoutMessage(CviLogic logic) {
        return logic.connectTimeoutMessage;
    }

    public static String getUnknownErrorMessage(CviLogic logic) {
        return logic.unknownErrorMessage;
    }

    /**
     * hostIndex is passed straight to REST_API.create. The context is kept for resources, system
     * services and discovery.
     */
    public CviLogic(Context context, int hostIndex) {
        this.context = context;
        this.accountStore = CacheStore.getInstance(context);
        // The session helper is a static field, so each new instance replaces it for every
        // instance. getMqttHelper returns the one set by the last constructor.
        this.mqttHelper = IotMqttHelper.getInstance(this.context);
        this.restApi = REST_API.create(hostIndex);
        // The no-argument Handler binds to the constructing thread's Looper and throws if that
        // thread has none, so instances must be built on a Looper thread such as the main thread.
        // TaskCanceller runnables run on that thread.
        this.handler = new Handler();
        this.pendingTasks = new ArrayList();

        try {
            // getIdentifier returns 0 when no raw/cvi_config resource exists; opening the
            // resulting URI then fails with FileNotFoundException, which is ignored, so the
            // defaults stay.
            int resourceId = this.context.getResources().getIdentifier("raw/cvi_config", null, context.getPackageName());
            Uri rawUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
            String rawData = this.readRawResource(rawUri);
            Gson gson = new Gson();
            JsonObject jsonData = gson.fromJson(rawData, JsonObject.class);
            // Each key is optional; a key that is absent leaves the matching default field
            // unchanged.
            if (jsonData.has("product_filter")) {
                this.productFilter = jsonData.get("product_filter").getAsString();
            }
            if (jsonData.has("brand_name")) {
                this.brandName = jsonData.get("brand_name").getAsString();
            }
            if (jsonData.has("brand_id")) {
                this.brandId = jsonData.get("brand_id").getAsString();
            }
        } catch (JsonParseException ignored) {
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Called after the config has been read, on every construction, with the helper that this
        // constructor has just stored in the static field.
        this.mqttHelper.reinitialize(this.context);
    }

    /**
     * timeout is the delay in milliseconds before the canceller is posted to run. Tasks run in
     * parallel on the shared thread pool instead of AsyncTask's serial executor.
     */
    private void startTaskWithTimeout(CviCallbackTask task, int timeout) {
        if (this.pendingTasks == null) {
            this.pendingTasks = new ArrayList();
        }

        // Finished tasks leave the list first. A seventh task then clears it: with six tracked,
        // every one still running is cancelled and dropped, so the new task is the only entry.
        // The list never holds more than six.
        this.pendingTasks.removeIf(pending -> ((AsyncTask) pending).getStatus() == AsyncTask.Status.FINISHED);
        if (this.pendingTasks.size() > 5) {
            this.cancelPendingTasks();
        }

        this.pendingTasks.add(task);
        // The canceller is posted after the task is started, so the deadline counts from this
        // moment whatever the task's speed.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        TaskCanceller canceller = new TaskCanceller(task);
        this.handler.postDelayed(canceller, timeout);
    }

    /**
     * Lines are joined without separators, which keeps JSON valid because line breaks only matter
     * inside string values. Reading uses the platform default charset.
     */
    private String readRawResource(Uri rawUri) throws IOException {
        InputStream inputStream = this.context.getContentResolver().openInputStream(rawUri);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line;
        while((line = br.readLine()) != null) {
            sb.append(line);
        }

        inputStream.close();
        return sb.toString();
    }

    /**
     * Maps error codes reported in a response to text. Example: {"error":4} gives "Device not
     * Found". Callers also pass -1 themselves when a body cannot be parsed, and any code outside
     * -1..9 gives "Undefined Error".
     */
    private String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case -1:
                return "FW not follow regular error response or this FW not support";
            case 0:
                return "No Error";
            case 1:
                return "Pin Code Error";
            case 2:
                return "Lack of References";
            case 3:
                return "Decode Error";
            case 4:
                return "Device not Found";
            case 5:
                return "User not Found";
            case 6:
                return "Stage Incompatible";
            case 7:
                return "Server Error";
            case 8:
                return "Server Response TimeOut";
            case 9:
                return "Internet Timeout";
            default:
                return "Undefined Error";
        }
    }

    /**
     * Example: '{"error":1}' becomes {"status":-1,"message":"failed","error_description":"Pin Code
     * Error"}; '{"id":"x"}' becomes {"data":{"id":"x"},"status":0,"message":"success"}. The test
     * is only whether an "error" key is present, not its value.
     */
    public static String parseErrorResponse(CviLogic logic, String jsonResponse) {
        JsonObject result = new JsonObject();

        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(jsonResponse, JsonObject.class);
            if (jsonObj.has("error")) {
                int errorCode = jsonObj.get("error").getAsInt();
                result.addProperty(logic.statusKey, -1);
                result.addProperty(logic.messageKey, logic.failedValue);
                result.addProperty(logic.errorDescriptionKey, logic.getErrorDescription(errorCode));
            } else {
                result.add("data", jsonObj);
                result.addProperty(logic.statusKey, 0);
                result.addProperty(logic.messageKey, logic.successValue);
            }
        } catch (JsonSyntaxException e) {
            result.addProperty(logic.statusKey, -1);
            result.addProperty(logic.messageKey, logic.failedValue);
            result.addProperty(logic.errorDescriptionKey, logic.getErrorDescription(-1));
        }

        return result.toString();
    }

    /**
     * Only status 0 and "success" are returned. The body is still parsed, so text that is not
     * valid JSON makes this method throw to its caller.
     */
    public static String buildSuccessResponse(CviLogic logic, String originalResponse) {
        Gson gson = new Gson();
        JsonObject parsed = gson.fromJson(originalResponse, JsonObject.class);
        JsonObject resultObj = new JsonObject();
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * Unlike parseErrorResponse, the body is not checked for an "error" key; whatever object
     * arrives is placed under data with status 0.
     */
    public static String wrapObjectResponse(CviLogic logic, String originalResponse) {
        Gson gson = new Gson();
        JsonObject parsed = gson.fromJson(originalResponse, JsonObject.class);
        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsed);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * The body must be a JSON array; anything else makes the parse throw to the caller.
     */
    public static String wrapArrayData(CviLogic logic, String originalResponse) {
        Gson gson = new Gson();
        JsonArray parsedArray = gson.fromJson(originalResponse, JsonArray.class);
        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsedArray);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * Example: '[{"id":1}]' is used as is, while '{"id":1}' fails the first parse and becomes
     * [{"id":1}] after bracketing. Input that still fails gives data ["error"]. An empty string
     * parses to null, so data is JSON null.
     */
    public static String wrapArrayOrError(CviLogic logic, String originalResponse) {
        Gson gson = new Gson();
        JsonArray parsedArray;
        try {
            parsedArray = gson.fromJson(originalResponse, JsonArray.class);
        } catch (JsonParseException e) {
            try {
                parsedArray = gson.fromJson("[" + originalResponse + "]", JsonArray.class);
            } catch (Exception ex) {
                parsedArray = new JsonArray();
                parsedArray.add("error");
            }
        }

        // Status and message are the same success values for all three outcomes, so the ["error"]
        // array is the only sign that parsing failed.
        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsedArray);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * Produces the same envelope as wrapObjectResponse for the same body.
     */
    public static String wrapDetailResponse(CviLogic logic, String deviceId, String originalResponse) {
        Gson gson = new Gson();
        JsonObject parsed = gson.fromJson(originalResponse, JsonObject.class);
        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsed);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    public static void connectWifi(CviLogic logic, final Context context, WifiNetworkListener wifiListener) {
        // Wi-Fi is switched on before connecting, because the auto-connect manager works through
        // the same WifiManager.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // The cipher type is looked up for the listener's SSID and passed to connect together with
        // the listener's password.
        WifiCipherType wifiCipherType = WifiAutoConnectManager.getCipherType(context, wifiListener.ssid);
        WifiAutoConnectManager autoManager = new WifiAutoConnectManager(wifiManager);
        autoManager.connect(wifiListener.ssid, wifiListener.password, wifiCipherType);
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The listener receives the callbacks for the Wi-Fi network once it becomes available.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The listener is registered as the network callback; the system keeps it until it is
        // unregistered elsewhere.
        connectivityManager.requestNetwork(builder.build(), wifiListener);
    }

    @WorkerThread
    private boolean refreshSessionIfNeeded() throws ApiException {
        // Same credential checks as fetchCognitoToken; any empty value returns false without a
        // request.
        String accessToken = this.accountStore.getAccessToken();
        String refreshToken = this.accountStore.getRefreshToken();
        String machineId = this.accountStore.getMachineId();
        long lastRequestTime = this.accountStore.getLastRequestTime();
        long now = (new Date()).getTime();
        if (accessToken.isEmpty()) {
            return false;
        } else if (refreshToken.isEmpty()) {
            return false;
        } else if (machineId.isEmpty()) {
            return false;
        } else if (now - lastRequestTime < 2000000L) {
            return true;
        } else {
            try {
                String refreshAccessToken = this.restApi.refreshToken(refreshToken);
                Gson gson = new Gson();
                JsonObject jsonResponse = gson.fromJson(refreshAccessToken, JsonObject.class);
                // An error in the refresh reply is thrown as TokenExpiredException and is not
                // caught here. In fetchCognitoToken it reaches the inner catch and is reported as
                // a forced logout.
                if (jsonResponse.has(this.errorKey)) {
                    throw new TokenExpiredException(refreshAccessToken);
                } else {
                    String newAccessToken = jsonResponse.get("access_token").getAsString();
                    String newRefreshToken = jsonResponse.get("refresh_token").getAsString();
                    // Both tokens are stored before the request time is saved, so the 2,000,000 ms
                    // window restarts only after a successful refresh.
                    this.accountStore.setAccessToken(newAccessToken);
                    this.accountStore.setRefreshToken(newRefreshToken);
                    this.accountStore.saveLastRequestTime();
                    return true;
                }
            } catch (JsonSyntaxException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Checks the same three credentials as refreshSessionIfNeeded but not the time window. The
     * check task runs on AsyncTask's serial executor, has no canceller and is not tracked, so
     * cancelPendingTasks never reaches it.
     */
    @UiThread
    public boolean startSessionRefresh() {
        String accessToken = this.accountStore.getAccessToken();
        String refreshToken = this.accountStore.getRefreshToken();
        String machineId = this.accountStore.getMachineId();
        long lastRequestTime = this.accountStore.getLastRequestTime();
        long now = (new Date()).getTime();
        if (accessToken.isEmpty()) {
            return false;
        } else if (refreshToken.isEmpty()) {
            return false;
        } else if (machineId.isEmpty()) {
            return false;
        } else {
            ForcedOutCheckTask task = new ForcedOutCheckTask(this);
            task.execute(new Void[0]);
            return true;
        }
    }

    /**
     * Called by startTaskWithTimeout when six tasks are tracked, and by requestCheckHomeDevice.
     * cancel(true) asks each running task to stop with interruption, and exceptions from it do not
     * stop the loop.
     */
    public void cancelPendingTasks() {
        if (this.pendingTasks != null) {

            Iterator iterator = this.pendingTasks.iterator();

            while(iterator.hasNext()) {
                CviCallbackTask task = (CviCallbackTask)iterator.next();
                if (!task.isCancelled()) {
                    try {
                        task.cancel(true);
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                    }
                }
            }

            // The list is emptied even for tasks that were already cancelled, so nothing cancelled
            // stays tracked.
            this.pendingTasks.clear();
        }
    }

    /**
     * True only when the shared helper reports both a signed-in identity and a live MQTT
     * connection; requestDeviceStatus depends on this.
     */
    public boolean isSessionValid() {
        boolean isCognitoConnected = mqttHelper.isSignedIn();
        boolean isMqttConnected = mqttHelper.isMqttConnected();
        return isCognitoConnected && isMqttConnected;
    }

    public static IotMqttHelper getMqttHelper() {
        return mqttHelper;
    }

    /**
     * Needs a stored access token; the task gets 10000 + 5000 = 15000 ms.
     */
    @UiThread
    public boolean requestMemberInfo(@NonNull CviCallBack delegate) {
        if (this.accountStore.getAccessToken().isEmpty()) {
            return false;
        }
        MemberInfoTask task = new MemberInfoTask(this, delegate);
        this.startTaskWithTimeout(task, this.cancelAllowanceMs + 10000);
        return true;
    }

    /**
     * No argument checks, so this always starts a task and returns true.
     */
    @UiThread
    public boolean requestSharerList(@NonNull CviCallBack delegate) {
        this.startTaskWithTimeout(new SharerListTask(this, delegate), this.cancelAllowanceMs + 10000);
        return true;
    }

    @UiThread
    public boolean requestHomeList(int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000 && delegate != null) {
            this.startTaskWithTimeout(new HomeListTask(this, delegate), timeoutMs + this.cancelAllowanceMs);
            return true;
        }
        return false;
    }

    /**
     * Starts a Bonjour discovery filtered by the given values, cancelling pending tasks first.
     */
    @UiThread
    public boolean requestCheckHomeDevice(@NonNull String macAddress, @NonNull String serviceName, int timeoutMs, @NonNull CviCallBack delegate) {
        // Empty MAC address or service name is refused before anything starts.
        if (macAddress.isEmpty()) {
            return false;
        } else if (serviceName.isEmpty()) {
            return false;
        } else if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            // Unlike the other requests, this one first cancels and forgets every tracked task, so
            // requests still running elsewhere are dropped.
            this.cancelPendingTasks();
            // The timeout task gets both this internal "checkHome" callback and the caller's
            // delegate; the same timeout task is handed to the discovery listener.
            SilentCallback silentCallback = new SilentCallback(this, "checkHome");
            TimeoutCheckTask timeoutTask = new TimeoutCheckTask(this, silentCallback, timeoutMs, delegate);
            // A new listener is created on every call and replaces the field, so earlier listeners
            // can no longer be reached through getDiscoveryListener.
            this.nsdManager = (NsdManager)this.context.getSystemService(Context.NSD_SERVICE);
            this.discoveryListener = new BonjourDiscoveryListener(this, this.brandName, this.productFilter, macAddress, serviceName, timeoutTask, delegate);
            // The service type comes from the native getST call.
            this.nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
            // The deadline follows the caller: the check task's own timeoutMs plus 5000 ms.
            this.startTaskWithTimeout(timeoutTask, timeoutMs + this.cancelAllowanceMs);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a Bonjour discovery reporting every device found.
     */
    @UiThread
    public boolean requestDiscoverDevices(int timeoutMs, @NonNull CviCallBack delegate) {
        // Accepted range 3000–60000 ms; unlike requestCheckHomeDevice, tracked tasks are not
        // cancelled first.
        if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.nsdManager = (NsdManager)this.context.getSystemService(Context.NSD_SERVICE);
                // This listener is built without MAC address or service name, so it is not bound
                // to a single device.
                this.discoveryListener = new BonjourDiscoveryListener(this, this.brandName, this.productFilter, delegate);
                this.nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
                // ScanTimeoutTask gets the caller's timeoutMs itself, while its canceller fires
                // 5000 ms later.
                this.startTaskWithTimeout(new ScanTimeoutTask(this, delegate, timeoutMs), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    @UiThread
    public boolean requestRoomList(@NonNull String homeID, int timeoutMs, @NonNull CviCallBack delegate) {
        // Same 3000–60000 ms range as the other timed requests, written as the rejected cases.
        if (timeoutMs < 3000 || timeoutMs > 60000) {
            return false;
        } else if (delegate == null) {
            return false;
        } else {
            this.startTaskWithTimeout(new RoomListTask(this, delegate, homeID), timeoutMs + this.cancelAllowanceMs);
            return true;
        }
    }

    @UiThread
    public boolean requestZoneList(@NonNull String homeID, int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000 && delegate != null) {
            this.startTaskWithTimeout(new ZoneListTask(this, delegate, homeID), timeoutMs + this.cancelAllowanceMs);
            return true;
        }
        return false;
    }

    /**
     * Returns [device_id, action, display_name, target_room_id]. Example:
     * {"action":"move","device_id":"d1","target_room_id":"r2"} gives ["d1","move","","r2"].
     * "action" and "device_id" must be present, because JsonObject.get returns null for a missing
     * key and getAsString then throws.
     */
    public static String[] parseDeviceEdit(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        String device_id = paramsJsonObject.get("device_id").getAsString();
        String display_name = "";
        String target_room_id = "";
        switch (action) {
            case "edit+move":
                display_name = paramsJsonObject.get("display_name").getAsString();
                target_room_id = paramsJsonObject.get("target_room_id").getAsString();
                break;
            case "edit":
                display_name = paramsJsonObject.get("display_name").getAsString();
                break;
            case "move":
                target_room_id = paramsJsonObject.get("target_room_id").getAsString();
                break;
            // An unknown action still returns an array with empty name and room.
            default:
                break;
        }

        String[] result = new String[]{device_id, action, display_name, target_room_id};
        return result;
    }

    @UiThread
    public boolean requestDeviceDetail(@NonNull String deviceId, int timeoutMs, @NonNull CviCallBack delegate) {
        // No delegate null check here, unlike most other timed requests.
        if (deviceId.isEmpty()) {
            return false;
        } else if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            this.startTaskWithTimeout(new DeviceDetailTask(this, delegate, deviceId), timeoutMs + this.cancelAllowanceMs);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns [home_id, action, display_name, home_type]. Example:
     * {"action":"create","display_name":"Home"} gives ["","create","Home","0"]. home_type is "0"
     * unless the action is edit.
     */
    public static String[] parseHomeAction(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        String home_id = "";
        String display_name = "";
        int home_type = 0;
        switch (action) {
            case "create":
                display_name = paramsJsonObject.get("display_name").getAsString();
                break;
            case "delete":
                home_id = paramsJsonObject.get("home_id").getAsString();
                break;
            case "edit":
                home_id = paramsJsonObject.get("home_id").getAsString();
                display_name = paramsJsonObject.get("display_name").getAsString();
                home_type = paramsJsonObject.get("home_type").getAsInt();
                break;
            default:
                break;
        }

        String[] result = new String[]{home_id, action, display_name, String.valueOf(home_type)};
        return result;
    }

    /**
     * Returns [room_id, home_id, action, display_name, room_type], with action third, unlike the
     * home array. Example: {"action":"delete","room_id":"r1"} gives ["r1","","delete","","0"].
     */
    public static String[] parseRoomEditParams(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        String room_id = "";
        String home_id = "";
        String display_name = "";
        int room_type = 0;
        switch (action) {
            case "create":
                display_name = paramsJsonObject.get("display_name").getAsString();
                home_id = paramsJsonObject.get("home_id").getAsString();
                break;
            case "delete":
                room_id = paramsJsonObject.get("room_id").getAsString();
                break;
            case "edit":
                room_id = paramsJsonObject.get("room_id").getAsString();
                home_id = paramsJsonObject.get("home_id").getAsString();
                display_name = paramsJsonObject.get("display_name").getAsString();
                room_type = paramsJsonObject.get("room_type").getAsInt();
                break;
            default:
                break;
        }

        String[] result = new String[]{room_id, home_id, action, display_name, String.valueOf(room_type)};
        return result;
    }

    /**
     * Returns [zone_id, home_id, action, display_name, target_room_id]. add_room and delete_room
     * read the same two keys. Example: {"action":"edit","zone_id":"z1","display_name":"Up"} gives
     * ["z1","","edit","Up",""].
     */
    public static String[] parseZoneAction(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        String zone_id = "";
        String home_id = "";
        String display_name = "";
        String target_room_id = "";
        switch (action) {
            case "create":
                home_id = paramsJsonObject.get("home_id").getAsString();
                display_name = paramsJsonObject.get("display_name").getAsString();
                break;
            case "delete":
                home_id = paramsJsonObject.get("home_id").getAsString();
                zone_id = paramsJsonObject.get("zone_id").getAsString();
                break;
            case "add_room":
            case "delete_room":
                zone_id = paramsJsonObject.get("zone_id").getAsString();
                target_room_id = paramsJsonObject.get("target_room_id").getAsString();
                break;
            case "edit":
                display_name = paramsJsonObject.get("display_name").getAsString();
                zone_id = paramsJsonObject.get("zone_id").getAsString();
                break;
            default:
                break;
        }

        String[] result = new String[]{zone_id, home_id, action, display_name, target_room_id};
        return result;
    }

    /**
     * Returns [group_id, action, reason]. Only reject reads reason. Example:
     * {"action":"accept","group_id":"g1"} gives ["g1","accept",""].
     */
    public static String[] parseGroupAction(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        String group_id = "";
        String reason = "";
        switch (action) {
            case "reject":
                reason = paramsJsonObject.get("reason").getAsString();
                // falls through: a rejection also carries the group id
            case "accept":
            case "cancel":
                group_id = paramsJsonObject.get("group_id").getAsString();
                break;
            default:
                break;
        }

        String[] result = new String[]{group_id, action, reason};
        return result;
    }

    /**
     * Returns [home_id, action, email, permission]. Permission stays 999 unless the action is
     * invite or edit. Example: {"action":"cancel","home_id":"h1"} gives ["h1","cancel","","999"].
     */
    public static String[] parseShareAction(CviLogic logic, JsonObject paramsJsonObject) {
        String action = paramsJsonObject.get("action").getAsString();
        int permission = 999;
        String home_id = "";
        String email = "";
        switch (action) {
            case "cancel":
                home_id = paramsJsonObject.get("home_id").getAsString();
                break;
            case "invite":
            case "edit":
                home_id = paramsJsonObject.get("home_id").getAsString();
                email = paramsJsonObject.get("email").getAsString();
                permission = paramsJsonObject.get("permission").getAsInt();
                break;
            default:
                break;
        }

        String[] result = new String[]{home_id, action, email, String.valueOf(permission)};
        return result;
    }

    /**
     * Same error handling as parseErrorResponse. On success only mac_address is kept, renamed to
     * macAddress; a success body without mac_address makes get return null and the next call
     * throws.
     */
    public static String parseMacAddressResponse(CviLogic logic, String jsonResponse) {
        JsonObject result = new JsonObject();

        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(jsonResponse, JsonObject.class);
            if (jsonObj.has("error")) {
                int errorCode = jsonObj.get("error").getAsInt();
                result.addProperty(logic.statusKey, -1);
                result.addProperty(logic.messageKey, logic.failedValue);
                result.addProperty(logic.errorDescriptionKey, logic.getErrorDescription(errorCode));
            } else {
                String macAddress = jsonObj.get("mac_address").getAsString();
                result.addProperty("macAddress", macAddress);
                result.addProperty(logic.statusKey, 0);
                result.addProperty(logic.messageKey, logic.successValue);
            }
        } catch (JsonSyntaxException e) {
            result.addProperty(logic.statusKey, -1);
            result.addProperty(logic.messageKey, logic.failedValue);
            result.addProperty(logic.errorDescriptionKey, logic.getErrorDescription(-1));
        }

        return result.toString();
    }

    /**
     * Each element must be a JSON object, or getAsJsonObject throws. Removing a key that is absent
     * does nothing, so devices without some of the four fields pass unchanged.
     */
    public static String filterDeviceListResponse(CviLogic logic, String jsonResponse) {
        Gson gson = new Gson();
        JsonArray jsonArray = gson.fromJson(jsonResponse, JsonArray.class);

        for(int i = 0; i < jsonArray.size(); ++i) {
            jsonArray.get(i).getAsJsonObject().remove("bind_device_ids");
            jsonArray.get(i).getAsJsonObject().remove("firmware_id");
            jsonArray.get(i).getAsJsonObject().remove("service_host_type");
            jsonArray.get(i).getAsJsonObject().remove("mac");
        }

        JsonObject resultObj = new JsonObject();
        resultObj.add("data", jsonArray);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * Downloads the model configuration when its hash differs from the cached one.
     */
    public static boolean updateModelConfig(CviLogic logic, String configJson) {
        boolean updated = false;
        if (configJson != null && !configJson.isEmpty()) {
            // The cached hash is read once before the loop and compared with each model_config
            // entry's config_hash.
            String currentHash = CacheStore.getExistingInstance().getConfigHash();
            // Elements that are not objects, or objects with another config_code, are skipped.
            for (Object element : new Gson().fromJson(configJson, JsonArray.class)) {
                if (element instanceof JsonObject) {
                    JsonObject config = (JsonObject) element;
                    // The first model_config entry decides the result, and later entries are not
                    // examined. If there is no such entry the method returns false.
                    if (config.has("config_code") && config.get("config_code").getAsString().equals("model_config")) {
                        String configHash = config.get("config_hash").getAsString();
                        // Example: cached hash "a" and entry hash "b" start a download; entry hash
                        // "a" skips it and still returns true.
                        if (!currentHash.equals(configHash)) {
                            String downloadUrl = config.get("download_url").getAsString();
                            try {
                                String body = logic.restApi.fetchUrl(downloadUrl);
                                // The download must be a JSON array of objects; any other element
                                // makes getJSONObject throw, and the catch returns false.
                                JSONArray array = new JSONArray(body);
                                ArrayList list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    list.add(convertJsonToMap(array.getJSONObject(i)));
                                }
                                // Products are saved before the new hash, so if saving throws, the
                                // old hash stays and the next call downloads again.
                                CacheStore.getExistingInstance().saveProducts(configHash, list);
                                CacheStore.getExistingInstance().setConfigHash(configHash);
                            } catch (Exception e) {
                                return updated;
                            }
                        }
                        return true;
                    }
                }
            }
            return updated;
        }
        return updated;
    }

    /**
     * Sends directly through the shared helper, without a task or timeout, and only while
     * isSessionValid is true.
     */
    public boolean requestDeviceStatus(List devices) {
        if (devices == null) {
            return false;
        } else if (!this.isSessionValid()) {
            return false;
        } else {
            mqttHelper.requestDeviceStatus(devices);
            return true;
        }
    }

    /**
     * Needs a non-empty home id; fixed allowance 15000 ms.
     */
    @UiThread
    public boolean requestOwnerList(@NonNull String homeId, @NonNull CviCallBack delegate) {
        if (homeId.isEmpty()) {
            return false;
        } else {
            this.startTaskWithTimeout(new OwnerListTask(this, delegate, homeId), this.cancelAllowanceMs + 10000);
            return true;
        }
    }

    /**
     * Same bracketing fallback as wrapArrayOrError, but a second parse failure is not caught and
     * throws to the caller.
     */
    public static String wrapArrayFromString(CviLogic logic, String jsonArrayString) {
        JsonArray parsedArray;
        try {
            Gson gson = new Gson();
            parsedArray = gson.fromJson(jsonArrayString, JsonArray.class);
        } catch (JsonParseException e) {
            Gson gson = new Gson();
            parsedArray = gson.fromJson("[" + jsonArrayString + "]", JsonArray.class);
        }

        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsedArray);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    /**
     * Same steps and result as wrapArrayFromString.
     */
    public static String wrapBracketedArray(CviLogic logic, String jsonArrayString) {
        JsonArray parsedArray;
        try {
            Gson gson = new Gson();
            parsedArray = gson.fromJson(jsonArrayString, JsonArray.class);
        } catch (JsonParseException e) {
            Gson gson = new Gson();
            parsedArray = gson.fromJson("[" + jsonArrayString + "]", JsonArray.class);
        }

        JsonObject resultObj = new JsonObject();
        resultObj.add("data", parsedArray);
        resultObj.addProperty(logic.statusKey, 0);
        resultObj.addProperty(logic.messageKey, logic.successValue);
        return resultObj.toString();
    }

    @UiThread
    public boolean requestChangePassword(@NonNull String oldPassword, @NonNull String newPassword, @NonNull CviCallBack delegate) {
        // Needs an access token and two non-empty passwords. Equal passwords are refused.
        if (!this.accountStore.getAccessToken().isEmpty() && !oldPassword.isEmpty() && !newPassword.isEmpty()) {
            if (oldPassword.equals(newPassword)) {
                return false;
            } else {
                // ChangePasswordTask takes the old password before the new one; the task gets
                // 15000 ms.
                this.startTaskWithTimeout(new ChangePasswordTask(this, delegate, oldPassword, newPassword), this.cancelAllowanceMs + 10000);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears the cache before signing out and always returns true; tracked tasks in pendingTasks
     * are left running.
     */
    public boolean clearSession() {
        this.accountStore.clearAll();
        this.mqttHelper.signOut();
        return true;
    }

    /**
     * The JSON must be an object with display_name. Any parse error or missing key is caught and
     * gives false, and no task starts.
     */
    @UiThread
    public boolean requestUpdateUserName(@NonNull String json, @NonNull CviCallBack delegate) {
        if (json.isEmpty()) {
            return false;
        } else {
            try {
                Gson gson = new Gson();
                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                String displayName = jsonObject.get("display_name").getAsString();
                this.startTaskWithTimeout(new UpdateUserNameTask(this, delegate, displayName), this.cancelAllowanceMs + 10000);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Only an empty email is refused; the address format is not checked.
     */
    @UiThread
    public boolean requestForgotPassword(@NonNull String email, @NonNull CviCallBack delegate) {
        if (email.isEmpty()) {
            return false;
        } else {
            this.startTaskWithTimeout(new ForgotPasswordTask(this, delegate, email), this.cancelAllowanceMs + 10000);
            return true;
        }
    }

    /**
     * JSONObject.NULL, the org.json null sentinel, gives an empty map instead of a conversion.
     */
    public static Map convertJsonObject(JSONObject object) throws JSONException {
        Map emptyMap = new HashMap<>();
        return object != JSONObject.NULL ? convertJsonToMap(object) : emptyMap;
    }

    /**
     * Recursive: nested objects become maps and arrays become lists; other values, including
     * JSONObject.NULL, are stored as they are. Example: {"a":[1,{"b":2}]} gives {a=[1,{b=2}]}.
     */
    private static Map convertJsonToMap(JSONObject object) throws JSONException {
        Map map = new HashMap();
        Iterator keys = object.keys();

        while(keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                value = convertJsonArray((JSONArray)value);
            } else if (value instanceof JSONObject) {
                value = convertJsonToMap((JSONObject)value);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Keeps element order and converts nested values the same way as convertJsonToMap.
     */
    private static List convertJsonArray(JSONArray array) throws JSONException {
        List list = new ArrayList();
        int i = 0;

        for(int size = array.length(); i < size; ++i) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = convertJsonArray((JSONArray)value);
            } else if (value instanceof JSONObject) {
                value = convertJsonToMap((JSONObject)value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Range 3000–60000 ms; the JSON is passed to ManageRoomTask as given, without checking its
     * action.
     */
    @UiThread
    public boolean requestRoomAction(@NonNull JsonObject itemsJSONObject, int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new ManageRoomTask(this, delegate, itemsJSONObject), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Renames IdentityId and Token to cognitoID and cognitoToken. Either key missing makes get
     * return null, and the next call throws.
     */
    private String buildCognitoJson(String idToken) {
        Gson gson = new Gson();
        JsonObject tokenObj = gson.fromJson(idToken, JsonObject.class);
        JsonObject resultObj = new JsonObject();
        resultObj.addProperty("cognitoID", tokenObj.get("IdentityId").getAsString());
        resultObj.addProperty("cognitoToken", tokenObj.get("Token").getAsString());
        resultObj.addProperty(this.statusKey, 0);
        resultObj.addProperty(this.messageKey, this.successValue);
        return resultObj.toString();
    }

    /**
     * Display name, email and password must be non-empty; country is not checked. RegisterTask
     * receives email and password before the display name.
     */
    @UiThread
    public boolean requestRegister(@NonNull String displayName, @NonNull String email, @NonNull String password, @NonNull String country, @NonNull CviCallBack delegate) {
        if (!displayName.isEmpty() && !email.isEmpty() && !password.isEmpty()) {
            this.startTaskWithTimeout(new RegisterTask(this, delegate, email, password, displayName, country), this.cancelAllowanceMs + 10000);
            return true;
        } else {
            return false;
        }
    }

    @UiThread
    public boolean requestWifiSetup(@NonNull String homeSsid, @NonNull String homePassword, @NonNull String deviceSsid, @NonNull String pinCode, @NonNull CviCallBack delegate) {
        // Only the two SSIDs are checked; the home password and PIN code may be empty.
        if (!homeSsid.isEmpty() && !deviceSsid.isEmpty()) {
            // Wi-Fi setup gets the longest allowance: 5000 + 30000 = 35000 ms. SetupWifiTask takes
            // the device SSID before the home SSID, password and PIN code.
            this.startTaskWithTimeout(new SetupWifiTask(this, delegate, deviceSsid, homeSsid, homePassword, pinCode), this.cancelAllowanceMs + 30000);
            return true;
        }
        return false;
    }

    @UiThread
    public boolean requestSendWifiConfig(@NonNull String homeSsid, @NonNull String homePassword, @NonNull String pinCode, @NonNull CviCallBack delegate) {
        if (homeSsid.isEmpty()) {
            return false;
        }
        // The deadline is a fixed 10000 ms; the cancel allowance is not added here.
        this.startTaskWithTimeout(new SendWifiConfigTask(this, delegate, homeSsid, homePassword, pinCode), 10000);
        return true;
    }

    /**
     * Only the presence of an "action" key is checked; its value is not.
     */
    @UiThread
    public boolean requestSharerAction(@NonNull JsonObject itemsJSONObject, @NonNull CviCallBack delegate) {
        if (itemsJSONObject.has("action") && delegate != null) {
            this.startTaskWithTimeout(new ManageSharerTask(this, delegate, itemsJSONObject), this.cancelAllowanceMs + 10000);
            return true;
        } else {
            return false;
        }
    }

    @UiThread
    public boolean requestControlDevice(@NonNull BindingDevice device, @NonNull JsonObject itemsJSONObject, @NonNull CviCallBack delegate) {
        if (device != null && itemsJSONObject != null) {
            this.startTaskWithTimeout(new PublishCommandTask(this, delegate, device, itemsJSONObject), this.cancelAllowanceMs + 10000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty list is accepted; only null is refused.
     */
    @UiThread
    public boolean requestConnectBroker(List devices, @NonNull CviCallBack delegate) {
        if (devices == null) {
            return false;
        }
        this.startTaskWithTimeout(new ConnectBrokerTask(this, delegate, devices), this.cancelAllowanceMs + 10000);
        return true;
    }

    /**
     * Email is passed under the name "account" together with display_name to
     * CommonUtils.buildJsonPair, and status 0 and success are added. A missing email or
     * display_name key throws.
     */
    public static String buildAccountInfo(CviLogic logic, String jsonResponse) {
        Gson gson = new Gson();
        JsonObject jsonObj = gson.fromJson(jsonResponse, JsonObject.class);
        String displayName = jsonObj.get("display_name").getAsString();
        JsonObject result = CommonUtils.buildJsonPair("account", jsonObj.get("email").getAsString(), "display_name", displayName);
        result.addProperty(logic.statusKey, 0);
        result.addProperty(logic.messageKey, logic.successValue);
        return result.toString();
    }

    /**
     * Returns true only when an active network exists and reports both available and connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        } else {
            boolean isAvailable = activeNetworkInfo.isAvailable();
            boolean isConnected = activeNetworkInfo.isConnected();
            boolean available = isAvailable && isConnected;
            if (!available) {
                activeNetworkInfo.isAvailable();
                activeNetworkInfo.isConnected();
            }

            return available;
        }
    }

    /**
     * On the main thread the runnable runs at once, before this method returns. From any other
     * thread, including one without a Looper, it is posted to the main Looper and runs later.
     */
    public static void runOnMainThread(Runnable runnable) {
        Looper currentLooper = Looper.myLooper();
        if (currentLooper != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }

    }

    /**
     * Range 3000–60000 ms; roomId is not checked for empty.
     */
    @UiThread
    public boolean requestRoomDetail(@NonNull String roomId, int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new RoomDetailTask(this, delegate, roomId), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Same action-key check as requestSharerAction; fixed allowance 15000 ms.
     */
    @UiThread
    public boolean requestOwnerAction(@NonNull JsonObject itemsJSONObject, @NonNull CviCallBack delegate) {
        if (itemsJSONObject.has("action") && delegate != null) {
            this.startTaskWithTimeout(new ManageOwnerTask(this, delegate, itemsJSONObject), this.cancelAllowanceMs + 10000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allowance is 20000 + 5000 = 25000 ms. otaStart is passed to OtaStartTask unchanged.
     */
    public boolean requestFirmwareUpdate(@NonNull BindingDevice device, @NonNull boolean otaStart, @NonNull CviCallBack delegate) {
        if (device == null) {
            return false;
        } else {
            this.startTaskWithTimeout(new OtaStartTask(this, delegate, otaStart, device), this.cancelAllowanceMs + 20000);
            return true;
        }
    }

    /**
     * Range 3000–60000 ms; the JSON is passed unchanged, so EditDeviceTask gets whatever keys the
     * caller supplies.
     */
    @UiThread
    public boolean requestDeviceEdit(@NonNull JsonObject paramsJSONObject, int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new EditDeviceTask(this, delegate, paramsJSONObject), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks run in order: device, PIN code, timeout range, then delegate. pinCode has no null
     * check.
     */
    @UiThread
    public boolean requestBindDevice(BonjourDevice device, String pinCode, int timeoutMs, @NonNull CviCallBack delegate) {
        if (device == null) {
            return false;
        } else if (pinCode.isEmpty()) {
            return false;
        } else if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new BindDeviceTask(this, delegate, device, pinCode), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Both email and password must be non-empty; fixed allowance 15000 ms.
     */
    @UiThread
    public boolean requestLogin(@NonNull String email, @NonNull String password, @NonNull CviCallBack delegate) {
        if (!email.isEmpty() && !password.isEmpty()) {
            this.startTaskWithTimeout(new LoginTask(this, delegate, email, password), this.cancelAllowanceMs + 10000);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Range 3000–60000 ms; the JSON is handed to ManageZoneTask without checking its action.
     */
    @UiThread
    public boolean requestZoneAction(@NonNull JsonObject paramsJSONObject, int timeoutMs, @NonNull CviCallBack delegate) {
        if (timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new ManageZoneTask(this, delegate, paramsJSONObject), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * homeId must be non-empty, while roomId only has to be non-null, so an empty room id is
     * accepted.
     */
    @UiThread
    public boolean requestDeviceList(@NonNull String homeId, String roomId, int timeoutMs, @NonNull CviCallBack delegate) {
        if (!homeId.isEmpty() && roomId != null) {
            if (timeoutMs >= 3000 && timeoutMs <= 60000) {
                this.startTaskWithTimeout(new DeviceListTask(this, delegate, homeId, roomId), timeoutMs + this.cancelAllowanceMs);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @UiThread
    public boolean requestUnbindDevice(@NonNull BindingDevice device, int timeoutMs, @NonNull CviCallBack delegate) {
        // device.getDeviceID() is read before anything else, so a device with a null id throws
        // here.
        if (!device.getDeviceID().isEmpty() && timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new UnbindDeviceTask(this, delegate, device), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Requires an "action" key and the 3000–60000 ms range before the delegate is checked.
     */
    @UiThread
    public boolean requestHomeAction(@NonNull JsonObject paramsJSONObject, int timeoutMs, @NonNull CviCallBack delegate) {
        if (paramsJSONObject.has("action") && timeoutMs >= 3000 && timeoutMs <= 60000) {
            if (delegate == null) {
                return false;
            } else {
                this.startTaskWithTimeout(new ManageHomeTask(this, delegate, paramsJSONObject), timeoutMs + this.cancelAllowanceMs);
                return true;
            }
        } else {
            return false;
        }
    }
}
