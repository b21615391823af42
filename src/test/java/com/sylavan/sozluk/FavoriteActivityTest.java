/*
 * Robolectric tests for the favourites screen, with rows put straight into the database. start
 * turns ads off and opens one DataSourceDb, which both adds the rows and checks what the screen
 * wrote. open inserts the rows before it builds the activity, so a test sets its preferences first
 * and calls open after. The tests cover listing and filtering, the row handed back on a tap, the
 * context menu, clearing, export, and the import of the older list kept in preferences.
 */
package com.sylavan.sozluk;

import static android.os.Looper.getMainLooper;
import static com.sylavan.sozluk.TestServers.longPressItem;
import static com.sylavan.sozluk.TestServers.shownRows;
import static org.junit.Assert.assertEquals;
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

import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    SharedPreferences preferences;
    DataSourceDb db;
    FavoriteActivity activity;

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit stores the value before it returns, so the activity built later in open already
        // reads ads as off.
        preferences.edit().putBoolean("ADS_SHOW_PREF_KEY", false).commit();
        db = new DataSourceDb(context);
        db.open();
    }

    /**
     * Each argument is "term:dictionary", inserted oldest first; the activity is built afterwards,
     * so it loads exactly these rows, and with no arguments it shows an empty list.
     */
    void open(String... termsOldestFirst) {
        for (String term : termsOldestFirst) {
            db.insertFavorite(term.split(":")[0], DictLang.valueOf(term.split(":")[1]));
        }
        activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
    }

    List<String> rows() {
        return shownRows(activity.findViewById(R.id.recycler_view));
    }

    Menu menu() {
        return TestServers.optionsMenu(activity);
    }

    @Test
    public void favouritesAreListedFilteredAndHandedBack() {
        open("sea:entr", "Buch:ende", "sun:entr");
        // Inserted sea, Buch, sun come back as sun, Buch, sea: newest first, each row shown as its
        // term followed by its dictionary.
        assertEquals(Arrays.asList("sun entr", "Buch ende", "sea entr"), rows());
        ((SearchView) menu().findItem(R.id.search_item).getActionView()).setQuery("s", false);
        assertEquals(Arrays.asList("sun entr", "sea entr"), rows());

        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("sea", result.getStringExtra("term_key"));
        // 1 because sea was inserted first, so it sits last in the newest-first list, counting
        // from the end and starting at one.
        assertEquals(1, result.getIntExtra("reverse_index_key", 0));
        assertEquals("entr", result.getStringExtra("dict_lang_key"));
    }

    @Test
    public void noFavouritesSaySo() {
        open();
        TextView info = activity.findViewById(R.id.info_text_view);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("There is no term in your favourites yet.", info.getText().toString());
    }

    @Test
    public void aRowIsCopiedSharedAndDeleted() {
        open("sea:entr", "sun:entr");
        // Position 0 is sun, the newest row, so copying it puts sun on the clipboard as the first
        // clip item.
        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_COPY, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sun", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_SHARE, 1));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sea", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_DELETE, 0));
        // Position 0 is deleted twice because the list closes up after each delete, so the second
        // call removes what was row 1.
        activity.onContextItemSelected(longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_DELETE, 0));
        assertTrue(db.getAllFavorites().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_text_view).getVisibility());
    }

    @Test
    public void clearingEmptiesTheFavouritesAfterConfirmation() {
        open("sea:entr");
        // Clear asks first; the positive button confirms, and idling the main looper lets anything
        // the click queued finish before the checks.
        activity.onOptionsItemSelected(menu().findItem(R.id.clear_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(db.getAllFavorites().isEmpty());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void exportWritesTheFavouritesToASpreadsheet() throws Exception {
        open("sea:entr", "sun:entr");
        activity.onOptionsItemSelected(menu().findItem(R.id.excel_item));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE).matches("Favourites .*\\.xls"));
        File file = File.createTempFile("favourites", ".xls");
        Uri uri = Uri.fromFile(file);
        // The shadow content resolver hands out a stream to this temp file for the uri, so the
        // result delivered next makes the activity write the workbook there.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Cells run down column 0 in the list's order, newest first, so sun is row 0 and sea is
        // row 1.
        assertEquals("sun", Workbook.getWorkbook(file).getSheet(0).getCell(0, 0).getContents());
        assertEquals("sea", Workbook.getWorkbook(file).getSheet(0).getCell(0, 1).getContents());
    }

    @Test
    public void oldFavouritesMoveIntoTheDatabaseOnce() {
        preferences.edit().putString("FAVORITES_PREF_KEY", "[\"moon\",\"star\"]").commit();
        open();
        assertTrue(preferences.getBoolean("FAVORITES_PREF_MIGRATION_DONE_KEY", false));
        assertEquals(Arrays.asList("moon:entr", "star:entr"), DataSourceDbTerms.of(db.getAllFavorites()));
        db.deleteAllFavorites();
        // Opening again after the rows are deleted brings none of them back: the import runs once,
        // as the done flag records.
        open();
        assertTrue(db.getAllFavorites().isEmpty());
    }
}
