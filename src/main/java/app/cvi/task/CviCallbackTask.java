/*
 * Runs a subclass's background request and turns its outcome into CviCallBack calls on the UI
 * thread. A subclass sets resultCode and returns a string from doInBackground. handlePostExecute
 * then picks onDone or onFailed, and which error, by that code, and parses the string as JSON on
 * success. Progress strings are parsed as JSON objects and passed to onUpdate. After a cancel,
 * AsyncTask calls onCancelled instead of onPostExecute, and only codes 1 and 4 are reported there.
 */
package app.cvi.task;

import android.os.AsyncTask;

import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public abstract class CviCallbackTask extends AsyncTask<Void, String, String>
{
    /**
     * Set on the background thread and read after it ends; 0 means success. A value with no case
     * below, such as 5, produces no callback at all.
     */
    public int resultCode;

    public CviCallBack callback;
    private boolean cancelRequested;

    public CviCallbackTask(CviCallBack callback)
    {
        this.resultCode = 0;

        this.callback = callback;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();

        if (this.getStatus() != Status.PENDING) {
            // task has already started
        } else {
            // task not running
        }
    }

    @Override
    public void onProgressUpdate(String[] values)
    {
        super.onProgressUpdate(values);

        if (values != null) {
            // Only the first value is read, and it must be JSON object text, otherwise parsing
            // throws on the UI thread.
            JsonObject json = JsonParser.parseString(values[0]).getAsJsonObject();
            callback.onUpdate(json);
        }
    }

    @Override
    public void onPostExecute(String response)
    {
        handlePostExecute(response);
    }

    public void handlePostExecute(String response)
    {
        super.onPostExecute(response);

        switch (resultCode)
        {
            case 0: {
                JsonObject json;
                try {
                    // Malformed JSON is replaced by an empty object, so onDone still fires.
                    json = new Gson().fromJson(response, JsonObject.class);
                } catch (JsonParseException err) {
                    json = new JsonObject();
                }

                callback.onDone(json);
                break;
            }
            case 1: {
                // Only the exact text "Connect timeout" maps to the connect-server error; any
                // other text with code 1 is reported as a task timeout.
                if (response.equals("Connect timeout")) {
                    callback.onFailed(CviError.ERR_TIMEOUT_CONNECT_SERVER, response);
                } else {
                    callback.onFailed(CviError.ERR_TIMEOUT_TASK, response);
                }
                break;
            }
            case 2: {
                callback.onFailed(CviError.ERR_SERVER_ACCESS_DENY, "Access deny");
                break;
            }
            case 3: {
                callback.onFailed(CviError.ERR_NO_INTERNET, "No internet");
                break;
            }
            case 4: {
                callback.onFailed(CviError.ERR_DEVICE_SETTING_FAILED, response);
                if (this.isCancelled()) {
                    this.cancel(true);
                }
                break;
            }
            case -3: {
                JsonObject result = new JsonObject();
                result.addProperty("status", -3);
                result.addProperty("message", "This api not ready");
                callback.onDone(result);
                break;
            }
            case -2: {
                callback.onFailed(CviError.ERR_SERVER_NOT_FIND, "Service unavailable");
                break;
            }
            case -1: {
                // Only the exact text "device" is reported as a device setting failure; other -1
                // texts become an unknown error.
                if (response.equals("device")) {
                    callback.onFailed(CviError.ERR_DEVICE_SETTING_FAILED, response);
                } else {
                    callback.onFailed(CviError.ERR_UNKNOWN, response);
                }
                break;
            }
        }
    }

    @Override
    public void onCancelled(String result)
    {
        handleCancelled(result);
    }

    public void handleCancelled(String result)
    {
        super.onCancelled(result);

        // Codes other than 1 and 4 end here with no callback, even when the background work had
        // finished.
        if (resultCode == 1) {
            if (result.equals("Connect timeout")) {
                callback.onFailed(CviError.ERR_TIMEOUT_CONNECT_SERVER, result);
            } else {
                callback.onFailed(CviError.ERR_TIMEOUT_TASK, result);
            }
        } else if (resultCode == 4) {
            callback.onFailed(CviError.ERR_DEVICE_SETTING_FAILED, result);
        }
    }

    /**
     * Separate flag that neither cancels the task nor changes isCancelled.
     */
    public void setCancelRequested(boolean cancelRequested)
    {
        this.cancelRequested = cancelRequested;
    }

    public boolean isCancelRequested()
    {
        return this.cancelRequested;
    }
}
