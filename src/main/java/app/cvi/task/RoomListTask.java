/*
 * Fetches one home together with its rooms in the background. While isCacheExpired(1, homeId) is
 * false the text is read from account-store slot 1. Otherwise getHome(homeId) fetches it and
 * saveCache stores it. Either way the text is returned through wrapBracketedArray. Failures set
 * resultCode and a CviLogic message, and an expired token gets one refresh followed by an uncached
 * refetch that also updates the cache.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Fetches the home homeId with its rooms, cached in account-store slot 1 keyed by homeId.
 */
public class RoomListTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String homeId;

    public RoomListTask(CviLogic logic, CviCallBack listener, String homeId) {
        super(listener);
        this.logic = logic;
        this.homeId = homeId;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        if (!CviLogic.checkNetworkAvailable(logic)) {
            // No network: the result is empty with code 3, and a cached entry is not used.
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // 检查缓存是否需要刷新
                if (CviLogic.getAccountStore(logic).isCacheExpired(1, homeId)) {
                    // 需要刷新，从网络获取
                    String home = CviLogic.getRestApi(logic).getHome(homeId);
                    // 写入缓存
                    CviLogic.getAccountStore(logic).saveCache(1, homeId, home);
                    // Fresh text is cached before wrapping, so later calls within the cache
                    // lifetime get exactly this text.
                    responseJson = CviLogic.wrapBracketedArray(logic, home);
                } else {
                    // 从缓存获取
                    String home = CviLogic.getAccountStore(logic).readCache(1, homeId);
                    // The cached path applies the same wrapper, so the result looks the same as a
                    // fresh fetch.
                    responseJson = CviLogic.wrapBracketedArray(logic, home);
                }
            } catch (AccessDeniedException e) {
                // Permission denied is final, with no refresh attempt.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // The retry bypasses the isCacheExpired check and overwrites the slot 1 entry
                    // for homeId.
                    if (CviLogic.refreshSession(logic)) {
                        String home = CviLogic.getRestApi(logic).getHome(homeId);
                        CviLogic.getAccountStore(logic).saveCache(1, homeId, home);
                        responseJson = CviLogic.wrapBracketedArray(logic, home);
                    } else {
                        // No session after the refresh: code 2, and the slot 1 entry is left
                        // untouched.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // A timeout or any other failure in the retry ends as -1 with the
                    // forced-logout message.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // Only a timeout of the first attempt gets code 1.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all with a label built by appendLogicLabel from this task's identifier.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1485");
            }
        }
        // Empty only when there was no network.
        return responseJson;
    }
}
