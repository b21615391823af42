/*
 * Holds a listening language and the URL of the audio for it; the no-argument constructor leaves
 * both fields null until they are assigned.
 */
package com.sylavan.sozluk.models;

import com.sylavan.sozluk.core.Constants;

public class SpeechInfo {
	public Constants.ListenLanguage speechLanguage;
	public String speechUrl;
	
	public SpeechInfo() {
	}

	public SpeechInfo(Constants.ListenLanguage speechLanguage, String speechUrl) {
		this.speechLanguage = speechLanguage;
		this.speechUrl = speechUrl;
	}

	public Constants.ListenLanguage getSpeechLanguage() {
		return speechLanguage;
	}

	public String getSpeechUrl() {
		return speechUrl;
	}
}
