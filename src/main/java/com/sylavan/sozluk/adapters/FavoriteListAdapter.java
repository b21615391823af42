/*
 * The same rows as HistoryListAdapter, over FavoriteActivity's list.
 */
package com.sylavan.sozluk.adapters;

import android.content.Context;

import com.sylavan.sozluk.FavoriteActivity;
import com.sylavan.sozluk.models.BasicTermModel;
import com.sylavan.sozluk.models.DictLang;

import java.util.List;

public class FavoriteListAdapter extends HistoryListAdapter {

    public FavoriteListAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<BasicTermModel> getTerms() {
        return ((FavoriteActivity) activity).basicTermModelList;
    }

    @Override
    protected void pick(String term, int reverseIndex, DictLang dictLang) {
        ((FavoriteActivity) activity).searchBySettingResult(term, reverseIndex, dictLang);
    }
}
