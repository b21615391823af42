/*
 * Supplies rows for an Android list widget from dictionary results and suggestions, inserting a
 * header row before each run of entries that share a category. The constructor reads the interface
 * language once from the activity's locale and uses it both when building headers and when drawing
 * rows, so only 'tr' and 'en' get headers or type prefixes. Headers are plain TermRecord objects
 * whose category field holds 'Kategori' or 'Category' and whose Term holds the category name.
 * Header rows are drawn as a coloured, enlarged title, with an arrow icon for their direction when
 * the same category also appears in the other direction.
 */
package com.sylavan.sozluk.core;

import android.annotation.SuppressLint;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylavan.sozluk.R;
import com.sylavan.sozluk.models.IResultNode;
import com.sylavan.sozluk.models.SuggestionRecord;
import com.sylavan.sozluk.models.TermRecord;

import java.util.ArrayList;

public class ResultsListAdapter extends BaseAdapter
{
    /**
     * Holds the list with headers already inserted, so positions passed to getItem and getView
     * count header rows too.
     */
    public final ArrayList<? extends IResultNode> results;
    public final AppCompatActivity activity;
    public final String language;

    public ResultsListAdapter(AppCompatActivity activityRef, ArrayList<? extends IResultNode> resultsRef)
    {
        this.activity = activityRef;
        // Must be assigned before the next line, because insertCategoryHeaders compares against
        // this language.
        this.language = this.activity.getResources().getConfiguration().locale.getLanguage();
        this.results = this.insertCategoryHeaders(resultsRef);
    }


    /**
     *
     * @param resultsRef list of term records
     * @return list of term records with category tag headers added
     */
    public final ArrayList<IResultNode> insertCategoryHeaders(ArrayList<? extends IResultNode> resultsRef){
        ArrayList<IResultNode> results = new ArrayList<>();
        // Starts empty, so the first record gets a header unless its own category is the empty
        // string.
        String categoryName = "";
        for (int i = 0; i < resultsRef.size(); i++)
        {
            // A header is added only when the category differs from the previous record's, so
            // input must be grouped by category. For example, categories A, A, B, A give header A,
            // two records, header B, one record, header A, one record. Languages other than tr and
            // en get no headers.
            if(language.equals("tr") && !categoryName.equals(resultsRef.get(i).GetCategoryTR()))
            {
                TermRecord header = new TermRecord();
                header.Term = resultsRef.get(i).GetCategoryTR();
                // Only the current language's category field carries the marker; getView and
                // hasCategoryTerm look for it to tell headers from entries.
                header.CategoryTR = "Kategori";
                results.add(header);
                categoryName = resultsRef.get(i).GetCategoryTR();
            }
            else if(language.equals("en") && !categoryName.equals(resultsRef.get(i).GetCategoryEN()))
            {
                TermRecord header = new TermRecord();
                header.Term = resultsRef.get(i).GetCategoryEN();
                header.CategoryEN = "Category";
                results.add(header);
                categoryName = resultsRef.get(i).GetCategoryEN();
            }
            results.add(resultsRef.get(i));
        }
        return results;
    }

    /**
     *
     * @param categoryEntry category name
     * @return true if term has matching entries for both directions (en->tr) and (tr->en)
     */
    public final Boolean matchesBothDirections(String categoryEntry){
        // Building both variants makes the answer independent of the direction named in the input:
        // 'Noun (en->tr)' checks for 'Noun (tr->en)' and for itself.
        String categoryEntry1 = categoryEntry.replaceAll("\\(en->tr\\)","\\(tr->en\\)");
        String categoryEntry2 = categoryEntry.replaceAll("\\(tr->en\\)","\\(en->tr\\)");
        return hasCategoryTerm(categoryEntry1) && hasCategoryTerm(categoryEntry2);
    }

    /**
     *
     * @param term category name
     * @return true if list has a category tag for a term
     */
    public final Boolean hasCategoryTerm(String term){
        Boolean result = false;
        for (int i = 0; i < this.results.size(); i++)
        {
            // Either marker counts here, whatever the current language. Because the check uses
            // contains, a name found inside a longer header title also matches.
            if(this.results.get(i).GetCategoryTR().equals("Kategori") || this.results.get(i).GetCategoryEN().equals("Category"))
                result |= this.results.get(i).GetTerm().contains(term);
        }
        return result;
    }

    @Override
    public int getCount()
    {
        return this.results.size();
    }

    @Override
    public IResultNode getItem(int i)
    {
        return this.results.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder mViewHolder;

        // With no recycled row, a new one is inflated and its label is kept in a ViewHolder tag,
        // so reused rows skip the lookup.
        if(view == null){
            LayoutInflater inflater = activity.getLayoutInflater();
            mViewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.results_row_template, null , true);
            mViewHolder.label = view.findViewById(R.id.resultTermNodeTextView);
            view.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) view.getTag();
        }

        // Clears any arrow a recycled header row left behind before this row is filled.
        mViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0 , 0, 0);
        IResultNode item = this.getItem(i);

        if (item instanceof TermRecord)
        {
            TermRecord node = (TermRecord) item;
            if((language.equals("tr") && node.GetCategoryTR().equals("Kategori")) || (language.equals("en") && node.GetCategoryEN().equals("Category")))
            {
                Boolean directionTo_tr = node.GetTerm().contains("(en->tr)");
                Boolean directionTo_en = node.GetTerm().contains("(tr->en)");

                // Direction markers become tabs in the displayed title; the direction flags above
                // were read from the raw term first. Each header drawn calls
                // matchesBothDirections, which scans every row.
                String categoryTitle = node.GetTerm().replaceAll("\\(en->tr\\)","\t").replaceAll("\\(tr->en\\)","\t");
                Boolean hasMatchingEntries = this.matchesBothDirections(node.GetTerm());

                SpannableString spanText = new SpannableString(categoryTitle);
                spanText.setSpan(new ForegroundColorSpan(0xFF9C1821), 0, spanText.length(), 0); // set color
                spanText.setSpan(new RelativeSizeSpan(1.1f), 0, spanText.length(), 0); // set relative size
                mViewHolder.label.setText(spanText);

                // A title holding both markers gets the to-Turkish arrow, because that branch is
                // tested first. Without a match in the other direction, no arrow is shown.
                if(directionTo_tr && hasMatchingEntries)
                {
                    mViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.to_tr2, 0);
                }else if(directionTo_en && hasMatchingEntries)
                {
                    mViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.to_en2, 0);
                }else
                {
                    mViewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0 , 0, 0);
                }
            }
            else if (language.equals("tr") && !node.GetTypeTR().equals("null"))
            {
                String itemDef = String.format("%s %s", node.GetTypeTR(), node.GetTerm());
                mViewHolder.label.setText(itemDef);
            }
            else if (language.equals("en") && !node.GetTypeEN().equals("null"))
            {
                String itemDef = String.format("%s %s", node.GetTypeEN(), node.GetTerm());
                mViewHolder.label.setText(itemDef);
            }
            else
            {
                mViewHolder.label.setText(node.GetTerm());
            }
        }
        else if (item instanceof SuggestionRecord)
        {
            // Suggestions show their term alone, with no type prefix or styling.
            SuggestionRecord node = (SuggestionRecord) item;
            mViewHolder.label.setText(node.GetTerm());
        }

        return view;
    }

    public static class ViewHolder {
        public TextView label;
    }
}
