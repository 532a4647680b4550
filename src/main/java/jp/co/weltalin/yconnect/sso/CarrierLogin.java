/*
 * A two-state switch whose values carry the parameter strings "0" (OFF) and "1" (ON), read through
 * getParam.
 */
package jp.co.weltalin.yconnect.sso;

public enum CarrierLogin {
    OFF("0"), ON("1");

    private final String param;

    CarrierLogin(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }
} // End of enum
