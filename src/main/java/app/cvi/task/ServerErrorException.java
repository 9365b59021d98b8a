/*
 * Example: code 500 with message "x" gives "Server error : (500)x".
 */
package app.cvi.task;

public class ServerErrorException extends ApiException {
    public ServerErrorException(int errorCode, String message) {
        super(errorCode, "Server error : (" + errorCode + ")" + message);
    }
}
