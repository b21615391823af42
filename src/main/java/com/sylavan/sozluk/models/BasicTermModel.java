/*
 * A saved term, from history or favourites, with the dictionary it was searched in.
 */
package com.sylavan.sozluk.models;

public class BasicTermModel {
    public String term;
    private final DictLang dictLang;

    public BasicTermModel(String term, DictLang dictLang) {
        this.term = term;
        this.dictLang = dictLang;
    }

    public DictLang getDictLang() {
        return dictLang;
    }
}
