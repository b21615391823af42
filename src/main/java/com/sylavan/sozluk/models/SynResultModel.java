/*
 * The synonym service's answer, as Gson reads it: synonym rows grouped by type and meaning
 * order, or suggestions for a term it doesn't know.
 */
package com.sylavan.sozluk.models;

import java.util.List;

public class SynResultModel {
    public String searchedTerm;
    public List<SynonymTerm> results;
    public List<SynonymSuggestion> suggestions;

    public static class SynonymTerm {
        public String term;
        public String synTerm;
        public String type;
        public int orderA;
    }

    public static class SynonymSuggestion {
        public String term;
    }
}
