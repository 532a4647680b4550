/*
 * Shows toasts through one shared Toast: the first call creates it, and later calls rewrite its
 * text and duration, so a new message replaces the visible one instead of queuing. The overloads
 * resolve string ids and default to LENGTH_SHORT before reaching the String form.
 */
package com.privinex.selene.setting;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {


    private static Toast toast;

    public static void show(final Context context, final String msg, final int gravity){
    	show(context, msg, Toast.LENGTH_SHORT, gravity);
    }

    public static void show(final Context context, final int msgId,  final int gravity){
    	show(context, msgId, Toast.LENGTH_SHORT, gravity);
    }

    public static void show(final Context context,  final int msgId,  final int duration,  final int gravity){
    	show(context, context.getString(msgId), duration, gravity);
    }

    public static void show(final Context context, final String msg, final int duration, final int gravity){

    	if(toast == null){
    		toast = Toast.makeText(context, msg, duration);
    	}else{
    		toast.setText(msg);
    		toast.setDuration(duration);
    	}
    	// -1 keeps whatever gravity the shared toast already has, including one set by an earlier
    	// call.
    	if(gravity != -1){
    		toast.setGravity(gravity, 0, 0);
    	}
    	toast.show();
    }
}
