/*
 * One row of a result list: a category header or button (isCategory), or a term with its type,
 * the term it translates (sourceTerm) and an example sentence pair.
 */
package com.sylavan.sozluk.models;

import java.io.Serializable;

public class MainPageResultModel implements Serializable {
    public boolean isCategory;
    public boolean hasFlag;
    public String lang;
    public String term;
    public String type;
    public String sourceTerm;
    public String firstSentencePairSentenceA;
    public String firstSentencePairSentenceB;

    public MainPageResultModel(boolean isCategory, boolean hasFlag, String lang, String term, String type,
                               String firstSentencePairSentenceA, String firstSentencePairSentenceB) {
        this(isCategory, hasFlag, lang, term, type, null, firstSentencePairSentenceA, firstSentencePairSentenceB);
    }

    public MainPageResultModel(boolean isCategory, boolean hasFlag, String lang, String term, String type, String sourceTerm,
                               String firstSentencePairSentenceA, String firstSentencePairSentenceB) {
        this.isCategory = isCategory;
        this.hasFlag = hasFlag;
        this.lang = lang;
        this.term = term;
        this.type = type;
        this.sourceTerm = sourceTerm;
        this.firstSentencePairSentenceA = firstSentencePairSentenceA;
        this.firstSentencePairSentenceB = firstSentencePairSentenceB;
    }
}
