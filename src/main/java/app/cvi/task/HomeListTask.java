/*
 * Fetches the list of homes in the background. The list is kept in account-store slot 0 under the
 * empty key. While isCacheExpired(0, "") is false the cached text is used; otherwise getHome("")
 * is called and its result is stored. Either way the text is returned through wrapBracketedArray.
 * On failure resultCode and a CviLogic message are set, and after an expired token there is one
 * refresh and one uncached refetch.
 */
package app.cvi.task;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviLogic;

import java.net.SocketTimeoutException;

import app.util.CommonUtils;

public class HomeListTask extends CviCallbackTask {
    public final CviLogic logic;

    public HomeListTask(CviLogic logic, CviCallBack listener) {
        super(listener);
        this.logic = logic;
    }

    @Override
    public String doInBackground(Void[] params) {
        String responseJson = "";
        // No network: empty result with code 3, and the cache is left unread.
        if (!CviLogic.checkNetworkAvailable(logic)) {
            this.resultCode = 3;  // 网络错误
        } else {
            try {
                // 检查缓存是否需要刷新
                if (CviLogic.getAccountStore(logic).isCacheExpired(0, "")) {
                    // 需要刷新，从网络获取
                    String homeList = CviLogic.getRestApi(logic).getHome("");
                    // 写入缓存
                    CviLogic.getAccountStore(logic).saveCache(0, "", homeList);
                    // Cached and fresh text are wrapped the same way, so callers cannot tell which
                    // path served them.
                    responseJson = CviLogic.wrapBracketedArray(logic, homeList);
                } else {
                    // 从缓存获取
                    String homeList = CviLogic.getAccountStore(logic).readCache(0, "");
                    responseJson = CviLogic.wrapBracketedArray(logic, homeList);
                }
            } catch (AccessDeniedException e) {
                // Permission denied ends the task with code 2; there is no refresh or retry.
                this.resultCode = 2;  // 认证错误
                responseJson = CviLogic.getPermissionDeniedMessage(logic);
            } catch (TokenExpiredException e) {
                // Token过期，重试
                try {
                    // The retry skips the isCacheExpired check, always goes to the network and
                    // overwrites the slot 0 entry.
                    if (CviLogic.refreshSession(logic)) {
                        String homeList = CviLogic.getRestApi(logic).getHome("");
                        CviLogic.getAccountStore(logic).saveCache(0, "", homeList);
                        responseJson = CviLogic.wrapBracketedArray(logic, homeList);
                    } else {
                        // The refresh reported failure: code 2 with the login-expired message, and
                        // the cache entry is left as it was.
                        this.resultCode = 2;
                        responseJson = CviLogic.getLoginExpiredMessage(logic);
                    }
                } catch (Exception retry) {
                    // Anything thrown during the refresh or the refetch, a timeout included,
                    // becomes -1 with the forced-logout text.
                    this.resultCode = -1;
                    responseJson = CviLogic.getForcedLogoutMessage(logic);
                }
            } catch (SocketTimeoutException e) {
                // Applies only to the first attempt; a timeout on the retry goes to the branch
                // above.
                this.resultCode = 1;  // 超时错误
                responseJson = CviLogic.getConnectTimeoutMessage(logic);
            } catch (Exception e) {
                this.resultCode = -1;  // 其他错误
                // Catch-all for other exceptions, such as a failing cache read, with a label built
                // by appendLogicLabel.
                responseJson = CommonUtils.appendLogicLabel(logic, new StringBuilder(), "1329");
            }
        }
        // Empty string when there was no network.
        return responseJson;
    }
}
