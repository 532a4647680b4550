/*
 * Checks that the tab bar's view and click beacons travel from the event queue through the SQLite
 * buffer to a local collector, and leave the buffer once the collector accepts them. Each test
 * first waits, by settling the app, for the buffer file and the SQLite send strategy to be in
 * place. Flushes are driven by hand, and the results are read from the collector's received POST
 * bodies and from counts taken in the buffer's EventLog table. Further tests cover link position
 * numbering in a view beacon and the cached user agent ending in the SDK version.
 */
package jp.co.weltalin.android.yssens;

import com.privinex.selene.SeleneTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.privinex.selene.AppDriver;
import com.privinex.selene.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The tab bar's beacons go through the SDK's SQLite buffer to the collector. */
@RunWith(SeleneTestRunner.class)
public class BeaconTest {

	/**
	 * JUnit makes a new test instance for each method, so each test gets its own collector.
	 */
	private final StandInServer collector = StandInServer.start();
	private AppDriver app;

	@Test
	public void tabBarBeaconsReachTheCollectorAndAcceptedRowsAreDeleted() throws Exception {
		startAndTapCalendarTab(false);

		upload();

		assertTabBarBeaconsReceived();
		// Rows the collector accepted are deleted from the buffer.
		assertEquals(0, tabBarRows());
	}

	@Test
	public void eventsStayBufferedWhileTheCollectorIsDownAndGoOnTheNextUpload() throws Exception {
		try {
			startAndTapCalendarTab(true);
			flush();
			// the four tabs' view beacons and the click
			assertEquals(5, tabBarRows());
			assertEquals(0, collector.received("/v1/public/yql").size());
		} finally {
			// Reset in finally so the upload after the try block, and later tests, see the
			// collector up.
			collector.setDown(false);
		}

		upload();

		assertTabBarBeaconsReceived();
		assertEquals(0, tabBarRows());
	}

	@Test
	public void aLinkWithoutPosAfterOneWithPosIsCountedUnderItsOwnKey() throws Exception {
		app = AppDriver.launch();
		// Waits until the buffer file exists and the send strategy has switched to the SQLite
		// buffer, because beacons sent earlier would not be counted there.
		waitFor(() -> db().isFile() && SensCore.getInstance().getSendStrategy() instanceof SqliteEventBuffer);
		YSSensList<YSSensMap> modules = new YSSensList<YSSensMap>();
		// The first link has pos "1" and the second has an empty pos.
		modules.add(new YSSensLinkModuleCreator("news").addLinks("art", "1", null).addLinks("art", "", null).get());

		new YSSensBeaconer(app.top(), "", "2080000001").doViewBeacon("", modules, null);
		// The in-memory queue must drain into the buffer before a flush can send these events.
		waitFor(() -> ((EventBuffer) SensCore.getInstance().getSendStrategy()).queue.isEmpty());
		for (int i = 0; i < 10 && event("2080000001", "lv") == null; i++) {
			flush();
		}

		JSONArray links = event("2080000001", "lv").getJSONArray("lv").getJSONObject(0).getJSONArray("l");
		// The first link keeps its pos, and the second, with no pos, is numbered 2 in _p.
		assertEquals("1", links.getJSONObject(0).getString("_p"));
		assertEquals("1", links.getJSONObject(0).getString("pos"));
		assertEquals("2", links.getJSONObject(1).getString("_p"));
	}

	@Test
	public void theUserAgentKeepsTheSdkVersionWhenTheWebViewAnswersAfterTheWait() throws Exception {
		app = AppDriver.launch();
		waitFor(() -> SensCore.getInstance().isStarted());
		// none built yet, as in a new process
		Field cached = SdkUtils.class.getDeclaredField("userAgent");
		cached.setAccessible(true);
		// Clearing the static cache makes the next call build the user agent again.
		cached.set(null, null);

		// on the main thread the WebView's answer comes only after the one-second wait
		String agent = SdkUtils.getUserAgent();
		app.settle();

		assertTrue(agent.endsWith(" YSmartSensor/" + YSmartSensor.getSdkVersion()));
		// The late answer must not replace the cached value, so a second call returns the same
		// string.
		assertEquals(agent, SdkUtils.getUserAgent());
	}

	/** First-run input once the SDK's SQLite buffer is in place, then a tap on the calendar tab. */
	private void startAndTapCalendarTab(boolean collectorDown) {
		app = AppDriver.launch();
		waitFor(() -> db().isFile() && SensCore.getInstance().getSendStrategy() instanceof SqliteEventBuffer);
		collector.clear();
		collector.setDown(collectorDown);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.DAY_OF_MONTH, -10);
		app.steps("tap:btn_once_cycle;tap:btn_last_one;date:my_picker=" + last.get(Calendar.YEAR) + "-"
				+ (last.get(Calendar.MONTH) + 1) + "-" + last.get(Calendar.DAY_OF_MONTH)
				+ ";tap:btn_yes;type:edit_cycle=28;tap:btn_ok;tap:btn_close");
		app.step("tab:1");
		waitFor(() -> ((EventBuffer) SensCore.getInstance().getSendStrategy()).queue.isEmpty());
	}

	/** Flushes through the SDK until the click is received and no tab bar row is left (40 rows go per upload). */
	private void upload() throws Exception {
		// At most 10 flushes, stopping once the click has arrived and the buffer holds no tab bar
		// rows.
		for (int i = 0; i < 10 && !(event("2080381839", "cl") != null && tabBarRows() == 0); i++) {
			flush();
		}
	}

	private void flush() {
		// Waits both before and after, so a flush never overlaps a send still running and the
		// caller sees its result.
		waitFor(() -> !LogSender.isSending());
		assertTrue(SensCore.getInstance().flush());
		waitFor(() -> !LogSender.isSending());
	}

	private void assertTabBarBeaconsReceived() throws Exception {
		JSONObject view = event("2080341541", "lv");
		assertEquals("tbbar", view.getJSONArray("lv").getJSONObject(0).getString("m"));
		assertEquals("home", view.getJSONArray("lv").getJSONObject(0).getJSONArray("l").getJSONObject(0).getString("slk"));
		JSONObject click = event("2080381839", "cl");
		assertEquals("tbbar", click.getJSONObject("ci").getString("sec"));
		assertEquals("clnd", click.getJSONObject("ci").getString("slk"));
	}

	/** The event with this space id and type among the beacon POSTs received, or null. */
	private JSONObject event(String spaceId, String type) throws Exception {
		// Scans the "r" array inside each POST's "json" body and returns the first event whose
		// space id and type match.
		for (Map<String, String> r : collector.received("/v1/public/yql")) {
			JSONArray list = new JSONObject(r.get("json")).getJSONArray("r");
			for (int i = 0; i < list.length(); i++) {
				JSONObject e = list.getJSONObject(i);
				if (spaceId.equals(e.getString("s")) && type.equals(e.getString("t"))) {
					return e;
				}
			}
		}
		return null;
	}

	private static File db() {
		return RuntimeEnvironment.getApplication().getDatabasePath("YSmartSensor");
	}

	/** Buffered view and click beacons of the tab bar's four space ids. */
	private static int tabBarRows() {
		// Opened separately and read-only, then closed in finally, so the count never holds the
		// SDK's own connection.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM EventLog WHERE SPACEID IN (?, ?, ?, ?) AND ETYPE IN (?, ?)",
				new String[] {"2080341541", "2080381839", "2080381840", "2080381842",
						"" + Event.EventType.LINKVIEWS.ordinal(), "" + Event.EventType.CLICK.ordinal()})) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			d.close();
		}
	}

	private void waitFor(BooleanSupplier condition) {
		// Up to 100 settle rounds; the final assert turns a timeout into a test failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			app.settle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
