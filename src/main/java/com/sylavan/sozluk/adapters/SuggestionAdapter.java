/*
 * Feeds autocomplete suggestions to a text field by running lookups inside an Android Filter.
 * Queries shorter than three characters, or made while disabled, produce no results. Otherwise
 * AutoCompleteService is asked for online completions, and only for the en-tr dictionary does it
 * fall back to an offline word set when that returns null. Published results replace the adapter's
 * own list, which getCount and getItem read in place of the base ArrayAdapter storage.
 */
package com.sylavan.sozluk.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.sylavan.sozluk.MainActivity;
import com.sylavan.sozluk.models.DictLang;
import com.sylavan.sozluk.services.AutoCompleteService;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for typing partial expressions and getting suggestions
 * 
 *
 */

public class SuggestionAdapter extends ArrayAdapter<String> {

    /**
     * Starts empty and is replaced whole by each non-empty filtering result, so before any query
     * the count is 0.
     */
    private List<String> mList = new ArrayList<String>();
    private Filter mFilter;
    private MainActivity mainActivity;

    private boolean isEnabled = true;

    public SuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.mainActivity = (MainActivity) context;
    }

    /**
     * Disabling invalidates the list at once; re-enabling has no effect until the next filtering
     * pass.
     */
    public void setEnabled(boolean enabled){
        isEnabled = enabled;
        if(!isEnabled){
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        // Out-of-range positions return an empty string instead of throwing.
        if (position < mList.size()) {
            return mList.get(position);
        } else {
            return "";
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and reused, so every query goes through the same instance.
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = null;

                    String term = constraint.toString();
                    // Disabled or short input returns null, which publishResults treats as no
                    // results; for example, "ab" invalidates the list and "abc" queries the
                    // service.
                    if(!isEnabled || term.length() < 3){
                        return null;
                    }

                    AutoCompleteService autoCompleteService = AutoCompleteService.getInstance();
                    List<String> completions = autoCompleteService.getForCompletions(term,mainActivity.currentDictLang);

                    // if completions cannot be found,
                    // use offline dictionary file for suggestions (only if en-tr)
                    if (completions == null && mainActivity.currentDictLang == DictLang.entr) {

                        autoCompleteService.fillOfflineSet(mainActivity);
                        completions = autoCompleteService.getForCompletionsOffline(term);
                    }

                    results = new FilterResults();
                    if (completions != null && !completions.isEmpty()) {
                        results.values = completions; // values: string list
                        results.count = completions.size();
                    } else {
                        // With no completions the current list is sent back unchanged, so earlier
                        // suggestions stay visible; if it is empty, the count of 0 leads to
                        // invalidation.
                        results.values = mList;
                        results.count = mList.size();
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // This runs on the UI thread, so mList is swapped only here and never during
                    // background filtering.
                    if (results != null && results.count > 0) {
                        mList = (List<String>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return mFilter;
    }
}
