package com.sylavan.sozluk;

import static com.sylavan.sozluk.TestServers.shownRows;
import static com.sylavan.sozluk.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    List<String> search(String term) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.search_edit_text)).setText(term);
        activity.findViewById(R.id.search_button).performClick();
        waitFor(() -> term.equals(activity.searchedTermClean));
        return shownRows(activity.findViewById(R.id.result_recycler_view));
    }

    @Test
    public void searchShowsTheResultRows() throws Exception {
        List<String> rows = search("book");
        assertEquals("General", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("noun kitap"));
        assertTrue(rows.contains("Travel"));
        assertTrue(rows.contains("More results"));
    }
}
