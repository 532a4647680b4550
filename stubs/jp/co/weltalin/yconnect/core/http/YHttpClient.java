// Stands in for the sign-in SDK core's HTTP client settings; the stand-in SDK never signs in or connects.
package jp.co.weltalin.yconnect.core.http;

public class YHttpClient {

    // SSL errors are never ignored
    public static boolean getCheckSSL() {
        return true;
    }
}
