/*
 * Builds and shows full-screen, non-cancelable promotional dialogs from shared application state.
 * setServiceCloseDialog shows fixed text from resources, and its buttons save a "do not show"
 * flag, open the notice settings screen, or just dismiss. showYCalDialog downloads an image first
 * and builds its dialog only in the download's success callback, filling the title, message and
 * button label from the "verinfo" entry of SeleneApplication.info. shouldShowYCalDialog gates that
 * second dialog by reading the same entry plus two stored preferences: the version the user
 * dismissed and the date the dialog was last shown. The dialog's button and its show step write
 * those preferences back.
 */
package com.privinex.selene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.selene.server.ImageDownloader;
import com.privinex.selene.setting.DateUtil;
import com.privinex.selene.setting.NoticeSettingActivity;

import java.util.Calendar;

public final class DialogUtil {

    /**
     * Shows the dialog at once. Context must be an Activity, because the final step casts it to
     * check isFinishing. KEY_SERVICE_CLOSE_DIALOG_SHOW is only written here, and the method shows
     * the dialog without reading it.
     */
    public static void setServiceCloseDialog(final Context context) {

        // The window setup that follows keeps a required order: requestFeature(FEATURE_NO_TITLE)
        // has to run before setContentView, because the platform rejects feature requests once
        // content is set.
        final Dialog dialog = new Dialog(context);

        //タイトル非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //フルスクリーン
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        //レイアウトセット
        dialog.setContentView(R.layout.dialog_service_close);

        //ダイアログ以外の背景を透過させる
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //ダイアログ外タップで閉じないようにする
        dialog.setCancelable(false);

        // These lookups only work after setContentView with dialog_service_close, since the ids
        // resolve inside that layout.
        final TextView titleTxt = (TextView) dialog.findViewById(R.id.header_text);
        titleTxt.setTypeface(SeleneApplication.typeface);
        String title = context.getResources().getString(R.string.service_close_title);
        titleTxt.setText(title);
        // The plain float overload of setTextSize uses scaled-pixel units, so 22 follows the
        // user's font-size setting.
        titleTxt.setTextSize(22.0f);

        // Each of the four text views takes one of the four service-close strings, in matching
        // order.
        final TextView infoTxt1 = (TextView) dialog.findViewById(R.id.dialog_txt);
        final TextView infoTxt2 = (TextView) dialog.findViewById(R.id.dialog_txt2);
        final TextView infoTxt3 = (TextView) dialog.findViewById(R.id.dialog_txt3);
        final TextView infoTxt4 = (TextView) dialog.findViewById(R.id.dialog_txt4);

        infoTxt1.setTypeface(SeleneApplication.typeface);
        infoTxt2.setTypeface(SeleneApplication.typeface);
        infoTxt3.setTypeface(SeleneApplication.typeface);
        infoTxt4.setTypeface(SeleneApplication.typeface);

        String message1 = context.getResources().getString(R.string.service_close_txt1);
        String message2 = context.getResources().getString(R.string.service_close_txt2);
        String message3 = context.getResources().getString(R.string.service_close_txt3);
        String message4 = context.getResources().getString(R.string.service_close_txt4);

        infoTxt1.setText(message1);
        infoTxt2.setText(message2);
        infoTxt3.setText(message3);
        infoTxt4.setText(message4);

        // VISIBLE is set explicitly so the button shows whatever visibility the layout gives it by
        // default.
        final TextView btnNotShow = (TextView) dialog.findViewById(R.id.btn_not_show);
        btnNotShow.setVisibility(View.VISIBLE);
        btnNotShow.setTypeface(SeleneApplication.typeface);

        btnNotShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() is synchronous, so the isShowing check makes a later tap on the
                // dismissed dialog do nothing, and the flag is saved at most once per showing.
                if (dialog.isShowing()) {
                    SeleneApplication.preferences.save("KEY_SERVICE_CLOSE_DIALOG_SHOW", true);
                    dialog.dismiss();
                }
            }
        });

        final TextView btnYesTxt = (TextView) dialog.findViewById(R.id.btn_yes_txt);
        btnYesTxt.setTypeface(SeleneApplication.typeface);

        btnYesTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    // Unlike the not-show button, this path saves no preference, so the dialog can
                    // be shown again on a later call.
                    Intent intent = new Intent(context, NoticeSettingActivity.class);
                    context.startActivity(intent);
                    dialog.dismiss();
                }

            }
        });
        // The close icon only dismisses and records nothing.
        ImageView closeButton = (ImageView) dialog.findViewById(R.id.close_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });

        // Adding a window for a finishing Activity fails with a bad-token error, so the dialog is
        // only shown while the Activity is alive; otherwise it is built and dropped.
        if (!((Activity) context).isFinishing()) {
            dialog.show();


        }
    }

    /**
     * Returns at once. The dialog appears later, and only if the image download succeeds.
     * shouldShowYCalDialog is the check that every verinfo field used here is non-empty; this
     * method does not repeat it.
     */
    public static void showYCalDialog(final Activity activity) {
        ImageDownloader imageDownloader = new ImageDownloader();
        imageDownloader.setImageListener(new ImageDownloader.ImageListener() {

            @Override
            public void onSuccess(Bitmap bmp) {
                // Built inside onSuccess so the dialog exists only once the bitmap is ready, using
                // the same title-less, transparent, non-cancelable setup as the service-close
                // dialog.
                final Dialog dialog = new Dialog(activity);

                //タイトル非表示
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                //フルスクリーン
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

                //レイアウトセット
                dialog.setContentView(R.layout.dialog_ycal);

                //ダイアログ以外の背景を透過させる
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                //ダイアログ外タップで閉じないようにする
                dialog.setCancelable(false);

                ImageView showImage  =  (ImageView) dialog.findViewById(R.id.dialog_image);
                showImage.setImageBitmap(bmp);

                TextView titleTxt = (TextView) dialog.findViewById(R.id.header_text);
                titleTxt.setTypeface(SeleneApplication.typeface);
                // Title, message and, further down, the button label come from the verinfo entry
                // rather than from string resources.
                CharSequence title = (CharSequence) SeleneApplication.info.getInfo("verinfo").get("title");
                titleTxt.setText(title);

                String message = (String) SeleneApplication.info.getInfo("verinfo").get("message");

                TextView infoTxt = (TextView) dialog.findViewById(R.id.dialog_txt);

                infoTxt.setTypeface(SeleneApplication.typeface);

                infoTxt.setText(message);

                final TextView btnNotShow = (TextView) dialog.findViewById(R.id.btn_not_show);
                btnNotShow.setVisibility(View.VISIBLE);
                btnNotShow.setTypeface(SeleneApplication.typeface);

                btnNotShow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            // Saving the current verinfo version keeps the dialog hidden until
                            // that string changes. For example, after dismissing at "2.1",
                            // shouldShowYCalDialog returns false until verinfo reports a version
                            // other than "2.1".
                            String versionName = (String) SeleneApplication.info.getInfo("verinfo").get("version");
                            SeleneApplication.preferences.save("KEY_YCAL_DIALOG_CHECK_VERSION", versionName);
                            dialog.dismiss();
                        }
                    }
                });

                TextView btnYesTxt = (TextView) dialog.findViewById(R.id.btn_yes_txt);
                btnYesTxt.setTypeface(SeleneApplication.typeface);
                CharSequence buttonText = (CharSequence) SeleneApplication.info.getInfo("verinfo").get("label");
                btnYesTxt.setText(buttonText);
                btnYesTxt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            // If the calendar app checked by SeleneInductionUtil is installed, its
                            // launch intent opens it; otherwise the fixed link opens in whichever
                            // app handles ACTION_VIEW.
                            if(SeleneInductionUtil.isInstalledYahooCalendar(activity)) {
                                //入っていればカレンダーに飛ばす
                                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(SeleneInductionUtil.yahooCalendarPackage);
                                activity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://c1.app-adforce.jp/ad/p/r?_site=60506&_article=361786&_link=10247036"));
                                activity.startActivity(intent);
                            }

                            // Neither branch saves the version, so after either launch the dialog
                            // can return on a later day.
                            dialog.dismiss();
                        }
                    }

                });

                // Closing records nothing, so only the once-per-day date check keeps the dialog
                // from reappearing.
                ImageView closeButton = (ImageView) dialog.findViewById(R.id.close_button);
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    }
                });

                // The show date is written only after show() returns normally. A show that throws
                // leaves the day unmarked, so a later check the same day can still pass.
                if (!activity.isFinishing()) {
                    try {
                        dialog.show();
                        SeleneApplication.preferences.save("KEY_YCAL_DIALOG_SHOW_DATE", DateUtil.createYMDString(Calendar.getInstance().getTimeInMillis()));
                    } catch (Exception e) {
                        //表示できなかった場合は何もしない
                    }
                }

            }

            // A failed download shows no dialog and writes no preference.
            @Override
            public void onError() {

            }
        });
        // The listener is registered before execute so the download result reaches it.
        String imageUrl = (String) SeleneApplication.info.getInfo("verinfo").get("imageurl");

        imageDownloader.execute(imageUrl);

    }

    /**
     * Returns true only when every check passes. Any exception, such as a non-numeric apilevel or
     * a missing verinfo entry, is caught and turned into false.
     */
    public static boolean shouldShowYCalDialog() {
        try {
            //対応OSのみ
            if (!ShiftTlsVersionUtil.isSupportOs()) {
                return false;
            }

            //JSONのバージョン確認情報が取得できない場合は表示しない
            if (SeleneApplication.info == null) {
                return false;
            }
            // All seven fields are required, because the dialog fills its views and its link from
            // them; one empty or missing field hides the dialog.
            String enabled = (String) SeleneApplication.info.getInfo("verinfo").get("enabled");
            String versionName = (String) SeleneApplication.info.getInfo("verinfo").get("version");
            String androidApiLevel = (String) SeleneApplication.info.getInfo("verinfo").get("apilevel");
            String title = (String) SeleneApplication.info.getInfo("verinfo").get("title");
            String message = (String) SeleneApplication.info.getInfo("verinfo").get("message");
            String label = (String) SeleneApplication.info.getInfo("verinfo").get("label");
            String imageUrl = (String) SeleneApplication.info.getInfo("verinfo").get("imageurl");
            if (TextUtils.isEmpty(enabled)
                    || TextUtils.isEmpty(versionName)
                    || TextUtils.isEmpty(androidApiLevel)
                    || TextUtils.isEmpty(title)
                    || TextUtils.isEmpty(message)
                    || TextUtils.isEmpty(label)
                    || TextUtils.isEmpty(imageUrl)) {
                return false;
            }

            //フラグがたっていなければ表示しない
            if (!"1".equals(enabled)) {
                return false;
            }

            //指定APIレベル未満ならば表示しない
            if (Build.VERSION.SDK_INT < Integer.parseInt(androidApiLevel)) {
                return false;
            }

            //同じバージョンで既に確認を行った場合は表示しない
            String checkVersion = SeleneApplication.preferences.loadString("KEY_YCAL_DIALOG_CHECK_VERSION", "");
            if (checkVersion.equals(versionName)) {
                return false;
            }

            //同じ日に表示済みのダイアログは表示しない
            String today = DateUtil.createYMDString(Calendar.getInstance().getTimeInMillis());
            String showDialogDate = SeleneApplication.preferences.loadString("KEY_YCAL_DIALOG_SHOW_DATE", "");
            if (showDialogDate.equals(today)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
