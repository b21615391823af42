/*
 * Persists the search history as a JSON array built by Gson, kept under one key of the default
 * shared preferences. Every add, remove or clear loads the full list with get, changes it, and
 * saves it again through saveHistory. No copy is held between calls, so two instances over the
 * same context see the same data.
 */
package com.sylavan.sozluk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HistoryManager
{
    private static final String HISTORY_PREF_KEY = "HISTORY_PREF_KEY";
    public final SharedPreferences preferences;

    public HistoryManager(Context context)
    {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     *
     * @param term term to be added to history
     */
    public void AddTermToHistory(String term) {
        List<String> result = this.get();
        if (!result.contains(term)){
            // Inserting at 0 puts the latest search first; searching 'x' again when it is already
            // listed neither duplicates it nor moves it to the top.
            result.add(0, term);
            saveHistory(result);
        }
    }

    /**
     * empties search history completely
     */
    public void ClearHistory(){
        List<String> result = this.get();
        // Saving the cleared list stores "[]" rather than an empty string, and get decodes that
        // back to an empty list.
        result.clear();
        saveHistory(result);
    }

    /**
     *
     * @param term term to be removed from history
     */
    public void RemoveTermFromHistory(String term){
        List<String> result = this.get();
        if (result.contains(term)){
            result.remove(term);
            saveHistory(result);
        }
    }

    public final void saveHistory(List<String> history)
    {
        final SharedPreferences.Editor preferenceEditor = preferences.edit();
        Gson gson = new Gson();
        String historyJson = gson.toJson(history);
        preferenceEditor.putString(HISTORY_PREF_KEY, historyJson);
        preferenceEditor.apply();
    }

    /**
     *
     * @returns history list
     */
    public List<String> get(){
        Gson gson = new Gson();
        String json = this.preferences.getString(HISTORY_PREF_KEY, "");
        // Before the first save the key is missing, so the default empty string yields a new empty
        // list with room for 1000 entries.
        if(json.equals("")) return new ArrayList<String>(1000);
        Type type = new TypeToken<List<String>>(){}.getType();
        List<String> result = gson.fromJson(json, type);
        return result;
    }
}
