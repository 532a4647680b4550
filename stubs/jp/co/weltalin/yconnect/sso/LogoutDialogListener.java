// Stands in for the sign-in SDK core's logout dialog listener; the stand-in SDK never signs in.
package jp.co.weltalin.yconnect.sso;

public interface LogoutDialogListener {
    void clickedLogout();

    void clickedLoginAnotherAccount();

    void clickedCancel();
}
