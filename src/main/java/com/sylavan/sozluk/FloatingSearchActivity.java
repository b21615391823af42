/*
 * Runs the main search screen as a floating window and immediately searches the text another app
 * handed over through the process-text action, when there is any.
 */
package com.sylavan.sozluk;

import android.content.Intent;
import android.os.Bundle;

public class FloatingSearchActivity extends MainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the inherited setup already sees the floating mode.
        isFloatingWindow = true;

        super.onCreate(savedInstanceState);

        String selectedText = getProcessText();
        if (!selectedText.isEmpty()) {
            searchTerm(selectedText);
        }
    }

    String getProcessText() {
        try {
            // A missing extra throws here and is caught, so callers get "" and skip the search.
            String selectedText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString().trim();
            return selectedText;
        } catch (Exception ex) {
            return "";
        }
    }

}
