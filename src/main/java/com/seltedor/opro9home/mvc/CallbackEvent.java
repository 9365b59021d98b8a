/*
 * Carries one cviApi callback result across EventBus. title names the API request, status is
 * onDone, onFailed or onUpdate, and result holds JSON text or a failure message.
 */
package com.seltedor.opro9home.mvc;

public class CallbackEvent {
    private String result;
    private String status;
    private String title;

    /**
     * Arguments are taken in the order title, status, result, the order API.eventCallBack passes
     * them.
     */
    public CallbackEvent(String title, String status, String result) {
        this.title = title;
        this.status = status;
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
