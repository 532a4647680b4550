/*
 * Shows a dialog that advertises another app, built from ad data fetched through CpiAdXmlGetter,
 * and reports what the user did through the activity result. onCreate checks the intent extras and
 * hands service, host and xmlupdate to getCpiAd. On a successful parse, CpiAdManager steps through
 * a stored rotation order until it finds an app that is not installed and fits the device API
 * level. That app's bundled banner is scaled to the screen and placed in the dialog, and each
 * button finishes the activity with its own result code; errors finish with -2. The lifecycle
 * methods pair FlurryAgent sessions with onStart and onStop, and onDestroy nulls the shared fields
 * so late callbacks do nothing.
 */
package com.cf.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class CpiAdActivity extends Activity {

	/**
	 * Holds the same object as this, kept in a field so onDestroy can null it and the fetch
	 * callbacks can tell that the activity is gone.
	 */
	private Activity activity = null;
	/**
	 * Bound to the main looper in onCreate. Parse results are posted through it so the dialog is
	 * built on the UI thread.
	 */
	private Handler handler = null;
	/**
	 * Set once an ad is chosen. onResume shows it again and onPause dismisses it.
	 */
	private MyAlertDialog dialog = null;

	/**
	 * Parameter key under which every FlurryAgent event in this class carries the advertised
	 * package name.
	 */
	private final String paramPkgNameKey = "FLURRY_EVENT_PARAM_PKGNAME";

	private final String dialogShowEventKey = "EVENT_CPI_DIALOG_SHOW";
	private final String installButtonEventKey = "EVENT_CPI_INST_BUTTON";
	private final String imageTapEventKey = "EVENT_CPI_IMAGE_TAP";
	private final String closeButtonEventKey = "EVENT_CPI_CLOSE_BUTTON";
	private final String cancelButtonEventKey = "EVENT_CPI_CANCEL_BUTTON";

	/**
	 * FlurryAgent key taken from the appid extra. When it is null, every FlurryAgent session and
	 * event call in this class is skipped.
	 */
	private String appId = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.handler = new Handler(Looper.getMainLooper());
		this.activity = this;

		final Bundle bundle = this.getIntent().getExtras();
		// If the extras, servicename or hostname are missing, the activity ends at once with
		// RESULT_OK (-1) before any fetch starts.
		if (bundle == null) {
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
		else {
			final String service = bundle.getString("servicename");
			if (service == null) {
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
			else {
				final String hostname = bundle.getString("hostname");
				if (hostname == null) {
					this.setResult(Activity.RESULT_OK);
					this.finish();
				}
				else {
					// xmlupdate defaults to true when the extra is absent and is passed unchanged
					// to getCpiAdXml.
					boolean xmlupdate = true;
					if (bundle.containsKey("xmlupdate")) {
						xmlupdate = bundle.getBoolean("xmlupdate");
					}

					// May be null when the extra is absent, which turns off FlurryAgent logging.
					this.appId = bundle.getString("appid");
					this.getCpiAd(service, hostname, xmlupdate);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.dialog != null && !this.dialog.isShowing()) {
			this.dialog.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (this.appId != null) {
			FlurryAgent.onStartSession(this, this.appId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing the dialog fires the dismiss listener set in getCpiAd, which finishes the
		// activity unless it is already finishing.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.appId != null) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.dialog != null) {
			// Detaches the inflated view and drops the references. The fetch callbacks and the
			// posted Runnable check activity for null first, so results that arrive after
			// destruction are ignored.
			this.dialog.setView(null);
		}

		this.activity = null;
		this.dialog = null;
		this.handler = null;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Pressing back while no dialog is showing sets RESULT_FIRST_USER (1), the same code the
		// close button reports. While the dialog is showing, the result is left untouched here.
		if (keyCode == KeyEvent.KEYCODE_BACK
			&& this.activity != null
			&& !this.activity.isFinishing()
			&& (this.dialog == null || !this.dialog.isShowing())
		) {
			this.activity.setResult(Activity.RESULT_FIRST_USER);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The getter is a shared singleton, so service and host name must be set on it before
	 * getCpiAdXml starts the fetch.
	 */
	private void getCpiAd(final String service, final String hostname, final boolean xmlupdate) {
		final CpiAdXmlGetter cpiAdXmlGetter = CpiAdXmlGetter.getInstance();
		cpiAdXmlGetter.setService(service);
		cpiAdXmlGetter.setHostName(hostname);
		cpiAdXmlGetter.getCpiAdXml(this.activity, new CpiAdXmlGetter.CpiAdXmlReceiver() {
			// A failure to store, fetch or parse the XML finishes the activity with -2, the
			// general error code used throughout this class.
			@Override
			public void onSaveDataError() {
				if (CpiAdActivity.this.activity != null) {
					CpiAdActivity.this.activity.setResult(-2);
					CpiAdActivity.this.activity.finish();
				}
			}

			@Override
			public void onGetDataError(final int statusCode) {
				if (CpiAdActivity.this.activity != null) {
					CpiAdActivity.this.activity.setResult(-2);
					CpiAdActivity.this.activity.finish();
				}
			}

			@Override
			public void onParseData(final CpiAdXmlData xmlData) {
				if (CpiAdActivity.this.activity != null) {
					if (CpiAdActivity.this.handler == null) {
						CpiAdActivity.this.activity.setResult(-2);
						CpiAdActivity.this.activity.finish();
						return;
					}
					// Posting to the main-looper handler moves inflation, bitmap work and the
					// dialog onto the UI thread, whichever thread delivers this callback.
					CpiAdActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							if (CpiAdActivity.this.activity != null) {
								// A fresh manager reads the rotation order saved in preferences.
								// An empty order gives length 0 and ends with RESULT_FIRST_USER +
								// 3 (4), meaning there is no ad to show.
								final CpiAdManager cpiAdManager = new CpiAdManager(CpiAdActivity.this.activity, xmlData);
								if (cpiAdManager.getOrderLength() == 0) {
									CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER + 3);
									CpiAdActivity.this.activity.finish();
								}
								else {
									final View view = LayoutInflater.from(CpiAdActivity.this.activity).inflate(R.layout.cpi_dialog_01, null);

									final PackageManager packageMng = CpiAdActivity.this.activity.getPackageManager();
									// packages skipped because they are installed or need a higher API level
									final ArrayList<String> skippedPkgs = new ArrayList<String>();
									boolean successflg = false;
									int count = 0;
									HashMap<String, String> client = null;
									// Each pass advances the stored rotation by one. The loop
									// stops at the first app that is not installed and fits the
									// API level, after min(order length, 20) draws, or once as
									// many distinct packages have been skipped as there are
									// clients. Example: with three clients, order "0,1,2" and
									// client 0 installed, the first draw skips it and the second
									// picks client 1.
									while (skippedPkgs.size() < cpiAdManager.getClientsLength()
											&& count < cpiAdManager.getOrderLength()
											&& count < 20) {
										client = cpiAdManager.getNextClientData();
										final String pkgname = client.get("pkgname");
										try {
											// getApplicationInfo succeeds only for an installed
											// package, so success means skip.
											// NameNotFoundException marks the not-installed path.
											packageMng.getApplicationInfo(pkgname, 0);
											if (!skippedPkgs.contains(pkgname)) {
												skippedPkgs.add(pkgname);
											}
										}
										catch (final PackageManager.NameNotFoundException ex) {
											if (CpiAdActivity.this.isAPILevelCompatible(client.get("apilevel"))) {
												successflg = true;
												break;
											}
											else {
												if (!skippedPkgs.contains(pkgname)) {
													skippedPkgs.add(pkgname);
												}
											}
										}

										count++;
									}

									// Finding no candidate within those limits also ends with
									// RESULT_FIRST_USER + 3.
									if (successflg == false) {
										CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER + 3);
										CpiAdActivity.this.activity.finish();
										return;
									}

									final String service = client.get("service");
									final String pkgname = client.get("pkgname");
									// Banner art is bundled per service name. Any service not
									// listed falls back to the decopic drawable.
									int resourceId = R.drawable.decopic;
									if ("decopic".equals(service)) {
										resourceId = R.drawable.decopic;
									}
									else if ("kokoro".equals(service)) {
										resourceId = R.drawable.kokoro;
									}
									else if ("piqup".equals(service)) {
										resourceId = R.drawable.piqup;
									}
									else if ("kentei".equals(service)) {
										resourceId = R.drawable.keitei;
									}
									else if ("petacal".equals(service)) {
										resourceId = R.drawable.petacal;
									}
									else if ("petapic".equals(service)) {
										resourceId = R.drawable.petapic;
									}
									else if ("kakeibo".equals(service)) {
										resourceId = R.drawable.kakeibo;
									}
									else if ("widgely".equals(service)) {
										resourceId = R.drawable.widgely;
									}
									else if ("nyancoin".equals(service)) {
										resourceId = R.drawable.nyancoin;
									}
									else if ("mirror".equals(service)) {
										resourceId = R.drawable.mirror;
									}
									else if ("kasegunyan".equals(service)) {
										resourceId = R.drawable.kasegunyan;
									}
									else if ("homee".equals(service)) {
										resourceId = R.drawable.homee;
									}
									else if ("memora".equals(service)) {
										resourceId = R.drawable.memora;
									}
									else if ("icoron".equals(service)) {
										resourceId = R.drawable.icoron;
									}
									else if ("coletto".equals(service)) {
										resourceId = R.drawable.coletto;
									}
									else if ("pochireco".equals(service)) {
										resourceId = R.drawable.pochireco;
									}
									else if ("cunpic".equals(service)) {
										resourceId = R.drawable.cunpic;
									}
									else if ("selene".equals(service)) {
										resourceId = R.drawable.selene;
									}
									else if ("slider".equals(service)) {
										resourceId = R.drawable.slider;
									}
									else if ("chatee".equals(service)) {
										resourceId = R.drawable.chatee;
									}
									else if ("buzzhome".equals(service)) {
										resourceId = R.drawable.buzzhome;
									}
									else if ("keypalet".equals(service)) {
										resourceId = R.drawable.keypalet;
									}
									else if ("ycalendar".equals(service)) {
										resourceId = R.drawable.ycalendar;
									}
									else if ("ysmarttool".equals(service)) {
										resourceId = R.drawable.ysmarttool;
									}
									else if ("ybrowser".equals(service)) {
										resourceId = R.drawable.ybrowser;
									}

									Bitmap bmp = null;
									// A decoding failure, including running out of memory, sets
									// result -2.
									try {
										bmp = BitmapFactory.decodeResource(CpiAdActivity.this.activity.getResources(), resourceId);
									}
									catch (final OutOfMemoryError e1) {
										CpiAdActivity.this.activity.setResult(-2);
										CpiAdActivity.this.activity.finish();
									}
									if (bmp == null) {
										CpiAdActivity.this.activity.setResult(-2);
										CpiAdActivity.this.activity.finish();
									}
									try {
										final DisplayMetrics disp = new DisplayMetrics();
										CpiAdActivity.this.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
										if (disp.widthPixels > disp.heightPixels) {
											CpiAdActivity.this.activity.setResult(-2);
											CpiAdActivity.this.activity.finish();
										}
										// Margins scale with density. At density 2.0, a 720x1280
										// screen gives a 40 px side margin, a 400 px minimum
										// height, newWidthPixels 680 and newHeightPixels floor(680
										// × 1.7778) = 1208. That already reaches 680 + 400, so the
										// width stays 680.
										final int diffWidthPixel = (int) Math.floor(20 * disp.density);
										final int minHeightPixel = (int) Math.floor(200 * disp.density);
										final float heightToWidthRate = (float) disp.heightPixels / (float) disp.widthPixels;
										int newWidthPixels = disp.widthPixels - diffWidthPixel;
										int newHeightPixels = (int) Math.floor(newWidthPixels * heightToWidthRate);
										// shrink the width until the height exceeds it by at least minHeightPixel
										while (newHeightPixels < newWidthPixels + minHeightPixel) {
											newWidthPixels = newWidthPixels - 10;
										}
										// A uniform scale makes the banner exactly newWidthPixels
										// wide while keeping its aspect ratio. createBitmap with
										// filter set to true smooths the resize.
										final float scale = (float) newWidthPixels / (float) bmp.getWidth();
										final Matrix mtx = new Matrix();
										mtx.postScale(scale, scale);
										bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
									}
									catch (final OutOfMemoryError e) {
										CpiAdActivity.this.activity.setResult(-2);
										CpiAdActivity.this.activity.finish();
									}
									catch (final NullPointerException e) {
										CpiAdActivity.this.activity.setResult(-2);
										CpiAdActivity.this.activity.finish();
									}

									if (bmp == null) {
										CpiAdActivity.this.activity.setResult(-2);
										CpiAdActivity.this.activity.finish();
										return;
									}

									// Taken from the order section of the parsed XML, and may be
									// null or empty.
									final String referrer = xmlData.getOrders().get("referrer");
									final ImageView bannerImageView = view.findViewById(R.id.cpiad_main_banner);
									bannerImageView.setImageBitmap(bmp);
									final ViewGroup.LayoutParams lp = bannerImageView.getLayoutParams();
									// Setting the height to the scaled width gives the image view
									// a square slot.
									lp.height = bmp.getWidth();
									bannerImageView.setLayoutParams(lp);

									// The banner tap and the install button behave alike. Each
									// logs an event and opens the store listing. It sets
									// RESULT_FIRST_USER + 2 (3) only if something handles the
									// market URI, and then finishes.
									bannerImageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											if (CpiAdActivity.this.appId != null) {
												final HashMap<String, String> eventParams = new HashMap<String, String>();
												eventParams.put(paramPkgNameKey, pkgname);
												FlurryAgent.logEvent(imageTapEventKey, eventParams);
											}

											final Intent intent = new Intent(Intent.ACTION_VIEW);
											// For the one package and service tested here, a fixed
											// referrer string replaces the order's referrer.
											// Otherwise the order's referrer is appended only when
											// it is non-empty.
											if ("com.buzzpia.aqua.launcher.buzzhome".equals(pkgname)
												|| "buzzhome".equals(service)) {
												intent.setData(Uri.parse("market://details?id="
												+ pkgname + "&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drose%26utm_term%3Dflurry"));
											}
											else if (referrer == null || referrer.equals("")) {
												intent.setData(Uri.parse("market://details?id=" + pkgname));
											}
											else {
												intent.setData(Uri.parse("market://details?id=" + pkgname + "&referrer=" + referrer));
											}

											try {
												// NEW_TASK starts the store in its own task, apart
												// from this activity, which finishes right after.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												CpiAdActivity.this.activity.startActivity(intent);
												CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER + 2);
											}
											catch (final ActivityNotFoundException e) {
												e.printStackTrace();
											}

											CpiAdActivity.this.activity.finish();
										}
									});

									final View installButton = view.findViewById(R.id.cpiad_install_btn);
									installButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											if (CpiAdActivity.this.appId != null) {
												final HashMap<String, String> eventParams = new HashMap<String, String>();
												eventParams.put(paramPkgNameKey, pkgname);
												FlurryAgent.logEvent(installButtonEventKey, eventParams);
											}

											final Intent intent = new Intent(Intent.ACTION_VIEW);
											// Chooses the URI the same way as the banner tap,
											// except that the fixed referrer string differs.
											if ("com.buzzpia.aqua.launcher.buzzhome".equals(pkgname)
												|| "buzzhome".equals(service)) {
												intent.setData(Uri.parse("market://details?id="
												+ pkgname + "&referrer=%26utm_source%3Dcoletto%26utm_medium%3Dexit%26utm_campaign%3Drilakkuma%26utm_content%3Did%253D1061414%26utm_term%3Dflurry"));
											}
											else if (referrer == null || referrer.equals("")) {
												intent.setData(Uri.parse("market://details?id=" + pkgname));
											}
											else {
												intent.setData(Uri.parse("market://details?id=" + pkgname + "&referrer=" + referrer));
											}

											try {
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												CpiAdActivity.this.activity.startActivity(intent);
												CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER + 2);
											}
											catch (final ActivityNotFoundException e) {
												e.printStackTrace();
											}

											CpiAdActivity.this.activity.finish();
										}
									});

									final View cancelButton = view.findViewById(R.id.cpiad_cancell_btn);
									cancelButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											if (CpiAdActivity.this.appId != null) {
												final HashMap<String, String> eventParams = new HashMap<String, String>();
												eventParams.put(paramPkgNameKey, pkgname);
												FlurryAgent.logEvent(cancelButtonEventKey, eventParams);
											}

											// Cancel reports RESULT_FIRST_USER + 1 (2).
											CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER + 1);
											CpiAdActivity.this.activity.finish();
										}
									});

									final View closeButton = view.findViewById(R.id.cpiad_close_btn);
									closeButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											if (CpiAdActivity.this.appId != null) {
												final HashMap<String, String> eventParams = new HashMap<String, String>();
												eventParams.put(paramPkgNameKey, pkgname);
												FlurryAgent.logEvent(closeButtonEventKey, eventParams);
											}

											// Close reports RESULT_FIRST_USER (1), the same code
											// the back key sets.
											CpiAdActivity.this.activity.setResult(Activity.RESULT_FIRST_USER);
											CpiAdActivity.this.activity.finish();
										}
									});

									CpiAdActivity.this.dialog = new MyAlertDialog(CpiAdActivity.this, R.style.MyDialog);
									CpiAdActivity.this.dialog.setView(view);
									// Any dismissal, including the one in onPause, also finishes
									// the activity.
									CpiAdActivity.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(final DialogInterface dialog) {
											if (CpiAdActivity.this.activity != null) {
												if (!CpiAdActivity.this.activity.isFinishing()) {
													CpiAdActivity.this.activity.finish();
												}
											}
										}
									});

									// A finish() earlier in this Runnable leaves isFinishing true,
									// and then the dialog is not shown.
									if (!CpiAdActivity.this.activity.isFinishing()) {
										if (CpiAdActivity.this.dialog != null) {
											CpiAdActivity.this.dialog.show();
										}
									}

									if (CpiAdActivity.this.appId != null) {
										final HashMap<String, String> eventParams = new HashMap<String, String>();
										eventParams.put(paramPkgNameKey, pkgname);
										FlurryAgent.logEvent(dialogShowEventKey, eventParams);
									}
								}
							}
						}
					});
				}
			}

			@Override
			public void onParseDataError() {
				if (CpiAdActivity.this.activity != null) {
					CpiAdActivity.this.activity.setResult(-2);
					CpiAdActivity.this.activity.finish();
				}
			}
		}, xmlupdate);
	}

	/**
	 * A missing, empty or non-numeric apilevel leaves the requirement at 0, so the app counts as
	 * compatible. For example, "21" on a device at API 19 returns false.
	 */
	private boolean isAPILevelCompatible(final String apilevel) {
		final int nowAPILevel = Build.VERSION.SDK_INT;
		int requiredLevel = 0;
		if (apilevel != null && !apilevel.equals("")) {
			try {
				requiredLevel = Integer.valueOf(apilevel);
			}
			catch (final Exception e) {
			}
		}

		return nowAPILevel >= requiredLevel ? true : false;
	}

	/**
	 * Subclass that makes the protected AlertDialog(Context, int) theme constructor callable from
	 * getCpiAd.
	 */
	public class MyAlertDialog extends AlertDialog {
		public MyAlertDialog(final Context context, final int theme) {
			super(context, theme);
		}
	}
}
