package com.sylavan.sozluk.core;

import com.sylavan.sozluk.models.SearchRequest;
import com.sylavan.sozluk.models.ServiceResult;
import com.sylavan.sozluk.models.SuggestionRecord;
import com.sylavan.sozluk.models.TermRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json string from-to object map
 */
public class JSONManager
{

    /**
     * Creates Json string for API request
     * @param request for term lookup
     * @return json request for term lookup
     */
    public static String CreateRequestJson(SearchRequest request)
    {
        // values are quoted and escaped so that quotes in the term keep the json valid
        return "{\"Term\":" + JSONObject.quote(String.valueOf(request.GetTerm())) + ", " + "\"Code\":" + JSONObject.quote(String.valueOf(request.GetCode())) + "}";
    }

    /**
     * Parses Json string result for term lookup
     * @param jsonStr Json string result for term search
     * @return results and suggestion of term search
     */
    public static ServiceResult ParseResult(String jsonStr)
    {
        // Any missing key, wrong type or failed cast below lands in the catch, so callers get
        // either a fully parsed result or an empty one, never a partial one.
        try
        {
          ServiceResult result = new ServiceResult();

          JSONTokener tokenizr = new JSONTokener(jsonStr);
          // The cast throws if the top-level value is not an object, for example an array.
          JSONObject root = (JSONObject) tokenizr.nextValue();

          result.ExceptionMessage = root.getString("ExceptionMessage");
          result.IsSuccessful = root.getBoolean("IsSuccessful");


          JSONObject mobileResultObject = root.getJSONObject("MobileResult");

          result.MobileResult.IsFound = mobileResultObject.getInt("IsFound");
          // The JSON key is spelled "IsTRToEN", which differs from the field name.
          result.MobileResult.IsTRtoEN = mobileResultObject.getInt("IsTRToEN");

          // isNull is true for both a missing key and a JSON null, so Results and Suggestions are
          // optional, unlike Term and VoiceURLs.
          if(!mobileResultObject.isNull("Results"))
          {
            JSONArray resultArray = mobileResultObject.getJSONArray("Results");
            if(resultArray != null)
            {
              for (int a = 0; a < resultArray.length(); a++)
              {
                TermRecord termRecord = new TermRecord();
                // A results element that is not an object throws and discards the whole response.
                JSONObject item = (JSONObject) resultArray.get(a);

                termRecord.CategoryEN = item.getString("CategoryEN");
                termRecord.CategoryTR = item.getString("CategoryTR");

                termRecord.Term = item.getString("Term");

                termRecord.TypeEN = item.getString("TypeEN");
                termRecord.TypeTR = item.getString("TypeTR");

                result.MobileResult.Results.add(termRecord);
              }
            }
          }

          if(!mobileResultObject.isNull("Suggestions"))
          {
            JSONArray suggestions = mobileResultObject.getJSONArray("Suggestions");
            if(suggestions != null)
            {
              for (int a = 0; a < suggestions.length(); a++)
              {
                // A suggestion that is not a string throws and discards the whole response.
                String item = (String) suggestions.get(a);

                SuggestionRecord suggestionRecord = new SuggestionRecord(item);
                result.MobileResult.Suggestions.add(suggestionRecord);
              }
            }
          }

          result.MobileResult.Term = mobileResultObject.getString("Term");

          // VoiceURLs is required; if it is missing or null, getJSONArray throws and the whole
          // result is discarded.
          JSONArray voiceUrls = mobileResultObject.getJSONArray("VoiceURLs");
          if(voiceUrls != null)
          {
            for (int a = 0; a < voiceUrls.length(); a++)
            {
              String voiceUrl = (String) voiceUrls.get(a);
              result.MobileResult.VoiceURLs.add(voiceUrl);
            }
          }
          return result;
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          // The failure result is a freshly constructed ServiceResult, the same as one for which
          // nothing was parsed.
          return new ServiceResult();
        }
    }

    /**
     * Parses result Json string for auto complete search
     * @param jsonStr Json string result for auto complete search
     * @return Auto complete match results
     */
    public static ArrayList<String> ParseAutoCompleteResults(String jsonStr)
    {
        ArrayList<String> result = new ArrayList<>();
        try
        {
          // The response must be a top-level JSON array of terms.
          JSONArray root = new JSONArray(jsonStr);
          for(int a = 0; a< root.length(); a++)
          {
            String str = root.getString(a);
            result.add(str);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          // On a parse error any items already added are dropped and an empty list is returned.
          return new ArrayList<>();
        }

        return result;
    }
}
