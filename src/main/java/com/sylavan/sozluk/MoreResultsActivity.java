/*
 * Lists the full-text results of a search (extra more_results_key); tapping either side of a row
 * hands that term back to the main screen to be searched in the same dictionary.
 */
package com.sylavan.sozluk;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylavan.sozluk.adapters.MoreResultListAdapter;
import com.sylavan.sozluk.models.MainPageResultModel;

import java.util.ArrayList;
import java.util.List;

public class MoreResultsActivity extends CustomAppCompatActivity {

    public List<MainPageResultModel> moreResultModelList = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ENABLE_DARK_MODE_OPTION", false)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_results);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getIntent().getStringExtra("term_key"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle bundle = getIntent().getBundleExtra("more_results_key");
        if (bundle != null) {
            moreResultModelList = (List<MainPageResultModel>) bundle.getSerializable("more_results_key");
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MoreResultListAdapter(this));
    }

    public void searchBySettingResult(String term) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("term_key", term);
        resultIntent.putExtra("dict_lang_key", getIntent().getStringExtra("dict_lang_key"));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
