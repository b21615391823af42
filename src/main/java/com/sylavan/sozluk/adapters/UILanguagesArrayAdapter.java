/*
 * Shows the interface language choices as rows with an icon, for both the closed spinner and its
 * dropdown. Rows are inflated once and then reused through a tag-held ViewHolder. The icon is
 * chosen by position, with the first entry meaning the device default language, so the list order
 * must match that icon sequence.
 */
package com.sylavan.sozluk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylavan.sozluk.R;

import java.util.List;

public class UILanguagesArrayAdapter extends ArrayAdapter<String> {

	/**
	 * Used only to get the layout inflater for new rows.
	 */
	private final Activity context;
	private final List<String> items;

	public UILanguagesArrayAdapter(Activity context, int layoutResourceId, int textViewResourceId, List<String> list) {
		super(context, layoutResourceId, textViewResourceId, list);
		this.context = context;
		this.items = list;
	}

	static class ViewHolder {
		public TextView text;
		public ImageView image;
	}


	/**
	 * The dropdown reuses getView, so open-list rows look the same as the selected row, icon
	 * included.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		// A recycled row already has its holder as its tag; only a null convertView inflates a new
		// row.
		if (view == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.ui_languages_row_template, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.languageNodeTextView);
			viewHolder.image = (ImageView) view.findViewById(R.id.languageFlagImageView);
			view.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		String languageName = items.get(position);
		holder.text.setText(languageName);
		
		// Position 0 gets the device-default icon and position 1 the UK flag; every later
		// position, such as 2 or 5, shows the TR flag.
		if(position == 0){
			holder.image.setImageResource(R.drawable.ic_default_device_lang);
		}else if(position == 1){
			holder.image.setImageResource(R.drawable.ic_flag_uk);
		}else{
			holder.image.setImageResource(R.drawable.ic_flag_tr);
		}

		return view;
	}
	
}
