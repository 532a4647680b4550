/*
 * Drives the home tab: it shows the next expected period start with a day countdown, lets the user
 * record a period start through a slide-in date picker, and shows a promotion band and an animated
 * cat that react to taps. onCreate runs one-time prompts gated by flags in
 * SeleneApplication.eventFlagDao (version notice, guide, review request, overseas notice), binds
 * the views and picks the cat's resting animation. onResume refreshes the band and, through a
 * worker thread that posts back to mainHandler, reloads the next period. Every tap goes to
 * onClick, which dispatches by view id. A recorded start goes through startSelene, after which the
 * schedule and alarms are recomputed and the display refreshed.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.selene.alarm.AlarmReceiver;
import com.privinex.selene.setting.AlarmSettingActivity;
import com.privinex.selene.setting.AppUtil;
import com.privinex.selene.setting.DateUtil;
import com.privinex.selene.setting.PasswordSettingsActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity registers itself as the click listener for every interactive view in
 * setOnClickListener, so one switch in onClick handles all taps.
 */
public class TabHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Looked up lazily by setHeader, whose null check keeps the lookup and font setup to a single
     * pass.
     */
    private TextView headerText             = null;

    private TextView dateText = null;
    private TextView nextText = null;

    /**
     * Wraps the countdown and is itself a click target, routed to the same one-time tap message as
     * the date and label texts.
     */
    private LinearLayout countdownSetLayout = null;
    private TextView countdownText          = null;
    private TextView countdownRightText     = null;
    private TextView countdownLeftText      = null;

    /**
     * Promotion band; setTxtPR decides its text, its visibility and where a tap on it leads.
     */
    private LinearLayout freeAreaLayout     = null;
    private ImageView    freeIcon           = null;
    private TextView     freeButtonText     = null;
    private TextView     freeText           = null;

    private TextView startButton = null;

    /**
     * Its background is swapped between animation-list drawables; each swap has to be followed by
     * re-reading the background into nekoAnimation and calling start(), or the new drawable shows
     * only its first frame.
     */
    private ImageView nekoView = null;
    private TextView  tapMeText = null;
    /**
     * Made visible in onCreate when both the chatee tab flag and the chatee mode flag are set;
     * tapping it switches the parent tab host to tab 3.
     */
    private ImageView chateeBalloon = null;

    /**
     * Latest result of loadNextPeriodStart; null means no upcoming start is stored, and
     * setTxtNextPeriod then prints placeholders.
     */
    CalendarCellItem nextPeriod = null;
    
	/**
	 * Captured once in onCreate and not refreshed afterwards, so the countdown and the future-date
	 * check in startSelene measure from the moment this screen was created.
	 */
	private Calendar today = null;
	/**
	 * Reused for every picker confirmation: only year, month and day are overwritten, so its time
	 * of day stays the one from onCreate.
	 */
	private Calendar selectedDate = null;

    /**
     * Updated only when a next period exists; setTxtNextPeriod reads them only while nextPeriod is
     * non-null.
     */
    private long nextPeriodMillis  = 0;
    private int  daysToNextPeriod  = 0;

    /**
     * Target of the band tap, set by setTxtPR together with bandType and cleared after a
     * successful launch, so a second tap does nothing until setTxtPR runs again.
     */
    private Intent bandIntent = null;

    private LinearLayout picArea = null;
    private TextView  picCancelText = null;
    private TextView  picOkText     = null;
    private TextView  picTitleText  = null;
    private DatePicker datePicker   = null;

    /**
     * nekoAnimation is the frame animation on nekoView; nekoWalkAnimation is the view-movement
     * animation used when the cat walks off and back in.
     */
    AnimationDrawable nekoAnimation = null;
    Animation nekoWalkAnimation = null;
    /**
     * Each cat tap adds 4096 to tapCount. Delayed walk runnables compare tapCount with the value
     * they captured, so any later tap cancels them. The int returns to the same value after 2^32 /
     * 4096 = 1,048,576 taps.
     */
    private final int tapIncrement = 1<<12;
    private int tapCount = 0;
    /**
     * Cat state: -2 is the sitting cat with the tap-me hint (the default before anything is
     * saved), -1 and 0 walk, 1 stretches, 2 sits. It is persisted under NEKO_ANIMATION_ID.
     */
    private int nekoAnimationId = -2;

    /**
     * Bound to the main looper in onCreate so background threads can hand view updates back to the
     * UI thread.
     */
    private Handler mainHandler = null;

    /**
     * Set in setTxtPR to ALARM, PASSWORD, YCALENDAR, NO_DATA or GONE; onClick launches bandIntent
     * only for the first three and for PETATTO.
     */
    private String bandType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Locale.getDefault();
        // Chatee mode is reset on each creation, before the balloon check further down reads it.
        SeleneApplication.eventFlagDao.save("IS_MODE_CHATEE", false);

        // The version, guide and review prompts run only when SeleneApplication.firstStart is set;
        // otherwise the version-up dialog flag is just cleared.
        if(!SeleneApplication.firstStart){
            if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_VERUP_DIALOG_1_1_1", true)) {
                SeleneApplication.eventFlagDao.save("FLAG_VERUP_DIALOG_1_1_1", false);
            }
        } else {
            // 当日に起動した初回時のみ表示
            SeleneApplication.eventFlagDao.save("FLAG_VERUP_DIALOG_1_1_1", false);

            // checkVersion(true) returns true when it has opened the version notice, and the guide
            // and review prompts are then skipped for this creation. Otherwise the guide opens
            // once, its flag flipped before launch, under request code 20 so onActivityResult can
            // follow it with the overseas notice.
            if (!checkVersion(true)) {
                if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_NEVER_GUIDE_HOME", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_NEVER_GUIDE_HOME", false);
                    Intent intent = new Intent(getApplicationContext(), GuideHomeActivity.class);
                    startActivityForResult(intent, 20);
                } else {
                    // The review prompt stays eligible until the user taps yes or the close icon
                    // in setReviewDialog, both of which clear this flag; the later button only
                    // dismisses.
                    if (SeleneApplication.eventFlagDao.loadBoolean("TIME_SHOW_REVIEW_DIALOG_FLAG", true)) {
                            // The switch in xmlData must exist and parse as 1; a non-numeric value
                            // is swallowed by the NumberFormatException catch and the prompt is
                            // skipped.
                            if (SeleneApplication.xmlData != null
                                    && SeleneApplication.xmlData.getInfo("verinfo") != null
                                    && SeleneApplication.xmlData.getInfo("verinfo").get("reviewflag") != null) {

                                try {
                                    int reviewflag = Integer.parseInt(
                                            SeleneApplication.xmlData.getInfo("verinfo").get("reviewflag"));
                                    if (1 == reviewflag) {
                                        // フラグがONの時だけ実行する
                                        if (!SeleneApplication.scheduleDao.isEmptyDB()) {

                                            long timeNow = Calendar.getInstance().getTimeInMillis();
                                            // The default of 0 is the epoch, so signedDiffDay is large
                                            // on the first check and the gate passes.
                                            long lastDialog = SeleneApplication.eventFlagDao.loadLong("TIME_SHOW_REVIEW_DIALOG",0);
                                            int diffDay = CalendarUtil.signedDiffDay(timeNow, lastDialog);

                                            // Each qualifying day stamps the time first, then
                                            // looks at the counter. The count defaults to 3, so
                                            // the first qualifying day shows the dialog and resets
                                            // it to 0; three more qualifying days raise it
                                            // 0→1→2→3, and the next one shows the dialog again.
                                            if (diffDay > 0) {
                                                SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG", Calendar.getInstance().getTimeInMillis());

                                                int showCount = SeleneApplication.eventFlagDao.loadInt("TIME_SHOW_REVIEW_DIALOG_COUNT", 3);
                                                if (showCount >= 3) {
                                                    SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG_COUNT", 0);

                                                    // The counter is reset before the locale check, so
                                                    // outside Japan each cycle passes without the dialog
                                                    // appearing.
                                                    if (AppUtil.isLocalJPN()) {
                                                        setReviewDialog();
                                                    }
                                                } else {
                                                    SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG_COUNT", showCount + 1);
                                                }
                                            }
                                        }
                                    }

                                } catch (NumberFormatException e) {
                                }
                            }
                    }
                }
            }
        }

        // 他アプリの宣伝
        boolean flagToProfile = SeleneApplication.eventFlagDao.loadBoolean("FLAG_APPEAL_OTHER_APP", false);
        // Same stamp-then-count pattern as the review prompt: the count climbs 0→1→2→3 on
        // successive qualifying days, and from 3 on FLAG_APPEAL_OTHER_APP is set once the schedule
        // database holds data, which stops this block. While the database is empty the count stays
        // at 3 and the check repeats on later days.
        if (!flagToProfile) {
            long timeNow = Calendar.getInstance().getTimeInMillis();
            long time = SeleneApplication.eventFlagDao.loadLong("TIME_APPEAL_OTHER_APP", 0);
            int diffDay = CalendarUtil.signedDiffDay(timeNow, time);
            if (diffDay > 0) {
                SeleneApplication.eventFlagDao.save("TIME_APPEAL_OTHER_APP", Calendar.getInstance().getTimeInMillis());

                int count = SeleneApplication.eventFlagDao.loadInt("COUNT_APPEAL_OTHER_APP", 0);

                if (count >= 3) {
                    if (!SeleneApplication.scheduleDao.isEmptyDB()) {
                        SeleneApplication.eventFlagDao.save("FLAG_APPEAL_OTHER_APP", true);
                    }
                } else {
                    SeleneApplication.eventFlagDao.save("COUNT_APPEAL_OTHER_APP", count + 1);
                }
            }
        }

    	today = Calendar.getInstance();
		selectedDate = Calendar.getInstance();
		// The handler has to exist before onResume starts the worker thread that posts through it.
		Looper mainLooper = Looper.getMainLooper();
		mainHandler = new Handler(mainLooper);

        // Views must be inflated before getLayoutId, and getLayoutId must run before the listener
        // and font setup, which dereference the fields it fills.
        setContentView(R.layout.activity_tab_home);

        getLayoutId();
        setHeader();
        setOnClickListener();
        setTypeface();

        // The default of -2 selects the sitting cat with the tap-me hint for users who have never
        // tapped it.
        nekoAnimationId = SeleneApplication.eventFlagDao.loadInt("NEKO_ANIMATION_ID", -2);

        // Chatee mode takes precedence over the saved cat state; otherwise each saved id picks its
        // resting drawable. An id outside -2..2 leaves the layout's own background in place.
        if(SeleneApplication.eventFlagDao.loadBoolean("IS_TAB_CHATEE_OPEN", true) &&
                SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false)) {
            FlurryWrap.onEvent("EVENT_HOME_CHATEE_BALLOON");
            chateeBalloon.setVisibility(View.VISIBLE);
            nekoView.setBackgroundResource(R.drawable.anime_neko_walk_default);
        } else {
            if(nekoAnimationId == -2) {
                tapMeText.setVisibility(View.VISIBLE);
                nekoView.setBackgroundResource(R.drawable.anime_neko_sit_default);
            } else if(nekoAnimationId == -1) {
                nekoView.setBackgroundResource(R.drawable.anime_neko_walk_default);
            } else if(nekoAnimationId == 0) {
                nekoView.setBackgroundResource(R.drawable.anime_neko_walk_default);
            } else if(nekoAnimationId == 1) {
                nekoView.setBackgroundResource(R.drawable.anime_neko_stretch_default);
            } else if(nekoAnimationId == 2) {
                nekoView.setBackgroundResource(R.drawable.anime_neko_sit_default);
            }
        }

        // The tap-me hint is also shown while the induction dialog is pending, because a cat tap
        // then opens it.
        if(SeleneInductionUtil.needDialogShow(this)) {
            tapMeText.setVisibility(View.VISIBLE);
        }

        // The cast holds only if the current background is an animation-list drawable; start() is
        // needed for it to play beyond its first frame.
        nekoAnimation = (AnimationDrawable) nekoView.getBackground();
        nekoAnimation.start();

        // After an update on a non-first start outside Japan the overseas notice is shown;
        // clearing versionUpdated keeps it to once per process.
        if (!SeleneApplication.firstStart &&
                SeleneApplication.versionUpdated &&
                !AppUtil.isLocalJPN()) {
            SeleneApplication.versionUpdated = false;
            showAppCloseDialogForOverSeas();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        FlurryWrap.onEvent("EVENT_ACTIVITY_HOME");

        // Refreshed on each resume because the alarm and password flags it checks can change on
        // other screens.
        setTxtPR();

        // The empty branch keeps the balloon while chatee is still active; otherwise a visible
        // balloon is removed and the cat returns to the sitting loop.
        if(SeleneApplication.eventFlagDao.loadBoolean("IS_TAB_CHATEE_OPEN", true) &&
                SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false)) {
        } else if(chateeBalloon.getVisibility() == View.VISIBLE) {
            chateeBalloon.setVisibility(View.GONE);
            nekoView.setBackgroundResource(R.drawable.anime_neko_sit_default);
            nekoAnimation = (AnimationDrawable) nekoView.getBackground();
            nekoAnimation.start();
        }

        // Schedule recomputation and alarm rescheduling run off the UI thread. The next-period
        // read and text update are posted back through mainHandler whether or not an import
        // happened, so the display is refreshed on every resume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After an import the next period is recomputed from the cycle the DAO derives,
                // using KEY_DEFAULT_CYCLE with 28 as its default, and the three alarm kinds are
                // rescheduled.
                if(SeleneApplication.petattoImported) {
                    SeleneApplication.scheduleDao.saveNextPeriod(
                            SeleneApplication.scheduleDao.getCircle(
                                    SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28)));
                    AlarmReceiver.setPeriod(getApplicationContext());
                    AlarmReceiver.setCurrentPeriod(getApplicationContext());
                    AlarmReceiver.setAfterPeriod(getApplicationContext());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getNextPeriod();
                        setTxtNextPeriod();
                    }
                });

            }
        }).start();

    }
    
    @Override
    public void onClick(View v) {
        // Dispatches by view id; the chatee balloon case has no break and continues into the cat
        // case.
        switch(v.getId()) {
            // Tapping the date, the label or the countdown shows the explanation dialog once; the
            // flag is cleared before the dialog opens, so repeated taps do nothing.
            case R.id.txt_date:
                if(SeleneApplication.eventFlagDao.loadBoolean(
                    "FLAG_NEVER_TAP_HOME_MESSAGE", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_NEVER_TAP_HOME_MESSAGE", false);
                    setTapHomeDialog();
                }
                break;
            case R.id.txt_next:
                if(SeleneApplication.eventFlagDao.loadBoolean(
                    "FLAG_NEVER_TAP_HOME_MESSAGE", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_NEVER_TAP_HOME_MESSAGE", false);
                    setTapHomeDialog();
                }
                break;
            case R.id.txt_countdown_set:
                if(SeleneApplication.eventFlagDao.loadBoolean(
                    "FLAG_NEVER_TAP_HOME_MESSAGE", true)) {
                    SeleneApplication.eventFlagDao.save("FLAG_NEVER_TAP_HOME_MESSAGE", false);
                    setTapHomeDialog();
                }
                break;
            // Opens the picker with a slide-in and resets it to today's date each time; with a
            // null listener the picked values are read only when OK is tapped.
            case R.id.btn_start:
                picArea.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                                                                    R.anim.pic_slid_in_bottom);
                picArea.startAnimation(animation);
                datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), null);
                break;
            // bandIntent is non-null only after setTxtPR chose a band target and before that
            // target was launched. Each branch logs the tap with its type, launches, and clears
            // bandIntent.
            case R.id.txt_free_area:
                try {
                    if(bandIntent != null) {

                        HashMap<String, String> map = new HashMap<String, String>();

                        if("ALARM".equals(bandType)) {
                            map.put("EVENT_HOME_BAND_TAP_PARAM", "ALARM");
                            FlurryWrap.onEvent("EVENT_HOME_BAND_TAP", map);
                            startActivity(bandIntent);
                            bandIntent = null;
                        } else if("PASSWORD".equals(bandType)) {
                            map.put("EVENT_HOME_BAND_TAP_PARAM", "PASSWORD");
                            FlurryWrap.onEvent("EVENT_HOME_BAND_TAP", map);
                            startActivity(bandIntent);
                            bandIntent = null;
                        } else if ("PETATTO".equals(bandType)) {
                            map.put("EVENT_HOME_BAND_TAP_PARAM", "PETATTO");
                            FlurryWrap.onEvent("EVENT_HOME_BAND_TAP", map);
                            FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_TAP");
                            if(SeleneApplication.firstStart) {
                                FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_TAP_FIRST");
                            }
                            startActivity(bandIntent);
                            bandIntent = null;
                        } else if ("YCALENDAR".equals(bandType)) {
                            map.put("EVENT_HOME_BAND_TAP_PARAM", "YCALENDAR");
                            // YCALENDAR also records a touch through SeleneInductionUtil and
                            // reuses the PETATTO event names.
                            SeleneInductionUtil.accessLog(this, SeleneInductionUtil.prTouchEvent);
                            FlurryWrap.onEvent("EVENT_HOME_BAND_TAP", map);
                            FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_TAP");
                            if(SeleneApplication.firstStart) {
                                FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_TAP_FIRST");
                            }
                            startActivity(bandIntent);
                            bandIntent = null;
                        }



                    }
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles the intent, for example the ACTION_VIEW
                    // link; startActivity fails before bandIntent is cleared, so the band stays
                    // armed for another tap.
                    e.printStackTrace();
                }
                break;
            case R.id.pic_ok:
                // OK is disabled for 500 ms so a quick double tap cannot run the save path twice.
                picOkText.setClickable(false);
                STWorker.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             picOkText.setClickable(true);
                                         }
                                     }, 500L);

                // DatePicker months are zero-based like Calendar.MONTH, so they transfer without
                // adjustment.
                selectedDate.set(Calendar.YEAR, datePicker.getYear());
                selectedDate.set(Calendar.MONTH, datePicker.getMonth());
                selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                // startSelene returns false for a future date or an already-recorded start; the
                // picker then stays open for another choice.
                if(startSelene(selectedDate)) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("EVENT_APP_RECORD_START_ADD_PARAM", "HOME");
                    FlurryWrap.onEvent("EVENT_APP_RECORD_START_ADD", map);

                    // 初回記録登録時のみ
                    if(SeleneApplication.firstStart
                            && SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PERIOD", true)) {
                        // USER_FIRST_PERIOD is logged once, on the first successful record while
                        // firstStart is set.
                        SeleneApplication.eventFlagDao.save("USER_FIRST_PERIOD", false);
                        FlurryWrap.onEvent("USER_FIRST_PERIOD", map);
                    }

                    // ピッカーを元に戻す処理
                    Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.pic_slid_out_bottom);
                    picArea.startAnimation(animation2);
                    picArea.setVisibility(View.GONE);
                    // 予定日の再計算
                    SeleneApplication.scheduleDao.saveNextPeriod(
                            SeleneApplication.scheduleDao.getCircle(
                                    SeleneApplication.settingDao.loadInt("KEY_DEFAULT_CYCLE", 28)));
                    // アラームの再設定も必要な可能性があるので発行
                    AlarmReceiver.setPeriod(getApplicationContext());
                    AlarmReceiver.setCurrentPeriod(getApplicationContext());
                    AlarmReceiver.setAfterPeriod(getApplicationContext());

                    // Unlike onResume, the recomputation above already ran on the UI thread; this
                    // thread only posts the reload to mainHandler, which queues it behind the
                    // current click handling.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 計算した結果を持ってくる
                                    getNextPeriod();
                                    // 予定日をセット
                                    setTxtNextPeriod();
                                }
                            });
                        }
                    }).start();

                }
                // The band is refreshed whether or not a start was saved.
                setTxtPR();
                break;
            case R.id.pic_cancel:
                Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
                                                                        R.anim.pic_slid_out_bottom);
                // Cancelling hides the picker without saving; selectedDate keeps the last
                // confirmed values.
                picArea.startAnimation(animation2);
                picArea.setVisibility(View.GONE);
                break;
            case R.id.chatee_balloon:
                // When chatee is active the balloon hides and the parent switches to tab 3;
                // getParent() must be a TabActivity or the cast throws.
                if(SeleneApplication.eventFlagDao.loadBoolean("IS_TAB_CHATEE_OPEN", true) &&
                        SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false)) {
                    FlurryWrap.onEvent("EVENT_HOME_CHATEE_BALLOON_TAP");
                    chateeBalloon.setVisibility(View.GONE);
                    ((TabActivity)getParent()).getTabHost().setCurrentTab(3);
                }
                // fall through
            case R.id.mov_neko:
                // A pending induction dialog takes priority over every cat reaction. When chatee
                // is active the tap acts like a balloon tap and returns without changing the cat.
                if(SeleneInductionUtil.needDialogShow(this)) {
                    SeleneInductionUtil.showInduction(this, SeleneInductionPattern.YCAL_INDUCTION_PATTERN_C);
                } else
                if(SeleneApplication.eventFlagDao.loadBoolean("IS_TAB_CHATEE_OPEN", true) &&
                        SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false)) {
                    FlurryWrap.onEvent("EVENT_HOME_CHATEE_BALLOON_TAP");
                    chateeBalloon.setVisibility(View.GONE);
                    ((TabActivity)getParent()).getTabHost().setCurrentTab(3);
                    return;
                } else {
                    // tapCount is bumped before any animation starts, which invalidates delayed
                    // runnables left over from an earlier walk.
                    tapCount += tapIncrement;

                    HashMap<String, String> map = new HashMap<String, String>();

                    // -2 and -1 advance the in-memory id, persist it and break: -2 plays the
                    // sitting reaction and hides the hint, -1 switches to the idle walk. From 0
                    // the three reactions cycle.
                    if(nekoAnimationId == -2) {
                        map.put("EVENT_HOME_NEKO_PARAM", "LAUGH");
                        FlurryWrap.onEvent("EVENT_HOME_NEKO", map);

                        if(SeleneApplication.firstStart
                            && SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_NEKO", true)) {
                            SeleneApplication.eventFlagDao.save("USER_FIRST_NEKO", false);
                            FlurryWrap.onEvent("USER_FIRST_NEKO", map);
                        }

                        tapMeText.setVisibility(View.GONE);
                        tapNekoSit();
                        nekoAnimationId++;
                        SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", nekoAnimationId);
                        break;
                    } else if (nekoAnimationId == -1) {
                        nekoView.setBackgroundResource(R.drawable.anime_neko_walk_default);
                        nekoAnimation = (AnimationDrawable) nekoView.getBackground();
                        nekoAnimation.start();
                        nekoAnimationId++;
                        SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", nekoAnimationId);
                        break;
                    } else if (nekoAnimationId == 0) {
                        map.put("EVENT_HOME_NEKO_PARAM", "WALK");
                        FlurryWrap.onEvent("EVENT_HOME_NEKO", map);

                        // 初回のタップ時のみ
                        if(SeleneApplication.firstStart
                                && SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_NEKO", true)) {
                            // USER_FIRST_NEKO fires once, on whichever tap first reaches one of
                            // its two checks while firstStart is set.
                            SeleneApplication.eventFlagDao.save("USER_FIRST_NEKO", false);
                            FlurryWrap.onEvent("USER_FIRST_NEKO", map);
                        }

                        tapNekoWalk();
                        // (id + 1) % 3 stores the next reaction: 0→1, 1→2, 2→0. nekoAnimationId
                        // itself keeps its value, so the stored value takes effect when onCreate
                        // next reads it.
                        SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", (nekoAnimationId + 1) % 3);
                    } else if (nekoAnimationId == 1) {
                        map.put("EVENT_HOME_NEKO_PARAM", "STRETCH");
                        FlurryWrap.onEvent("EVENT_HOME_NEKO", map);

                        tapNekoStretch();
                        SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", (nekoAnimationId + 1) % 3);
                    } else if (nekoAnimationId == 2) {
                        map.put("EVENT_HOME_NEKO_PARAM", "LAUGH");
                        FlurryWrap.onEvent("EVENT_HOME_NEKO", map);

                        tapNekoSit();
                        SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", (nekoAnimationId + 1) % 3);
                    }
                    // Ids -2 and -1 leave the switch before this line; for ids 0 to 2 it stores
                    // the same successor as the branch above.
                    SeleneApplication.eventFlagDao.save("NEKO_ANIMATION_ID", (nekoAnimationId + 1) % 3);
                }
                break;
            default :
                break;
        }
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 10 is the version notice from checkVersion, which can ask the app to close
        // through extras_app_finish. Request 20 is the home guide; outside Japan the overseas
        // notice follows it.
        switch (requestCode) {
            case 10:
                if (intent != null) {
                    boolean appFinishFlag = intent.getBooleanExtra("extras_app_finish", false);
                    if (appFinishFlag) finish();
                }
                break;
            case 20:
                if (!AppUtil.isLocalJPN()) {
                    showAppCloseDialogForOverSeas();
                }
                break;
        }
    }

    /**
     * Each cast must match the view type in activity_tab_home; the listener, font and band methods
     * dereference these fields without null checks.
     */
    public void getLayoutId() {
        nextText            = (TextView)        findViewById(R.id.txt_next);
        dateText            = (TextView)        findViewById(R.id.txt_date);
        countdownSetLayout  = (LinearLayout)    findViewById(R.id.txt_countdown_set);
        countdownText       = (TextView)        findViewById(R.id.txt_countdown);
        countdownLeftText   = (TextView)        findViewById(R.id.txt_countdown_left);
        countdownRightText  = (TextView)        findViewById(R.id.txt_countdown_right);
        
        freeAreaLayout      = (LinearLayout)    findViewById(R.id.txt_free_area);
        freeIcon            = (ImageView)       findViewById(R.id.txt_free_icon);
        freeButtonText      = (TextView)        findViewById(R.id.txt_free_button);
        freeText            = (TextView)        findViewById(R.id.txt_free);
        
        startButton         = (TextView)        findViewById(R.id.btn_start);

        nekoView            = (ImageView)       findViewById(R.id.mov_neko);
        tapMeText           = (TextView)        findViewById(R.id.tap_me);
        chateeBalloon       = (ImageView)       findViewById(R.id.chatee_balloon);

        picArea             = (LinearLayout)    findViewById(R.id.pic_area);
        picTitleText        = (TextView)        findViewById(R.id.pic_title);
        picOkText           = (TextView)        findViewById(R.id.pic_ok);
        picCancelText       = (TextView)        findViewById(R.id.pic_cancel);
        datePicker          = (DatePicker)      findViewById(R.id.pic);
    }







    private void setHeader() {
		if (headerText == null) {
			headerText = (TextView) findViewById(R.id.header_text);
            headerText.setTypeface(SeleneApplication.fontBernard);
			headerText.setText(R.string.activity_home_title);
		}
	}
    
    /**
     * Chooses the band by priority: alarm setup not yet started, then password setup, then a
     * pending induction, and otherwise a background load of all days. Icon and button are hidden
     * first so an earlier induction band does not leave them visible.
     */
    public void setTxtPR(){


        freeIcon.setVisibility(View.GONE);
        freeButtonText.setVisibility(View.GONE);
        if(SeleneApplication.eventFlagDao.loadBoolean(
                "FLAG_NEVER_START_ALARM", true)) {
            freeText.setText(R.string.activity_home_band_message_alarm);
            freeAreaLayout.setVisibility(View.VISIBLE);
            bandIntent = new Intent(getApplicationContext(), AlarmSettingActivity.class);
            bandType = "ALARM";
        } else if (SeleneApplication.eventFlagDao.loadBoolean(
                "FLAG_NEVER_START_PASSWORD", true)) {
            freeText.setText(R.string.activity_home_band_message_password);
            freeAreaLayout.setVisibility(View.VISIBLE);
            bandIntent = new Intent(getApplicationContext(), PasswordSettingsActivity.class);
            bandType = "PASSWORD";
        } else if (SeleneInductionUtil.needDialogShow(this)){
            freeText.setText(R.string.activity_home_band_message_ycal);
            freeAreaLayout.setVisibility(View.VISIBLE);
            freeIcon.setVisibility(View.VISIBLE);
            freeButtonText.setVisibility(View.VISIBLE);
            // Opens SeleneInductionUtil.unusedFoxUrl in whatever app handles ACTION_VIEW; the show
            // event is logged each time this band is chosen.
            bandIntent = new Intent(Intent.ACTION_VIEW);
            bandIntent.setData(Uri.parse(SeleneInductionUtil.unusedFoxUrl));
            bandType = "YCALENDAR";

            // ペタット周りのイベントログ
            SeleneInductionUtil.accessLog(this, SeleneInductionUtil.prShowEvent);
            FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_SHOW");
            if(SeleneApplication.firstStart) {
                FlurryWrap.onEvent("EVENT_HOME_PETATTO_BAND_SHOW_FIRST");
            }

        } else {
            // The band stays hidden unless the full-day load yields null, in which case a default
            // message appears. bandIntent is not reassigned here, and NO_DATA or GONE matches no
            // branch in onClick, so a band tap does nothing in this state.
            freeAreaLayout.setVisibility(View.GONE);
            STWorker.post(
                    new STWorker.ExecuteListener() {
                        @Override
                        public boolean onExecuteInBackground() {
                            // The listener's background method stores the loaded days
                            // application-wide, and onExecute decides the band from that result.
                            SeleneApplication.dayCellItems =
                                    SeleneApplication.scheduleDao.loadAllDay();
                            return true;
                        }

                        @Override
                        public void onExecute() {
                            if(SeleneApplication.dayCellItems == null) {
                                freeText.setText(R.string.activity_calendar_neko_balloon_default);
                                freeAreaLayout.setVisibility(View.VISIBLE);
                                bandType = "NO_DATA";
                            } else {
                                bandType = "GONE";
                            }
                        }
                    }
            );
        }
    }
    
    public void setTxtNextPeriod(){
        if(nextPeriod != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nextPeriodMillis);
            // Calendar.MONTH is zero-based, hence + 1; %2d pads with spaces, so a month index of 2
            // prints as " 3".
            dateText     .setText(String.format("%4d/%2d/%2d",
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH) + 1,
                                                cal.get(Calendar.DATE)));
            countdownText.setText("" + daysToNextPeriod);
        } else {
            // Placeholders stand in for the date and count when no next start is stored.
            dateText     .setText("????/??/??");
            countdownText.setText("??");
        }
    }


    /**
     * Reads the stored next start and derives the countdown as signedDiffDay(nextStart, today).
     * When none is stored only nextPeriod becomes null; the earlier millis and count stay as they
     * were.
     */
    private void getNextPeriod() {

        nextPeriod = SeleneApplication.scheduleDao.loadNextPeriodStart();
        if(nextPeriod != null) {
            nextPeriodMillis = nextPeriod.getmTimeInMillis();
            daysToNextPeriod = CalendarUtil.signedDiffDay(nextPeriodMillis,today.getTimeInMillis());
        }
    }


    public void setOnClickListener() {
        nekoView        .setOnClickListener(this);
        chateeBalloon   .setOnClickListener(this);
        startButton     .setOnClickListener(this);
        freeAreaLayout  .setOnClickListener(this);
        picOkText       .setOnClickListener(this);
        picCancelText   .setOnClickListener(this);
        countdownSetLayout.setOnClickListener(this);
        nextText.setOnClickListener(this);
        dateText.setOnClickListener(this);
    }
    
    public void setTypeface() {

        nextText             .setTypeface(SeleneApplication.fontUzura);
        dateText             .setTypeface(SeleneApplication.fontBroadway);
        countdownText        .setTypeface(SeleneApplication.fontBroadway);
        countdownLeftText    .setTypeface(SeleneApplication.fontUzura);
        countdownRightText   .setTypeface(SeleneApplication.fontUzura);
        startButton          .setTypeface(SeleneApplication.fontBroadway);
        freeText             .setTypeface(SeleneApplication.fontUzura);
        freeButtonText       .setTypeface(SeleneApplication.fontUzura);

        picTitleText         .setTypeface(SeleneApplication.fontUzura);
        picOkText            .setTypeface(SeleneApplication.fontUzura);
        picCancelText        .setTypeface(SeleneApplication.fontUzura);
        tapMeText            .setTypeface(SeleneApplication.fontUzura);
    }


    /**
     * Opens NoticeDialogActivity with request code 10 when xmlData announces a newer version not
     * yet marked notified. A forced update (code 100) is not marked, so it recurs on every check;
     * an optional one (101) calls setNotify first and appears once. Returns true only when a
     * dialog was started, so with showDialog false it returns false.
     */
    protected boolean checkVersion(boolean showDialog) {

        boolean result = false;

        if(SeleneApplication.xmlData != null) {
            VersionInfoManager versionInfoManager = new VersionInfoManager(
                    getApplicationContext(), SeleneApplication.xmlData);

            if (versionInfoManager.hasNewVersion() && !versionInfoManager.isNotified()) {
                Intent intent = new Intent(getApplicationContext(), NoticeDialogActivity.class);
                // 表示時のみActivity開始
                if (showDialog) {
                    // フラグに応じてダイアログを変化させる
                    if (versionInfoManager.needForceVerUp()) {
                        // 強制ダイアログ
                        intent.putExtra("extras_action_code_key", 100);
                        startActivityForResult(
                                intent, 10);
                    } else {
                        // 非強制ダイアログ
                        versionInfoManager.setNotify();
                        intent.putExtra("extras_action_code_key", 101);
                        startActivityForResult(
                                intent, 10);
                    }
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Rejects dates after today with a toast. Otherwise it loads the day's cell or creates one,
     * marks it as a period start with 1L and saves it, unless the previous start the DAO reports
     * falls on the same day, which shows already_registered instead. Returns true only when
     * something was saved.
     */
    private boolean startSelene(Calendar selectedDate) {

        boolean result = false;

        if(CalendarUtil.signedDiffDay(selectedDate.getTimeInMillis(),today.getTimeInMillis()) > 0) {
            Toast.makeText(TabHomeActivity.this, R.string.registered_future_error, Toast.LENGTH_SHORT).show();

        } else {
            CalendarCellItem prevPeriodData =
                    SeleneApplication.scheduleDao.loadPrevPeriodStart(selectedDate.getTimeInMillis());

            // This local shadows the today field: it is the cell for the selected day, not the
            // current date.
            CalendarCellItem today = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(selectedDate.getTimeInMillis());

            if(today == null) {
                today = new CalendarCellItem();
                today.setmTimeInMillis(selectedDate.getTimeInMillis());
            }

            if(prevPeriodData == null) {
                // 直近記録がなかったので保存
                today.setmPeriodStart(1L);
                today.setmTimeInMillis(selectedDate.getTimeInMillis());
                SeleneApplication.scheduleDao.saveSchedule(today);
                Toast.makeText(TabHomeActivity.this, getResources().getString(R.string.registered_start), Toast.LENGTH_SHORT).show();
                result = true;
            } else {
                // 直近記録があった
                int diff = CalendarUtil.signedDiffDay(selectedDate.getTimeInMillis(),prevPeriodData.getmTimeInMillis());
                if (diff != 0) {
                    // 同日付でない場合のみ保存
                    today.setmPeriodStart(1L);
                    today.setmTimeInMillis(selectedDate.getTimeInMillis());
                    SeleneApplication.scheduleDao.saveSchedule(today);
                    Toast.makeText(TabHomeActivity.this, getResources().getString(R.string.registered_start), Toast.LENGTH_SHORT).show();
                    result = true;
                } else {
                    Toast.makeText(TabHomeActivity.this, getResources().getString(R.string.already_registered), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return result;

    }


    /**
     * Opens the store listing for this package through the market: scheme; when no app handles it
     * the exception is caught and nothing opens.
     */
    private void onClickReview() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the walk-off tap animation, slides the cat back in after 4 s and returns to the idle
     * walk loop at 6.8 s. Each delayed runnable captures tapCount when it is created and does
     * nothing if another tap has changed it since.
     */
    private void tapNekoWalk() {
        nekoView.setBackgroundResource(R.drawable.anime_neko_walk_tap);
        nekoAnimation = (AnimationDrawable) nekoView.getBackground();
        nekoAnimation.start();
        nekoWalkAnimation = AnimationUtils.loadAnimation(this, R.anim.neko_anime_walk_out_tap);
        nekoView.startAnimation(nekoWalkAnimation);

        STWorker.postDelayed(new Runnable() {
            int tapCountAtStart = tapCount;
            @Override
            public void run() {
                if(tapCount == tapCountAtStart){
                    nekoWalkAnimation = AnimationUtils.loadAnimation(TabHomeActivity.this, R.anim.neko_anime_walk_in_tap);
                    nekoView.startAnimation(nekoWalkAnimation);
                }
            }
        }, 4000L);

        STWorker.postDelayed(new Runnable() {
            int tapCountAtStart = tapCount;
            @Override
            public void run() {
                if(tapCount == tapCountAtStart){
                    nekoView.setBackgroundResource(R.drawable.anime_neko_walk_default);
                    nekoAnimation = (AnimationDrawable) nekoView.getBackground();
                    nekoAnimation.start();
                }
            }
        }, 6800L);
    }

    /**
     * Shows the sitting tap reaction and restores the idle sit loop after 0.8 s; this runnable has
     * no tapCount check, so it runs even if a later tap started another animation.
     */
    private void tapNekoSit() {
        nekoView.setBackgroundResource(R.drawable.anime_neko_sit_tap);
        nekoAnimation = (AnimationDrawable) nekoView.getBackground();
        nekoAnimation.start();

        STWorker.postDelayed(new Runnable() {
            @Override
            public void run() {
                nekoView.setBackgroundResource(R.drawable.anime_neko_sit_default);
                nekoAnimation = (AnimationDrawable) nekoView.getBackground();
                nekoAnimation.start();
            }
        }, 800L);
    }

    /**
     * Works like tapNekoSit with the stretch drawables and a 2 s return.
     */
    private void tapNekoStretch() {
        nekoView.setBackgroundResource(R.drawable.anime_neko_stretch_tap);
        nekoAnimation = (AnimationDrawable) nekoView.getBackground();
        nekoAnimation.start();

        STWorker.postDelayed(new Runnable() {
            @Override
            public void run() {
                nekoView.setBackgroundResource(R.drawable.anime_neko_stretch_default);
                nekoAnimation = (AnimationDrawable) nekoView.getBackground();
                nekoAnimation.start();
            }
        }, 2000L);
    }

    /**
     * 予定日エリアのタップ時のダイアログ
     */
    private void setTapHomeDialog() {
        // requestFeature has to come before setContentView or the window throws; the transparent
        // background lets only the layout's drawn content show.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        dialog.setContentView(R.layout.dialog_common);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headerTxt =(TextView) dialog.findViewById(R.id.header_text);
        headerTxt.setTypeface(SeleneApplication.fontUzura);
        headerTxt.setText(getResources().getString(R.string.setting_item_0_1));

        TextView dialogTxt = (TextView) dialog.findViewById(R.id.dialog_txt);
        dialogTxt.setTypeface(SeleneApplication.fontUzura);
        dialogTxt.setText(getResources().getString(R.string.activity_home_main_tap));

        // The no button and close icon of dialog_common are hidden, leaving one OK button that
        // dismisses.
        TextView cancel = (TextView)dialog.findViewById(R.id.btn_no);
        cancel.setVisibility(View.GONE);

        TextView ok = (TextView)dialog.findViewById(R.id.btn_yes);
        ok.setTypeface(SeleneApplication.fontUzura);
        ok.setText(getResources().getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        ImageView closeView = (ImageView)dialog.findViewById(R.id.close_button);
        closeView.setVisibility(View.GONE);

        // Skipped while the activity is finishing, because its window may no longer accept a
        // dialog.
        if (!isFinishing()) dialog.show();
    }

    /**
     * レビューダイアログ
     */
    private void setReviewDialog() {
        // The dialog has three ways out: the yes area clears TIME_SHOW_REVIEW_DIALOG_FLAG and
        // opens the store, the close icon only clears the flag, and the later button just
        // dismisses, leaving the prompt eligible for a later cycle in onCreate.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        dialog.setContentView(R.layout.dialog_review);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headerTxt =(TextView) dialog.findViewById(R.id.header_text);
        headerTxt.setTypeface(SeleneApplication.fontUzura);
        headerTxt.setText(getResources().getString(R.string.review_recommend_title));

        TextView dialogTxt = (TextView) dialog.findViewById(R.id.dialog_txt);
        dialogTxt.setVisibility(View.GONE);

        TextView dialogTxt2 = (TextView) dialog.findViewById(R.id.dialog_txt2);
        dialogTxt2.setVisibility(View.GONE);

        TextView reviewTxt = (TextView) dialog.findViewById(R.id.review_txt);
        reviewTxt.setTypeface(SeleneApplication.fontUzura);

        ImageView line1 = (ImageView) dialog.findViewById(R.id.dotted_upper);
        line1.setVisibility(View.GONE);
        ImageView line2 = (ImageView) dialog.findViewById(R.id.dotted_under);
        line2.setVisibility(View.GONE);

        TextView shillyShallyTxt = (TextView)dialog.findViewById(R.id.btn_shilly_shally);
        shillyShallyTxt.setTextSize(13f);
        shillyShallyTxt.setVisibility(View.VISIBLE);
        shillyShallyTxt.setTypeface(SeleneApplication.fontUzura);
        shillyShallyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView yesTxt = (TextView)dialog.findViewById(R.id.btn_yes_txt);
        yesTxt.setTextSize(13f);
        yesTxt.setTypeface(SeleneApplication.fontUzura);

        ViewGroup okLayout = (ViewGroup) dialog.findViewById(R.id.btn_yes);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    // フラグの更新
                    SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG_FLAG", false);
                    // Because the flag is saved first, it stays cleared even if no store app
                    // handles the link.
                    onClickReview();
                    dialog.dismiss();
                }
            }
        });

        ImageView closeView = (ImageView)dialog.findViewById(R.id.close_button);
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    // フラグの更新
                    SeleneApplication.eventFlagDao.save("TIME_SHOW_REVIEW_DIALOG_FLAG", false);
                    dialog.dismiss();
                }
            }
        });

        if (!isFinishing()) dialog.show();
    }

    /**
     * 海外向けアプリ終了ダイアログ
     */
    private void showAppCloseDialogForOverSeas() {
        // Reuses dialog_common with the no button and close icon hidden; the yes button is
        // relabelled close and only dismisses.
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        dialog.setContentView(R.layout.dialog_common);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headerTxt =(TextView) dialog.findViewById(R.id.header_text);
        headerTxt.setTypeface(SeleneApplication.fontUzura);
        headerTxt.setText(getResources().getString(R.string.dialog_for_overseas_title));

        TextView dialogTxt = (TextView) dialog.findViewById(R.id.dialog_txt);
        dialogTxt.setTypeface(SeleneApplication.fontUzura);
        dialogTxt.setText(getResources().getString(R.string.dialog_for_overseas_body));
        dialogTxt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        TextView cancel = (TextView)dialog.findViewById(R.id.btn_no);
        cancel.setVisibility(View.GONE);

        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        TextView close = (TextView)dialog.findViewById(R.id.btn_yes);
        close.setTypeface(SeleneApplication.fontUzura);
        close.setText(getResources().getString(R.string.close));
        close.setOnClickListener(closeListener);

        ImageView closeView = (ImageView)dialog.findViewById(R.id.close_button);
        closeView.setVisibility(View.GONE);

        if (!isFinishing()) dialog.show();
    }

    @Override
    protected String getYSSensBeaconerSpaceID() {
        return "YOUR_SPACE_ID";
    }

    @Override
    protected HashMap<String, String> getYSSensBeaconerPageParam() {
        // Supplies page parameters to the base class: a fixed page type and the day count from
        // DateUtil.getDaysFromInitActivate as a decimal string.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("pagetype", "top");
        param.put("days", String.valueOf(DateUtil.getDaysFromInitActivate()));
        return param;
    }

}
