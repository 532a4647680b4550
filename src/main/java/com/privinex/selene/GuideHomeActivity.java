/*
 * Shows a full-screen guide image chosen by the default locale, closed by either of two buttons.
 */
package com.privinex.selene;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class GuideHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Looked up once in onCreate; only the two buttons get this activity as their listener.
     */
    private TextView closeButton = null;
    private ImageView guideImage = null;
    private TextView closeBottomButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_home);

        closeBottomButton = (TextView)findViewById(R.id.btn_close_bottom);
        closeBottomButton.setOnClickListener(this);
        closeButton = (TextView)findViewById(R.id.btn_close);
        closeButton.setTypeface(SeleneApplication.fontUzura);
        closeButton.setOnClickListener(this);

        guideImage = (ImageView)findViewById(R.id.img_guide);

        // Locale.equals compares both language and country, so ja_JP matches but plain ja does
        // not; Locale.ENGLISH has no country, so en_US misses that branch yet still gets the
        // English image from the final else.
        if (Locale.JAPAN.equals(Locale.getDefault()) == true) {             // 日本
            // 日本用画像セット
            guideImage.setBackgroundResource(R.drawable.guide_japan);

        } else if (Locale.KOREA.equals(Locale.getDefault()) == true) {      // 韓国
            // 韓国語画像セット
            guideImage.setBackgroundResource(R.drawable.guide_korea);

        } else if (Locale.CHINA.equals(Locale.getDefault()) == true) {      // 中国
            // 簡体画像セット
            guideImage.setBackgroundResource(R.drawable.guide_kantai);

        } else if (Locale.TAIWAN.equals(Locale.getDefault()) == true) {     // 台湾
            // 繁体画像セット
            guideImage.setBackgroundResource(R.drawable.guide_hantai);

        } else if (Locale.ENGLISH.equals(Locale.getDefault()) == true) {    // 英語
            // 英語画像セット
            guideImage.setBackgroundResource(R.drawable.guide_english);

        } else {
            // その他は英語画像セット
            guideImage.setBackgroundResource(R.drawable.guide_english);
        }
    }

    @Override
    public void onClick(View v) {
        // The top and bottom close buttons both just finish the activity, with no result set.
        switch(v.getId()) {
            case R.id.btn_close:
            case R.id.btn_close_bottom:
                finish();
                break;
        }
    }
}
