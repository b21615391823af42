/*
 * One search response: matched terms, suggestions and voice URLs, each list created empty so
 * callers can iterate without null checks; Term starts empty.
 */
package com.sylavan.sozluk.models;

import java.util.ArrayList;

public class MobileResult {
	public final ArrayList<TermRecord> Results;
	public final ArrayList<SuggestionRecord> Suggestions;
	public final ArrayList<String> VoiceURLs;
	public int IsTRtoEN;
	public int IsFound;
	public String Term;

	public MobileResult() {
		Results = new ArrayList<TermRecord>();
		Suggestions = new ArrayList<SuggestionRecord>();
		VoiceURLs = new ArrayList<String>();
		Term = "";
	}
}
