// Stands in for the sign-in SDK core (front class); it never signs in: no account, no token.
package jp.co.weltalin.yconnect;

import android.content.Context;
import android.net.Uri;

public class AppLoginExplicit {

    private static final AppLoginExplicit instance = new AppLoginExplicit();

    // test (alpha) server flag
    public static boolean u = false;

    // told when a login ends; null means nobody waits
    public LoginCallback a = null;
    // login kind
    public String d = "";
    // client id
    public String e = "";
    // custom URI scheme
    public String f = "";
    // zero-tap dialog message; blank means the dialog's own text
    public String g = "";
    public boolean sloginSkip = false;

    public interface LoginCallback {
        void finishedLogin(Object result);
    }

    public static AppLoginExplicit getInstance() {
        return instance;
    }

    // "" is the logged-out state
    public String getAccessToken(Context context) {
        return "";
    }

    public void setPrompt(String[] prompts) {
    }

    public void init(String clientId, String customUriScheme, Context context) {
    }

    public Uri generateAuthorizationUri() {
        return Uri.parse("about:blank");
    }

    public void parseAuthorizationResponse(Uri uri, String customUriScheme, String state) {
    }

    public String getAuthorizationCode() {
        return null;
    }
}
