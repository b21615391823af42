/*
 * Suggestion entry exposing only its term through IResultNode. Its category and type labels are
 * fixed English and Turkish constants, so every suggestion reports the same grouping whatever its
 * term.
 */
package com.sylavan.sozluk.models;

public class SuggestionRecord implements IResultNode {
	public final String term;
	
	public SuggestionRecord(String term) {
		this.term = term;
	}
	
	@Override
	public String GetTerm() {
        return this.term;
    }

    @Override
    public String GetCategoryEN() {
        return "Suggestions";
    }

    @Override
    public String GetCategoryTR() {
        return "Öneriler";
    }

    @Override
    public String GetTypeEN() {
        return "Types";
    }

    @Override
    public String GetTypeTR() {
        return "Türler";
    }
}
