/*
 * Checked exception whose getMessage returns the content passed to its constructor.
 */
package app.cvi.task;

public class ApiException extends Exception
{
    public String message;

    public ApiException(int statusCode, String content) {
        this.message = content;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
