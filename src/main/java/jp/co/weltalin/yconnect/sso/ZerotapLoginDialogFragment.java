/*
 * Shows a yes/no dialog asking whether to log in. The message comes from field g of
 * AppLoginExplicit when it is not blank, and otherwise a built-in default is used. Each button
 * calls the registered listener's matching method once, drops the listener and dismisses the
 * dialog. Callers register the listener through setListener; without one, the buttons only close
 * the dialog.
 */
package jp.co.weltalin.yconnect.sso;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.co.weltalin.yconnect.AppLoginExplicit;

public class ZerotapLoginDialogFragment extends DialogFragment {

    private AlertDialog.Builder dialogBuilder;

    /**
     * Stays null until setListener is called, and is reset to null after each button callback.
     */
    private ZerotapLoginDialogListener zerotapLoginDialogListener = null;

    public static ZerotapLoginDialogFragment newInstance() {
        return new ZerotapLoginDialogFragment();
    }

    /**
     * Overwritten in onCreateDialog when field g is not blank; the new text then stays for any
     * later rebuild of this fragment.
     */
    private String message = "ログインすることで、より便利な機能が使えるようになります。";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // AppLoginExplicitのインスタンス取得
        AppLoginExplicit appLoginExplicit = AppLoginExplicit.getInstance();

        // Zerotapログインダイアログ用のメッセージのセット
        if (appLoginExplicit.g.trim().length() != 0) {
            // Text made only of whitespace counts as blank, so the default message is kept.
            message = appLoginExplicit.g;
        }

        // AlertDialogの作成
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder
                .setTitle("ログインしますか？")
                .setMessage(message)
                .setNegativeButton("キャンセル", cancelClickListener)
                .setPositiveButton("ログイン", loginClickListener);
        // dialog生成
        return dialogBuilder.create();
    }

    public void setListener(ZerotapLoginDialogListener listener) {
        zerotapLoginDialogListener = listener;
    }

    public void removeListener() {
        zerotapLoginDialogListener = null;
    }

    // キャンセルがクリックされた時の処理
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (zerotapLoginDialogListener != null) {
                // キャンセルのクリック状態として、コールバック実行
                zerotapLoginDialogListener.clickedCancel();
                // Removing the listener after the callback stops a later click from notifying it a
                // second time.
                removeListener();
            }
            // ダイアログをクローズ
            ZerotapLoginDialogFragment.this.dismiss();
        }

    };

    // ログインがクリックされた時の処理
    private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if (zerotapLoginDialogListener != null) {
                // ログインのクリック状態として、コールバック実行
                zerotapLoginDialogListener.clickedLogin();
                // As with cancel, the listener is cleared so that clickedLogin fires once per
                // registration.
                removeListener();
            }
            // ダイアログをクローズ
            ZerotapLoginDialogFragment.this.dismiss();

        }
    };

}
