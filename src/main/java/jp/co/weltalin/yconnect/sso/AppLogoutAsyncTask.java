/*
 * Deletes the stored tokens on a loader's background thread and reports the outcome as a Boolean.
 * onStartLoading forces the load as soon as the loader starts, so loadInBackground runs without a
 * separate request.
 */
package jp.co.weltalin.yconnect.sso;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.weltalin.yconnect.core.util.TokenUtil;
import jp.co.weltalin.yconnect.core.util.YConnectLogger;

public class AppLogoutAsyncTask extends AsyncTaskLoader<Boolean> {

    private FragmentActivity activity;

    /**
     * ログアウトを行うクラスです。
     * @param activity 親アクティビティ
     */
    public AppLogoutAsyncTask(final FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public Boolean loadInBackground() {
        boolean isSuccess;
        try {

            YConnectLogger.info(TAG, "Request delete AccessToken, RefreshToken and IdToken.");
            // The application context is passed instead of the activity itself, so the deletion
            // does not depend on the activity instance.
            TokenUtil.deleteToken(activity.getApplicationContext());

            isSuccess = true;
        } catch (Exception e) {
            YConnectLogger.error(TAG, "error=" + e.getMessage());
            // Any exception from the deletion is logged and turned into false instead of reaching
            // the loader.
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    private static final String TAG = AppLogoutAsyncTask.class.getSimpleName();

} // End of class
