/*
 * ApiException for an expired token; its message puts a fixed label before the content.
 */
package app.cvi.task;

import app.util.CommonUtils;

public class TokenExpiredException extends ApiException
{
    public TokenExpiredException(String content) {
        super(401, CommonUtils.concat("Token expired [msg] = ", content));
    }
}
