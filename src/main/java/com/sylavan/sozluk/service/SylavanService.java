/*
 * Sends dictionary requests over HTTP through one shared asynchronous client. Search and Feedback
 * build JSON bodies by hand and post them to a named operation under the service URL; AutoComplete
 * sends a GET with the term as a query parameter. Search bodies carry the term and its Security
 * token, and each response goes to the handler the caller passes. Every request method adds JSON
 * content and accept headers to the shared client before sending.
 */
package com.sylavan.sozluk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

public class SylavanService {
	private static final String SERVICE_URL = "http://ws.dictionary.example/SearchServiceV4.svc/%s";
	private static final String AUTO_COMPLETE_URL = "http://ac.dictionary.example";
 
	/**
	 * One client serves all calls, so headers added to it stay in place for every later request.
	 */
	public static final AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	public static boolean IsOnline(Context c) {
	    ConnectivityManager connMgr = (ConnectivityManager) c.
	    											getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
	    
	    return (netInfo != null && netInfo.isConnected());
	}
	
	public static void Search(Context c, String term,
			AsyncHttpResponseHandler responseHandler) {
		StringEntity se = new StringEntity( SylavanService.buildSearchJson(term), "UTF-8");
		SylavanService.postToService(c, "Search", se, null, responseHandler);
	}

	public static void Feedback(Context c, String nameSurname, String email,
			String message, AsyncHttpResponseHandler responseHandler) {		
		// The client name is always "Android", matching FeedbackMessage.
		StringEntity se = new StringEntity( SylavanService.buildFeedbackJson("Android", email, message, nameSurname), "UTF-8");
	
		Log.d("Ello", buildFeedbackJson("Android", email, message, nameSurname));
		
		SylavanService.postToService(c, "SaveFeedbackMessage", se, null,
				(responseHandler == null) ? new JsonHttpResponseHandler()
						: responseHandler);
	}

	public static void AutoComplete(String term,
			AsyncHttpResponseHandler responseHandler) {
		
		SylavanService.getAutoComplete(term, null, responseHandler);
	}
	
	// Escapes a value for use inside a JSON string literal; null stays null.
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		// quote wraps the escaped text in double quotes, which are cut off here; for example a"b
		// becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * A null field comes back from escapeJson as null, which StringBuilder writes as the text null
	 * inside the quotes.
	 */
	public static String buildFeedbackJson(String client, String email, String message, String nameSurname) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"Client\":\"").append(escapeJson(client)).append("\",");
		sb.append(" \"Email\":\"").append(escapeJson(email)).append("\",");
		sb.append(" \"Message\":\"").append(escapeJson(message)).append("\",");
		sb.append(" \"NameSurname\":\"").append(escapeJson(nameSurname)).append("\"");
		sb.append("}");
		
		return sb.toString();
	}
	
	public static String buildSearchJson(String term) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// The token is hex digits only, so it is appended without escaping; a null term gives a
		// null token, written as the text null.
		String code = SylavanService.createToken(term);
		sb.append("\"Term\":\"").append(escapeJson(term)).append("\",");
		sb.append(" \"Code\":\"").append(code).append("\"");
		sb.append("}");
		
		return sb.toString();
	}
	
	public static String createToken(String term) {
		if(term == null)
			return null;
		return Security.GetInstance().CreateToken(term);
	}
	
	public static String buildServiceUrl(String serviceName) {
		// Fills the %s at the end of SERVICE_URL with the operation name, so "Search" becomes the
		// last path segment.
		return String.format(SylavanService.SERVICE_URL, serviceName);
	}
	
	public static String getAutoCompleteUrl(String term) {
		// Uri.encode percent-encodes the term, so "a b" is sent as t=a%20b.
		return String.format("%s?t=%s", SylavanService.AUTO_COMPLETE_URL, Uri.encode(term));
	}

	public static void get(String serviceName, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		
		 SylavanService.client.addHeader("Content-Type", "application/json");
		 SylavanService.client.addHeader("Accept", "application/json");
		client.get(SylavanService.buildServiceUrl(serviceName), params,
				responseHandler);
	}
	
	public static void getAutoComplete(String term, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		
		 SylavanService.client.addHeader("Content-Type", "application/json");
		 SylavanService.client.addHeader("Accept", "application/json");
		client.get(SylavanService.getAutoCompleteUrl(term), params,
				responseHandler);
	}

	public static void postToService(Context c, String serviceName,
			HttpEntity se, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		
		 SylavanService.client.addHeader("Content-Type", "application/json");
		 SylavanService.client.addHeader("Accept", "application/json");
		// The content type is passed to post as well as set as a header, so the JSON body is
		// labeled even without the header.
		client.post(c, SylavanService.buildServiceUrl(serviceName), se, "application/json",
				responseHandler);
	}
}
