/*
 * Feedback submission whose Client is fixed to "Android" at construction.
 */
package com.sylavan.sozluk.models;

public class FeedbackMessage {
	public final String Client;
	public String Email;
	public String Message;
	public String NameSurname;
	
	public FeedbackMessage() {
		Client = "Android";
	}
}
