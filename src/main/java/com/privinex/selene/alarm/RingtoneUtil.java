/*
 * Sets a notification's sound or vibration to match the device ringer mode.
 * setNotificationRingtone reads the mode through getSoundMode and changes the given notification
 * in place. In silent mode it adds the vibration pattern only when withBellIfSilent is set, and in
 * vibrate mode only when withBellIfManner is set. In normal mode it sets the default notification
 * sound.
 */
package com.privinex.selene.alarm;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;

/**
 * イベント通知時のRingtone設定用
 */
public class RingtoneUtil {

    /**
     * サウンドモード
     */
    private static final int NO_SOUND = AudioManager.RINGER_MODE_SILENT;
    private static final int VIBRATION = AudioManager.RINGER_MODE_VIBRATE;
    private static final int RING = AudioManager.RINGER_MODE_NORMAL;

    /**
     * 通知のサウンド設定
     */
    public static Notification setNotificationRingtone(Context context, Notification n,
                                                       boolean withBellIfManner, boolean withBellIfSilent) {
        // A null argument yields a new empty Notification, not the caller's object.
        if (context == null || n == null) {
            return new Notification();
        }
        switch (getSoundMode(context)) {
            //mute
            case NO_SOUND:
                if (withBellIfSilent) {
                    n.vibrate = getVibratePattern();
                }
                break;
            //vibrate
            case VIBRATION:
                if (withBellIfManner) {
                    n.vibrate = getVibratePattern();
                }
                break;
            //ring
            case RING:
                // In normal mode only the sound is set, and any existing vibrate value is left as
                // it was.
                n.sound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                break;
            // The -1 that getSoundMode returns when no AudioManager is available lands here and
            // leaves n unchanged.
            default:
                break;
        }
        return n;
    }

    /**
     * サウンドモードの判断
     */
    private static int getSoundMode(Context context) {
        if (context == null) {
            return -1;
        }
        AudioManager audio = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return -1;
        }
        return audio.getRingerMode();
    }

    //現在は一パターンのみ
    private static long[] getVibratePattern() {
        // The first value is the delay before vibrating, and the rest alternate on and off times
        // in milliseconds: 500 ms on, 200 off, 200 on, 200 off, 500 on, 1600 ms in total.
        return new long[] {0L, 500L, 200L, 200L, 200L, 500L};
    }
}
