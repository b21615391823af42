/*
 * Shows each language name in a list row beside a flag icon, reusing recycled rows through a
 * tag-held ViewHolder. The flag is chosen by the row's position, not by its text, so the list
 * passed in must keep a fixed order that matches the flag sequence.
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

public class LanguagesArrayAdapter extends ArrayAdapter<String> {

	/**
	 * Used only to get the layout inflater for new rows.
	 */
	private final Activity context;
	/**
	 * The same list handed to the superclass, so getView reads exactly what the base adapter
	 * counts.
	 */
	private final List<String> items;

	public LanguagesArrayAdapter(Activity context, int layoutResourceId, int textViewResourceId, List<String> list) {
		super(context, layoutResourceId, textViewResourceId, list);
		this.context = context;
		this.items = list;
	}

	/**
	 * Caches the row's two child views so that findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView image;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		// A null convertView means no recycled row is available, so one is inflated and its holder
		// is attached as the tag; recycled rows already carry a holder.
		if (view == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.languages_row_template, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.languageNodeTextView);
			viewHolder.image = (ImageView) view.findViewById(R.id.languageFlagImageView);
			view.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		String languageName = items.get(position);
		holder.text.setText(languageName);
		
		// The flag depends on position alone: 0 US, 1 UK, 2 TR, 3 DE, 4 ES, and every later index
		// gets FR. For example, position 7 shows the French flag.
		if(position == 0){
			holder.image.setImageResource(R.drawable.ic_flag_us);
		}else if(position == 1){
			holder.image.setImageResource(R.drawable.ic_flag_uk);
		}else if(position == 2){
			holder.image.setImageResource(R.drawable.ic_flag_tr);
		}else if(position == 3){
			holder.image.setImageResource(R.drawable.ic_flag_de);
		}else if(position == 4){
			holder.image.setImageResource(R.drawable.ic_flag_es);
		}else{
			holder.image.setImageResource(R.drawable.ic_flag_fr);
		}
		
		
		
		return view;
	}
	
}
