/*
 * The dictionaries a search can run in: English with Turkish, German, Spanish or French, and
 * English synonyms.
 */
package com.sylavan.sozluk.models;

public enum DictLang {
    entr, ende, enes, enfr, syn;

    /**
     * An unknown or missing name falls back to entr.
     */
    public static DictLang toDictLang(String name) {
        for (DictLang dictLang : values()) {
            if (dictLang.name().equals(name)) {
                return dictLang;
            }
        }
        return entr;
    }
}
