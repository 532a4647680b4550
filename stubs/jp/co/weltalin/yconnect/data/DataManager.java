// Stands in for the sign-in SDK core's state/nonce store; it never signs in, so nothing is stored.
package jp.co.weltalin.yconnect.data;

import android.content.Context;

public class DataManager {

    private static final DataManager instance = new DataManager();

    public static DataManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public String loadState() {
        return null;
    }

    public String loadNonce() {
        return null;
    }
}
