/*
 * Robolectric tests for the main search screen and for the screens that hand terms back to it.
 * start starts TestServers and builds a fresh activity; a test that changes a preference builds a
 * new activity after writing it. Results arrive asynchronously, so the helpers wait on
 * searchedTermClean or on the row count instead of asserting at once. The cases cover results and
 * saving to history, refused input, autocomplete, the other-dictionary and more-results rows,
 * terms picked in history, shared text, voice playback and its failures, offline search,
 * favourites and reloaded settings.
 */
package com.sylavan.sozluk;

import static android.os.Looper.getMainLooper;
import static com.sylavan.sozluk.TestServers.shownRows;
import static com.sylavan.sozluk.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sylavan.sozluk.core.Constants;
import com.sylavan.sozluk.db.DataSourceDb;
import com.sylavan.sozluk.models.DictLang;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    List<String> rows() {
        return shownRows(activity.findViewById(R.id.result_recycler_view));
    }

    void clickRow(int position) {
        // Read first so the list's children are laid out before getChildAt picks one.
        rows();
        ((RecyclerView) activity.findViewById(R.id.result_recycler_view)).getChildAt(position).performClick();
    }

    List<String> search(String term) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.search_edit_text)).setText(term);
        activity.findViewById(R.id.search_button).performClick();
        // Waits until the screen's cleaned term equals the typed one, so the term must be given
        // already trimmed, or the wait is never satisfied.
        waitFor(() -> term.equals(activity.searchedTermClean));
        return rows();
    }

    List<String> history() {
        DataSourceDb db = new DataSourceDb(activity);
        db.open();
        List<String> terms = DataSourceDbTerms.of(db.getAllHistory());
        db.close();
        return terms;
    }

    @Test
    public void searchShowsTheResultRowsAndSavesTheTerm() throws Exception {
        List<String> rows = search("book");
        // Row 0 is the General section header; row 1 joins part of speech, translation and
        // example, and "More results" is row 6 for this term.
        assertEquals("General", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("noun kitap I read a book every week."));
        assertTrue(rows.contains("Travel"));
        assertEquals("More results", rows.get(6));
        // A successful search saves the term with the dictionary in use, here entr.
        assertEquals(Arrays.asList("book:entr"), history());
    }

    @Test
    public void aRefusedSearchShowsAnError() {
        ((TextView) activity.findViewById(R.id.search_edit_text)).setText("a".repeat(501));
        // A term of 501 characters gets the generic error message, checked right after the click
        // with no wait.
        activity.findViewById(R.id.search_button).performClick();
        TextView info = activity.findViewById(R.id.info_text_view);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("An error occurred, please try again", info.getText().toString());
    }

    @Test
    public void noHistoryIsSavedWhileHistoryIsOff() throws Exception {
        // false turns history off; the activity is built again so that it reads the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SEARCH_HISTORY_DISABLED_KEY", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search("water");
        assertTrue(history().isEmpty());
    }

    @Test
    public void suggestionsAppearWhileTyping() throws Exception {
        ((TextView) activity.findViewById(R.id.search_edit_text)).setText("boo");
        waitFor(() -> activity.suggestionAdapter.getCount() > 0);
        assertEquals(Arrays.asList("book", "book club"), Arrays.asList(activity.suggestionAdapter.getItem(0), activity.suggestionAdapter.getItem(1)));
    }

    @Test
    public void noSuggestionsForShortTextOrWhileSwitchedOff() throws Exception {
        boolean[] filtered = {false};
        // Filters "bo" directly; the listener's flag tells when filtering has finished. Two
        // characters give no suggestions, while the three of "boo" do.
        activity.suggestionAdapter.getFilter().filter("bo", count -> filtered[0] = true);
        waitFor(() -> filtered[0]);
        assertEquals(0, activity.suggestionAdapter.getCount());

        // With AUTO_COMPLETE_OPTION false on a rebuilt activity, even "book" gives no suggestions.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("AUTO_COMPLETE_OPTION", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        filtered[0] = false;
        activity.suggestionAdapter.getFilter().filter("book", count -> filtered[0] = true);
        waitFor(() -> filtered[0]);
        assertEquals(0, activity.suggestionAdapter.getCount());
    }

    @Test
    public void otherDictionaryRowSearchesThere() throws Exception {
        List<String> rows = search("kindergarten");
        // kindergarten has no entry in the current dictionary, so the only row points to the
        // English - German one.
        assertEquals(Arrays.asList("Found in the English - German dictionary"), rows);
        clickRow(0);
        // Tapping that row switches to ende and searches there; more than one row means the new
        // results have arrived.
        waitFor(() -> activity.currentDictLang == DictLang.ende && activity.mainResultModelList.size() > 1);
        assertTrue(rows().get(1), rows().get(1).startsWith("noun Kindergarten"));
    }

    @Test
    public void moreResultsOpenAndTheirRowsSearchAgain() throws Exception {
        search("book");
        clickRow(6);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 101 is the request code for the more-results screen, which is built next from the same
        // intent.
        assertEquals(101, started.requestCode);

        MoreResultsActivity more = Robolectric.buildActivity(MoreResultsActivity.class, started.intent).setup().get();
        RecyclerView moreList = more.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("General", "noun book club kitap kulübü She joined a book club. Bir kitap kulübüne katıldı.",
                "noun phone book telefon rehberi Look it up in the phone book. Telefon rehberine bak."), shownRows(moreList));
        // The click goes to the row's result_frame, which picks book club and finishes the screen.
        moreList.getChildAt(1).findViewById(R.id.result_frame).performClick();
        assertTrue(more.isFinishing());

        // Its result is delivered by hand; the main screen then searches the picked row's
        // translation, kitap kulübü, and shows that row again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(more).getResultIntent());
        waitFor(() -> "kitap kulübü".equals(activity.searchedTermClean));
        assertEquals(Arrays.asList("General", "noun book club She joined a book club. Bir kitap kulübüne katıldı."), rows());
    }

    @Test
    public void aTermPickedInHistoryIsSearchedInItsDictionary() throws Exception {
        DataSourceDb db = new DataSourceDb(activity);
        db.open();
        // house is stored under enes, so the check below proves that the picked row's dictionary
        // is used, not the current one.
        db.insertHistory("house", DictLang.enes);
        db.close();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.history_item));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_HISTORY, started.requestCode);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        shownRows(list);
        list.getChildAt(0).performClick();
        // Handing the tapped row back makes the main screen switch to enes and search house; row 1
        // then starts with casa.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        waitFor(() -> activity.currentDictLang == DictLang.enes && "house".equals(activity.searchedTermClean));
        assertTrue(rows().get(1), rows().get(1).startsWith("noun casa"));
    }

    @Test
    public void textHandedOverByAnotherAppIsSearched() throws Exception {
        // Text selected in another app arrives with ACTION_PROCESS_TEXT; the spaces around it are
        // trimmed before the search.
        Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, " water ");
        FloatingSearchActivity floating = Robolectric.buildActivity(FloatingSearchActivity.class, processText).setup().get();
        assertTrue(floating.isFloatingWindow);
        waitFor(() -> "water".equals(floating.searchedTermClean));
        assertTrue(floating.mainResultModelList.size() > 1);
    }

    @Test
    public void anAccentButtonPlaysTheVoice() throws Exception {
        search("book");
        FloatingActionButton us = activity.findViewById(R.id.us_accent_button);
        assertEquals(View.VISIBLE, us.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.uk_accent_button).getVisibility());

        String url = System.getProperty("sozluk.api") + "voice/us/book";
        // MediaInfo takes the clip's length and its preparation delay, both in milliseconds: 400
        // ms of audio, ready after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(400, 100));
        us.performClick();
        // The button cannot be clicked from the tap until playback ends; one idle second covers
        // the 100 ms of preparation and the 400 ms of play.
        assertFalse(us.isClickable());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(us.isClickable());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aVoiceThatFailsOrNeverLoadsGivesTheButtonBack() throws Exception {
        search("book");
        FloatingActionButton us = activity.findViewById(R.id.us_accent_button);
        DataSource voice = DataSource.toDataSource(System.getProperty("sozluk.api") + "voice/us/book");
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(400, 0);
        // Prepares at once, then reports an error 100 ms into playback.
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(voice, failing);
        us.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(us.isClickable());
        // That playback error gives the button back and shows a toast starting with ERRLSN01.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ERRLSN01"));

        // A negative preparation delay means the shadow player never finishes preparing.
        ShadowMediaPlayer.addMediaInfo(voice, new ShadowMediaPlayer.MediaInfo(400, -1));
        us.performClick();
        assertFalse(us.isClickable());
        // After 11 seconds without a prepared player the screen has given up: the button comes
        // back with an ERRLSN02 toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(us.isClickable());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ERRLSN02"));

        // Setting the data source now throws, so the failure is reported at once: no wait, no
        // animation left on the button, and an ERRLSN06 toast.
        ShadowMediaPlayer.addException(voice, new IOException("unreachable"));
        us.performClick();
        assertTrue(us.isClickable());
        assertNull(us.getAnimation());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ERRLSN06"));
    }

    @Test
    public void allAccentsShowWhenAccentButtonsAreOn() throws Exception {
        // With this switch on, water shows all three accent buttons, while the book search above
        // showed only the US one.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ACCENTS_BUTTONS_VISIBLE_KEY", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        search("water");
        for (int id : new int[]{R.id.us_accent_button, R.id.uk_accent_button, R.id.au_accent_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void withoutAConnectionTheOfflineDataIsSearched() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search is answered from offline data: kitap gives a Common
        // Usage header and one noun row.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("Common Usage", "noun book"), search("kitap"));
    }

    @Test
    public void aResultRowIsAddedToFavourites() throws Exception {
        search("sea");
        // Favouriting row 1 of the sea results stores that row's translation, deniz, not the
        // searched term.
        activity.onContextItemSelected(TestServers.longPressItem(Constants.CONTEXT_MENU_LIST_ITEM_ADD_TO_FAVORITES, 1));
        DataSourceDb db = new DataSourceDb(activity);
        db.open();
        assertEquals(Arrays.asList("deniz:entr"), DataSourceDbTerms.of(db.getAllFavorites()));
        db.close();
    }

    @Test
    public void changedSettingsAreReadAgain() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings_item));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The preference changes while settings are open; the result carrying settings_changed_key
        // true makes the activity read it again, so history turns off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SEARCH_HISTORY_DISABLED_KEY", false).commit();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("settings_changed_key", true));
        assertFalse(activity.isHistoryEnabled);
    }
}
