/*
 * Adapts AdRequestListener failures: requestFailed wraps the AdError as YSSensPvRequestErrorInfo
 * and passes it to the abstract requestFail, which subclasses implement.
 */
package jp.co.weltalin.android.yssens;

import jp.co.weltalin.pv.AdError;
import jp.co.weltalin.pv.AdRequestListener;

public abstract class YSSensPvRequestListener implements AdRequestListener
{
    @Override
    public void requestFailed(AdError jpPvError) {
        requestFail(YSSensPvRequestErrorInfo.fromYJPvErrorInfo(jpPvError));
    }

    public abstract void requestFail(final YSSensPvRequestErrorInfo error);
}
