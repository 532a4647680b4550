package com.privinex.selene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.privinex.selene.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Android would under Robolectric: the launcher intent from the manifest, each
 * started activity created in turn, results handed back to the activity that asked for them, and
 * simple steps a person takes (tap, type, pick a date, back, a tab, a new start).
 */
public class AppDriver {

	/** One running activity and who waits for its result. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity resultTo;
		int requestCode = -1;
	}

	private final List<Entry> stack = new ArrayList<>();
	/** Intents that no activity of the app handles (market, mail, web): kept for a look. */
	public final List<Intent> externalIntents = new ArrayList<>();

	/** Starts the app from its launcher. */
	public static AppDriver launch() {
		StandInServer.start();
		AppDriver app = new AppDriver();
		app.start();
		return app;
	}

	/** A new start from the launcher, the activities of the earlier one closed. */
	public void start() {
		while (!stack.isEmpty()) {
			close(stack.get(stack.size() - 1));
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		open(launcher, null, -1);
		settle();
	}

	/** Opens an intent of the app (a notification's tap, say) on top of what runs. */
	public void startIntent(Intent intent) {
		open(intent, null, -1);
		settle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The screen the user sees: the current tab's activity inside the tab screen. */
	public Activity screen() {
		Activity a = top();
		if (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null) {
			return ((ActivityGroup) a).getCurrentActivity();
		}
		return a;
	}

	/** The latest showing dialog of the screen; one of a finished activity is not on screen. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && (!(c instanceof Activity) || (!((Activity) c).isFinishing()
					&& (c == screen() || c == top())))) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Runs steps separated by ';': tap:ID[#N], text:LABEL[#N], type:ID=TEXT, date:ID=YYYY-MM-DD, tab:N,
	 * back, start. #N is the N-th such view in screen order.
	 */
	public void steps(String steps) {
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.length() > 0) {
				step(step);
			}
		}
	}

	public void step(String step) {
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
		String id = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
		if (step.startsWith("tap:")) {
			(id.contains("#") ? nth(id, false) : view(id)).performClick();
		} else if (step.startsWith("text:")) {
			tapAsFinger(nth(arg, true));
		} else if (step.startsWith("type:")) {
			((TextView) view(id)).setText(value);
		} else if (step.startsWith("date:")) {
			String[] ymd = value.split("-");
			((DatePicker) view(id)).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
					Integer.parseInt(ymd[2]));
		} else if (step.startsWith("tab:")) {
			TabHost host = ((android.app.TabActivity) top()).getTabHost();
			touch(host.getTabWidget().getChildTabViewAt(Integer.parseInt(id)));
		} else if (step.equals("back")) {
			Dialog d = dialog();
			if (d != null) {
				d.onBackPressed();
			} else {
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (step.equals("start")) {
			start();
			return;
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
		settle();
	}

	/** The view with this id name: in the showing dialog first, then on the screen (a tab's first). */
	public View view(String name) {
		int id = id(name);
		View v = null;
		if (dialog() != null) {
			v = dialog().getWindow().getDecorView().findViewById(id);
		}
		if (v == null) {
			v = screen().getWindow().getDecorView().findViewById(id);
		}
		if (v == null) {
			v = top().getWindow().getDecorView().findViewById(id);
		}
		if (v == null) {
			throw new IllegalStateException("no view " + name + " on " + top());
		}
		return v;
	}

	private static int id(String name) {
		int id = RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
		return id != 0 ? id : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
	}

	/** The N-th shown view (#N, from 1) with this id or this text: in the showing dialog first. */
	private View nth(String arg, boolean byText) {
		int hash = arg.lastIndexOf('#');
		boolean numbered = hash > 0 && arg.substring(hash + 1).matches("\\d+");
		String name = numbered ? arg.substring(0, hash) : arg;
		int n = numbered ? Integer.parseInt(arg.substring(hash + 1)) : 1;
		int id = byText ? View.NO_ID : id(name);
		List<View> found = new ArrayList<>();
		if (dialog() != null) {
			find(dialog().getWindow().getDecorView(), name, id, found);
		}
		if (found.isEmpty()) {
			find(top().getWindow().getDecorView(), name, id, found);
		}
		found.sort(Comparator.comparingInt((View v) -> onScreen(v)[1]).thenComparingInt(v -> onScreen(v)[0]));
		if (found.size() < n) {
			throw new IllegalStateException("no view " + arg + " on " + screen());
		}
		return found.get(n - 1);
	}

	private static int[] onScreen(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		return xy;
	}

	private static void find(View v, String text, int id, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (id != View.NO_ID ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), text, id, found);
		}
	}

	/** A finger's tap: the nearest clickable view that holds this one, or the item click of a list's row. */
	private static void tapAsFinger(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (c.isClickable()) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new IllegalStateException("nothing takes a tap on " + v);
	}

	private static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Lets the main looper and the app's worker threads run until nothing more happens. */
	public void settle() {
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (handleStartsAndFinishes()) {
				quiet = 0;
			} else {
				quiet++;
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private boolean handleStartsAndFinishes() {
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult forResult = top() == null ? null
					: shadowOf(top()).peekNextStartedActivityForResult();
			int requestCode = -1;
			if (forResult != null && forResult.intent == next) {
				shadowOf(top()).getNextStartedActivityForResult();
				requestCode = forResult.requestCode;
			}
			open(next, screen(), requestCode);
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			// a tab's activity finishing finishes the tab screen, as it does on a device
			if (a.isFinishing() || (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null
					&& ((ActivityGroup) a).getCurrentActivity().isFinishing())) {
				boolean wasTop = i == stack.size() - 1;
				close(e);
				if (e.resultTo != null && e.requestCode >= 0) {
					ShadowActivity child = shadowOf(e.controller.get());
					shadowOf(e.resultTo).callOnActivityResult(e.requestCode, child.getResultCode(),
							child.getResultIntent());
				}
				if (wasTop && top() != null) {
					stack.get(stack.size() - 1).controller.resume();
				}
				changed = true;
			}
		}
		return changed;
	}

	private void open(Intent intent, Activity resultTo, int requestCode) {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
				: found.isEmpty() ? null : found.get(0).activityInfo.name;
		if (cls == null || (intent.getComponent() != null
				&& !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
			externalIntents.add(intent);
			return;
		}
		if (top() != null) {
			stack.get(stack.size() - 1).controller.pause();
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
			Entry e = new Entry();
			e.resultTo = resultTo;
			e.requestCode = requestCode;
			e.controller = Robolectric.buildActivity(c, intent);
			stack.add(e);
			e.controller.setup();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private void close(Entry e) {
		stack.remove(e);
		e.controller.pause().stop().destroy();
	}

	/** The texts the screen shows, the showing dialog's and the last toast's included. */
	public String text() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), sb);
		}
		if (dialog() != null) {
			sb.append("[dialog]\n");
			collect(dialog().getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Saves what the screen shows, the showing dialog drawn over it, as a PNG. */
	public void savePng(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
