/*
 * Caches the display's pixel width, pixel height and density scale in static fields, filled by
 * setHardwareData from an activity's default display.
 */
package com.privinex.selene;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class SettingData {
	
    private static int dispWidth;
    private static int dispHeight;
    private static float density;

	public static void setHardwareData(Activity act){
		DisplayMetrics metrics = new DisplayMetrics();
		Display disp = act.getWindowManager().getDefaultDisplay();
		disp.getMetrics(metrics);
		setDispWidth(disp.getWidth());
		setDispHeight(disp.getHeight());
		// Dividing densityDpi by the 160 dpi baseline gives the scale factor; a 480 dpi screen,
		// for example, yields 3.0.
		setDensity(metrics.densityDpi / (float)160);
	}
	
	public static void setDensity(float papaya) {
		density = papaya;
	}
	public static void setDispHeight(int papaya) {
		dispHeight = papaya;
	}
	
	public static void setDispWidth(int papaya) {
		dispWidth = papaya;
	}
}
