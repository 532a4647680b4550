// Stands in for the sign-in SDK core's zero-tap login dialog listener; the stand-in SDK never signs in.
package jp.co.weltalin.yconnect.sso;

public interface ZerotapLoginDialogListener {
    void clickedLogin();

    void clickedCancel();
}
