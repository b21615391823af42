package com.sylavan.sozluk.services;

import com.sylavan.sozluk.models.MainPageResultModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives a search's rows, or an error with the channel (route) it came from.
 */
public interface DictionaryResponseInterface {
    void onSuccess(String searchedTerm, List<MainPageResultModel> mainResultList, ArrayList<MainPageResultModel> fullResultList,
                   Map<String, String> voiceMap, int fetchType);

    void onError(String message, int searchChannel);
}
