package com.sylavan.sozluk;

import static com.sylavan.sozluk.TestServers.shownRows;
import static com.sylavan.sozluk.TestServers.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylavan.sozluk.models.DictLang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user would, under Robolectric (its host here): the activity of the
 * manifest's launcher intent, the dictionary -Ddict chosen and the term -Dterm typed into its
 * search box, then prints the rows the result list shows. Run by the README's start command; not
 * part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        Spinner dictionaries = activity.findViewById(R.id.dict_lang_spinner);
        dictionaries.setSelection(DictLang.valueOf(System.getProperty("dict", "entr")).ordinal());
        TextView searchBox = activity.findViewById(R.id.search_edit_text);
        searchBox.setText(System.getProperty("term", "book"));
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        TextView info = activity.findViewById(R.id.info_text_view);
        // the app leaves the screen as it is for an empty term: nothing to wait for
        if (!searchBox.getText().toString().trim().isEmpty()) {
            waitFor(() -> !activity.searchedTermClean.isEmpty() || info.getVisibility() == View.VISIBLE);
        }
        System.out.println("[" + activity.currentDictLang + "] " + searchBox.getText());
        if (info.getVisibility() == View.VISIBLE) {
            System.out.println(info.getText());
        }
        for (String row : shownRows(activity.findViewById(R.id.result_recycler_view))) {
            System.out.println("  " + row);
        }
    }
}
