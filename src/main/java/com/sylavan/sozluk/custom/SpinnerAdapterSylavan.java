/*
 * Spinner adapter that shows each string with a flag icon at its end side, using the same row
 * layout for the closed spinner and its drop-down list. getView inflates or reuses a row through a
 * ViewHolder, sets the text from the items array, and asks getFlag for a drawable id chosen by the
 * adapter's data type and the row position. The items array and the matching Constants flag array
 * are both indexed by the same position, so they must stay the same length and order.
 */
package com.sylavan.sozluk.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylavan.sozluk.R;
import com.sylavan.sozluk.core.Constants;

public class SpinnerAdapterSylavan extends ArrayAdapter<String> {
	public final Activity activity;
	public final int layoutResource;
	public final String[] items;
	public final Constants.SpinnerDataType dataType;
	public final LayoutInflater inflater;
	
	public SpinnerAdapterSylavan(Activity activity, int viewResourceId,
			int textViewResourceId, String[] objects, Constants.SpinnerDataType dataType) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.layoutResource = viewResourceId;
		this.items = objects;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataType = dataType;
	}

	/**
	 * Picks the flag array by data type and indexes it by position; any other data type leaves the
	 * result at -1.
	 */
	public final Integer getFlag(int position) {
		Integer resourceId = -1;
		switch (this.dataType) {
		case UI_LANGUAGE:
			resourceId = Constants.UILangFlagArray[position];
			break;
		case VOICE_SEARCH_LANGUAGE:
			resourceId = Constants.VoiceSearchLangFlagArray[position];
			break;
		default:
			break;
		}
		return resourceId;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows reuse getView, so the open list looks the same as the closed spinner.
		return getView(position, convertView, parent);
	}
	
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// A new row gets its text view looked up once and stored as the tag; a recycled row reads
		// it back from the tag instead.
		if (row == null) {
			row = inflater.inflate(this.layoutResource, parent, false);

			holder = new ViewHolder();
			holder.textView = (TextView) row.findViewById(R.id.spinnerTextView);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		String stateItem = items[position];
		holder.textView.setText(stateItem);

		Drawable stateFlag = null;
		// API 22 and later load the drawable through the activity itself; older versions go
		// through its Resources.
		if (Build.VERSION.SDK_INT >= 22) {
			stateFlag = this.activity.getDrawable(this.getFlag(position));
		} else {
			stateFlag = this.activity.getResources().getDrawable(
					this.getFlag(position));
		}
		// setCompoundDrawables draws nothing unless bounds are set, so the flag is sized to its
		// minimum width and height.
		if (stateFlag != null)
			stateFlag.setBounds(0, 0, stateFlag.getMinimumWidth(),stateFlag.getMinimumHeight());
		// Only the right-hand slot is filled, which puts the flag after the text.
		holder.textView.setCompoundDrawables(null, null, stateFlag, null);
		return row;
	}

	/**
	 * Caches the row's text view so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView textView;
	}
}
