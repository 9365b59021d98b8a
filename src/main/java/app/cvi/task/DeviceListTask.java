/*
 * Loads the devices of one home/room pair in the background and runs the text through
 * filterDeviceListResponse, whether it came from the network or the cache. On success
 * doInBackground leaves resultCode untouched and returns the filtered JSON. Each kind of failure
 * sets its own code and a matching message from CviLogic. After an expired token the session is
 * refreshed once and the fetch is repeated without the cache.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Fetches the devices of a home or room, cached in account-store slot 3 under homeId+roomId.
 */
public class DeviceListTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String homeId;
    public final String roomId;

    public DeviceListTask(CviLogic logic, CviCallBack listener, String homeId, String roomId) {
        super(listener);
        this.logic = logic;
        this.homeId = homeId;
        this.roomId = roomId;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // With no network the result is the empty string with code 3, and the cache is not read
        // even when a fresh entry exists.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络错误
        } else {
            // The cache key is homeId followed directly by roomId, with no separator, e.g. "12"
            // and "7" give "127".
            try {
                // 检查缓存是否需要刷新
                if (CviLogic.getAccountStore(logic).isCacheExpired(3, homeId+roomId)) {
                    // 需要刷新，从网络获取
                    String deviceList = CviLogic.getRestApi(logic).getDevices(homeId, roomId);
                    // 写入缓存
                    CviLogic.getAccountStore(logic).saveCache(3, homeId+roomId, deviceList);
                    // Fresh and cached text go through the same filter, so callers get the same
                    // shape from both paths.
                    responseJson = CviLogic.filterDeviceListResponse(logic, deviceList);
                } else {
                    // 从缓存获取
                    String deviceList = CviLogic.getAccountStore(logic).readCache(3, homeId+roomId);
                    responseJson = CviLogic.filterDeviceListResponse(logic, deviceList);
                }
            } catch (AccessDeniedException e) {
                // Code 2 is shared with the failed-refresh path below; only the message text tells
                // the two apart.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // The retry skips the isCacheExpired check, goes to the network and overwrites
                    // the slot 3 entry.
                    if (CviLogic.refreshSession(logic)) {
                        String deviceList = CviLogic.getRestApi(logic).getDevices(homeId, roomId);
                        CviLogic.getAccountStore(logic).saveCache(3, homeId+roomId, deviceList);
                        responseJson = CviLogic.filterDeviceListResponse(logic, deviceList);
                    } else {
                        // refreshSession returned false, so no new session exists; this is
                        // reported as code 2 with the login-expired text, not as a forced logout.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // Any failure in the refresh or the refetch, including a timeout, lands here
                    // as -1 with the forced-logout text, never as code 1.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // Code 1 is given only to a timeout from the first attempt.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all: the message is a label that appendLogicLabel builds from this task's
                // own identifier string.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1703");
            }
        }
        // Empty when the network check failed; otherwise the value set by whichever branch ran.
        return responseJson;
    }
}
