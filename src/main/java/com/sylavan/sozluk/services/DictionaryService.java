/*
 * Runs dictionary lookups and turns their results into display rows for a results list.
 * searchInSylavan normalises the term, then uses the integer searchChannel to route it to the
 * offline maps, to Retrofit, to OkHttp on a new thread, or to HttpURLConnection on a new thread;
 * synonym lookups take their own Retrofit path. Every dictionary route builds a
 * DictServiceResultModel and hands it to handleResponseResult. That method flattens the model into
 * main and full-text row lists, a voice URL map and a fetchType code, then calls the response
 * interface once. The offline route depends on fillOfflineMaps having loaded the raw data resource
 * first, and the threaded routes post back through the given Activity's UI thread.
 */
package com.sylavan.sozluk.services;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.DictLang;
import com.sylavan.sozluk.models.DictServiceResultModel;
import com.sylavan.sozluk.models.MainPageResultModel;
import com.sylavan.sozluk.models.SynResultModel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DictionaryService {

    /**
     * Lazily created instance shared by all callers; the offline maps below live in it, so they
     * last as long as this object.
     */
    private static DictionaryService instance;
    private DictionaryServiceInterface serviceInterface;

    /**
     * The dictionary API; the system property sozluk.api points the app at another server.
     */
    private static final String API_URL = System.getProperty("sozluk.api", "https://api.lookup.example/");

    /**
     * Private Constructor
     */
    private DictionaryService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit builds the dictionary and synonym request methods of this proxy from the
        // interface's annotations.
        serviceInterface = retrofit.create(DictionaryServiceInterface.class);
    }

    /**
     * Create only one instance on runtime.
     *
     * @return Dictionary Service Instance
     */
    public static DictionaryService getInstance() {
        if (instance == null) {
            instance = new DictionaryService();
        }
        return instance;
    }

    /**
     * Main search entry point
     *
     * @param word                     Searched Term
     * @param lang                     Searched dictionary lang
     * @param activity                 To post results on the UI thread
     * @param searchChannel            Search method; 0: Retrofit; 1: OkHttp; 2: HttpUrlConnection; 3: Offline
     * @param responseInterface        Response Handler
     * @param currentApplicationLocale Current Application Language
     */
    public void searchInSylavan(String word, DictLang lang, Activity activity, int searchChannel, String currentApplicationLocale, DictionaryResponseInterface responseInterface) {
        // Synonym searches skip the normalisation below because searchForSynonym repeats it, and
        // they ignore searchChannel.
        if (lang == DictLang.syn) {
            searchForSynonym(word, activity, currentApplicationLocale, responseInterface);
        } else {
            String checkedLine = word.trim();
            // Only the first line of multi-line input is searched, trimmed again after the split.
            if (checkedLine.contains("\n")) {
                checkedLine = checkedLine.split("\n")[0].trim();
            }

            // Empty input returns without calling the response interface at all.
            if (checkedLine.isEmpty()) {
                return;
            }

            if (checkedLine.length() > 500) {
                // Passes -1 where later errors pass a channel number, because no channel has been
                // chosen at this point.
                responseInterface.onError("Unable to search", -1);
                return;
            }

            String finalCheckedLine = checkedLine;
            // Dots and question marks become spaces and whitespace runs collapse to one space, so
            // "what?.is  it" becomes "what is it"; without a dot or question mark, inner
            // whitespace is left as it is.
            if (checkedLine.contains("?") || checkedLine.contains(".")) {
                finalCheckedLine = checkedLine.replaceAll("\\.", " ").replaceAll("\\?", " ").replaceAll("\\s+", " ").trim();
            }

            // These terms are sent to the server with a leading space; the offline route trims it
            if (finalCheckedLine.equals("bin") || finalCheckedLine.equals("con")) {
                finalCheckedLine = " " + finalCheckedLine;
            }

            // Channel 3 goes offline, 0 to Retrofit and 1 to OkHttp; any other value, including
            // negatives, falls through to HttpURLConnection.
            if (searchChannel == 3) { // offline
                searchUsingOfflineData(finalCheckedLine.trim(), lang, currentApplicationLocale, responseInterface);
            } else if (searchChannel == 0) {
                searchUsingRetrofit(finalCheckedLine, lang, currentApplicationLocale, responseInterface);
            } else if (searchChannel == 1) {
                searchUsingOkHttp(finalCheckedLine, lang, currentApplicationLocale, responseInterface, activity);
            } else {
                searchUsingHttpUrlCon(finalCheckedLine, lang, currentApplicationLocale, responseInterface, activity);
            }
        }
    }

    /**
     * Get searchable URL
     *
     * @param lang     from which dictionary
     * @param finalStr search term
     * @return Full URL
     */
    private String getSearchUrl(DictLang lang, String finalStr) {
        // Builds the URL for the OkHttp and HttpURLConnection routes; dictionary entr and term
        // "book" give the base path followed by entr/book, with the term encoded as one path
        // segment, as Retrofit's route does.
        return HttpUrl.get(API_URL + "v1/dictionary/" + lang.name() + "/").newBuilder()
                .addPathSegment(finalStr).build().toString();
    }

    /**
     * Each map takes a headword to a list of JSON-array strings, each holding a translation and
     * its type; enTr is keyed by the first tab column and trEn by the second.
     */
    private Map<String, List<String>> enTrOfflineData = new HashMap<>();
    private Map<String, List<String>> trEnOfflineData = new HashMap<>();

    /**
     * Needs to fill the offline basic data
     * @return isNeedToFill yes or no
     */
    public boolean isNeedToFill() {
        // Checks only the English-to-Turkish map, so a load that failed before its first line
        // keeps this returning true.
        return enTrOfflineData.isEmpty();
    }

    /**
     * Fills the offline map datas from the raw data resource.
     * @param context to access resources.
     */
    public void fillOfflineMaps(Context context) {
        // Guard so that repeated calls do not append duplicate entries to the lists already
        // loaded.
        if (enTrOfflineData.isEmpty()) {

            InputStream is;
            try {
                is = context.getResources().openRawResource(R.raw.data);

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = reader.readLine()) != null) {
                    JSONArray objTr = new JSONArray();
                    JSONArray objEn = new JSONArray();

                    // Each line needs at least three tab-separated columns: English term, Turkish
                    // term, type. A shorter line throws, and the catch below then ends loading at
                    // that line, keeping earlier entries.
                    String[] splitted = line.trim().split("\t");

                    // For the line "book\tkitap\tnoun", enTr gets "book" -> ["kitap","noun"] and
                    // trEn gets "kitap" -> ["book","noun"].
                    objTr.put(splitted[1]);
                    objTr.put(splitted[2]); // type

                    objEn.put(splitted[0]);
                    objEn.put(splitted[2]);

                    List<String> trt = enTrOfflineData.get(splitted[0]);
                    List<String> ent = trEnOfflineData.get(splitted[1]);
                    if (trt == null)
                        trt = new ArrayList<>();
                    if (ent == null)
                        ent = new ArrayList<>();

                    trt.add(objTr.toString());
                    ent.add(objEn.toString());

                    // The put stores newly created lists; for lists that already existed it
                    // re-puts the same reference.
                    enTrOfflineData.put(splitted[0], trt);
                    trEnOfflineData.put(splitted[1], ent);
                }
                reader.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Search using offline data from the raw data resource.
     * @param searchedTerm Into dictionary
     * @param lang Within what lang
     * @param currentApplicationLocale Handles the interface accordingly.
     * @param responseInterface Response Handler.
     */
    public void searchUsingOfflineData(String searchedTerm, DictLang lang, String currentApplicationLocale, DictionaryResponseInterface responseInterface) {
        // English keys are lowercased with the English locale and Turkish keys with the device
        // default, so under a Turkish default locale "I" becomes dotless ı for the Turkish lookup
        // only.
        List<String> enList = enTrOfflineData.get(searchedTerm.toLowerCase(Locale.ENGLISH));
        List<String> trList = trEnOfflineData.get(searchedTerm.toLowerCase());

        DictServiceResultModel myModel = new DictServiceResultModel();
        myModel.searchedTerm = searchedTerm;
        myModel.enToTrResults = new ArrayList<>();
        myModel.trToEnResults = new ArrayList<>();
        // All availability flags are false, so handleResponseResult adds no other-language buttons
        // to offline results.
        myModel.availability = new DictServiceResultModel.Availability();
        myModel.availability.entr = false;
        myModel.availability.ende = false;
        myModel.availability.enfr = false;
        myModel.availability.enes = false;
        myModel.isFound = true;

        // isFound is false only when both lists are missing or empty.
        if ((enList == null || enList.isEmpty()) && (trList == null || trList.isEmpty())) {
            myModel.isFound = false;
        }

        if (enList != null) {
            for (String s : enList) {
                DictServiceResultModel.TermResult tr = new DictServiceResultModel.TermResult();
                tr.enResult = searchedTerm;
                try {
                    // Entries are the strings built by fillOfflineMaps: index 0 is the translation
                    // and index 1 the type. An entry that fails to parse is skipped, not reported.
                    JSONArray obj = new JSONArray(s);
                    tr.trResult = (obj.getString(0));
                    // Every offline row shares one category, so handleTermResultList emits a
                    // single header for each direction.
                    tr.categoryEn = "Common Usage";
                    tr.categoryTr = "Yaygın Kullanım";
                    tr.termTypeEn = obj.getString(1);
                    tr.termTypeTr = obj.getString(1);
                } catch (JSONException ignored) {
                    continue;
                }
                myModel.enToTrResults.add(tr);
            }
        }

        if (trList != null) {
            for (String s : trList) {
                DictServiceResultModel.TermResult tr = new DictServiceResultModel.TermResult();
                tr.trResult = searchedTerm;
                try {
                    JSONArray obj = new JSONArray(s);
                    tr.enResult = (obj.getString(0));
                    tr.categoryEn = "Common Usage";
                    tr.categoryTr = "Yaygın Kullanım";
                    tr.termTypeEn = obj.getString(1);
                    tr.termTypeTr = obj.getString(1);
                } catch (JSONException ignored) {
                    continue;
                }
                myModel.trToEnResults.add(tr);
            }
        }

        // Passes channel 3 so any error from the handler is tagged as offline.
        handleResponseResult(myModel, responseInterface, currentApplicationLocale, lang, 3);
    }

    /**
     * Search using Retrofit's enqueue method
     * @param searchedTerm Term in the age of search.
     * @param dictLang Search on specific dictionary
     * @param currentApplicationLocale To handle the interface accordingly.
     * @param responseInterface Response Handler.
     */
    public void searchUsingRetrofit(String searchedTerm, DictLang dictLang, String currentApplicationLocale, DictionaryResponseInterface responseInterface) {

        // enqueue runs the request off the calling thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so this route needs no Activity.
        Call<DictServiceResultModel> call = serviceInterface.search(searchedTerm, dictLang.name());
        call.enqueue(new Callback<DictServiceResultModel>() {
            @Override
            public void onResponse(Call<DictServiceResultModel> call, Response<DictServiceResultModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        DictServiceResultModel resultModel = response.body();
                        // A success status with an empty body arrives here as a null model, which
                        // handleResponseResult reports as "Null result model".
                        handleResponseResult(resultModel, responseInterface, currentApplicationLocale, dictLang, 0);
                    } else {
                        ResponseBody errorBody = response.errorBody();
                        String responseString = response.toString();
                        if (errorBody != null) {
                            String errorString;
                            try {
                                errorString = errorBody.string();
                            } catch (IOException e) {
                                errorString = e.toString();
                            }
                            responseInterface.onError("error body:" + errorString
                                    + "\n response: " + responseString, 0);
                        } else {
                            responseInterface.onError("errorBody is null" + "\nresponse:" + responseString, 0);
                        }
                    }
                } else {
                    responseInterface.onError("response is null", 0);
                }
            }

            @Override
            public void onFailure(Call<DictServiceResultModel> call, Throwable t) {
                if (t != null) {
                    // Builds a multi-line diagnostic from the cause, both messages and toString,
                    // adding each only when it is non-null, and reports it with channel 0.
                    StringBuilder errorToShow = new StringBuilder("onFailure: t is not null" + "\n");
                    if (t.getCause() != null) {
                        errorToShow.append("cause: ").append(t.getCause().toString()).append("\n");
                    }
                    if (t.getLocalizedMessage() != null) {
                        errorToShow.append("getLocalizedMessage: ").append(t.getLocalizedMessage()).append("\n");
                    }
                    if (t.getMessage() != null) {
                        errorToShow.append("getMessage: ").append(t.getMessage()).append("\n");
                    }
                    if (t.toString() != null) {
                        errorToShow.append("toString: ").append(t.toString()).append("\n");
                    }
                    responseInterface.onError(errorToShow.toString(), 0);
                } else {
                    responseInterface.onError("Throwable is null", 0);
                }
            }
        });
    }

    /**
     * Search using OkHttp.
     * @param searchedTerm Term in the age of search.
     * @param dictLang Search on specific dictionary
     * @param currentApplicationLocale To handle the interface accordingly.
     * @param responseInterface Response Handler.
     * @param activity To handle the result on UI Thread.
     */
    public void searchUsingOkHttp(String searchedTerm, DictLang dictLang, String currentApplicationLocale,
                                  DictionaryResponseInterface responseInterface,
                                  Activity activity) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A new client is built for every search, so no connection pool or cache is shared between
        // calls.
        OkHttpClient okClient = builder.build();

        Request request = new Request.Builder()
                .url(getSearchUrl(dictLang, searchedTerm))
                .addHeader("Accept", "application/json")
                .get()
                .build();
        // execute blocks, so the request runs on a new thread, and every outcome is posted back
        // with runOnUiThread before the response interface is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    okhttp3.Response response = okClient.newCall(request).execute();
                    // The body is parsed whatever the HTTP status is; a null body is reported as
                    // "response is null".
                    if (response.body() != null) {
                        String body = response.body().string();
                        // Gson returns null for an empty body, which handleResponseResult then
                        // reports as a null model.
                        final DictServiceResultModel resultModel = new Gson().fromJson(body, DictServiceResultModel.class);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleResponseResult(resultModel, responseInterface, currentApplicationLocale, dictLang, 1);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                responseInterface.onError("response is null", 1);
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Network, parsing and all other exceptions are reported as their toString
                    // text with channel 1.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            responseInterface.onError(e.toString(), 1);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Search using HttpUrlConnection.
     * @param searchedTerm Term in the age of search.
     * @param dictLang Search on specific dictionary
     * @param currentApplicationLocale To handle the interface accordingly.
     * @param responseInterface Response Handler.
     * @param activity To handle the result on UI Thread.
     */
    public void searchUsingHttpUrlCon(String searchedTerm, DictLang dictLang, String currentApplicationLocale,
                                      DictionaryResponseInterface responseInterface, Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(getSearchUrl(dictLang, searchedTerm));
                    HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
                    myConnection.setRequestProperty("Accept", "application/json");
                    final DictServiceResultModel resultModel;
                    // getInputStream throws for HTTP error statuses, so those end up in the catch
                    // and are reported with channel 2.
                    InputStream response = new BufferedInputStream(myConnection.getInputStream());
                    final char[] buffer = new char[1024];
                    final StringBuilder out = new StringBuilder();
                    Reader in = new InputStreamReader(response, "UTF-8");
                    // Reads up to 1024 chars at a time until read signals the end of the stream.
                    for (; ; ) {
                        int rsz = in.read(buffer, 0, buffer.length);
                        if (rsz <= 0)
                            break;
                        out.append(buffer, 0, rsz);
                    }
                    in.close();
                    myConnection.disconnect();
                    String body = out.toString();
                    resultModel = new Gson().fromJson(body, DictServiceResultModel.class);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResponseResult(resultModel, responseInterface, currentApplicationLocale, dictLang, 2);
                        }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            responseInterface.onError(e.toString(), 2);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * This is where the handling of data will occur.
     * @param resultModel Result returned by the server
     * @param responseInterface Response Handler to handle results.
     * @param currentApplicationLocale Current lang which application interface is using.
     * @param lang Current dictionary lang
     * @param searchChannel Search method; 0: Retrofit; 1: OkHttp; 2: HttpUrlConnection; 3: Offline
     */
    public void handleResponseResult(DictServiceResultModel resultModel, DictionaryResponseInterface responseInterface, String currentApplicationLocale, DictLang lang, int searchChannel) {
        // The main list collects direct-translation rows, suggestions and buttons; the full list
        // takes only full-text rows.
        List<MainPageResultModel> mainResultList = new ArrayList<>();
        ArrayList<MainPageResultModel> fullResultList = new ArrayList<>();
        if (resultModel == null) {
            responseInterface.onError("Null result model", searchChannel);
            return;
        }
        String searchedTerm = resultModel.searchedTerm;
        // Codes set below: 0 means only en-to-tr rows, 1 only tr-to-en rows, 2 both, 3 suggestions
        // or buttons shown, and 4 means nothing has been found so far.
        int fetchType = 4;
        int l1tol2Size = 0;
        int l2tol1Size = 0;
        if (resultModel.trToEnResults != null) {
            l1tol2Size = resultModel.trToEnResults.size();
            if (l1tol2Size > 0) {
                // When tr-to-en rows exist, the reported term comes from the first row's Turkish
                // side instead of the model's searchedTerm.
                searchedTerm = resultModel.trToEnResults.get(0).trResult;
            }
        }
        if (resultModel.enToTrResults != null) {
            l2tol1Size = resultModel.enToTrResults.size();
        }

        boolean sliceInfo;
        // sliceInfo goes into every main row and is true only when both directions have rows; 3
        // en-to-tr and 2 tr-to-en rows give fetchType 2 with sliceInfo true.
        if (l1tol2Size > 0 && l2tol1Size > 0) {
            fetchType = 2;
            sliceInfo = true;
        } else if (l2tol1Size > 0) {
            fetchType = 0;
            sliceInfo = false;
        } else if (l1tol2Size > 0) {
            fetchType = 1;
            sliceInfo = false;
        } else {
            sliceInfo = false;
        }

        // En-to-tr rows are added before tr-to-en rows, which fixes their order in the main list.
        if (resultModel.enToTrResults != null) {
            handleTermResultList(resultModel.enToTrResults, currentApplicationLocale,
                    sliceInfo, mainResultList, false, lang);
        }
        if (resultModel.trToEnResults != null) {
            handleTermResultList(resultModel.trToEnResults, currentApplicationLocale,
                    sliceInfo, mainResultList, true, lang);
        }
        if (resultModel.suggestions != null && !resultModel.suggestions.isEmpty()) {
            String sTitle = currentApplicationLocale.equals("tr") ? "\u00d6neriler" : "Suggestions";
            mainResultList.add(new MainPageResultModel(true, false, "en", sTitle, "", null, null));
            for (String s : resultModel.suggestions) {
                mainResultList.add(new MainPageResultModel(false, false, "", s, "", null, null));
            }
            // Any suggestion replaces the direction code with 3, even when translation rows were
            // also found.
            fetchType = 3; // Suggestions
        }

        int enToTrFullTextSize = 0;
        int trToEnFullTextSize = 0;
        boolean sliceFull = false;
        if (resultModel.enToTrFullTextResults != null) {
            enToTrFullTextSize = resultModel.enToTrFullTextResults.size();
        }
        if (resultModel.trToEnFullTextResults != null) {
            trToEnFullTextSize = resultModel.trToEnFullTextResults.size();
        }

        if (trToEnFullTextSize > 0 && enToTrFullTextSize > 0) {
            sliceFull = true;
        }
        // One "more_button" row in the main list stands for all full-text results, which go to the
        // full list. fetchType changes here only if nothing set it earlier: no rows, no
        // suggestions and 4 tr-to-en full-text rows give 1.
        if (trToEnFullTextSize > 0 || enToTrFullTextSize > 0) {
            mainResultList.add(new MainPageResultModel(true, true, "en", "", "more_button", null, null));
            if (fetchType == 4) { // if all the other ways are empty return more information.
                if (trToEnFullTextSize > 0 && enToTrFullTextSize > 0) {
                    fetchType = 2;
                } else if (trToEnFullTextSize > 0) {
                    fetchType = 1;
                } else if (enToTrFullTextSize > 0) {
                    fetchType = 0;
                }
            }
        }

        // Full-text rows are added tr-to-en first, the reverse of the main list's order.
        if (resultModel.trToEnFullTextResults != null) {
            handleTermResultList(resultModel.trToEnFullTextResults, currentApplicationLocale,
                    sliceFull, fullResultList, true, lang);
        }
        if (resultModel.enToTrFullTextResults != null) {
            handleTermResultList(resultModel.enToTrFullTextResults, currentApplicationLocale,
                    sliceFull, fullResultList, false, lang);
        }

        Map<String, String> voiceMap = new HashMap<>();

        // Accents are matched by substring, and a later voice with the same key replaces an
        // earlier URL. Each voice is checked against the English accents and separately against
        // the current dictionary's accents, so one voice can fill two keys.
        if (resultModel.voices != null) {
            for (DictServiceResultModel.VoiceResult vr : resultModel.voices) {
                if (vr.accent.contains("us")) {
                    voiceMap.put("us", vr.url);
                } else if (vr.accent.contains("uk")) {
                    voiceMap.put("uk", vr.url);
                } else if (vr.accent.contains("au")) {
                    voiceMap.put("au", vr.url);
                }
                if (lang.equals(DictLang.enes)) {
                    if (vr.accent.contains("es")) {
                        voiceMap.put("es", vr.url);
                    } else if (vr.accent.contains("mx")) {
                        voiceMap.put("mx", vr.url);
                    }
                } else if (lang.equals(DictLang.enfr)) {
                    if (vr.accent.contains("fr")) {
                        voiceMap.put("fr", vr.url);
                    } else if (vr.accent.contains("ca")) {
                        voiceMap.put("ca", vr.url);
                    }
                } else if (lang.equals(DictLang.ende)) {
                    if (vr.accent.contains("de")) {
                        voiceMap.put("de", vr.url);
                    }
                }
            }
        }

        // Other-language buttons appear only when nothing was found or suggestions were shown.
        // Each is inserted at index 0, so the final order is enfr, enes, ende, entr.
        if (fetchType == 4 || fetchType == 3) {
            if (resultModel.availability != null) {
                if (resultModel.availability.entr) {
                    handleOtherLang(mainResultList,DictLang.entr.name());
                }
                if (resultModel.availability.ende) {
                    handleOtherLang(mainResultList,DictLang.ende.name());
                }
                if (resultModel.availability.enes) {
                    handleOtherLang(mainResultList,DictLang.enes.name());
                }
                if (resultModel.availability.enfr) {
                    handleOtherLang(mainResultList,DictLang.enfr.name());
                }
            }
            // Any main rows, even just these buttons, turn the result into code 3; an empty main
            // list keeps 4.
            if (!mainResultList.isEmpty()) {
                fetchType = 3; // Suggestions
            }
        }

        // The only success exit; a null model has already left through onError.
        responseInterface.onSuccess(searchedTerm, mainResultList, fullResultList, voiceMap, fetchType);
    }

    private void handleOtherLang(List<MainPageResultModel> mainResultList, String otherLang) {
        mainResultList.add(0, new MainPageResultModel(true, true, otherLang, "", "other_lang_button", null, null));
    }

    /**
     * Converts term results into list rows, adding a category header whenever the category changes.
     * @param termResultList Main Dictionary results
     * @param currentApplicationLocale Current interface's language
     * @param sliceType Is slice type needed or not
     * @param currentList List to add the adapter.
     * @param isTurkishFirst Is Turkish first word order.
     * @param lang Current dictionary language.
     */
    private void handleTermResultList(List<DictServiceResultModel.TermResult> termResultList, String currentApplicationLocale, boolean sliceType, List<MainPageResultModel> currentList,
                                      boolean isTurkishFirst, DictLang lang) {
        // A header row is added only when the category differs from the previous row's, so
        // categories A, A, B, A produce headers A, B, A; rows must arrive grouped to get one
        // header per category.
        String lastCategory = "";
        for (DictServiceResultModel.TermResult i : termResultList) {
            String sourceTerm, term, termLang;
            // For tr-to-en rows the English side is shown first, tagged "en". Otherwise the
            // Turkish-field side is shown, tagged de, es or fr by dictionary, or "tr" for any
            // other dictionary.
            if (isTurkishFirst) {
                term = i.enResult;
                sourceTerm = i.trResult;
                termLang = "en";
            } else {
                term = i.trResult;
                sourceTerm = i.enResult;
                termLang = lang.equals(DictLang.ende) ? "de" : lang.equals(DictLang.enes) ? "es" : lang.equals(DictLang.enfr) ? "fr" : "tr";
            }
            String category;
            String termType;
            // Only locale "en" selects the English category and type labels; every other locale
            // gets the Turkish ones.
            if (currentApplicationLocale.equals("en")) {
                category = i.categoryEn;
                termType = i.termTypeEn;
            } else {
                category = i.categoryTr;
                termType = i.termTypeTr;
            }
            if (!lastCategory.equals(category)) {
                currentList.add(new MainPageResultModel(true, sliceType, termLang, category, "", null, null));
                lastCategory = category;
            }
            // Term rows use the eight-argument constructor, which carries the first sentence pair;
            // header rows use the seven-argument one.
            currentList.add(new MainPageResultModel(false, sliceType, termLang, term, termType, sourceTerm, i.firstSentencePairSentenceA, i.firstSentencePairSentenceB));
        }
    }

    /**
     * Primarily for the synonym function.
     * @param searchedTerm Into dictionary
     * @param activity Unused here.
     * @param currentApplicationLocale To handle the interface accordingly.
     * @param responseInterface Response Handler.
     */
    public void searchForSynonym(String searchedTerm, Activity activity, String currentApplicationLocale, DictionaryResponseInterface responseInterface) {
        // Repeats the normalisation from searchInSylavan because synonym lookups branch off before
        // it: first line only, empty ignored, over 500 characters rejected with -1, dots and
        // question marks spaced out.
        String checkedLine = searchedTerm.trim();
        if (checkedLine.contains("\n")) {
            checkedLine = checkedLine.split("\n")[0].trim();
        }

        if (checkedLine.isEmpty()) {
            return;
        }

        if (checkedLine.length() > 500) {
            responseInterface.onError("Unable to search", -1);
            return;
        }

        String finalCheckedLine = checkedLine;
        if (checkedLine.contains("?") || checkedLine.contains(".")) {
            finalCheckedLine = checkedLine.replaceAll("\\.", " ").replaceAll("\\?", " ").replaceAll("\\s+", " ").trim();
        }

        // These terms are sent with a leading space
        if (finalCheckedLine.equals("bin") || finalCheckedLine.equals("con")) {
            finalCheckedLine = " " + finalCheckedLine;
        }

        // Synonym lookups always use Retrofit and report errors with channel 0, whatever channel
        // the caller chose.
        Call<SynResultModel> call = serviceInterface.synonym(finalCheckedLine);
        call.enqueue(new Callback<SynResultModel>() {
            @Override
            public void onResponse(Call<SynResultModel> call, Response<SynResultModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        SynResultModel resultModel = response.body();
                        List<MainPageResultModel> mainResultList = new ArrayList<>();
                        ArrayList<MainPageResultModel> fullResultList = new ArrayList<>();
                        if (resultModel == null) {
                            responseInterface.onError("Null result model syn", 0);
                            return;
                        }

                        String searchedTerm = resultModel.searchedTerm;
                        int fetchType = 4;

                        if (resultModel.results != null && !resultModel.results.isEmpty()) {
                            String lastOrderNo = "";
                            String lastType = "";
                            int lastOrder = -1;
                            int cntOrder = 1;
                            for (SynResultModel.SynonymTerm synResult : resultModel.results) {
                                String term = synResult.term;
                                String synTerm = synResult.synTerm;
                                String type = synResult.type;
                                int currentOrder = synResult.orderA;
                                // Number meanings per type, restarting when the type changes
                                if (!lastType.equals(type)
                                        || lastOrder != currentOrder) {
                                    // The counter restarts at 1 when the type changes and rises by
                                    // one when only orderA changes.
                                    if (lastType.equals(type)) {
                                        cntOrder += 1;
                                    } else {
                                        cntOrder = 1;
                                    }
                                    lastOrder = currentOrder;
                                    lastType = type;
                                }
                                // Rows (v,1), (v,1), (v,2), (n,5) get labels [1], [1], [2], [1]
                                // with headers [1], [2], [1]. A header is added only when the
                                // label differs from the last one, so (v,1) followed by (n,1)
                                // stays under a single [1].
                                String currentOrderNo = "[" + cntOrder + "]";
                                if (!lastOrderNo.equals(currentOrderNo)) {
                                    lastOrderNo = currentOrderNo;
                                    mainResultList.add(new MainPageResultModel(true, false, "en", lastOrderNo, "", null, null));
                                }
                                // Each row shows the synonym with its type, keeping the searched
                                // term as the opposite side.
                                mainResultList.add(new MainPageResultModel(false, false, "en", synTerm, type, term, null, null));
                            }
                            // Code 2 marks synonym results; any suggestions below replace it with
                            // 3.
                            fetchType = 2;
                        }

                        if (resultModel.suggestions != null && !resultModel.suggestions.isEmpty()) {
                            String sTitle = currentApplicationLocale.equals("tr") ? "\u00d6neriler" : "Suggestions";
                            mainResultList.add(new MainPageResultModel(true, false, "en", sTitle, "", null, null));
                            for (SynResultModel.SynonymSuggestion s : resultModel.suggestions) {
                                mainResultList.add(new MainPageResultModel(false, false, "", s.term, "", null, null));
                            }
                            fetchType = 3; // Suggestions
                        }
                        // Synonym results carry no voices or full-text rows, so both are passed
                        // empty.
                        Map<String, String> voiceMap = new HashMap<>();
                        responseInterface.onSuccess(searchedTerm, mainResultList, fullResultList, voiceMap, fetchType);
                    } else {
                        ResponseBody errorBody = response.errorBody();
                        String responseString = response.toString();
                        if (errorBody != null) {
                            String errorString;
                            try {
                                errorString = errorBody.string();
                            } catch (IOException e) {
                                errorString = e.toString();
                            }
                            responseInterface.onError("error body:" + errorString
                                    + "\n response: " + responseString, 0);
                        } else {
                            responseInterface.onError("errorBody is null" + "\nresponse:" + responseString, 0);
                        }
                    }
                } else {
                    responseInterface.onError("response is null", 0);
                }
            }

            @Override
            public void onFailure(Call<SynResultModel> call, Throwable t) {
                if (t != null) {
                    StringBuilder errorToShow = new StringBuilder("onFailure: t is not null" + "\n");
                    if (t.getCause() != null) {
                        errorToShow.append("cause: ").append(t.getCause().toString()).append("\n");
                    }
                    if (t.getLocalizedMessage() != null) {
                        errorToShow.append("getLocalizedMessage: ").append(t.getLocalizedMessage()).append("\n");
                    }
                    if (t.getMessage() != null) {
                        errorToShow.append("getMessage: ").append(t.getMessage()).append("\n");
                    }
                    if (t.toString() != null) {
                        errorToShow.append("toString: ").append(t.toString()).append("\n");
                    }
                    responseInterface.onError(errorToShow.toString(), 0);
                } else {
                    responseInterface.onError("Throwable is null", 0);
                }
            }
        });
    }
}
