/*
 * Edits the memo for one calendar day. The day's time arrives in the launching intent, and the
 * stored cell item for that day is loaded, or a new one is created. The memo text is shown in an
 * edit box with the soft keyboard forced visible. Save writes the text back into the same item
 * through scheduleDao and closes. Cancel and the back key close without saving.
 */
package com.privinex.selene;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class TabCalendarInputMemoActivity extends BaseActivity  implements View.OnClickListener {

	private EditText memoEditText = null;
	private TextView saveButton = null;
	private TextView cancelButton = null;

	private CalendarCellItem cellItem = null;
	private Calendar calendar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_calendar_input_memo);
        FlurryWrap.onEvent("EVENT_ACTIVITY_MEMO");

        // スクリーンキーボードを常に表示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // 入力日時の取得
        calendar = Calendar.getInstance();
        // The launching intent must carry WHAT_TIME_IS_IT_NOW in milliseconds. That time selects
        // the day whose memo is loaded and saved.
        calendar.setTimeInMillis(getIntent().getExtras().getLong("WHAT_TIME_IS_IT_NOW"));

        // 入力日時の取得データの取得
        cellItem = SeleneApplication.scheduleDao.loadCalendarCellItemInDay(calendar.getTimeInMillis());
        // When no item is stored for that day, a new one is keyed to the same time, so save always
        // has an item to write and the edit box can start from its memo.
        if(null==cellItem) {
        	cellItem = new CalendarCellItem();
        	cellItem.setmTimeInMillis(calendar.getTimeInMillis());
        }

        // The view lookups must run first, because the listener, font and memo steps that follow
        // all dereference the fields it assigns.
        getLayoutId();//レイアウトID取得
        setOnClickListener();//リスナーをセット
        setTypeface();   //フォントをセット
        reflectDB();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
    	// Back is handled on key up and simply finishes, discarding any unsaved text. All other
    	// keys and key-down events go to the default handling.
    	if(event.getAction() == KeyEvent.ACTION_UP){
    		int keyCode = event.getKeyCode();
    		if(keyCode == KeyEvent.KEYCODE_BACK){
    			finish();
    			return true;
    		}
    		return super.dispatchKeyEvent(event);
    	}else{
    		return super.dispatchKeyEvent(event);
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// キーボード自動表示
    	memoEditText.requestFocus();
    }

    @Override
	protected void onPause() {
    	// The IS_SLIDE_BOTTOM_FINSH flag is written on every pause, whether the user saved,
    	// cancelled or left some other way.
    	SeleneApplication.settingDao.save("IS_SLIDE_BOTTOM_FINSH", 1);
		super.onPause();
	}
    @Override
    public void onClick(View v) {

    	switch (v.getId()) {

		case R.id.txt_cancel:
			// 入力フォームを非表示
			finish();
			break;

		case R.id.txt_save:
			// メモの更新処理
			cellItem.setmMemo(memoEditText.getText().toString());
			SeleneApplication.scheduleDao.saveSchedule(cellItem);

			// テキスト入力エリアを非表示にする
			Toast.makeText(this, getResources().getString(R.string.registered), Toast.LENGTH_SHORT).show();
			finish();
			break;

		}
    }

    public void getLayoutId(){
    	memoEditText = (EditText) findViewById(R.id.edit_text);
    	saveButton = (TextView) findViewById(R.id.txt_save);
    	cancelButton = (TextView) findViewById(R.id.txt_cancel);
    }

    public void setOnClickListener(){
    	saveButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    }

    public void setTypeface(){
    	//フォントをセット
    	memoEditText.setTypeface(SeleneApplication.fontUzura);
    	saveButton.setTypeface(SeleneApplication.fontUzura);
    	cancelButton.setTypeface(SeleneApplication.fontUzura);
    }

    public void reflectDB(){
    	memoEditText.setText(cellItem.getmMemo());
    }
}
