/*
 * The autocomplete API as Retrofit calls it: the words of a dictionary that begin with a term.
 */
package com.sylavan.sozluk.services;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface AutocompleteServiceInterface {
    @GET("autocomplete/{lang}/{term}")
    Call<List<String>> search(@Path("term") String term, @Path("lang") String lang);
}
