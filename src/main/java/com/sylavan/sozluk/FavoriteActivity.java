/*
 * Shows the user's saved favorite terms from the local database in a vertical list, with
 * filtering, clearing, spreadsheet export and per-item copy, share and delete. onCreate opens the
 * database, loads the list, attaches the adapter and migrates favorites kept as JSON in shared
 * preferences before the database existed. The options menu wires a search view that swaps the
 * list between all and filtered favorites. Context-menu items carry the row position as their
 * group ID, which onContextItemSelected uses to index the current list. The database stays open
 * from onCreate until onDestroy closes it.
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
import com.sylavan.sozluk.adapters.FavoriteListAdapter;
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

public class FavoriteActivity extends CustomAppCompatActivity {


    /**
     * Read once in onCreate; a preference change takes effect only when the activity is created
     * again.
     */
    boolean darkModeEnabled;

    private SharedPreferences appSharedPrefs;

    /**
     * The current in-memory favorites. Context-menu group IDs, clearing and export all index or
     * read this list, and search replaces it with a filtered result.
     */
    public List<BasicTermModel> basicTermModelList = null;


    /*
     * Views
     */
    RecyclerView recyclerView;

    TextView infoTextView;

    /*
     * Instances
     */
    FavoriteListAdapter listAdapter;
    /**
     * The activity itself, passed to helpers, the adapter and dialogs.
     */
    Context context = this;
    GlobalUtils globalUtils;
    DataSourceDb dataSourceDb;


    /*
     * Menu Items
     */
    MenuItem deleteItem;

    MenuItem excelItem;

    MenuItem searchItem;

    /*
     * Shared Preference
     */
    SharedPreferences.Editor prefsEditor;

    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate and setContentView inflate any views, so
        // the preference is read first.
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        darkModeEnabled = appSharedPrefs.getBoolean("ENABLE_DARK_MODE_OPTION", false);

        if (darkModeEnabled) {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.action_favourite));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only the one-time favorites migration writes through this editor.
        prefsEditor = appSharedPrefs.edit();

        globalUtils = new GlobalUtils(context);

        dataSourceDb = new DataSourceDb(context);
        dataSourceDb.open();

        recyclerView = findViewById(R.id.recycler_view);
        infoTextView = findViewById(R.id.info_text_view);
        // The empty-state text starts visible and is hidden only when favorites exist.
        infoTextView.setText(getString(R.string.does_not_have_any_favourite_term));

        basicTermModelList = dataSourceDb.getAllFavorites();
        if (!basicTermModelList.isEmpty())
            infoTextView.setVisibility(View.GONE);

        listAdapter = new FavoriteListAdapter(context);
        recyclerView.setAdapter(listAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Runs after the list and adapter are set up; when it imports anything it calls recreate,
        // so the new activity reloads the list from the database.
        migrateSharedPrefToDb();


        // The extra counts from the end of the list, so 1 means the last row. With 10 favorites
        // and a value of 3, index = 10 - 3 = 7. Zero, the default, means no scroll, and values
        // above the size are ignored so the index never goes below zero.
        int reverseIndex = getIntent().getIntExtra("reverse_index_key", 0);
        if (reverseIndex != 0 && reverseIndex <= basicTermModelList.size()) {
            int index = basicTermModelList.size() - reverseIndex;
            recyclerView.scrollToPosition(index);
        }

        globalUtils.setCurrentScreen("Favoriler Ekranı", "FavoriteActivity");

        showAdsIfPossible();
    }

    void showAdsIfPossible() {
        // Ads load only when the preference allows them, defaulting to on.
        if (appSharedPrefs.getBoolean("ADS_SHOW_PREF_KEY", true)) {
            // Read but not used in this method.
            final int TOP_BANNER_HEIGHT_DP = appSharedPrefs.getInt("TOP_BANNER_HEIGHT_IN_DP", 50);

            CamblyWebView cambly = findViewById(R.id.cambly_webview);
            cambly.loadAd(appSharedPrefs);

            RelativeLayout stickyBanner = findViewById(R.id.stickyBanner);
            RelativeLayout mastheadBanner = findViewById(R.id.mastheadBanner);

            EMAManager.INSTANCE.loadBannerAd(this, "153316", mastheadBanner);
            EMAManager.INSTANCE.loadBannerAd(this, "153314", stickyBanner);

        }
    }


    /**
     * Hands the chosen term back to the activity that started this one, with the reverse index and
     * the dictionary language as its enum name, then closes.
     */
    public void searchBySettingResult(String term, int reverseIndex, DictLang dictLang) {
        // searchView is assigned only when onCreateOptionsMenu found favorites, so this call can
        // throw; the exception is ignored and the result is still returned.
        try {
            searchView.clearFocus();
        } catch (Exception ex) {

        }
        Intent searchIntent = new Intent();
        searchIntent.putExtra("term_key", term);
        searchIntent.putExtra("reverse_index_key", reverseIndex);
        searchIntent.putExtra("dict_lang_key", dictLang.name());
        setResult(RESULT_OK, searchIntent);
        finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow super.onBackPressed, which finishes the activity, so the slide animation
        // replaces the default exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {

        // Any exception from closing is swallowed so super.onDestroy always runs.
        try {
            dataSourceDb.close();
        } catch (Exception ex) {

        }

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.secondary, menu);

        deleteItem = menu.findItem(R.id.clear_item);
        excelItem = menu.findItem(R.id.excel_item);
        searchItem = menu.findItem(R.id.search_item);

        // With no favorites when the menu is built, the actions are hidden and the search
        // listeners are never set up, which leaves searchView null.
        if (basicTermModelList != null && basicTermModelList.isEmpty()) {
            deleteItem.setVisible(false);
            excelItem.setVisible(false);
            searchItem.setVisible(false);
            return super.onCreateOptionsMenu(menu);
        }


        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // An empty query restores the full list; otherwise the list is replaced by the
                // database's matches for the query. Returning false leaves the default search view
                // behavior in place.
                if (query.isEmpty()) {
                    basicTermModelList = dataSourceDb.getAllFavorites();
                    listAdapter.notifyDataSetChanged();
                } else {
                    basicTermModelList = dataSourceDb.getSearchedFavorites(query);
                    listAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the search field has focus, delete and export are hidden; losing focus
                // reloads all favorites and shows them again, discarding any filter.
                if (hasFocus) {
                    deleteItem.setVisible(false);
                    excelItem.setVisible(false);
                } else {
                    basicTermModelList = dataSourceDb.getAllFavorites();
                    listAdapter.notifyDataSetChanged();
                    deleteItem.setVisible(true);
                    excelItem.setVisible(true);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }

            // The home button runs onBackPressed so it gets the same slide animation as the back
            // key.
            case R.id.clear_item: {
                clearFavorites();
                break;
            }
            case R.id.excel_item:
                excelExport();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    void clearFavorites() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_delete_red_900_24dp));
        builder.setTitle(getString(R.string.delete_favourites));
        builder.setMessage(getString(R.string.are_you_sure_to_clear_favourites));

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Confirming deletes every favorite in the database, then empties the in-memory list so
        // the adapter and the empty-state text agree with it.
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dataSourceDb.deleteAllFavorites();
                globalUtils.showToast(getString(R.string.favorites_is_cleared));
                basicTermModelList.clear();
                listAdapter.notifyDataSetChanged();
                infoTextView.setVisibility(View.VISIBLE);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    void excelExport() {

        PermisionHelper permisionHelper = new PermisionHelper(this);

        boolean isAndroid10 = false;

        // From API 29 on, the storage permission check is skipped and the flag is passed to the
        // export helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAndroid10 = true;
        }

        if (!isAndroid10 && !permisionHelper.hasStoragePermission()) {
            globalUtils.showToast(getString(R.string.give_permission));
            return;
        }


        ExcelHelper excelHelper = new ExcelHelper(context);
        // Exports whatever the list holds now, which may be a filtered search result.
        List<String> termList = excelHelper.getTermsFromBasicModel(basicTermModelList);

        // The file name is the favorites title, a space, the timestamp and ".xls"; "hh" is the
        // 12-hour clock and the pattern has no AM/PM marker.
        String date = new SimpleDateFormat("dd.MM.yyyy hh.mm.ss", Locale.ENGLISH).format(new Date());

        String fileName = getString(R.string.action_favourite).concat(" ").concat(date).concat(".xls");

        String fileUri = excelHelper.exportExcel(fileName, termList, isAndroid10);
        // A failure shows a toast only below API 29.
        if (fileUri != null) {
            System.out.println("Success");
        } else {
            if (!isAndroid10)
                globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
        }


    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The row view's tag holds its adapter position; -1 means no menu is offered.
        int itemPosition = (int) v.getTag();
        if (itemPosition != -1) {

            // The position becomes the group ID of each item, and the copy, share and delete item
            // IDs are checked in onContextItemSelected.
            menu.add(itemPosition, Constants.CONTEXT_MENU_LIST_ITEM_COPY, 0, getString(R.string.copy));
            menu.add(itemPosition, Constants.CONTEXT_MENU_LIST_ITEM_SHARE, 0, getString(R.string.share));
            menu.add(itemPosition, Constants.CONTEXT_MENU_LIST_ITEM_DELETE, 0, getString(R.string.delete));

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int groupID = item.getGroupId();
        // Recovers the row from the group ID. This assumes the list has not changed since the menu
        // was built, because delete and search alter positions.
        BasicTermModel basicTermModel = basicTermModelList.get(groupID);
        String query = basicTermModel.term;

        switch (item.getItemId()) {
            case Constants.CONTEXT_MENU_LIST_ITEM_COPY: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", query);

                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    globalUtils.showToast(getString(R.string.copied));

                } else {
                    globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                }
            }
            break;

            // Deletes by term in the database, then by position in memory; the empty-state text
            // returns when the last favorite goes.
            case Constants.CONTEXT_MENU_LIST_ITEM_DELETE: {
                dataSourceDb.deleteFavoriteByTerm(query);
                basicTermModelList.remove(groupID);
                listAdapter.notifyDataSetChanged();
                if (basicTermModelList.isEmpty()) {
                    infoTextView.setVisibility(View.VISIBLE);
                }
                break;
            }

            case Constants.CONTEXT_MENU_LIST_ITEM_SHARE: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, query);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                break;
            }

            // Saves the term as a favorite with its own dictionary language.
            case Constants.CONTEXT_MENU_LIST_ITEM_ADD_TO_FAVORITES: {

                dataSourceDb.insertFavorite(query, basicTermModel.getDictLang());
                globalUtils.showToast(getString(R.string.added_to_favourites));

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    void migrateSharedPrefToDb() {
        // The done flag is set only after a non-empty list is imported, so an absent, empty or
        // "[]" value is checked again on every launch.
        boolean migrateDone = appSharedPrefs.getBoolean("FAVORITES_PREF_MIGRATION_DONE_KEY", false);

        if (!migrateDone) {
            Gson gson = new Gson();
            String jsonFavorites = appSharedPrefs.getString("FAVORITES_PREF_KEY", "");
            if (!jsonFavorites.isEmpty()) {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                List<String> favoriteTerms = gson.fromJson(jsonFavorites, type);
                if (favoriteTerms.size() > 0) {
                    // The stored order is reversed before the batch insert, and every imported
                    // term is filed under DictLang.entr since the JSON held only strings.
                    Collections.reverse(favoriteTerms);
                    dataSourceDb.insertFavoriteListTransaction(favoriteTerms, DictLang.entr);
                    prefsEditor.putBoolean("FAVORITES_PREF_MIGRATION_DONE_KEY", true);
                    prefsEditor.apply();
                    // Recreating reloads the activity so the list shows the imported rows.
                    recreate();
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // For request code 1239 with a success result, the returned document URI receives the
        // current list's terms, which may be filtered.
        if (requestCode == 1239 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {

                Uri uri = resultData.getData();

                ExcelHelper excelHelper = new ExcelHelper(context);
                List<String> termList = excelHelper.getTermsFromBasicModel(basicTermModelList);
                excelHelper.alterDocument(uri, termList);

            }
        }
    }
}
