/*
 * Builds the settings tab as a grid of 3 columns by 6 rows of cells, located once in onCreate and
 * then labelled, badged and given click tags again on every resume. Each cell's tag is
 * 3*row+column+1, and onClick dispatches on that tag to password, alarm, notification, version,
 * share, review and contact actions, whose positions differ between Japanese and other languages.
 * Cells from tag 8 on hold entries chosen by itemSkipFlags: setFrame fills them in flag order and
 * onClick maps a tag back to the same entry by counting. Star badges follow booleans in
 * SeleneApplication.eventFlagDao that are set to false when the matching item is opened.
 */
package com.privinex.selene;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.common.android.MailUtil;
import com.privinex.selene.setting.AlarmSettingActivity;
import com.privinex.selene.setting.ConbinationActivity;
import com.privinex.selene.setting.DateUtil;
import com.privinex.selene.setting.InquiryUtil;
import com.privinex.selene.setting.NoticeSettingActivity;
import com.privinex.selene.setting.PasswordSettingsActivity;
import com.privinex.selene.setting.ShareApplicationAdapter;
import com.privinex.selene.setting.ShareApplicationData;
import com.privinex.selene.setting.ShareScheduleManager;
import com.privinex.selene.setting.UseInfoActivity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TabSettingActivity extends BaseActivity implements View.OnClickListener {
	private final String tag = "TabSettingActivity";

	private final int layoutResId = R.layout.activity_tab_setting;
	/**
	 * Container ids of the six grid rows; the array index is the row number used as the second
	 * index of every cell array.
	 */
	private final int[] lineIds =  {
			R.id.line1,
			R.id.line2,
			R.id.line3,
			R.id.line4,
			R.id.line5,
			R.id.line6
	};
	/**
	 * Parallel to labelResIds, iconResIds and itemSkipFlags by index: setFrame takes label and
	 * icon at the same index as a non-skipped flag, and onClick opens packageNames at that index
	 * for entries from index 3 on.
	 */
	private final String[] packageNames = {
			"PETATTO",
			"com.privinex.calendar",
			"Rule",
			"com.privinex.chatee",
			"com.privinex.slider",
			"com.privinex.launcher2",
			"com.privinex.iconkisekae",
			"com.privinex.memora",
			"jp.co.weltalin.android.widgely",
			"com.privinex.pochi",
			"com.privinex.petapic"
		};
	private final int[] labelResIds ={
									R.string.setting_item_2_2_1,
									R.string.app_name_petacal,
									R.string.setting_item_0_3,
									R.string.app_name_chatee,
									R.string.app_name_slider,
									R.string.app_name_homee,
									R.string.app_name_icoron,
									R.string.app_name_memora,
									R.string.app_name_widgely,
									R.string.app_name_pochi,
									R.string.app_name_petapic
								};
	
	private final int[] iconResIds = {
									R.drawable.setting_icon_calendar,
									R.drawable.setting_icon_petatto,
									R.drawable.setting_icon_riyou,
									R.drawable.app_chatee,	
									R.drawable.app_slider,		
									R.drawable.app_homee,		
									R.drawable.app_icoron,
									R.drawable.app_memora,
									R.drawable.app_widgely,
									R.drawable.app_pochireco,
									R.drawable.app_petapic
								};

	/**
	 * Tag of the first dynamic cell, column 1 of row 2: 3*2+1+1 = 8.
	 */
	private final int slotCount = 8;

	private RelativeLayout rootLayout = null;

	/**
	 * Cell arrays are indexed [column][row], three columns by six rows, filled by getLayoutId.
	 */
	private RelativeLayout[][] itemLayouts = null;
	private ImageView[][] itemIcons = null;
	private ImageView[][] badgeViews = null;
	private TextView[][] itemLabels = null;

	private TextView versionText = null;

	/**
	 * A true flag skips that entry. Index 0 is the combination screen, 1 the calendar store entry,
	 * 2 the usage info screen, 3 and up store entries for packageNames; only index 2 is changed at
	 * run time, by checkInstalledPackageDummy.
	 */
	private Boolean[] itemSkipFlags = {true, true, false, true, true, true, true, true, true, true};

	private ViewGroup footerGroup = null;

	private ImageView spareIcon = null;

	private TextView headerText = null;

	private ViewGroup headerLayout = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_setting);

		// Must run before setHeader, which looks up the header text through rootLayout set here.
		getLayoutId();
		setHeader();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryWrap.onEvent("EVENT_ACTIVITY_SETTINGS");

		// Version code 0 means any installed launchable copy counts.
		if(!isInstalledPackage ("com.privinex.calendar", 0)) {
			FlurryWrap.onEvent("EVENT_ICON_AD_PETATTO_SHOW");
		}

		// Tags, labels and badges are reapplied on every resume so flags saved in other screens
		// show when returning here.
		setOnClickListener();

		setTypeface();

		setFrame();	

		// Runs after setFrame, so where both set the same badge, such as [1][2] in Japanese,
		// setStar decides what is shown.
		setStar();

		// Moves the header last in the RelativeLayout's child order so it is drawn above the grid.
		headerLayout.bringToFront();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
		// Tags come from setOnClickListener: row 0 is 1 to 3, row 1 is 4 to 6, row 2 is 7 to 9. In
		// other languages tags 5 to 7 match no action here.
		switch ((Integer) v.getTag()){
			case 1:
				if (SeleneApplication.firstStart) {
					if (SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_PASSWORD", true)) {
						SeleneApplication.eventFlagDao.save("USER_FIRST_PASSWORD", false);
						FlurryWrap.onEvent("USER_FIRST_PASSWORD");
					}
				}
				FlurryWrap.onEvent("EVENT_SETTINGS_PASSWORD");
				// Clears the star so setStar hides it on the next resume.
				SeleneApplication.eventFlagDao.save("FLAG_SETTING_STAR_PASSWORD", false);

				Intent intent = new Intent(getApplicationContext(), PasswordSettingsActivity.class);
				startActivity(intent);
				break;
			case 2:
				if (SeleneApplication.firstStart) {
					if (SeleneApplication.eventFlagDao.loadBoolean("USER_FIRST_ALARM", true)) {
						SeleneApplication.eventFlagDao.save("USER_FIRST_ALARM", false);
						FlurryWrap.onEvent("USER_FIRST_ALARM");
					}
				}
				FlurryWrap.onEvent("EVENT_SETTINGS_ALARM");
				SeleneApplication.eventFlagDao.save("FLAG_SETTING_STAR_ALARM", false);
				Intent alarmIntent = new Intent(this, AlarmSettingActivity.class);
				startActivityForResult(alarmIntent, 1);
		
				break;
			case 3:
				if (isJapanese()) {
					FlurryWrap.onEvent("EVENT_SETTINGS_FRIEND");
					setTellFriendsDialog();
				} else {
					clickNotification();
				}
				break;
			case 4:
				if (isJapanese()) {
					clickNotification();
				} else {
					clickVersion();
				}
				break;
			case 5:
				if (isJapanese()) {
					FlurryWrap.onEvent("EVENT_SETTINGS_REVIEW");
					onClickReview();
				}
				break;
			case 6:
				if (isJapanese()) {
					FlurryWrap.onEvent("EVENT_SETTINGS_CONTACT");
					onClickContact();
				}
				break;
			case 7:
				if (isJapanese()) {
					clickVersion();
				}
				break;
			default:
				// The first dynamic cell goes to the combination screen, the calendar store page
				// or usage info, in that order of priority; each break here leaves the switch, so
				// the loop below runs only when none of the three applies.
				if ((Integer) v.getTag() == slotCount) {
					if (!itemSkipFlags[0]) {
						//スロットとしてのコンビネーション表示
						badgeViews[2][2].setVisibility(View.GONE);
						FlurryWrap.onEvent("EVENT_SETTINGS_COMBINATION");
						Intent intentCombination = new Intent(this, ConbinationActivity.class);
						startActivityForResult(intentCombination, 1);
						SeleneApplication.eventFlagDao.save("FLAG_SETTING_STAR_COMBINATION", false);
						break;
					}else if (!itemSkipFlags[1]) {
						//スロットとしてのペタとゥ表示
						badgeViews[2][2].setVisibility(View.GONE);
						openGooglePlay("com.privinex.calendar");
						FlurryWrap.onEvent("EVENT_ICON_AD_PETATTO_TAP");
						SeleneApplication.eventFlagDao.save("FLAG_SETTING_STAR_PETATTO", false);
						break;
					} else if (!itemSkipFlags[2]) {
						Intent useInfoIntent = new Intent(this, UseInfoActivity.class);
						startActivityForResult(useInfoIntent, 1);
						break;
					}
				}
				// Counts shown app entries from index 3 until the count matches the tapped cell's
				// offset. With both index 0 and 1 skipped the first app sits at tag 8, or tag 9
				// when usage info holds tag 8; otherwise the first app is expected at tag 10, or
				// tag 11 when usage info holds tag 10.
				int shownAppIndex = 0;
				for ( int i = 3; i < itemSkipFlags.length; i++) {

					if (itemSkipFlags[0] && itemSkipFlags[1]) {
						if (itemSkipFlags[i]) continue;
						if (itemSkipFlags[2]) {
							if (shownAppIndex == (Integer) v.getTag() - slotCount) {
								openGooglePlay(packageNames[i]);
								break;
							} else {
								shownAppIndex++;
							}
						} else if ((Integer) v.getTag() == slotCount) {
							Intent useInfoIntent = new Intent(this, UseInfoActivity.class);
							startActivityForResult(useInfoIntent, 1);
							break;
						} else {
							if (shownAppIndex == (Integer) v.getTag() - slotCount - 1) {
								openGooglePlay(packageNames[i]);
								break;
							} else {
								shownAppIndex++;
							}
						}
					} else {
						if (itemSkipFlags[i]) continue;
						if (itemSkipFlags[2]) {
							if (shownAppIndex == (Integer) v.getTag() - slotCount - 2) {
								openGooglePlay(packageNames[i]);
								break;
							} else {
								shownAppIndex++;
							}
						} else if ((Integer) v.getTag() == slotCount + 2) {
							Intent useInfoIntent = new Intent(this, UseInfoActivity.class);
							startActivityForResult(useInfoIntent, 1);
							break;
						} else {
							if (shownAppIndex == (Integer) v.getTag() - slotCount - 3) {
								openGooglePlay(packageNames[i]);
								break;
							} else {
								shownAppIndex++;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Finds the row containers and stores every cell view, its image, label and star; arrays are
	 * created only once, and a cell already stored is not looked up again.
	 */
	public void getLayoutId() {
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) findViewById(R.id.activity_setting);
		}
		if (itemLayouts == null) {
			int[] dim = {3,6};
			itemLayouts = (RelativeLayout[][]) Array.newInstance(RelativeLayout.class, dim);
		}
		if (itemIcons == null) {
			int[] dim = {3,6};
			itemIcons = (ImageView[][]) Array.newInstance(ImageView.class, dim);
		}
		if (badgeViews == null) {
			int[] dim = {3,6};
			badgeViews = (ImageView[][]) Array.newInstance(ImageView.class, dim);
		}
		if (itemLabels == null) {
			int[] dim = {3,6};
			itemLabels = (TextView[][]) Array.newInstance(TextView.class, dim);
		}

		int cellNumber = 0;
		int versionPos;
		
		if (isJapanese()) {
			versionPos = 7;
		} else {
			versionPos = 4;
		}

		for (int i = 0; i < lineIds.length; i++) {
			LinearLayout line = (LinearLayout)rootLayout.findViewById(lineIds[i]);

			for (int j = 0; j < line.getChildCount() ; j++) {

				// j / 2 maps child pairs 0-1, 2-3 and 4-5 to columns 0, 1 and 2, and the null
				// check keeps only the even child of each pair. setOnClickListener later needs all
				// three columns of every row filled here.
				if (itemLayouts[j / 2][i] == null) {
					cellNumber++;

					// cellNumber numbers the cells row by row from 1, so 7 is column 0 of row 2 and 4
					// is column 0 of row 1. That cell becomes the version item: it keeps
					// item_text_ver and hides its image. itemIcons stays null there, so setFrame
					// sets only its label.
					if (cellNumber == versionPos) {	

						itemLayouts[j / 2][i] = (RelativeLayout)line.getChildAt(j);

						versionText = (TextView) itemLayouts[j / 2][i].findViewById(R.id.item_text_ver);

						itemLabels[j / 2][i] = (TextView) itemLayouts[j / 2][i].findViewById(R.id.item_text);

						badgeViews[j / 2][i] = (ImageView) itemLayouts[j / 2][i].findViewById(R.id.badge_star);

						View texticon = itemLayouts[j / 2][i].findViewById(R.id.item_image);
						if (null != texticon) {
							texticon.setVisibility(View.GONE);
						}
	
					} else {

						itemLayouts[j / 2][i] = (RelativeLayout)line.getChildAt(j);

						itemIcons[j / 2][i] = (ImageView) itemLayouts[j / 2][i].findViewById(R.id.item_image);

						itemLabels[j / 2][i] = (TextView) itemLayouts[j / 2][i].findViewById(R.id.item_text);

						badgeViews[j / 2][i] = (ImageView) itemLayouts[j / 2][i].findViewById(R.id.badge_star);

						// Cells 4 and 7 that are not the version cell for this language hide their
						// version text instead.
						if ((cellNumber == 7) || (cellNumber == 4)) {

							View version = itemLayouts[j / 2][i].findViewById(R.id.item_text_ver);
							if (null != version) {
								version.setVisibility(View.GONE);
							
							}
						
						}

					}
				}
			}

		}

	}

	/**
	 * アプリチェックダミー
	 */
	public void checkInstalledPackageDummy() {
		// Compares the whole locale, language and country, unlike isJapanese which checks only the
		// language; only ja_JP shows the usage info entry.
		Locale localeJapanese = Locale.JAPAN;
		Locale locale = Locale.getDefault();

        if (!localeJapanese.equals(locale)) {

        	itemSkipFlags[2] = true;
        }else{

        	itemSkipFlags[2] = false;
        }

	}
	
	/**
	 * Password and alarm stars default to shown until first opened; the others default to hidden.
	 * Cell positions follow the same language split as setFrame.
	 */
	public void setStar() {
		if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_PASSWORD", true)) {
			badgeViews[0][0].setVisibility(View.VISIBLE);
		} else  {
			badgeViews[0][0].setVisibility(View.GONE);
		}

		if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_ALARM", true)) {
			badgeViews[1][0].setVisibility(View.VISIBLE);
		} else  {
			badgeViews[1][0].setVisibility(View.GONE);
		}
		if (isJapanese()) {
			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_FRIEND", false)) {
				badgeViews[2][0].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[2][0].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_NOTICE", false)) {
				badgeViews[0][1].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[0][1].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_REVIEW", false)) {
				badgeViews[1][1].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[1][1].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_CONTACT", false)) {
				badgeViews[2][1].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[2][1].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_VERSION", false)) {
				badgeViews[0][2].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[0][2].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_RECOAPP", false)) {
				badgeViews[1][2].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[1][2].setVisibility(View.GONE);
			}
		} else {
			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_NOTICE", false)) {
				badgeViews[2][0].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[2][0].setVisibility(View.GONE);
			}

			if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_VERSION", false)) {
				badgeViews[0][1].setVisibility(View.VISIBLE);
			} else  {
				badgeViews[0][1].setVisibility(View.GONE);
			}
		}

	}

	public void setOnClickListener(){

		for (int i = 0; i < lineIds.length; i++) {
			for (int j = 0; j < 3; j++) {
				itemLayouts[j][i].setOnClickListener(this);
				// Example: row 2, column 1 gives 3*2 + (1+1) = 8, the value of slotCount.
				itemLayouts[j][i].setTag(3 * i + ( j + 1));
			}
		}

	}

	public void setTypeface() {

		// versionText is set only when getLayoutId found the version cell, so that lookup must
		// have run first.
		versionText.setTypeface(SeleneApplication.fontBroadway);

		for (int i = 0; i < lineIds.length; i++) {
			for (int j = 0; j < 3; j++) {
				itemLabels[j][i].setTypeface(SeleneApplication.fontUzura);
				// Exact ja_JP locale only, while the grid layout choice uses language alone.
				if (Locale.JAPAN.equals(Locale.getDefault())) {
					itemLabels[j][i].setTextSize(15);
				}
			}
		}
	}
	public static boolean isJapanese() {

		Locale locale = Locale.getDefault();
		// Checks only the language, so Japanese with any country counts.
		if ((locale != null) && (locale.getLanguage().equals(Locale.JAPAN.getLanguage()))) {
			return true;
		}
		return false;

	}

	/**
	 * Sets the fixed cells by language, hides the dynamic area of row 2 and rows 3 and 4, then
	 * fills dynamic entries from itemSkipFlags and shows a hidden row again when an entry wraps
	 * into it.
	 */
	public void setFrame() {

		itemLabels[0][0].setText(R.string.setting_item_0_0);//パスワード設定
		itemIcons[0][0].setImageResource(R.drawable.setting_icon_password);

		itemLabels[1][0].setText(R.string.setting_item_1_0);
		itemIcons[1][0].setImageResource(R.drawable.setting_icon_alarm);

		if (isJapanese()) {
			itemLabels[2][0].setText(R.string.setting_item_1_1);
			itemIcons[2][0].setImageResource(R.drawable.setting_friends);

			itemLabels[0][1].setText(R.string.setting_item_0_1);
			itemIcons[0][1].setImageResource(R.drawable.setting_icon_hukidasi);

			itemLabels[1][1].setText(R.string.setting_item_2_1);
			itemIcons[1][1].setImageResource(R.drawable.setting_icon_star);

			itemLabels[2][1].setText(R.string.setting_item_0_2);
			itemIcons[2][1].setImageResource(R.drawable.setting_icon_mail);

			// In Japanese, column 0 of row 2 is the version cell, so only its label is set and no
			// icon.
			itemLabels[0][2].setText(R.string.setting_item_1_2);
		} else {
			itemLabels[2][0].setText(R.string.setting_item_0_1);
			itemIcons[2][0].setImageResource(R.drawable.setting_icon_hukidasi);

			itemLabels[0][1].setText(R.string.setting_item_1_2);
		}

		// Version text falls back to the empty string returned by getVersionName when the package
		// lookup fails.
		versionText.setText(getVersionName (getApplicationContext ()));

		//残りのスロットをクリアする
		itemLabels[1][2].setText(null);
		itemLabels[1][2].setVisibility(View.GONE);
		itemIcons[1][2].setImageBitmap(null);
		itemIcons[1][2].setVisibility(View.GONE);

		itemLabels[2][2].setText(null);
		itemLabels[2][2].setVisibility(View.GONE);
		itemIcons[2][2].setImageBitmap(null);
		itemIcons[2][2].setVisibility(View.GONE);
		
		for (int i = 3; i < 5; i++) {
			for (int j = 0; j < 2; j++ ) {
				

				itemLabels[j][i].setText(null);
				itemLabels[j][i].setVisibility(View.GONE);
				itemIcons[j][i].setImageBitmap(null);
				itemIcons[j][i].setVisibility(View.GONE);
			}
			LinearLayout line = (LinearLayout) rootLayout.findViewById(lineIds[i]);
			line.setVisibility(View.GONE);
		}

		// Must run before the fill loop below, since it decides whether the usage info entry at
		// index 2 is placed.
		checkInstalledPackageDummy();

		// Dynamic entries fill from column 1 of row 2 (tag 8) left to right and wrap to column 0
		// of the next row after three columns. Example: one entry lands at [1][2] and leaves column
		// at 2; a second would take [2][2], a third [0][3].
		int column = 1; 
		int row = 2;
		
		for (int i = 0; i < itemSkipFlags.length; i++) {
			if (itemSkipFlags[i]) 
				continue;
			else {

				if (i == 0) {
					// Combination and calendar star flags default to shown until their entries are
					// opened from onClick.
					if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_COMBINATION", true)) {
						badgeViews[column][row].setVisibility(View.VISIBLE);
					} else  {
						badgeViews[column][row].setVisibility(View.GONE);
					}
				} else if (i == 1) {
					if (SeleneApplication.eventFlagDao.loadBoolean("FLAG_SETTING_STAR_PETATTO", true)) {
						badgeViews[column][row].setVisibility(View.VISIBLE);
					} else  {
						badgeViews[column][row].setVisibility(View.GONE);
					}
				}

				// Rows 3 and 4 were hidden above, so a row is shown again when the fill wraps into
				// column 0 of it.
				if (column == 0) {
					LinearLayout line = (LinearLayout) rootLayout.findViewById(lineIds[row]);
					line.setVisibility(View.VISIBLE);
				}

				//意識しなくていいようにする、
				itemLabels[column][row].setVisibility(View.VISIBLE);
				itemIcons[column][row].setVisibility(View.VISIBLE);

				itemLabels[column][row].setText(labelResIds[i]);
				itemIcons[column][row].setImageResource(iconResIds[i]);

				column++;
				
				if ( column % 3 == 0) {
					column = 0;
					row++;
				}
			}

		}

	}

	/**
	 * Opens this app's own store page; when no activity can handle the market link, the failure is
	 * only printed.
	 */
	private void onClickReview() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void openGooglePlay (String packagename) {
		
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Same store link as onClickReview but for another package, with a referrer
				// parameter naming this screen.
				intent.setData(Uri.parse("market://details?id=" + packagename + "&referrer=selene_icon"));
				startActivity(intent);
			}catch(ActivityNotFoundException e) {
				
				e.printStackTrace();
			}
	}
	/**
	 * アプリのバージョン(android:versionName)を取得します。
	 * @param context
	 * @return APPバージョン
	 */
	public static String getVersionName (Context context) {

		// Returns the versionName from the manifest, or the empty string when the package lookup
		// throws.
		PackageManager pm = context.getPackageManager();

		String versionName = "";

		try {

			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return versionName;
	}

	private void setTellFriendsDialog() {

		// Shows a chooser dialog of share targets, or when the list is empty sends the share
		// message through a mail intent with an empty recipient.
		final ArrayList<ShareApplicationData> friendList = ShareScheduleManager.getShareApplicationList(TabSettingActivity.this);

		final String SUBJECT = "";
		final String MESSAGE = ShareScheduleManager.getSendMessage(TabSettingActivity.this);
		
		if(friendList .size() > 0) {
			

			final ShareApplicationAdapter adapter = new ShareApplicationAdapter(TabSettingActivity.this, friendList);
		
			final Dialog dialog = new Dialog(TabSettingActivity.this);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			dialog.setContentView(R.layout.dialog_share_list);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			TextView headerText = (TextView)dialog.findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontUzura);
			headerText.setText(R.string.settings_friend_dialog_title);
			ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int idx, long arg3) {
					// A target with an empty package name shows an error and closes the dialog; a
					// share intent that cannot be built or started shows the error and leaves the
					// dialog open.
					if( idx <= friendList.size()  ) {
						if( friendList.get(idx).getApplicationPackageName() !=  null && !"".equals(friendList.get(idx).getApplicationPackageName()) ) {
							Intent _intent = ShareScheduleManager.getShareScheduleIntent(TabSettingActivity.this, 
									friendList.get(idx).getApplicationPackageName(), MESSAGE, null);
							if(_intent != null){
								try 
					            { 
									if("jp.naver.line.android".equals(friendList.get(idx).getApplicationPackageName()) && (LocaleUtils.isJapanese())) {
										                        
										Toast.makeText(TabSettingActivity.this, "トークやホームに投稿してね♪", Toast.LENGTH_SHORT).show();                         
									}
									startActivity(_intent);
									
									new HashMap<String, String>();
				
									// Entries named others or other keep the dialog open after
									// starting; every other target closes it.
									if(!friendList.get(idx).getApplicationPackageName().equals("others") &&
											!friendList.get(idx).getApplicationPackageName().equals("other")){
										if(dialog.isShowing()){
											dialog.dismiss();
										}
									}
								} catch (ActivityNotFoundException e) { 
					                e.printStackTrace();
					                showToast(R.string.applicaton_error_msg);
					            } 
							}else {
								showToast(R.string.applicaton_error_msg);
							}
						}else {							
			                showToast(R.string.applicaton_error_msg);
			                if(dialog.isShowing()) {
			                	dialog.dismiss();
			                }
						}
					}
				}
			});

			ImageView closeButtonView = (ImageView)dialog.findViewById(R.id.close_button);
			closeButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});

			// The dialog is not shown once the activity is finishing, because its window would
			// need a live activity.
			if (!isFinishing()) {
				dialog.show();
			}
		}else {
			try{
				startActivity(MailUtil.getSendToIntent(new String[]{""}, SUBJECT, MESSAGE));
			}catch(ActivityNotFoundException e) { 
	            e.printStackTrace();
	            showToast(R.string.applicaton_error_msg);
	        }	
		}
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * ヘッダーの設定を行います
	 */
	private void setHeader(){
		// Looks up the header views once; later calls keep the already set font and title.
		if(headerLayout==null)headerLayout = (ViewGroup)findViewById(R.id.header);
		if(headerText==null){
			headerText = (TextView) rootLayout.findViewById(R.id.header_text);
			headerText.setTypeface(SeleneApplication.fontBernard);
			headerText.setText(R.string.activity_setting_title);
		}
	}

	private void onClickContact() {
		if (isJapanese()) {
			try {
				Uri uri = Uri.parse(InquiryUtil.FEEDBACK_URL);
				// Failure to open the feedback page is ignored without a message.
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				// Nothing to be done
			}
		}
	}

	/**
	 * Always shows the version dialog; the update text and OK button are set only when server data
	 * exists and its vername differs from the installed versionName.
	 */
	private void setNewAppVersionDialog(){
		final Dialog dialog = new Dialog(TabSettingActivity.this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.setContentView(R.layout.dialog_new_app_version);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView headerText = (TextView)dialog.findViewById(R.id.header_text);
		headerText.setTypeface(SeleneApplication.fontUzura);
		headerText.setText(R.string.setting_version_title);
		TextView dialog_txt = (TextView)dialog.findViewById(R.id.dialog_txt);
		dialog_txt.setTypeface(SeleneApplication.fontUzura);

        ImageView closeButtonView = (ImageView) dialog.findViewById(R.id.close_button);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
		});

		if (SeleneApplication.xmlData != null) {
			String serverVersion = (String) SeleneApplication.xmlData.getInfo("verinfo").get("vername");

			// Plain string equality, not an ordering: installed 1.3 against server 1.2 also shows
			// the update prompt.
			if (!getVersionName(getApplicationContext()).equals(serverVersion)) {
				dialog_txt.setText(R.string.setting_version_dialog_is_update); 
				TextView buttonOK = (TextView)dialog.findViewById(R.id.btn_ok);
				buttonOK.setVisibility(View.VISIBLE);
				buttonOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
						} catch(ActivityNotFoundException e) {
							e.printStackTrace();
						}
						if(dialog.isShowing())dialog.dismiss();

					}
				});
			}
		}
		if(!isFinishing()){
			dialog.show();
		}
	}

	/**
	 * Searches launcher activities for the package, so a package without a launcher entry reports
	 * false; on the first match it compares versionCode with the given minimum and stops.
	 */
	public  boolean isInstalledPackage (String _packagename, int _versioncode) {

		boolean isInstalled = false;
		new ArrayList<>();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> rlist = getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo rinfo : rlist) {

        	if (rinfo.activityInfo.packageName.equals(_packagename)) {
        		try {
        			if( getPackageManager()
        					.getPackageInfo(_packagename,PackageManager.GET_META_DATA).versionCode >= _versioncode){
        				isInstalled = true;
        			}

        		} catch (PackageManager.NameNotFoundException e) {
        			e.printStackTrace();
        		}
        		break;
        	}
        }
        return isInstalled;
	}


	@Override
	protected String getYSSensBeaconerSpaceID() {
		return "YSSENS_SPACE_ID";
	}

	@Override
	protected HashMap<String, String> getYSSensBeaconerPageParam() {
		HashMap<String, String> yssensMap = new HashMap<String, String>();
		yssensMap.put("pagetype", "configuration");
		// Page parameters send a fixed page type and the day count from DateUtil.
		yssensMap.put("days", String.valueOf(DateUtil.getDaysFromInitActivate()));
		return yssensMap;
	}

	private void clickNotification() {
		FlurryWrap.onEvent("EVENT_SETTINGS_NOTIFICATION");
		Intent intent = new Intent(this, NoticeSettingActivity.class);
		// Request code 1 is shared by all screens this activity starts for a result.
		startActivityForResult(intent, 1);
	}

	private void clickVersion() {
		FlurryWrap.onEvent("EVENT_SETTINGS_VERSION");
		setNewAppVersionDialog();
	}
}
