// Stands in for the sign-in SDK core (code-to-token exchange); it never signs in: the ID token is always null.
package jp.co.weltalin.yconnect.sso;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class AppLoginExplicitAsyncTask extends AsyncTaskLoader<String> {

    public AppLoginExplicitAsyncTask(Context context, String code, String nonce,
            String clientId, String customUriScheme) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        return null;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
