/*
 * The dictionary service's answer to a search, as Gson reads it: translation rows in each
 * direction, full-text rows, suggestions for a term it doesn't know, the other dictionaries that
 * hold the term and the voices that pronounce it.
 */
package com.sylavan.sozluk.models;

import java.util.List;

public class DictServiceResultModel {
    public String searchedTerm;
    public boolean isFound;
    public Availability availability;
    public List<TermResult> enToTrResults;
    public List<TermResult> trToEnResults;
    public List<TermResult> enToTrFullTextResults;
    public List<TermResult> trToEnFullTextResults;
    public List<String> suggestions;
    public List<VoiceResult> voices;

    public static class Availability {
        public boolean entr;
        public boolean ende;
        public boolean enes;
        public boolean enfr;
    }

    public static class TermResult {
        public String enResult;
        public String trResult;
        public String categoryEn;
        public String categoryTr;
        public String termTypeEn;
        public String termTypeTr;
        public String firstSentencePairSentenceA;
        public String firstSentencePairSentenceB;
    }

    public static class VoiceResult {
        public String accent;
        public String url;
    }
}
