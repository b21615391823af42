package com.sylavan.sozluk.services;

import java.util.List;

/**
 * Receives the suggestions for a term, or an error.
 */
public interface AutocompleteResponseInterface {
    void onSuccess(String term, List<String> suggestions);

    void onError(String message);
}
