/*
 * Shows a titled list dialog offering logout, login with another ID, or cancel, and passes the
 * chosen item to a LogoutDialogListener set through setListener. The listener is cleared after one
 * callback, so the dialog reports at most one choice unless setListener is called again. With no
 * listener, picking an item only dismisses the dialog.
 */
package jp.co.weltalin.yconnect.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LogoutDialogFragment extends DialogFragment {

    private final String confirmMessage = "ログアウトしますか？";
    private final String logoutLabel = "ログアウト";
    private final String loginAnotherLabel = "別のIDでログイン";
    private final String cancelLabel = "キャンセル";
    private AlertDialog.Builder builder;
    private LogoutDialogListener listener = null;

    public static LogoutDialogFragment newInstance() {
        return new LogoutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] items = { logoutLabel, loginAnotherLabel, cancelLabel };
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(confirmMessage)
                .setItems(items, clickListener);
        return builder.create();
    }

    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (listener != null) {
                // The indices follow the order of the items array in onCreateDialog: 0 is logout,
                // 1 is another ID and 2 is cancel. Reordering that array means changing these
                // cases too.
                switch (id) {
                    case 0:
                        listener.clickedLogout();
                        break;
                    case 1:
                        listener.clickedLoginAnotherAccount();
                        break;
                    case 2:
                        listener.clickedCancel();
                        break;
                    default:
                        break;
                }
                removeListener();
            }
            // The dialog is dismissed whether or not a listener was set.
            dismiss();
        }
    };

    public void setListener(final LogoutDialogListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

} // End of class
