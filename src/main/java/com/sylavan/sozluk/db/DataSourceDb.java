/*
 * The history and favourites tables: each saved term with the dictionary it belongs to and the
 * time it was saved. Lists come back newest first, so a position counted from the end of a list
 * stays on the same row when new terms are saved. A term is saved once per dictionary. open must
 * run before any other call, and close ends the connection.
 */
package com.sylavan.sozluk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylavan.sozluk.models.BasicTermModel;
import com.sylavan.sozluk.models.DictLang;

import java.util.ArrayList;
import java.util.List;

public class DataSourceDb {
    private static final String HISTORY = "history";
    private static final String FAVORITES = "favorites";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public DataSourceDb(Context context) {
        helper = new SQLiteOpenHelper(context, "sozluk.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[]{HISTORY, FAVORITES}) {
                    db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, term TEXT NOT NULL, "
                            + "dict_lang TEXT NOT NULL, saved_at INTEGER NOT NULL, UNIQUE (term, dict_lang))");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public void insertHistory(String term, DictLang dictLang) {
        insert(HISTORY, term, dictLang);
    }

    public List<BasicTermModel> getAllHistory() {
        return query(HISTORY, null, null);
    }

    public List<BasicTermModel> getSearchedHistory(String text) {
        return query(HISTORY, "term LIKE ?", "%" + text + "%");
    }

    public void deleteAllHistory() {
        database.delete(HISTORY, null, null);
    }

    public void deleteHistoryByTerm(String term) {
        database.delete(HISTORY, "term = ?", new String[]{term});
    }

    public void insertHistoryListTransaction(List<String> terms, DictLang dictLang) {
        insertAll(HISTORY, terms, dictLang);
    }

    public void insertFavorite(String term, DictLang dictLang) {
        insert(FAVORITES, term, dictLang);
    }

    public List<BasicTermModel> getAllFavorites() {
        return query(FAVORITES, null, null);
    }

    public List<BasicTermModel> getSearchedFavorites(String text) {
        return query(FAVORITES, "term LIKE ?", "%" + text + "%");
    }

    public void deleteAllFavorites() {
        database.delete(FAVORITES, null, null);
    }

    public void deleteFavoriteByTerm(String term) {
        database.delete(FAVORITES, "term = ?", new String[]{term});
    }

    public void insertFavoriteListTransaction(List<String> terms, DictLang dictLang) {
        insertAll(FAVORITES, terms, dictLang);
    }

    private void insert(String table, String term, DictLang dictLang) {
        ContentValues values = new ContentValues();
        values.put("term", term);
        values.put("dict_lang", dictLang.name());
        values.put("saved_at", System.currentTimeMillis());
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void insertAll(String table, List<String> terms, DictLang dictLang) {
        database.beginTransaction();
        try {
            for (String term : terms) {
                insert(table, term, dictLang);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private List<BasicTermModel> query(String table, String selection, String argument) {
        List<BasicTermModel> terms = new ArrayList<>();
        String[] arguments = argument == null ? null : new String[]{argument};
        try (Cursor cursor = database.query(table, new String[]{"term", "dict_lang"}, selection, arguments,
                null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                terms.add(new BasicTermModel(cursor.getString(0), DictLang.toDictLang(cursor.getString(1))));
            }
        }
        return terms;
    }
}
