/*
 * Turns a refused request into an ApiException with code 403, prefixing the given text to the
 * message.
 */
package app.cvi.task;

import app.util.CommonUtils;

public class AccessDeniedException extends ApiException {
    public AccessDeniedException( String s ){
        super(403, CommonUtils.concat("Access deny :", s) );
    }
}
