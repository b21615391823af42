/*
 * Binds the main activity's mainResultModelList into RecyclerView rows and turns taps into new
 * searches or navigation. Category models show as plain headers, as a "more results" button that
 * opens MoreResultsActivity with the full-text results, as an "other dictionary" button that
 * reruns the search in another DictLang, or as flagged headers. Result models show an optional
 * type with the term and an optional example sentence pair, and a tap searches that term. Every
 * row view is registered for the context menu and tagged with its position, or -1 for categories.
 * The static getFormattedSpanned is also used by MoreResultListAdapter for its sentence text.
 */
package com.sylavan.sozluk.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sylavan.sozluk.MainActivity;
import com.sylavan.sozluk.MoreResultsActivity;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.DictLang;
import com.sylavan.sozluk.models.MainPageResultModel;
import com.sylavan.sozluk.utils.GlobalSettings;

import java.util.ArrayList;

/**
 * Adapter for toggling result pane items for all possible languages
 *
 *
 */

public class SearchResultListAdapter extends RecyclerView.Adapter<SearchResultListAdapter.MyViewHolder>{
    private LayoutInflater inflater;
    private MainActivity mainActivity;

    /**
     * The context must be a MainActivity, whose fields this adapter reads for the list, language,
     * and search terms.
     */
    public SearchResultListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mainActivity = (MainActivity) context;
    }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.main_page_result_item, parent, false);
    MyViewHolder viewHolder = new MyViewHolder(view);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, final int position) {
    // Reads the activity's list on every bind, so the activity must notify the adapter after
    // changing it.
    holder.setData(mainActivity.mainResultModelList.get(position), position);
  }

  @Override
  public int getItemCount() {
    return mainActivity.mainResultModelList.size();
  }

    /**
     * Returns "Not found" for null input. Otherwise <span> tags become <b> and the whole text is
     * wrapped in <em>, so "a <span>word</span>" becomes "<em>a <b>word</b></em>": italic text with
     * the matched word in bold.
     */
    public static Spanned getFormattedSpanned(String text){
        if(text == null)
            return Html.fromHtml("Not found");

        text = text.replace("<span>", "<b>");
        text = text.replace("</span>", "</b>");
        text = "<em>" + text + "</em>";
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }


  class MyViewHolder extends RecyclerView.ViewHolder {
    TextView titleTextView, itemTextView, sentence1, sentence2;
    ImageView flagImage;
    LinearLayout textLayout, sentenceLayout;
    View viewItem;

    /**
     * The whole row is registered for the context menu once per holder; the row tag set on each
     * bind tells which result it belongs to.
     */
    public MyViewHolder(View itemView) {
      super(itemView);
      titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
      itemTextView = (TextView) itemView.findViewById(R.id.result_item_text_view);
      flagImage = (ImageView) itemView.findViewById(R.id.title_flag_image);
      textLayout = (LinearLayout) itemView.findViewById(R.id.text_layout);
      sentenceLayout = (LinearLayout) itemView.findViewById(R.id.sentence_layout);
      sentence1 = (TextView) itemView.findViewById(R.id.sentence1);
      sentence2 = (TextView) itemView.findViewById(R.id.sentence2);
      viewItem = itemView;
        mainActivity.registerForContextMenu(viewItem);
    }
    /**
     * Everything that differs between row kinds is reset on each call, because recycled holders
     * keep whatever the previous binding set.
     */
    void setData(final MainPageResultModel resultModel, int position) {
      if(resultModel.isCategory){
            // A tag of -1 marks a category row, while result rows carry their adapter position.
            viewItem.setTag(-1);
            itemTextView.setVisibility(View.INVISIBLE);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(resultModel.term);
            sentenceLayout.setVisibility(View.GONE);

            // This empty default overrides a listener left from a previous binding; the button
            // cases below then replace it again.
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Nothing,
                }
            });

            // Category rows are told apart by their type, so type must be non-null here;
            // "more_button" and "other_lang_button" get special text, an arrow icon and a real
            // click action.
            if(resultModel.type.equals("more_button")){
                titleTextView.setText(mainActivity.getString(R.string.more_results_option));
                flagImage.setVisibility(View.VISIBLE);
                flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.right_arrow));
                viewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mainActivity.context,MoreResultsActivity.class);
                        Bundle b = new Bundle();
                        // The full-text results are copied into an ArrayList so they can travel as
                        // a Serializable. They are sent with the dictionary language name and the
                        // cleaned search term, and the activity is started for result with request
                        // code 101.
                        b.putSerializable("more_results_key",new ArrayList<>(mainActivity.fullTextResultsList));
                        intent.putExtra("more_results_key", b);
                        intent.putExtra("dict_lang_key", mainActivity.currentDictLang.name());
                        intent.putExtra("term_key", mainActivity.searchedTermClean);
                        mainActivity.startActivityForResult(intent,101);
                    }
                });
            }
            else if(resultModel.type.equals("other_lang_button")){
                String otherLang = "";
                // The model's lang is compared with DictLang names to pick a label; a value
                // matching none of the four leaves an empty label inside the formatted message.
                if (resultModel.lang.equals(DictLang.entr.name())){
                    otherLang = mainActivity.getString(R.string.en_tr_label);
                }
                else if (resultModel.lang.equals(DictLang.ende.name())){
                    otherLang = mainActivity.getString(R.string.en_de_label);
                }
                else if(resultModel.lang.equals(DictLang.enes.name())){
                    otherLang = mainActivity.getString(R.string.en_es_label);
                }
                else if(resultModel.lang.equals(DictLang.enfr.name())){
                    otherLang = mainActivity.getString(R.string.en_fr_label);
                }
                String info=String.format(mainActivity.getString(R.string.found_in_other_dictionary), otherLang);
                titleTextView.setText(info);
                flagImage.setVisibility(View.VISIBLE);
                flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.right_arrow));
                viewItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reruns the term currently being searched, in the dictionary named by
                        // this row's lang.
                        mainActivity.searchTerm(mainActivity.searchingTerm, DictLang.toDictLang(resultModel.lang));
                    }
                });
            }
            else if(resultModel.hasFlag){
                // Maps the language code to a direction icon exactly as MoreResultListAdapter
                // does, with en_to_tr as the fallback.
                flagImage.setVisibility(View.VISIBLE);

                if(resultModel.lang.equals("en")){
                    flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.tr_to_en));
                }else if(resultModel.lang.equals("de")){
                    flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.en_to_de));
                } else if(resultModel.lang.equals("es")){
                    flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.en_to_es));
                }else if(resultModel.lang.equals("fr")){
                    flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.en_to_fr));
                }else{
                    flagImage.setImageDrawable(ContextCompat.getDrawable(mainActivity.getApplicationContext(),R.drawable.en_to_tr));
                }
            }
            else{
                flagImage.setVisibility(View.INVISIBLE);
            }

      }else{
        // The tag holds the adapter position, so a context-menu lookup gets the index into the
        // result list.
        viewItem.setTag(position);
        titleTextView.setVisibility(View.INVISIBLE);
        flagImage.setVisibility(View.INVISIBLE);
        itemTextView.setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder();
        // A non-empty type is placed before the term with a space; a null or empty type shows the
        // term alone.
        if(resultModel.type != null && !resultModel.type.isEmpty()){
            builder.append(resultModel.type).append(" ");
        }
        builder.append(resultModel.term);
        itemTextView.setText(builder.toString());
        // Sentence B goes through getFormattedSpanned too, so a missing B shows "Not found" rather
        // than blank text.
        if(resultModel.firstSentencePairSentenceA != null && GlobalSettings.isSentencesEnabled){
            sentenceLayout.setVisibility(View.VISIBLE);
            sentence1.setText(getFormattedSpanned(resultModel.firstSentencePairSentenceA));
            sentence2.setText(getFormattedSpanned(resultModel.firstSentencePairSentenceB));
        }
        else {
            sentenceLayout.setVisibility(View.GONE);
        }

        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API level 29 only, a tap arriving less than 1000 ms after lastTypedMills is
                // dropped. For example, a tap 400 ms after the last keystroke starts no search.
                if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q && (System.currentTimeMillis() - mainActivity.lastTypedMills <1000 )) {
                    return;
                }
                mainActivity.searchTerm(resultModel.term);
            }
        });
      }
    }
  }
}
