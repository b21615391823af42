/*
 * Term entry whose term, category and type labels are public fields, all set to empty strings at
 * construction so the getters return non-null text unless a caller assigns null. The IResultNode
 * getters return the fields as they stand, so it is handled through the same interface as
 * SuggestionRecord.
 */
package com.sylavan.sozluk.models;

public class TermRecord implements IResultNode {
	public String CategoryEN;
	public String CategoryTR;
	public String Term;
	public String TypeEN;
	public String TypeTR;

	public TermRecord() {
		CategoryEN = "";
		CategoryTR = "";
		Term = "";
		TypeEN = "";
		TypeTR = "";
	}
	
    @Override
    public String GetTerm() {
        return this.Term;
    }

    @Override
    public String GetCategoryEN() {
        return this.CategoryEN;
    }

    @Override
    public String GetCategoryTR() {
        return this.CategoryTR;
    }

    @Override
    public String GetTypeEN() {
        return this.TypeEN;
    }

    @Override
    public String GetTypeTR() {
        return this.TypeTR;
    }	
}
