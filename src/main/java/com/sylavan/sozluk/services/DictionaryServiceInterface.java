/*
 * The dictionary API as Retrofit calls it; search uses the same path getSearchUrl builds.
 */
package com.sylavan.sozluk.services;

import com.sylavan.sozluk.models.DictServiceResultModel;
import com.sylavan.sozluk.models.SynResultModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface DictionaryServiceInterface {
    @GET("v1/dictionary/{lang}/{term}")
    Call<DictServiceResultModel> search(@Path("term") String term, @Path("lang") String lang);

    @GET("v1/synonym/{term}")
    Call<SynResultModel> synonym(@Path("term") String term);
}
