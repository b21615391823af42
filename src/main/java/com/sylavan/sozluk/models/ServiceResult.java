/*
 * Outcome of a service call: success flag, error text starting empty, and a prebuilt result.
 */
package com.sylavan.sozluk.models;

public class ServiceResult {
	public String ExceptionMessage;
	public boolean IsSuccessful;
	public final MobileResult MobileResult;

	public ServiceResult() {
		ExceptionMessage = "";
		MobileResult = new MobileResult();
	}
}
