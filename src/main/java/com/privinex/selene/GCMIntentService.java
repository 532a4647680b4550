/*
 * Handles push registration and incoming push messages. On registration it gathers the app
 * version, device ID, model and OS release and posts them with the registration ID through the
 * push client. An incoming message in the form status,text becomes a status bar notification that
 * opens BootActivity, and statuses 200 to 203 are first saved as the GCM_BOOT_ACTIVITY flag. The
 * unregister and error callbacks only call a method that does nothing.
 */
package com.privinex.selene;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.cf.common.android.push.LiApiHandler;
import com.cf.common.android.push.LiMessageHandler;
import com.cf.common.android.push.Linno;
import com.privinex.selene.alarm.NotificationUtil;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * プッシュ通信を受け付けるサービスクラス
 *
 */

public class GCMIntentService extends GCMBaseIntentService {

    private Linno linnoClient;
    private LiMessageHandler messageHandler;
    private LiApiHandler.LiApiHandlerListener apiListener;

    /**
     * The base class is given the sender ID to register against.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onRegistered(Context context, String id) {
        // A null registration ID posts nothing.
        if (null != id) {
            // どんなアプリをどんな端末でインストールしたかを取得する
            String appID="SELENE";
            // アプリのバージョン名を取得
            String appVal = "";
            // appVal stays empty when the package lookup fails, and registration still goes ahead.
            try {
                appVal = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FlurryWrap.onError("GCMIntentService", "onRegistered", e);
                e.printStackTrace();
            }
            // デバイスIDを取得
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // デバイス名を取得
            String device = Build.MODEL;
            // OSバージョンを取得
            String os = Build.VERSION.RELEASE;
            String extraInfo1 = "enabled";
            String extraInfo2 = "enabled";
            String extraInfo3 = "enabled";

            // The key, secret and listener are set on the shared instance before the message
            // handler is fetched and the ID is posted.
            linnoClient=Linno.getInstance();
            linnoClient.setBasicInfo("YOUR_LINNO_APP_KEY", "YOUR_LINNO_APP_SECRET", this);
            apiListener = new LiApiHandlerListenerImpl();
            linnoClient.setApiListener(apiListener);
            messageHandler = linnoClient.getMessageInstance();
            messageHandler.postIdCode(appID, appVal, androidId, device, id, "Android", os, extraInfo1, extraInfo2, extraInfo3, "selene");
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // GCMへの登録を解除した場合のメッセージ
        sendMessage("GCM Unregistered");
    }

    @Override
    public void onError(Context context, String errorId) {
        // エラー発生時のメッセージ
        sendMessage("err:" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        int status = 0;
        String message = "";

        // メッセージの取得
        message = intent.getExtras().getString("message");
        // A message with no comma is dropped, and so is one whose text before the first comma is
        // not an integer.
        if (message.indexOf(",") == -1) {
            return;
        } else {
            try {
                // ステータス値の取得
                status = Integer.parseInt(message.split(",")[0]);
            } catch (NumberFormatException e) {
                FlurryWrap.onError("GCMIntentService", "onMessage", e);
                e.printStackTrace();
                return;
            }

            // Example: "201,Hello, world" gives status 201 and the text "Hello, world"; later
            // commas stay in the text.
            message = message.substring(message.indexOf(",") + 1);
        }

        // インテント生成して呼び出し先を指定
        Intent notificationIntent = new Intent();

        // ステータス値と指定のステータス値が等しかった場合に指定されたActivityを呼び出すNotificationのためにステータス値を保存しておく。(今回はステータス値のみを押下されたnotificationに応じてセット)
        if (status == 200) {
            // Only 200 to 203 are saved; any other status leaves the stored value unchanged but
            // still shows the notification.
            SeleneApplication.eventFlagDao.save("GCM_BOOT_ACTIVITY", 200);
        } else if (status == 201) {
            SeleneApplication.eventFlagDao.save("GCM_BOOT_ACTIVITY", 201);
        } else if (status == 202) {
            SeleneApplication.eventFlagDao.save("GCM_BOOT_ACTIVITY", 202);
        } else if (status == 203) {
            SeleneApplication.eventFlagDao.save("GCM_BOOT_ACTIVITY", 203);
        }
        notificationIntent.setClass(context, BootActivity.class);

        // プッシュ通信で受け取ったメッセージをNotificationとしてステータスバーに表示する。
        NotificationUtil util = new NotificationUtil();
        util.showNotification(context, notificationIntent, 0, message);
    }

    private void sendMessage(String message) {
        // 今回何もしない
    }

    /**
     * Its onComplete ignores every API result, so the outcome of the ID post is not checked.
     */
    public class LiApiHandlerListenerImpl implements LiApiHandler.LiApiHandlerListener {

        @Override
        public void onComplete(boolean isSuccess, String apiName, Object result) {
            // 今回何もしない
        }
    }
}
