/*
 * ArrayAdapter that builds each list row from a ShareApplicationData, reusing recycled row views.
 */
package com.privinex.selene.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinex.selene.R;
import com.privinex.selene.SeleneApplication;

import java.util.ArrayList;

/**
 * Rows of the share list (icon and name), in list order.
 */
public class ShareApplicationAdapter extends ArrayAdapter<ShareApplicationData> {

	public ShareApplicationAdapter(Context context, ArrayList<ShareApplicationData> list) {
		// Resource id 0 is never inflated by the base class, because getView is overridden and
		// inflates setting_share_item itself.
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so icon, font and name are all set again below to overwrite
		// the previous item's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.setting_share_item, parent, false);
		}
		ShareApplicationData data = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.setting_share_icon);
		icon.setImageDrawable(data.getApplicationIcon());
		TextView name = (TextView) convertView.findViewById(R.id.setting_share_name);
		name.setTypeface(SeleneApplication.fontUzura);
		name.setText(data.getApplicationName());
		return convertView;
	}
}
