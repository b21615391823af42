/*
 * Pairs a search term with a token derived from it. GetCode recomputes and stores the token
 * through Security on every call, returning null for a null term; SetTerm resets the stored code.
 */
package com.sylavan.sozluk.models;

import com.sylavan.sozluk.service.Security;

public class SearchRequest {
	public String term;
	public String code;
	
	public SearchRequest(String term) {
		this.term = term;
		this.code = null;
	}
	
	public String GetCode() {
		if(this.term == null)
			return null;
		
		this.code = Security.GetInstance().CreateToken(this.term);
		return this.code;
	}
	
	public String GetTerm() {
		return this.term;
	}
	
	public void SetTerm(String term) {
		this.term = term;
		this.code = null;
	}
}
