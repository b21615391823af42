/*
 * Binds the activity's moreResultModelList into RecyclerView rows, each either a category header
 * or a source/result term pair. The adapter keeps no copy of the list: item count and every bind
 * read the activity's field directly, so the activity must notify the adapter after changing it.
 * Each holder registers its source and result frames for the activity's context menu and tags them
 * so a menu can identify the side and row. Clicking either frame starts a new search with that
 * side's term through searchBySettingResult.
 */
package com.sylavan.sozluk.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sylavan.sozluk.MoreResultsActivity;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.MainPageResultModel;
import com.sylavan.sozluk.utils.GlobalSettings;

/**
 * Adapter for toggling result pane items for extending
 * 
 *
 */

public class MoreResultListAdapter extends RecyclerView.Adapter<MoreResultListAdapter.MyViewHolder>{
    private LayoutInflater inflater;
    private MoreResultsActivity moreActivity;

    /**
     * The cast requires the adapter to be built with a MoreResultsActivity; any other Context
     * throws ClassCastException here.
     */
    public MoreResultListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        moreActivity = (MoreResultsActivity) context;
    }


    @Override
  public MoreResultListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.more_page_result_item, parent, false);
    MyViewHolder viewHolder = new MyViewHolder(view);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, final int position) {
    // The position is passed through so that non-category rows can record it in their frame tags.
    holder.setData(moreActivity.moreResultModelList.get(position), position);
  }

  @Override
  public int getItemCount() {
    return moreActivity.moreResultModelList.size();
  }


  /**
   * Holds every view of one row; both the category and result layouts exist in each row, and
   * setData hides whichever one is not used.
   */
  class MyViewHolder extends RecyclerView.ViewHolder {
    TextView titleTextView, sourceTextView, itemTextView, sentence1, sentence2;
    ImageView flagImage;
    FrameLayout sourceFrame, resultFrame;
    LinearLayout mainLayout, categoryLayout, sentenceLayout;
    View viewItem;

    public MyViewHolder(View itemView) {
      super(itemView);
      titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
      sourceTextView = (TextView) itemView.findViewById(R.id.source_item_text_view);
      itemTextView = (TextView) itemView.findViewById(R.id.result_item_text_view);
      flagImage = (ImageView) itemView.findViewById(R.id.title_flag_image);
      sourceFrame = (FrameLayout) itemView.findViewById(R.id.source_frame);
      resultFrame = (FrameLayout) itemView.findViewById(R.id.result_frame);
      mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout_item);
      categoryLayout = (LinearLayout) itemView.findViewById(R.id.category_layout_item);
      sentenceLayout = (LinearLayout) itemView.findViewById(R.id.sentence_layout);
      sentence1 = (TextView) itemView.findViewById(R.id.sentence1);
      sentence2 = (TextView) itemView.findViewById(R.id.sentence2);
      viewItem = itemView;
      // Registration happens once per holder, not per bind, because the frames stay the same while
      // their tags change with each binding.
      moreActivity.registerForContextMenu(sourceFrame);
      moreActivity.registerForContextMenu(resultFrame);
    }

    /**
     * Every visibility, tag and listener is set again on each call, because a recycled holder may
     * still hold the other row kind's state.
     */
    void setData(final MainPageResultModel resultModel, int position) {
      if(resultModel.isCategory){
        // A pair of (-1, -1) marks category frames as not belonging to any result, unlike the
        // (side, position) tags on result rows.
        sourceFrame.setTag(Pair.create(-1, -1));
        resultFrame.setTag(Pair.create(-1, -1));
        mainLayout.setVisibility(View.GONE);
        categoryLayout.setVisibility(View.VISIBLE);
        sentenceLayout.setVisibility(View.GONE);
        titleTextView.setText(resultModel.term);

        // An empty listener replaces any search listener left on a recycled row view, so tapping a
        // header does nothing.
        viewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Nothing,
            }
        });

        if(resultModel.hasFlag){

            flagImage.setVisibility(View.VISIBLE);

            // The language code chooses the direction icon: "en" gets tr_to_en, "de", "es" and
            // "fr" get en_to_ those, and any other code falls back to en_to_tr.
            if(resultModel.lang.equals("en")){
                flagImage.setImageDrawable(ContextCompat.getDrawable(moreActivity.getApplicationContext(),R.drawable.tr_to_en));
            }else if(resultModel.lang.equals("de")){
                flagImage.setImageDrawable(ContextCompat.getDrawable(moreActivity.getApplicationContext(),R.drawable.en_to_de));
            } else if(resultModel.lang.equals("es")){
                flagImage.setImageDrawable(ContextCompat.getDrawable(moreActivity.getApplicationContext(),R.drawable.en_to_es));
            }else if(resultModel.lang.equals("fr")){
                flagImage.setImageDrawable(ContextCompat.getDrawable(moreActivity.getApplicationContext(),R.drawable.en_to_fr));
            }else{
                flagImage.setImageDrawable(ContextCompat.getDrawable(moreActivity.getApplicationContext(),R.drawable.en_to_tr));
            }
        }
        else{
            // INVISIBLE rather than GONE keeps the icon's space, so header text stays aligned
            // whether or not a flag is shown.
            flagImage.setVisibility(View.INVISIBLE);
        }
      }else{
        // The first element marks the side (0 source, 1 result) and the second the adapter
        // position; for example, the result frame at row 4 gets (1, 4).
        sourceFrame.setTag(Pair.create(0, position));
        resultFrame.setTag(Pair.create(1, position));

        categoryLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        // An optional type prefix is joined to the source term with a space, so type "noun" and
        // term "book" show as "noun book"; a null or empty type shows only the term.
        StringBuilder builder = new StringBuilder();
        if(resultModel.type != null && !resultModel.type.isEmpty()){
            builder.append(resultModel.type).append(" ");
        }
        builder.append(resultModel.sourceTerm);
        sourceTextView.setText(builder.toString());
        itemTextView.setText(resultModel.term);
        // Sentences appear only when sentence A exists and the global setting is on. A null
        // sentence B is still shown, as the "Not found" text from getFormattedSpanned.
        if(resultModel.firstSentencePairSentenceA != null && GlobalSettings.isSentencesEnabled){
            sentenceLayout.setVisibility(View.VISIBLE);
            sentence1.setText(SearchResultListAdapter.getFormattedSpanned(resultModel.firstSentencePairSentenceA));
            sentence2.setText(SearchResultListAdapter.getFormattedSpanned(resultModel.firstSentencePairSentenceB));
        }
        else {
            sentenceLayout.setVisibility(View.GONE);
        }
        // Each frame searches its own side's term: the source frame uses sourceTerm and the result
        // frame uses term.
        sourceFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreActivity.searchBySettingResult(resultModel.sourceTerm);
            }
        });

        resultFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreActivity.searchBySettingResult(resultModel.term);
            }
        });
    }
}
}
}
