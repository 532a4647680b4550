/*
 * Registers a device for push: postIdCode fills the inherited request fields with app, device and
 * push settings plus values read from the context, tags the call "message.postIdCode" and sends it
 * in the background. The result reaches the listener given to the constructor.
 */
package com.cf.common.android.push;

public class LiMessageHandler extends LiApiHandler {

	public LiMessageHandler(Linno linno, LiApiHandlerListener listener) {
		this.linno = linno;
		this.listener = listener;
	}

	public void postIdCode(String app_name, String app_version,
			String device_uuid, String device_name, String device_token,
			String device_model, String device_system_version,
			String push_badge, String push_alert, String push_sound, String prefix) {

		// Matches none of the deco or font prefixes, so the JSON response text goes straight to
		// the listener once its status is below 400.
		graphPath = "/v1nonblock/message2/update/@me/notificationkey";
		httpMethod = "POST";
		isGetBinary = false;

		params.putString("app_name", app_name);
		params.putString("app_version", app_version);
		params.putString("device_uuid", device_uuid);
		params.putString("device_token", device_token);
		params.putString("device_name", device_name);
		params.putString("device_model", device_model);
		params.putString("device_system_version", device_system_version);
		params.putString("push_badge", push_badge);
		params.putString("push_alert", push_alert);
		params.putString("push_sound", push_sound);
		// These read from context, so setContext must run before postIdCode;
		// Linno.getMessageInstance does that.
		params.putString("langcode",
				LinnoUtil.getNormal2Langage(context));
		// 푸시 세팅이 추가된다.
		params.putString("push_setting", LinnoUtil.getPushSetting(context));
		params.putString("pushversion", LinnoUtil.getVersion(context));
		params.putString("isdecopic", "false");
		params.putString("prefix", prefix);
		operationTag = "message.postIdCode";

		executeWithNonBlock();
	}

}
