/*
 * Robolectric tests for the history screen, with rows put in directly through DataSourceDb. start
 * turns ads off with commit and keeps one open database for adding rows and for checks. open
 * inserts the given pairs oldest first and only then builds the activity, which lists them newest
 * first. The tests follow the listing, the empty state, filtering, confirmed clearing, the case
 * with history off, the context-menu actions, the result a tapped row hands back, spreadsheet
 * export, and the one-time move of the older list kept in preferences.
 */
package com.sylavan.sozluk;

import static android.os.Looper.getMainLooper;
import static com.sylavan.sozluk.TestServers.longPressItem;
import static com.sylavan.sozluk.TestServers.shownRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sylavan.sozluk.core.Constants;
import com.sylavan.sozluk.db.DataSourceDb;
import com.sylavan.sozluk.models.DictLang;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    SharedPreferences preferences;
    DataSourceDb db;
    HistoryActivity activity;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("ADS_SHOW_PREF_KEY", false).commit();
        db = new DataSourceDb(context);
        db.open();
    }

    void open(String... termsOldestFirst) {
        for (String term : termsOldestFirst) {
            String[] parts = term.split(":");
            // parts[1] must be the name of a DictLang constant, or valueOf throws.
            db.insertHistory(parts[0], DictLang.valueOf(parts[1]));
        }
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    List<String> rows() {
        return shownRows(activity.findViewById(R.id.recycler_view));
    }

    Menu menu() {
        return TestServers.optionsMenu(activity);
    }

    @Test
    public void savedTermsAreListedNewestFirst() {
        open("book:entr", "house:enes", "water:entr");
        // Inserted book, house, water are shown as water, house, book, and the info text stays
        // hidden while there are rows.
        assertEquals(Arrays.asList("water entr", "house enes", "book entr"), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.info_text_view).getVisibility());
    }

    @Test
    public void anEmptyHistorySaysSoAndHidesItsMenu() {
        open();
        TextView info = activity.findViewById(R.id.info_text_view);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("There is no term in your history yet.", info.getText().toString());
        // With no history the clear item is hidden too, besides the empty message being shown.
        assertFalse(menu().findItem(R.id.clear_item).isVisible());
    }

    @Test
    public void theSearchBoxFiltersTheList() {
        open("book:entr", "house:enes", "water:entr");
        SearchView searchView = (SearchView) menu().findItem(R.id.search_item).getActionView();
        // "ou" matches only house; an empty query then brings back all three rows.
        searchView.setQuery("ou", false);
        assertEquals(Arrays.asList("house enes"), rows());
        searchView.setQuery("", false);
        assertEquals(3, rows().size());
    }

    @Test
    public void clearingAsksFirstThenEmptiesTheHistory() {
        open("book:entr", "water:entr");
        activity.onOptionsItemSelected(menu().findItem(R.id.clear_item));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels: after the looper runs whatever the click queued, both rows
        // are still stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, db.getAllHistory().size());

        activity.onOptionsItemSelected(menu().findItem(R.id.clear_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the positive button empties both the database and the shown list, and the empty
        // message comes back.
        shadowOf(getMainLooper()).idle();
        assertTrue(db.getAllHistory().isEmpty());
        assertTrue(rows().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_text_view).getVisibility());
    }

    @Test
    public void withHistoryOffTheSearchBoxAndClearStillWork() {
        // Storing false here is what turns history off, matching the isHistoryEnabled check in
        // MainActivityTest.
        preferences.edit().putBoolean("SEARCH_HISTORY_DISABLED_KEY", false).commit();
        open("book:entr", "water:entr");
        SearchView searchView = (SearchView) menu().findItem(R.id.search_item).getActionView();
        searchView.setQuery("bo", false);
        searchView.setQuery("", false);
        // This is SearchView's own text field; its focus listener is called directly with false,
        // acting as the user leaving the box.
        View box = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        box.getOnFocusChangeListener().onFocusChange(box, false);
        // With history off, typing a query, clearing it and then leaving the box leaves the list
        // empty, although two rows are stored.
        assertTrue(rows().isEmpty());

        activity.onOptionsItemSelected(menu().findItem(R.id.clear_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Clearing still removes the stored rows when history is off.
        assertTrue(db.getAllHistory().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_text_view).getVisibility());
    }

    @Test
    public void aRowIsCopiedFavouritedSharedAndDeleted() {
        open("book:entr", "house:enes", "water:entr");
        // The rows are water 0, house 1, book 2; copying at 1 puts house on the clipboard.
        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_COPY, 1));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("house", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_ADD_TO_FAVORITES, 1));
        // Adding to favourites keeps the row's dictionary, enes, not only the term.
        assertEquals(Arrays.asList("house:enes"), DataSourceDbTerms.of(db.getAllFavorites()));

        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_SHARE, 2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("book", share.getStringExtra(Intent.EXTRA_TEXT));

        // Deleting position 0 removes water from both the shown list and the database; the other
        // rows keep their order.
        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_DELETE, 0));
        assertEquals(Arrays.asList("house enes", "book entr"), rows());
        assertEquals(Arrays.asList("house:enes", "book:entr"), DataSourceDbTerms.of(db.getAllHistory()));
    }

    @Test
    public void aTappedRowIsHandedBackWithItsPositionFromTheEnd() {
        open("book:entr", "house:enes", "water:entr");
        // Called first so the list has laid out its children before getChildAt reads them.
        rows();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("house", result.getStringExtra("term_key"));
        // 2 is house's place counting from the end of the newest-first list and starting at one:
        // book 1, house 2, water 3.
        assertEquals(2, result.getIntExtra("reverse_index_key", 0));
        assertEquals("enes", result.getStringExtra("dict_lang_key"));
    }

    @Test
    public void exportWritesASpreadsheetOfTheTerms() throws Exception {
        open("book:entr", "water:entr");
        activity.onOptionsItemSelected(menu().findItem(R.id.excel_item));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 1239 is the request code ExcelHelper uses for its create-document request, so the result
        // delivered below reaches the activity with that code.
        assertEquals(1239, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches("History .*\\.xls"));

        File file = File.createTempFile("history", ".xls");
        Uri uri = Uri.fromFile(file);
        // The shadow content resolver opens this temp file for the uri, so the workbook the
        // activity writes on receiving the result lands in it.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // One row for each term, with no header row, newest term first.
        assertEquals(2, sheet.getRows());
        assertEquals("water", sheet.getCell(0, 0).getContents());
        assertEquals("book", sheet.getCell(0, 1).getContents());
    }

    @Test
    public void oldHistoryMovesIntoTheDatabaseOnce() {
        preferences.edit().putString("HISTORY_PREF_KEY", "[\"sun\",\"sea\"]").commit();
        open();
        // The migration sets a done flag and brings sun and sea over in array order, with the entr
        // dictionary.
        assertTrue(preferences.getBoolean("HISTORY_PREF_MIGRATION_DONE_KEY", false));
        assertEquals(Arrays.asList("sun:entr", "sea:entr"), DataSourceDbTerms.of(db.getAllHistory()));

        db.deleteAllHistory();
        // Deleted rows do not come back on the next open: the old list is imported only once.
        open();
        assertTrue(db.getAllHistory().isEmpty());
    }
}
