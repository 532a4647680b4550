/*
 * AdError subclass that starts with code 0 and an empty message and can be filled by copying code,
 * message and HTTP status from another AdError.
 */
package jp.co.weltalin.android.yssens;

import jp.co.weltalin.pv.AdError;

public class YSSensPvRequestErrorInfo extends AdError
{
    public YSSensPvRequestErrorInfo()
    {
        super(0, "");
    }

    /**
     * Copies the three fields one by one into a new instance.
     */
    static YSSensPvRequestErrorInfo fromYJPvErrorInfo(AdError instance)
    {
        YSSensPvRequestErrorInfo error = new YSSensPvRequestErrorInfo();
        error.setErrorCode(instance.getErrorCode());
        error.setErrorMessage(instance.getErrorMessage());
        error.setHttpStatusCode(instance.getHttpStatusCode());
        return error;
    }
}
