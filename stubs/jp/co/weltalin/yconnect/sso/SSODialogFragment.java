// Stands in for the sign-in SDK core's progress dialog; the stand-in SDK never signs in.
package jp.co.weltalin.yconnect.sso;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SSODialogFragment extends DialogFragment {

    public static SSODialogFragment newInstance() {
        return new SSODialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("Message"));
        return dialog;
    }
}
