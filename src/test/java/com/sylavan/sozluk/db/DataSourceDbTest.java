/*
 * Runs the history and favourites tables on a real database opened before and closed after each
 * test. Rows are compared as "term:dictionary" strings, newest first. The checks cover duplicates,
 * substring search, deletion by term across dictionaries, keeping the two tables apart, and search
 * and delete text being taken as values.
 */
package com.sylavan.sozluk.db;

import static org.junit.Assert.assertEquals;

import com.sylavan.sozluk.DataSourceDbTerms;
import com.sylavan.sozluk.models.BasicTermModel;
import com.sylavan.sozluk.models.DictLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataSourceDbTest {
    DataSourceDb db;

    @Before
    public void open() {
        db = new DataSourceDb(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    static List<String> terms(List<BasicTermModel> rows) {
        return DataSourceDbTerms.of(rows);
    }

    @Test
    public void historyIsNewestFirstOncePerDictionary() {
        db.insertHistory("book", DictLang.entr);
        db.insertHistory("water", DictLang.entr);
        db.insertHistory("book", DictLang.entr);
        db.insertHistory("book", DictLang.ende);
        // Worked order: the repeated book/entr insert stays behind water, so a repeat adds no row
        // and does not move the old one; book/ende is a separate row.
        assertEquals(Arrays.asList("book:ende", "water:entr", "book:entr"), terms(db.getAllHistory()));

        db.insertHistoryListTransaction(Arrays.asList("cat", "dog"), DictLang.enfr);
        // A list insert stores its terms in list order, so the last one, dog, comes out newest.
        assertEquals(Arrays.asList("dog:enfr", "cat:enfr", "book:ende"), terms(db.getAllHistory()).subList(0, 3));
        // The search is a substring match: "o" finds dog and both books but not cat or water,
        // still newest first.
        assertEquals(Arrays.asList("dog:enfr", "book:ende", "book:entr"), terms(db.getSearchedHistory("o")));

        // Deleting by term removes the term from every dictionary, here both book rows.
        db.deleteHistoryByTerm("book");
        assertEquals(Arrays.asList("dog:enfr", "cat:enfr", "water:entr"), terms(db.getAllHistory()));
        db.deleteAllHistory();
        assertEquals(0, db.getAllHistory().size());
    }

    @Test
    public void favouritesAreKeptApartFromHistory() {
        db.insertHistory("book", DictLang.entr);
        db.insertFavorite("sea", DictLang.entr);
        db.insertFavoriteListTransaction(Arrays.asList("sun", "moon"), DictLang.entr);
        assertEquals(Arrays.asList("moon:entr", "sun:entr", "sea:entr"), terms(db.getAllFavorites()));
        assertEquals(Arrays.asList("sun:entr", "sea:entr"), terms(db.getSearchedFavorites("s")));

        db.deleteFavoriteByTerm("sun");
        assertEquals(Arrays.asList("moon:entr", "sea:entr"), terms(db.getAllFavorites()));
        db.deleteAllFavorites();
        assertEquals(0, db.getAllFavorites().size());
        assertEquals(Arrays.asList("book:entr"), terms(db.getAllHistory()));
    }

    @Test
    public void searchTextIsAValueNotSql() {
        db.insertHistory("it's", DictLang.entr);
        assertEquals(Arrays.asList("it's:entr"), terms(db.getSearchedHistory("t's")));
        // The quote-laden text is used as a plain term that matches nothing, so the single stored
        // row remains.
        db.deleteHistoryByTerm("x' OR '1'='1");
        assertEquals(1, db.getAllHistory().size());
    }
}
