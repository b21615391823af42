/*
 * Turns stored rows into short strings, so a test can compare the database with a plain list,
 * keeping the rows' order.
 */
package com.sylavan.sozluk;

import com.sylavan.sozluk.models.BasicTermModel;

import java.util.List;
import java.util.stream.Collectors;

/** Saved rows as "term:dictionary" strings. */
public final class DataSourceDbTerms {
    private DataSourceDbTerms() {
    }

    public static List<String> of(List<BasicTermModel> rows) {
        return rows.stream().map(row -> row.term + ":" + row.getDictLang()).collect(Collectors.toList());
    }
}
