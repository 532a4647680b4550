package jp.co.weltalin.yconnect.sdk;

public final class R {

	public static final class raw {
		public static final int appsso_login_promotion = 0x7f060000;

		public static final int appsso_login_switch = 0x7f060001;

		public static final int appsso_login_view = 0x7f060002;

		public static final int appsso_style = 0x7f060003;
	}

	public static final class layout {
		public static final int appsso_invisible = 0x7f03002d;

		public static final int appsso_webview_app_deeplink_login = 0x7f03002e;

		public static final int appsso_webview_app_login = 0x7f03002f;

		public static final int appsso_webview_app_logout = 0x7f030030;

		public static final int appsso_webview_authorization = 0x7f030031;

		public static final int appsso_webview_refresh_token = 0x7f030032;

		public static final int appsso_webview_show_login_view = 0x7f030033;

		public static final int appsso_webview_show_promotion_view = 0x7f030034;

		public static final int appsso_webview_slogin = 0x7f030035;

		public static final int appsso_webview_yconnect_login_view = 0x7f030036;
	}

	public static final class id {
		public static final int webview_app_logout = 0x7f0d012b;

		public static final int webview_authorization = 0x7f0d012c;

		public static final int webview_refresh_token = 0x7f0d012d;

		public static final int webview_show_login_view = 0x7f0d012e;

		public static final int webview_show_promotion_view = 0x7f0d012f;

		public static final int webview_slogin = 0x7f0d0130;

		public static final int webview_yconnect_login_view = 0x7f0d0131;
	}
}
