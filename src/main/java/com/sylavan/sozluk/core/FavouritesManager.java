/*
 * Stores favourite terms as one Gson-encoded JSON array under a single key in the app's default
 * shared preferences. Each change reads the whole list through get, edits it in memory and writes
 * it back with saveFavourites. The stored string is the only state, and nothing is cached between
 * calls.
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

public class FavouritesManager
{
    private static final String FAVOURITES_PREF_KEY = "FAVORITES_PREF_KEY";
    public final SharedPreferences preferences;

    public FavouritesManager(Context context)
    {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     *
     * @param term term to be added to favourites
     */
    public void AddTermToFavourites(String term) {
        List<String> result = this.get();
        if (!result.contains(term)){
            // Index 0 keeps the newest first: adding 'a' then 'b' stores ["b","a"], and a term
            // already present is left where it is.
            result.add(0, term);
            saveFavourites(result);
        }
    }

    /**
     * empties favourites completely
     */
    public void ClearFavourites(){
        List<String> result = this.get();
        result.clear();
        saveFavourites(result);
    }

    /**
     *
     * @param term term to be removed from favourites
     */
    public void RemoveTermFromFavourites(String term){
        List<String> result = this.get();
        if (result.contains(term)){
            // remove(Object) drops only the first equal entry, which is the only one when every
            // add went through AddTermToFavourites.
            result.remove(term);
            saveFavourites(result);
        }
    }

    public final void saveFavourites(List<String> favouritesList)
    {
        final SharedPreferences.Editor preferenceEditor = preferences.edit();
        Gson gson = new Gson();
        String favouritesJson = gson.toJson(favouritesList);
        preferenceEditor.putString(FAVOURITES_PREF_KEY, favouritesJson);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get sees the new list.
        preferenceEditor.apply();
    }

    /**
     *
     * @returns favourites list
     */
    public List<String> get(){
        Gson gson = new Gson();
        String json = this.preferences.getString(FAVOURITES_PREF_KEY, "");
        // An empty string means nothing has been saved yet; 1000 is only the initial capacity, not
        // a size limit.
        if(json.equals("")) return new ArrayList<String>(1000);
        Type type = new TypeToken<List<String>>(){}.getType();
        List<String> result = gson.fromJson(json, type);
        return result;
    }
}
