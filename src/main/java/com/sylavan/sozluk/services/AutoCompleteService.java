/*
 * Supplies word completions in two ways: from a sorted word set held in memory, and from a remote
 * service reached through a Retrofit interface. getInstance lazily creates the one shared
 * instance, and its constructor builds the Retrofit client and service proxy once. fillOfflineSet
 * must run before getForCompletionsOffline can find anything, because the set starts empty.
 * getForCompletions blocks on the network call and returns its body or null. searchForCompletions
 * enqueues the same call and reports through the given callback.
 */
package com.sylavan.sozluk.services;

import android.content.Context;

import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.DictLang;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AutoCompleteService {

    /**
     * Holds the instance handed out by getInstance; it stays null until the first call.
     */
    private static AutoCompleteService instance;
    private AutocompleteServiceInterface serviceInterface;

    /**
     * Private Constructor
     */
    private AutoCompleteService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("sozluk.autocomplete", "https://ac.lookup.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit builds the request methods of this proxy from the interface's annotations, and
        // both network completion methods below go through it.
        serviceInterface = retrofit.create(AutocompleteServiceInterface.class);
    }

    public static AutoCompleteService getInstance() {
        if (instance == null) {
            instance = new AutoCompleteService();
        }
        return instance;
    }

    /**
     * Set before loading starts, so any later call does nothing, even if the first load threw
     * partway and left the set partly filled.
     */
    boolean calledFill = false; // Only to run once in an instance

    /**
     * Sorted set, so words sharing a prefix form one contiguous run that starts at
     * ceiling(prefix); duplicate lines in the resource collapse to a single entry.
     */
    private TreeSet<String> words = new TreeSet<>();

    /**
     * Fills the words from the raw words resource for offline autocompletion
     * @param context to access resources.
     */
    public void fillOfflineSet(Context context) {

        if (!calledFill) {
            calledFill = true;
            InputStream is;
            try {
                is = context.getResources().openRawResource(R.raw.words);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                // Each resource line becomes one word, stored exactly as read, with no trimming or
                // lowercasing.
                while ((line = reader.readLine()) != null) {
                    words.add(line);
                }
                reader.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Returns the closest top 10 auto complete suggestions from the offline word set.
     * @param term Term to get suggestions
     * @return Words that start with the given term.
     */
    public List<String> getForCompletionsOffline(String term) {
        // Because the term is trimmed and lowercased, it matches only set entries stored in
        // lowercase.
        String fixedTerm = term.trim().toLowerCase();
        // ceiling gives the smallest stored word not less than the term; with term "ca" and set
        // {"bat","cab","car","dog"} the loop yields "cab", then "car", and stops at "dog" because
        // it lacks the prefix.
        String ceiling = words.ceiling(fixedTerm);
        List<String> res = new ArrayList<>();
        while (ceiling != null) {
            if (ceiling.startsWith(fixedTerm)) {
                res.add(ceiling);
            } else {
                break;
            }
            ceiling = words.higher(ceiling);
            // Caps the result at ten words; the check runs after each add, so the loop stops as
            // soon as the tenth match is stored.
            if (res.size() == 10)
                break;
        }
        return res;
    }

    /**
     *
     * @param term Term for autocomplete
     * @param lang The current dictionary language
     * @return List of suggestions.
     */
    public List<String> getForCompletions(String term, DictLang lang) {

        String checkedLine = term.trim();
        // Only the first line of multi-line input is sent, trimmed again after the split.
        if (checkedLine.contains("\n")) {
            checkedLine = checkedLine.split("\n")[0].trim();
        }

        List<String> result = null;

        try {
            Call<List<String>> call = serviceInterface.search(checkedLine, lang.name());
            // execute runs the request on the calling thread and waits for it; an exception leaves
            // the result null, and so does an unsuccessful status, whose body is null.
            Response<List<String>> response = call.execute();
            result = response.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     *
     * @param term Term for autocomplete
     * @param lang The current dictionary language
     * @param autocompleteResponseInterface Response handler.
     */
    public void searchForCompletions(String term, DictLang lang, final AutocompleteResponseInterface autocompleteResponseInterface) {

        String checkedLine = term.trim();
        if (checkedLine.contains("\n")) {
            checkedLine = checkedLine.split("\n")[0].trim();
        }

        // Empty input returns without calling the callback, so the caller gets neither success nor
        // error.
        if (checkedLine.isEmpty()) {
            return;
        }

        // Terms over 500 characters are rejected before any request is built.
        if (checkedLine.length() > 500) {
            autocompleteResponseInterface.onError("Unable to search");
            return;
        }

        // The anonymous callback needs an effectively final copy so it can report which term the
        // suggestions belong to.
        final String finalCheckedLine = checkedLine;
        Call<List<String>> call = serviceInterface.search(checkedLine, lang.name());
        call.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                // A non-successful status reports an error; a successful one may still pass a null
                // body to onSuccess.
                if (response != null && response.isSuccessful()) {
                    List<String> suggestions = response.body();
                    autocompleteResponseInterface.onSuccess(finalCheckedLine, suggestions);
                } else {
                    autocompleteResponseInterface.onError("Unsuccessful request");
                }
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                if (t != null) {
                    autocompleteResponseInterface.onError(t.getMessage());
                } else {
                    autocompleteResponseInterface.onError("Unsuccessful request");
                }
            }
        });
    }
}
