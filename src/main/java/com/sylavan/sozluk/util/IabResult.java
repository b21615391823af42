/*
 * Outcome of a billing call: a response code where 0 alone means success, and a message built from
 * IabHelper's description of that code.
 */
package com.sylavan.sozluk.util;

public class IabResult {
	public String message;
	public int response;

	public IabResult(int response, String message) {
		this.response = response;
		// A null or blank message uses the description alone; otherwise, for example, "Purchase
		// failed" becomes "Purchase failed (response: " plus the description plus ")".
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: "
					+ IabHelper.getResponseDesc(response) + ")";
		}
	}

	public String getMessage() {
		return this.message;
	}

	public int getResponse() {
		return this.response;
	}

	public boolean isFailure() {
		return !this.isSuccess();
	}

	public boolean isSuccess() {
		return this.response == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + this.getMessage();
	}
}
