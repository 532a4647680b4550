/*
 * Builds a four-tab main screen (home, calendar, history, setting), each tab hosting its own
 * activity, and reports tab views and taps as YSSensBeaconer view and click beacons. onCreate adds
 * the tabs, sends one view beacon per tab and picks the starting tab from launch flags in
 * SeleneApplication.eventFlagDao. onResume counts launch days and re-arms a one-shot flag. The
 * back key on the home tab reads that flag and the day count to decide between showing the
 * induction dialog and finishing. The same eventFlagDao keys are shared with other screens.
 */
package com.privinex.selene;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensMap;

@SuppressWarnings("deprecation")
public class TabMainActivity extends TabActivity {

    /**
     * Holds the most recently created instance; it is set in onCreate.
     */
    private static TabActivity activeInstance = null;

    private final String toolbarSection = "tbbar";
    private final String homeSection = "home";
    private final String calendarSection = "clnd";
    private final String historySection = "hist";
    private final String chateeSection = "cmt";
    private final String settingSection = "set";

    // 広告表示フラグ　多重表示回避用
    private boolean inductionPending = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_main);
        activeInstance = this;

        this.getResources();

        // タブのインスタンスを取得
        TabHost host = getTabHost();

        // HOME
        // 第１引数にはタブを識別できる任意なidを指定
        TabHost.TabSpec spec = host.newTabSpec("tab1");

        // Each tab indicator is inflated from the same layout and differs only in its background
        // and icon resources.
        View tabView1 = View.inflate(getApplication(), R.layout.tabwidget_layout, null);
        tabView1.setBackgroundResource(R.drawable.activity_tab_main_tab_home);
        ((ImageView) tabView1.findViewById(R.id.tab_icon)).setImageResource(R.drawable.activity_tab_main_icon_home);
        spec.setIndicator(tabView1);

        Intent intenthome = new Intent().setClass(this, TabHomeActivity.class);
        spec.setContent(intenthome);
        host.addTab(spec);

        // On ACTION_UP, a click beacon is sent only when the touched tab is not already
        // current, so re-tapping the open tab is not counted. Returning false leaves the event to
        // the TabHost, which still switches tabs.
        tabView1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!v.equals(getTabHost().getCurrentTabView())) {
                        onClickEvent("2080341541", toolbarSection, homeSection);
                    }
                }
                return false;
            }
        });

        // tbbar.home.0
        recordViewEvent("2080341541", toolbarSection, homeSection, "0");

        // CALENDAR
        // 第１引数にはタブを識別できる任意なidを指定
        TabHost.TabSpec calendarspec = host.newTabSpec("tab2");

        View tabView2 = View.inflate(getApplication(), R.layout.tabwidget_layout, null);
        tabView2.setBackgroundResource(R.drawable.activity_tab_main_tab_calendar);
        ((ImageView) tabView2.findViewById(R.id.tab_icon)).setImageResource(R.drawable.activity_tab_main_icon_calendar);
        calendarspec.setIndicator(tabView2);

        Intent intentcalendar = new Intent().setClass(this, TabCalendarActivity.class);
        calendarspec.setContent(intentcalendar);
        host.addTab(calendarspec);

        // Same rule as the home tab: only a tap that changes tabs sends a click beacon.
        tabView2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!v.equals(getTabHost().getCurrentTabView())) {
                        onClickEvent("2080381839", toolbarSection, calendarSection);
                    }
                }
                return false;
            }
        });

        // tbbar.clnd.0
        recordViewEvent("2080381839", toolbarSection, calendarSection, "0");

        // HISTORY
        // 第１引数にはタブを識別できる任意なidを指定
        TabHost.TabSpec historyspec = host.newTabSpec("tab3");

        View tabView3 = View.inflate(getApplication(), R.layout.tabwidget_layout, null);
        tabView3.setBackgroundResource(R.drawable.activity_tab_main_tab_history);
        ((ImageView) tabView3.findViewById(R.id.tab_icon)).setImageResource(R.drawable.activity_tab_main_icon_history);
        historyspec.setIndicator(tabView3);

        Intent intenthistory = new Intent().setClass(this, TabHistoryActivity.class);
        historyspec.setContent(intenthistory);
        host.addTab(historyspec);

        // Same rule as the home tab, with the history section name.
        tabView3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!v.equals(getTabHost().getCurrentTabView())) {
                        onClickEvent("2080381840", toolbarSection, historySection);
                    }
                }
                return false;
            }
        });

        // tbbar.hist.0
        recordViewEvent("2080381840", toolbarSection, historySection, "0");

        // SETTING
        // 第１引数にはタブを識別できる任意なidを指定
        TabHost.TabSpec settingspec = host.newTabSpec("tab4");

        View tabView4 = View.inflate(getApplication(), R.layout.tabwidget_layout, null);
        Locale.getDefault();

        // Each creation resets the chatee mode flag to false; ChateeTabTouchListener reads this
        // key to decide whether a re-tap logs an event.
        SeleneApplication.eventFlagDao.save("IS_MODE_CHATEE", false);

        tabView4.setBackgroundResource(R.drawable.activity_tab_main_tab_setting);
        ((ImageView) tabView4.findViewById(R.id.tab_icon)).setImageResource(R.drawable.activity_tab_main_icon_setting);
        settingspec.setIndicator(tabView4);

        Intent intentsetting = new Intent().setClass(this, TabSettingActivity.class);
        settingspec.setContent(intentsetting);

        host.addTab(settingspec);

        // Same rule as the home tab, with the setting section name.
        tabView4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (!v.equals(getTabHost().getCurrentTabView())) {
                        onClickEvent("2080381842", toolbarSection, settingSection);
                    }
                }
                return false;
            }
        });

        // tbbar.set.0
        recordViewEvent("2080381842", toolbarSection, settingSection, "0");

        // 通知から起動された場合は指定のタブを開く
        int gcmBootActivityIndex = Integer.parseInt(SeleneApplication.eventFlagDao.loadString("GCM_BOOT_ACTIVITY", "0"));
        // The value parsed above must be an integer string, or parseInt throws. A nonzero value
        // wins over the notification flag, and it is reset to 0 afterwards so a later launch does
        // not reopen the same tab.
        if (gcmBootActivityIndex != 0) {
            if (gcmBootActivityIndex == 200) {
                host.setCurrentTab(0);
            } else if (gcmBootActivityIndex == 201) {
                host.setCurrentTab(1);
            } else if (gcmBootActivityIndex == 202) {
                host.setCurrentTab(2);
            } else if (gcmBootActivityIndex == 203) {
                host.setCurrentTab(3);
            } else if (gcmBootActivityIndex == 204) {
                host.setCurrentTab(4);
            }

            SeleneApplication.eventFlagDao.save("GCM_BOOT_ACTIVITY", "" + 0);
        } else {
            // Notification values "1" through "4" all open the tab at index 3. Any other value,
            // including the default "0", opens home.
            String strIndex = SeleneApplication.eventFlagDao.loadString("NOTIFICATION_BOOT_ACTIVITY", "0");

            if ("1".equals(strIndex)) {
                host.setCurrentTab(3);
            } else if ("2".equals(strIndex)) {
                host.setCurrentTab(3);
            } else if ("3".equals(strIndex)) {
                host.setCurrentTab(3);
            } else if ("4".equals(strIndex)) {
                host.setCurrentTab(3);
            } else {
                host.setCurrentTab(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms the induction dialog, so the dialog can appear at most once between two resumes.
        inductionPending = true;

        // ----- Start Count -----
        startCount();
        // ----- End Count -----
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        // Every event except ACTION_UP goes to the default handling. Back is acted on only at
        // ACTION_UP and is then consumed by returning true, so the default back behaviour does not
        // also run.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            // KEYCODE_BACKはACTION_UPのみ処理
            result = super.dispatchKeyEvent(event);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // android backキー 押された時の処理
            TabHost host = getTabHost();
            // On the home tab, back shows the induction dialog only when all four checks pass:
            // Japanese locale, the flag still armed, SeleneInductionUtil allowing it, and the
            // day-count timing. Otherwise back finishes the activity. Clearing the flag first
            // keeps a second back press from showing the dialog again.
            if (host.getCurrentTab() == 0) {
                Locale locale = Locale.getDefault();
                // 日本国内のみ有効のフラグ
                if (Locale.JAPAN.equals(locale) && inductionPending && SeleneInductionUtil.needDialogShow(this)
                        && isShowBannerTiming()) {

                    inductionPending = false;
                    SeleneInductionUtil.showInduction(this, SeleneInductionPattern.YCAL_INDUCTION_PATTERN_A);
                    FlurryWrap.onEvent("EVENT_CPI_DIALOG_SHOW");
                } else {
                    finish();
                }


            } else if (host.getCurrentTab() == 3) {

                // On the tab at index 3, TabChateeActivity.tryGoBack gets the first chance to
                // handle back. Only when it returns false does the selection fall back to home.
                // Any other tab returns straight to home.
                if (!TabChateeActivity.tryGoBack()) {
                    host.setCurrentTab(0);
                }
            } else {
                host.setCurrentTab(0);
            }
        } else {
            // 該当処理なし
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled: any result code other than 2 or 3 closes this activity.
        if (requestCode == 2) {
            if (resultCode != 2 && resultCode != 3) {
                finish();
            }
        }
    }

    /**
     * beaconer インスタンス化
     *
     * @return YSSensBeaconer
     */
    private YSSensBeaconer getYSSensBeaconerInstance(
            String spaceId) {
        // Returns null for a null or empty space id, and callers dereference the result without a
        // check, so every caller must pass a non-empty id.
        if (spaceId != null && spaceId.length() > 0) {
            return new YSSensBeaconer(this, "", spaceId);
        } else {
            return null;
        }
    }

    /**
     * beaconerページ情報のパラメータを取得
     */
    protected HashMap<String, String> getYSSensBeaconerPageParam() {
        // These page parameters go with every view beacon sent by recordViewEvent.
        HashMap<String, String> p = new HashMap<String, String>();

        p.put("pagetype", "controller");
        p.put("conttype", "toolbar");

        return p;
    }

    /**
     * Builds a link module for section sec holding one link slk at position pos, wraps it in a
     * one-element YSSensList and sends it as a view beacon. For example ("2080341541", "tbbar",
     * "home", "0") records tbbar.home.0.
     */
    private void recordViewEvent(String spaceId, String sec, String slk, String pos) {
        YSSensLinkModuleCreator creator = new YSSensLinkModuleCreator(sec);
        creator.addLinks(slk, pos, new YSSensMap());
        YSSensMap vl = creator.get();

        // 通常のMapではなくYSSensMapを使います。
        YSSensList<YSSensMap> vlst = new YSSensList<YSSensMap>();

        // Map の配列を追加
        vlst.add(vl);

        this.getYSSensBeaconerInstance(spaceId).doViewBeacon("", vlst,
                this.getYSSensBeaconerPageParam());
    }

    /**
     * Package-private so ChateeTabTouchListener can send click beacons through this activity.
     */
    final void onClickEvent(String spaceId, String sec, String slk) {
        this.getYSSensBeaconerInstance(spaceId).doClickBeacon("", sec, slk);
    }

    /*
     * ユーザーのカウントをする
     */
    private void startCount() {
        // 現在の日付を"yyyyMMdd"の形式の文字列で保持する
        String countDayLatest = String.valueOf(android.text.format.DateFormat.format("yyyyMMdd", Calendar.getInstance()));

        // 既にカウントアップ済みの場合は処理しない
        // 最後のカウント日と現在の日付が一致しているか比較
        if (!countDayLatest.equals(SeleneApplication.eventFlagDao.loadString("APPLICATION_COUNT_DAY_LATEST", "0"))) {
            // 一致していなければ、カウントする日を現在の日付に変更
            SeleneApplication.eventFlagDao.save("APPLICATION_COUNT_DAY_LATEST", countDayLatest);

            // 起動日数のカウントアップをする
            int count = SeleneApplication.eventFlagDao.loadInt("APPLICATION_START_COUNT_BYDAY", 0);
            // Runs at most once per calendar day. The stored day is compared with today's yyyyMMdd
            // string, and the default "0" never matches, so the first resume ever counts. Writing
            // the day before incrementing means a second resume on the same day sees a match and
            // skips.
            SeleneApplication.eventFlagDao.save("APPLICATION_START_COUNT_BYDAY", count + 1);
        }
    }

    /**
     * 広告を表示するタイミングであるかを判定
     * 起動日数が3の倍数で、かつ前回のタイミングと異なるかで判定
     */
    private boolean isShowBannerTiming() {
        // ----- アプリ起動日カウント -----
        // 初回の起動時は1がセットされているので -1 した日数を参照する
        int startCountByDay = SeleneApplication.eventFlagDao.loadInt("APPLICATION_START_COUNT_BYDAY", 1) - 1;

        // Subtracting 1 from both values lets an unset day count (default 1) become 0 and an unset
        // timing (default 0) become -1. For example, a stored count of 4 gives 3, and 3 % 3 == 0
        // with 3 != -1 gives true. A count of 2 gives 1, which gives false. On the first day, 0
        // passes unless the stored timing is 1.
        int last3DaySessionCount = SeleneApplication.eventFlagDao.loadInt("BANNER_ENDING_TOUCH_TIMING", 0) - 1;

        // 表示頻度を変える場合は、ここの3の数値を変えます。
        return ((startCountByDay % 3 == 0) && (startCountByDay != last3DaySessionCount));
    }

    /**
     * Touch listener for a chatee tab. On ACTION_UP, a re-tap of the current tab is consumed, with
     * a Flurry event only in chatee mode. Other taps send a click beacon and pass on to the TabHost.
     */
    static class ChateeTabTouchListener implements View.OnTouchListener {
        /**
         * The activity supplies both the TabHost used to detect re-taps and the click beacon
         * sender.
         */
        final TabMainActivity activity;

        ChateeTabTouchListener(TabMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (MotionEvent.ACTION_UP == event.getAction()) {
                if (v.equals(this.activity.getTabHost().getCurrentTabView())) {
                    if (SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false)) {
                        FlurryWrap.onEvent("EVENT_ACTIVITY_GIRLS_TALK_TAB_TAP");
                    }
                    return true;
                }
                // These literals equal the values of toolbarSection and chateeSection and must
                // stay in step with them.
                this.activity.onClickEvent("2080381843", "tbbar", "cmt");
            }
            return false;
        }
    }

}
