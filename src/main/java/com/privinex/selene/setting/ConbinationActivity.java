package com.privinex.selene.setting;

import com.privinex.selene.BaseActivity;

/**
 * Its settings cell is never enabled, so the screen has no content.
 */
public class ConbinationActivity extends BaseActivity {
}
