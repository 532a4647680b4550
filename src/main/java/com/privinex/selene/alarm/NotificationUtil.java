/*
 * Posts one auto-cancelling notification with the app name as ticker and title, the given text,
 * the notification icon as small and large icon, and default sound, vibration and lights; tapping
 * it starts the given Intent as an activity.
 */
package com.privinex.selene.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

import com.privinex.selene.R;

/**
 * NotificationManager関連処理をまとめたユーティリティクラス
 *
 */
public class NotificationUtil {

    /**
     * 通知する
     * @param aContext
     * @param aIntent 通知タップ時に起動するIntent
     * @param aNotificationId PendingIntentのリクエストコードに使うID
     * @param aMessage 通知メッセージ
     */
    public void showNotification(Context aContext, Intent aIntent, int aNotificationId, String aMessage) {
        //通知のPendingIntentを生成
        PendingIntent pendingIntent = PendingIntent.getActivity(
                aContext,
                2131165338 + aNotificationId,
                aIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //ビットマップを取得
        Bitmap bitmap = BitmapFactory.decodeResource(
                aContext.getResources(),
                R.drawable.notification_icon);

        //通知のBuilderを生成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext);
        // The request code is a fixed offset plus aNotificationId, so each id gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT only refreshes extras for that same id.
        builder.setContentIntent(pendingIntent);
        builder.setTicker(aContext.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(aContext.getString(R.string.app_name));
        builder.setContentText(aMessage);
        builder.setLargeIcon(bitmap);
        builder.setWhen(System.currentTimeMillis());
        //効果音、バイブレーション、ライトを設定
        builder.setDefaults(
                Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Tapping removes it from the shade.
        builder.setAutoCancel(true);

        //通知の表示
        NotificationManager notificationManager =
                (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is always 1, so each new one replaces any still shown by this
        // method, whatever aNotificationId was.
        notificationManager.notify(1, builder.build());
    }
}
