/*
 * Provides one reusable dialog per activity, with a header, message, optional image, action button
 * and close button. getInstance keeps a static instance and rebuilds it only when none exists or a
 * different activity asks. Callers from the same activity therefore share one dialog, and any text
 * or listener set earlier stays on it. The constructor builds the window, finds the views and
 * wires the close button, and the setters return this so calls can be chained.
 */
package com.privinex.selene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class SeleneInductionDialog extends Dialog {
	
	private static SeleneInductionDialog instance = null;
	private static Activity activity = null;
	
	public static SeleneInductionDialog getInstance(Activity activity) {
		boolean recreate = false;
		if(instance == null){
			recreate = true;
		}else if(!activity.equals(SeleneInductionDialog.activity)){
			recreate = true;
		}

		if(recreate) {
			instance = new SeleneInductionDialog(activity);
			SeleneInductionDialog.activity = activity;
		}
		return instance;
	}
	
	/**
	 * Private so that instances come only from getInstance. init must run first because it
	 * requests the no-title feature before setContentView, and findView needs that content.
	 */
	private SeleneInductionDialog(Context context) {
		super(context);
		init();
		findView();
		addClickListener();
	}

	private void init() {
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		);
		this.setContentView(R.layout.dialog_petatto_schedule_check);

		// A transparent window background leaves only the layout's own drawing visible.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	private TextView headerText;
	private TextView mainText;
	private ImageView mainImage;
	private TextView actionButton;
	
	private void findView() {
		headerText = ((TextView) this.findViewById(R.id.header_text));
		headerText.setTypeface(SeleneApplication.fontUzura);
		mainText = (TextView) this.findViewById(R.id.petatto_txt);
		mainText.setTypeface(SeleneApplication.fontUzura);
		mainImage = ((ImageView) this.findViewById(R.id.petatto_image));
		// The image starts hidden until a caller uses setMainImageVisible.
		mainImage.setVisibility(View.GONE);

		actionButton = ((TextView) this.findViewById(R.id.petatto_btn));
		actionButton.setTypeface(SeleneApplication.fontUzura);
	}
	
	private void addClickListener() {
		this.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The isShowing check keeps dismiss from running on a dialog that is not on
				// screen.
				if(isShowing()){
					dismiss();
				}
			}
		});
	}
	
	public SeleneInductionDialog setHeaderTextValue(int resId){
		headerText.setText(resId);
		return this;
	}
	public SeleneInductionDialog setHeaderTextSize(int size){
		// TextView.setTextSize(float) reads the value in sp units.
		headerText.setTextSize(size);
		return this;
	}
	

	
	public SeleneInductionDialog setMainTxtValue(int resId) {
		mainText.setText(resId);
		return this;
	}
	
	public SeleneInductionDialog setMainImageValue(int resImageId) {
		mainImage.setImageResource(resImageId);
		return this;
	}
	
	public SeleneInductionDialog setMainImageVisible(int visible) {
		mainImage.setVisibility(visible);
		return this;
	}
	
	public SeleneInductionDialog setMainBtnValue(int buttontext) {
		actionButton.setText(buttontext);
		return this;
	}
	
	public SeleneInductionDialog setOnClickListener(View.OnClickListener listener) {
		actionButton.setOnClickListener(listener);
		return this;
	}
}
