/*
 * Loads one room's data in the background. The text comes from account-store slot 2 until
 * isCacheExpired reports the entry stale; then getRoom fetches it again and the result is stored.
 * Both paths return the text through wrapArrayFromString. Errors set resultCode and a CviLogic
 * message, as in the other list tasks.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

/**
 * Fetches the room roomId, cached in account-store slot 2 keyed by roomId.
 */
public class RoomDetailTask extends CviCallbackTask {
    public final CviLogic logic;
    public final String roomId;

    public RoomDetailTask(CviLogic logic, CviCallBack listener, String roomId) {
        super(listener);
        this.logic = logic;
        this.roomId = roomId;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // No network: the cache is skipped as well, and the result is empty with code 3.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // 检查缓存是否需要刷新
                if (CviLogic.getAccountStore(logic).isCacheExpired(2, roomId)) {
                    // 需要刷新，从网络获取
                    String room = CviLogic.getRestApi(logic).getRoom(roomId);
                    // 写入缓存
                    CviLogic.getAccountStore(logic).saveCache(2, roomId, room);
                    // Fresh and cached text are wrapped the same way, so callers see the same
                    // shape.
                    responseJson = CviLogic.wrapArrayFromString(logic, room);
                } else {
                    // 从缓存获取
                    String room = CviLogic.getAccountStore(logic).readCache(2, roomId);
                    responseJson = CviLogic.wrapArrayFromString(logic, room);
                }
            } catch (AccessDeniedException e) {
                // No retry when access is denied.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // One retry straight from the network, and only when refreshSession succeeds.
                    if (CviLogic.refreshSession(logic)) {
                        // The retried response is not written to slot 2, so the entry stays stale
                        // and the next call goes to the network again.
                        responseJson = CviLogic.wrapArrayFromString(logic, 
                            CviLogic.getRestApi(logic).getRoom(roomId));
                    } else {
                        // The refresh reported failure: code 2 with the login-expired text.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // A failure during the refresh or the retry, a timeout included, becomes -1
                    // with the forced-logout text.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // Code 1 only for a timeout of the first request.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all, such as a failing cache read, with this task's own label.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1537");
            }
        }
        // Empty string only when the network check failed.
        return responseJson;
    }
}
