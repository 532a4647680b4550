package com.privinex.selene;

import android.view.MotionEvent;
import android.view.View;

class TabMainActivity$5
  implements View.OnTouchListener
{
  final TabMainActivity activity;

  TabMainActivity$5(TabMainActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // On ACTION_UP (1), a re-tap of the current tab is consumed, with a Flurry event only in
    // chatee mode. Other taps send a click beacon and pass on to the TabHost.
    if (1 == event.getAction())
    {
      if (v.equals(this.activity.getTabHost().getCurrentTabView()))
      {
        if (SeleneApplication.eventFlagDao.loadBoolean("IS_MODE_CHATEE", false))
        {
          FlurryWrap.onEvent("EVENT_ACTIVITY_GIRLS_TALK_TAB_TAP");
        }
        return true;
      }
      this.activity.onClickEvent("2080381843", "tbbar", "cmt");
    }
    return false;
  }
}
