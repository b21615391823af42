/*
 * Binds HistoryActivity's basicTermModelList into rows showing each term and its dictionary. The
 * adapter keeps no copy, so the activity notifies it after changing the list. Each row is tagged
 * with its position for the activity's long-press menu, and a tap hands the term back with its
 * position counted from the end of the list.
 */
package com.sylavan.sozluk.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylavan.sozluk.HistoryActivity;
import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.BasicTermModel;
import com.sylavan.sozluk.models.DictLang;

import java.util.List;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    protected final Activity activity;

    public HistoryListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        activity = (Activity) context;
    }

    protected List<BasicTermModel> getTerms() {
        return ((HistoryActivity) activity).basicTermModelList;
    }

    protected void pick(String term, int reverseIndex, DictLang dictLang) {
        ((HistoryActivity) activity).searchBySettingResult(term, reverseIndex, dictLang);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.term_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final BasicTermModel basicTermModel = getTerms().get(position);
        holder.termTextView.setText(basicTermModel.term);
        holder.dictLangTextView.setText(basicTermModel.getDictLang().name());
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pick(basicTermModel.term, getTerms().size() - holder.getAdapterPosition(), basicTermModel.getDictLang());
            }
        });
    }

    @Override
    public int getItemCount() {
        List<BasicTermModel> terms = getTerms();
        return terms == null ? 0 : terms.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView termTextView;
        final TextView dictLangTextView;

        ViewHolder(View itemView) {
            super(itemView);
            termTextView = itemView.findViewById(R.id.term_text_view);
            dictLangTextView = itemView.findViewById(R.id.dict_lang_text_view);
            activity.registerForContextMenu(itemView);
        }
    }
}
