/*
 * Shows a modal notice dialog with fixed HTML text and one agree button, and records in a private
 * preferences file that the user agreed. onCreateDialog runs before onCreateView and fills the
 * logger and prefs fields, which the agree button handler set up in onCreateView reads later. The
 * dialog has no title bar and a transparent window, and it ignores the back key, the search key
 * and touches outside it, so the user closes it with the agree button.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * お知らせを行うダイアログ
 * 今回はオーナー変更の報告を行う。
 */
public class InformationDialog extends DialogFragment {

    // ダイアログの表示を管理するcommon pref
    SharedPreferences prefs = null;

    //FIRアクセスログ用のロガー
    LogFirUtil logger = null;

    /**
     * title
     */
    private final String titleText = "運営会社変更のお知らせ";

    /**
     * body
     */
    private final String bodyText = "2015年1月5日をもちまして「セレネカレンダー」の運営会社が、株式会社サンプルワークスから株式会社エグザンプルに変更となりました。<br>"
            + "運営会社変更後も、現在ご提供させていただいておりますサービスは今までどおり楽しんで頂けます。ご安心ください。<br>"
            + "なお、ご利用継続時より、株式会社エグザンプルの規約が適用となります。<br>"
            + "▼エグザンプル利用規約<br>"
            + "利用規約は<a href=\"http://terms.example/docs/chapter1.html\">こちら</a><br>"
            + "今後もよりよいサービスを提供出来るよう努めて参りますので、これからもセレネカレンダーをどうぞよろしくお願いいたします！"
            + "<br><br>株式会社エグザンプル<br>セレネカレンダー運営チーム一同";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        logger = new LogFirUtil(getActivity());
        if (logger != null) {
            logger.accessFir("owner_change_dialog_show");
        }
        // The preferences are opened in private mode and kept in a field so that the click handler
        // created later in onCreateView can write the agreement flag.
        prefs = getActivity().getSharedPreferences("ownerchangedialog", Context.MODE_PRIVATE);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window content is set, so it runs here, before
        // the fragment attaches the view from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background hides the default dialog frame, so only the inflated
        // layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so back and search never reach the dialog's
                // default handling and cannot cancel it; every other key returns false and is
                // handled normally.
                switch (keyCode) {
                    // Searchキーを無視
                    case KeyEvent.KEYCODE_SEARCH:
                        // BACKキーを無視
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Together with the key listener, this keeps the dialog open until the agree button is
        // pressed.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_dialog, null);


        view.findViewById(R.id.info_dialog_owner_changer_agreee_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If prefs is null, nothing is logged or stored, but the dialog still closes.
                if (prefs != null) {
                    if (logger != null) {
                        logger.accessFir("owner_change_dialog_agree_btn_click");
                    }
                    SharedPreferences.Editor spe = prefs.edit();
                    spe.putBoolean("dialogDisp", true);
                    // commit writes synchronously, so the flag is saved before dismiss runs.
                    spe.commit();
                }
                dismiss();
            }
        });

        //メッセージ表示
        TextView msgTv = (TextView)view.findViewById(R.id.info_dialog_msg);
        // fromHtml turns the br tags into line breaks and the anchor into a clickable link span.
        msgTv.setText(Html.fromHtml(bodyText));
        msgTv.setTypeface(SeleneApplication.fontUzura);
        // Without this movement method, the link would be drawn but tapping it would do nothing.
        msgTv.setMovementMethod(LinkMovementMethod.getInstance());

        //ヘッダー
        TextView header = (TextView)view.findViewById(R.id.header_text);
        header.setTextSize(20.0f);
        header.setTypeface(SeleneApplication.fontUzura);
        header.setText(titleText);

        return view;
    }

}
