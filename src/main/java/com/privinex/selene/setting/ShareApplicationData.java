/*
 * Value holder for one share target: icon, display name and package name, set only by the
 * constructor and read through getters, with no setters.
 */
package com.privinex.selene.setting;

import android.graphics.drawable.Drawable;

/**
 * One entry of the share list.
 */
public class ShareApplicationData {

	private Drawable applicationIcon;
	private String applicationName;
	/**
	 * Kept alongside the display fields; the adapter shows only icon and name.
	 */
	private String applicationPackageName;

	public ShareApplicationData(Drawable applicationIcon, String applicationName, String applicationPackageName) {
		this.applicationIcon = applicationIcon;
		this.applicationName = applicationName;
		this.applicationPackageName = applicationPackageName;
	}

	public Drawable getApplicationIcon() {
		return applicationIcon;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationPackageName() {
		return applicationPackageName;
	}
}
