package app.common.data.base;

import com.seltedor.iot_lib.api.CviError;

/**
 * Base of the repositories that call the SDK and post its answers to LiveData.
 */
public class BaseRepository {

    /**
     * The text shown for a failed call: the SDK's message, or the error's name when the message is
     * empty.
     */
    protected String failureMessage(CviError err, String message) {
        if (message == null || message.isEmpty()) {
            return String.valueOf(err);
        }
        return message;
    }
}
