/*
 * Shows the saved search history as a scrollable list backed by a local database and returns a
 * picked term to the calling screen. onCreate opens the database, loads the rows into
 * basicTermModelList and may move older history out of shared preferences first. The options menu
 * filters that same list through a search box, clears it or exports it to a spreadsheet. A
 * long-press menu copies, shares, favourites or deletes a single row by its position. Each search,
 * clear or delete reassigns or changes the list field and then calls notifyDataSetChanged on the
 * adapter.
 */
package com.sylavan.sozluk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylavan.sozluk.adapters.HistoryListAdapter;
import com.sylavan.sozluk.core.Constants;
import com.sylavan.sozluk.db.DataSourceDb;
import com.sylavan.sozluk.models.BasicTermModel;
import com.sylavan.sozluk.models.CamblyWebView;
import com.sylavan.sozluk.models.DictLang;
import com.sylavan.sozluk.utils.ExcelHelper;
import com.sylavan.sozluk.utils.GlobalUtils;
import com.sylavan.sozluk.utils.PermisionHelper;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lordevan.mobile.ads.managers.EMAManager;

public class HistoryActivity extends CustomAppCompatActivity {

    Context context = this;
    GlobalUtils globalUtils;
    /**
     * Default shared preferences hold the theme flag, the history switch, the ad switch and the
     * migration flag read below.
     */
    private SharedPreferences appSharedPrefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Stays null when history is switched off in preferences, so later code checks for null before
     * using it; otherwise it holds every row or the current search matches.
     */
    public List<BasicTermModel> basicTermModelList = null;
    DataSourceDb dataSourceDb;
    RecyclerView recyclerView;
    HistoryListAdapter listAdapter;
    boolean darkModeEnabled;
    TextView infoTextView;

    MenuItem deleteItem;
    MenuItem excelItem;
    MenuItem searchItem;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark theme has to be set before super.onCreate and setContentView so the layout
        // inflates with it.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        darkModeEnabled = appSharedPrefs.getBoolean("ENABLE_DARK_MODE_OPTION", false);
        if (darkModeEnabled) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setTitle(getString(R.string.action_history));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        prefsEditor = appSharedPrefs.edit();
        globalUtils = new GlobalUtils(context);

        dataSourceDb = new DataSourceDb(context);
        // Opened once here and closed in onDestroy; every menu and dialog action below goes
        // through this open connection.
        dataSourceDb.open();

        recyclerView = findViewById(R.id.recycler_view);
        infoTextView = findViewById(R.id.info_text_view);

        // The list loads only when this flag is true, and it defaults to true when it was never
        // stored.
        boolean isHistoryEnabled = appSharedPrefs.getBoolean("SEARCH_HISTORY_DISABLED_KEY", true);
        if (isHistoryEnabled) {
            basicTermModelList = dataSourceDb.getAllHistory();
            // The adapter and layout manager are attached only when at least one row exists; with
            // no rows the info text stays visible and listAdapter stays null.
            if (!basicTermModelList.isEmpty()) {
                infoTextView.setVisibility(View.GONE);
                listAdapter = new HistoryListAdapter(context);
                recyclerView.setAdapter(listAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
            }
        }

        // migrate history from shared preferences to the database
        migrateSharedPrefToDb();

        Intent resultIntent = getIntent();
        // The caller counts this position from the end of the list, and 0 means no position. With
        // 10 rows and a value of 3, the list scrolls to index 7. The size check keeps the index at
        // 0 or above.
        int reverseIndex = resultIntent.getIntExtra("reverse_index_key", 0);
        if (reverseIndex != 0 && basicTermModelList != null && reverseIndex <= basicTermModelList.size()) {
            int count = basicTermModelList.size();
            int finalIndex = count - reverseIndex;
            recyclerView.scrollToPosition(finalIndex);
        }
        globalUtils.setCurrentScreen("Geçmiş Aramalar Ekranı", "HistoryActivity");

        showAdsIfPossible();
    }

    void showAdsIfPossible() {
        // When ads are on, it loads the web view ad and then two banner placements into the
        // masthead and sticky layouts.
        boolean show = appSharedPrefs.getBoolean("ADS_SHOW_PREF_KEY", true);
        if (show) {
            int bannerHeight = appSharedPrefs.getInt("TOP_BANNER_HEIGHT_IN_DP", 50);
            CamblyWebView camblyWebView = findViewById(R.id.cambly_webview);
            camblyWebView.loadAd(appSharedPrefs);

            RelativeLayout stickyBannerLayout = findViewById(R.id.stickyBanner);
            RelativeLayout mastheadBannerLayout = findViewById(R.id.mastheadBanner);

            EMAManager.INSTANCE.loadBannerAd(HistoryActivity.this, "MASTHEAD_PLACEMENT_ID", mastheadBannerLayout);
            EMAManager.INSTANCE.loadBannerAd(HistoryActivity.this, "STICKY_PLACEMENT_ID", stickyBannerLayout);
        }
    }

    /**
     * Returns the chosen term, its position counted from the end and the language name to the
     * caller as an OK result, then closes this screen.
     */
    public void searchBySettingResult(String term, int reverseIndex, DictLang dictLang) {

        // searchView is set only when the menu got past its empty-list return, so a missing view
        // must not stop the result from being sent.
        try {
            searchView.clearFocus();
        } catch (Exception ignored) {
        }

        // kaydet ve çık
        Intent resultIntent = new Intent();
        resultIntent.putExtra("term_key", term);
        resultIntent.putExtra("reverse_index_key", reverseIndex);
        resultIntent.putExtra("dict_lang_key", dictLang.name());

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the closing transition slides the screen out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // A failure while closing is swallowed so super.onDestroy always runs.
        try {
            dataSourceDb.close();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secondary, menu);
        deleteItem = menu.findItem(R.id.clear_item);
        excelItem = menu.findItem(R.id.excel_item);
        searchItem = menu.findItem(R.id.search_item);

        // A null list (history off) leaves all items visible and the search wired up; only a
        // loaded but empty list hides the three items and skips the listeners.
        if (basicTermModelList != null) {
            if (basicTermModelList.isEmpty()) {
                deleteItem.setVisible(false);
                excelItem.setVisible(false);
                searchItem.setVisible(false);
                return super.onCreateOptionsMenu(menu);
            }
        }

        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke runs a database query: clearing the text reloads the full
                // history, and any other text replaces the list with getSearchedHistory results.
                // Returning false leaves default handling to the SearchView.
                if (newText.isEmpty()) {
                    // reset list
                    basicTermModelList = dataSourceDb.getAllHistory();
                } else {
                    basicTermModelList = dataSourceDb.getSearchedHistory(newText);
                }
                // No adapter exists while history is off or was empty at start.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the search box has focus, clear and export are hidden, so they never act
                // on a filtered list. When focus leaves, the full history is reloaded before they
                // reappear.
                if (hasFocus) {
                    deleteItem.setVisible(false);
                    excelItem.setVisible(false);
                } else {
                    basicTermModelList = dataSourceDb.getAllHistory();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    deleteItem.setVisible(true);
                    excelItem.setVisible(true);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Anything else goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.clear_item) {
            clearHistory();
        } else if (id == R.id.excel_item) {
            excelExport();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void clearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_delete_red_900_24dp));
        builder.setTitle(getString(R.string.delete_history));
        builder.setMessage(getString(R.string.are_you_sure_to_clear_history));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only after confirmation does it delete every row in the database. Then it empties the
        // in-memory list, refreshes the adapter and shows the empty-history text.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataSourceDb.deleteAllHistory();
                globalUtils.showToast(getString(R.string.history_is_cleared));
                // The list and the adapter stay null while history is off.
                if (basicTermModelList != null) {
                    basicTermModelList.clear();
                }
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                infoTextView.setVisibility(View.VISIBLE);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    void excelExport() {
        // runtime permission check for STORAGE
        PermisionHelper permissionHelper = new PermisionHelper(this);
        // From Android 10 (API 29) the export skips the storage permission check. Below that, a
        // missing permission shows a prompt and stops the export.
        boolean useStorageDirectly = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        if (!useStorageDirectly) {
            boolean storageGranted = permissionHelper.hasStoragePermission();
            if (!storageGranted) {
                globalUtils.showToast(getString(R.string.give_permission));
                return;
            }
        }

        ExcelHelper excelHelper = new ExcelHelper(context);
        // The spreadsheet is built from whatever the list holds right now.
        List<String> sanitizedValues = excelHelper.getTermsFromBasicModel(basicTermModelList);

        // date
        String dateStr = new SimpleDateFormat("dd.MM.yyyy hh.mm.ss", Locale.ENGLISH).format(new Date());
        String fileName = getString(R.string.action_history).concat(" ").concat(dateStr).concat(".xls");

        // A null result shows an error toast only on the permission-based path; on the direct path
        // nothing is reported here.
        if (excelHelper.exportExcel(fileName, sanitizedValues, useStorageDirectly) != null) {
            System.out.println("Success");
        } else if (!useStorageDirectly) {
            globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row view's tag holds its list position, and -1 means no menu is shown. The position
        // is passed as the group id so onContextItemSelected can find the row again.
        int position = (int) v.getTag();
        if (position != -1) {
            menu.add(position, Constants.CONTEXT_MENU_LIST_ITEM_COPY, 0, getString(R.string.copy));
            menu.add(position, Constants.CONTEXT_MENU_LIST_ITEM_ADD_TO_FAVORITES, 0, getString(R.string.add_to_favourites));
            menu.add(position, Constants.CONTEXT_MENU_LIST_ITEM_SHARE, 0, getString(R.string.share));
            menu.add(position, Constants.CONTEXT_MENU_LIST_ITEM_DELETE, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id set in onCreateContextMenu gives the row index; the item id chooses copy,
        // favourite, share or delete.
        int position = item.getGroupId();
        BasicTermModel basicTermModel = basicTermModelList.get(position);
        String term = basicTermModel.term;

        switch (item.getItemId()) {
            case Constants.CONTEXT_MENU_LIST_ITEM_COPY:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", term);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    globalUtils.showToast(getString(R.string.copied));
                } else {
                    globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                }
                return true;
            case Constants.CONTEXT_MENU_LIST_ITEM_ADD_TO_FAVORITES:
                // The favourite keeps the row's own dictionary language, not a fixed one.
                dataSourceDb.insertFavorite(term, basicTermModel.getDictLang());
                globalUtils.showToast(getString(R.string.added_to_favourites));
                return true;
            case Constants.CONTEXT_MENU_LIST_ITEM_SHARE:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, term);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                return true;
            case Constants.CONTEXT_MENU_LIST_ITEM_DELETE:
                // The database delete goes by term text, while the in-memory removal goes by
                // position. The empty-history text returns once the last row is gone.
                dataSourceDb.deleteHistoryByTerm(term);
                basicTermModelList.remove(position);
                listAdapter.notifyDataSetChanged();
                if (basicTermModelList.isEmpty()) {
                    infoTextView.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    void migrateSharedPrefToDb() {
        // The done flag is written only after a non-empty list is moved, so a missing or empty
        // stored string leaves the flag false and the check runs again on every launch.
        boolean isMigrationDone = appSharedPrefs.getBoolean("HISTORY_PREF_MIGRATION_DONE_KEY", false);
        if (!isMigrationDone) {
            Gson gson = new Gson();
            String historyListJson = appSharedPrefs.getString("HISTORY_PREF_KEY", "");
            if (!historyListJson.isEmpty()) {
                Type listOfStringType = new TypeToken<List<String>>() {
                }.getType();
                // The stored value is a JSON array of plain term strings with no language, so
                // every migrated term is saved under DictLang.entr.
                List<String> stringList = gson.fromJson(historyListJson, listOfStringType);
                if (stringList.size() > 0) {
                    // The stored order is reversed before the rows are inserted in one
                    // transaction.
                    Collections.reverse(stringList);
                    dataSourceDb.insertHistoryListTransaction(stringList, DictLang.entr);
                    prefsEditor.putBoolean("HISTORY_PREF_MIGRATION_DONE_KEY", true);
                    prefsEditor.apply();
                    // Recreating reruns onCreate, which now loads the migrated rows; the flag is
                    // already applied, so this branch does not repeat.
                    recreate();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // For request code 1239 with an OK result and a returned Uri, it rebuilds the term strings
        // from the current list and writes them into that document through alterDocument.
        if (requestCode == 1239 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                ExcelHelper excelHelper = new ExcelHelper(context);
                List<String> sanitizedValues = excelHelper.getTermsFromBasicModel(basicTermModelList);
                excelHelper.alterDocument(uri, sanitizedValues);
            }
        }
    }
}
