/*
 * Tests the dictionary search against the local server and the offline data. Answer records
 * whichever callback fires, and search waits on the main looper until one does. Channels 0 to 2
 * reach the server, while 3 uses the maps loaded by fillOfflineMaps in start. The later tests call
 * handleResponseResult directly with hand-built models. That path answers synchronously, so it
 * checks how headers, fetch types, language buttons and voice accents are derived without any
 * network.
 */
package com.sylavan.sozluk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sylavan.sozluk.TestServers;
import com.sylavan.sozluk.models.DictLang;
import com.sylavan.sozluk.models.DictServiceResultModel;
import com.sylavan.sozluk.models.MainPageResultModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DictionaryServiceTest {
    /** What a search answered. */
    static class Answer implements DictionaryResponseInterface {
        String term;
        List<MainPageResultModel> main;
        List<MainPageResultModel> full;
        Map<String, String> voices;
        /**
         * -1 marks that onSuccess has not run, since the fetch types the tests expect are 0 to 4.
         */
        int fetchType = -1;
        String error;
        int channel;

        @Override
        public void onSuccess(String searchedTerm, List<MainPageResultModel> mainResultList, ArrayList<MainPageResultModel> fullResultList,
                              Map<String, String> voiceMap, int fetchType) {
            term = searchedTerm;
            main = mainResultList;
            full = fullResultList;
            voices = voiceMap;
            this.fetchType = fetchType;
        }

        @Override
        public void onError(String message, int searchChannel) {
            error = message;
            channel = searchChannel;
        }

        /**
         * True once either callback has fired, so waitFor can stop on success and on error alike.
         */
        boolean done() {
            return fetchType != -1 || error != null;
        }

        List<String> terms(List<MainPageResultModel> rows) {
            return rows.stream().map(row -> row.term).collect(Collectors.toList());
        }
    }

    Activity activity;
    DictionaryService service;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = DictionaryService.getInstance();
        // Loads the data that offline channel 3 searches; without it the offline tests have
        // nothing to find.
        service.fillOfflineMaps(activity);
    }

    Answer search(String term, DictLang lang, int channel) throws InterruptedException {
        Answer answer = new Answer();
        service.searchInSylavan(term, lang, activity, channel, "en", answer);
        TestServers.waitFor(answer::done);
        return answer;
    }

    @Test
    public void everyOnlineRouteAnswersTheSameRows() throws Exception {
        for (int channel = 0; channel <= 2; channel++) {
            Answer answer = search("book", DictLang.entr, channel);
            assertEquals(0, answer.fetchType);
            // Main rows alternate category headers and terms, and the seventh row, with empty
            // text, is the more_button that leads to the full list.
            assertEquals(Arrays.asList("General", "kitap", "Travel", "rezervasyon yapmak", "Business", "defter", ""), answer.terms(answer.main));
            assertEquals("more_button", answer.main.get(6).type);
            assertEquals(Arrays.asList("General", "kitap kulübü", "telefon rehberi"), answer.terms(answer.full));
            assertEquals(Set.of("us", "uk", "au"), answer.voices.keySet());
            // Every online channel must give identical rows, headers and voice accents, so the
            // three routes stay interchangeable.
            assertTrue(answer.voices.get("uk").endsWith("/voice/uk/book"));
        }
    }

    @Test
    public void offlineRouteSearchesTheRawDataBothWays() throws Exception {
        // Offline search ignores case ("Book" is found) and puts its rows under a single "Common
        // Usage" header; the English-to-Turkish direction gives fetchType 0, the reverse gives 1,
        // and no match gives 4 with empty rows.
        Answer english = search("Book", DictLang.entr, 3);
        assertEquals(0, english.fetchType);
        assertEquals(Arrays.asList("Common Usage", "kitap", "rezervasyon yapmak"), english.terms(english.main));
        assertEquals("verb", english.main.get(2).type);

        Answer turkish = search("kitap", DictLang.entr, 3);
        assertEquals(1, turkish.fetchType);
        assertEquals(Arrays.asList("Common Usage", "book"), turkish.terms(turkish.main));

        Answer unknown = search("zzz", DictLang.entr, 3);
        assertEquals(4, unknown.fetchType);
        assertTrue(unknown.main.isEmpty());
    }

    @Test
    public void searchedTextIsCleanedOrRefused() throws Exception {
        assertEquals("book", search("  book\nsecond line", DictLang.entr, 3).term);
        // The term handed back is cleaned: only the first line is kept, outer spaces go, and "?."
        // and the double space each become one space.
        assertEquals("what is it", search("what?.is  it", DictLang.entr, 3).term);

        Answer tooLong = search("a".repeat(501), DictLang.entr, 3);
        assertEquals("Unable to search", tooLong.error);
        // A 501-character term is refused with an error whose channel is -1, not the channel asked
        // for.
        assertEquals(-1, tooLong.channel);

        // Blank text is expected to trigger no callback, so done() is read directly; waitFor would
        // throw after ten seconds.
        Answer empty = new Answer();
        service.searchInSylavan(" \n ", DictLang.entr, activity, 3, "en", empty);
        assertFalse(empty.done());
    }

    @Test
    public void synonymsAreNumberedByTypeAndMeaningOrSuggested() throws Exception {
        Answer found = search("happy", DictLang.syn, 1);
        assertEquals(2, found.fetchType);
        // Synonym groups are numbered as "[n]" header rows, and each synonym keeps the searched
        // word as its sourceTerm.
        assertEquals(Arrays.asList("[1]", "glad", "cheerful", "[2]", "fortunate", "lucky"), found.terms(found.main));
        assertEquals("happy", found.main.get(1).sourceTerm);

        Answer run = search("run", DictLang.syn, 0);
        // The numbering starts again at "[1]" for race, so numbers run within a group of meanings,
        // not across the whole answer.
        assertEquals(Arrays.asList("[1]", "sprint", "jog", "[2]", "manage", "operate", "[1]", "race"), run.terms(run.main));

        Answer unknown = search("hapy", DictLang.syn, 0);
        assertEquals(3, unknown.fetchType);
        assertEquals(Arrays.asList("Suggestions", "happy"), unknown.terms(unknown.main));
    }

    @Test
    public void unknownTermGetsSuggestionsOrOtherDictionaries() throws Exception {
        Answer misspelt = search("hause", DictLang.entr, 0);
        assertEquals(3, misspelt.fetchType);
        assertEquals(Arrays.asList("Suggestions", "house"), misspelt.terms(misspelt.main));

        Answer elsewhere = search("kindergarten", DictLang.entr, 2);
        // A term known only in another dictionary yields fetchType 3 with one other_lang_button
        // row naming that dictionary.
        assertEquals(3, elsewhere.fetchType);
        assertEquals(1, elsewhere.main.size());
        assertEquals("other_lang_button", elsewhere.main.get(0).type);
        assertEquals("ende", elsewhere.main.get(0).lang);
    }

    static DictServiceResultModel.TermResult row(String en, String tr, String category) {
        DictServiceResultModel.TermResult row = new DictServiceResultModel.TermResult();
        row.enResult = en;
        row.trResult = tr;
        row.categoryEn = category;
        // The Turkish category differs by its " (tr)" suffix, so the asserts can tell which
        // language's fields were used.
        row.categoryTr = category + " (tr)";
        row.termTypeEn = "noun";
        row.termTypeTr = "isim";
        return row;
    }

    @Test
    public void fetchTypeHeadersAndFlagsFollowWhatWasFound() {
        DictServiceResultModel both = new DictServiceResultModel();
        both.enToTrResults = Arrays.asList(row("cat", "kedi", "Animals"), row("cat", "pisi", "Animals"), row("cat", "kedigil", "Science"));
        both.trToEnResults = Arrays.asList(row("tomcat", "cat", "Animals"));
        Answer answer = new Answer();
        // With interface language "tr", headers and types are taken from the Turkish fields.
        service.handleResponseResult(both, answer, "tr", DictLang.entr, 0);
        assertEquals(2, answer.fetchType);
        assertEquals("cat", answer.term);
        // Worked rows: kedi and pisi share one "Animals (tr)" header, kedigil gets "Science (tr)",
        // and the reverse-direction tomcat starts its own header. That gives seven rows, indexes 0
        // to 6. Results in both directions give fetchType 2, and the answer's term is cat.
        assertEquals(Arrays.asList("Animals (tr)", "kedi", "pisi", "Science (tr)", "kedigil", "Animals (tr)", "tomcat"), answer.terms(answer.main));
        assertEquals("isim", answer.main.get(1).type);
        assertTrue(answer.main.stream().allMatch(row -> row.hasFlag));
        // Index 6 is tomcat, from the Turkish-to-English list, and it is marked "en".
        assertEquals("en", answer.main.get(6).lang);

        DictServiceResultModel fullTextOnly = new DictServiceResultModel();
        fullTextOnly.trToEnFullTextResults = Arrays.asList(row("black cat", "kara kedi", "Animals"));
        Answer moreOnly = new Answer();
        service.handleResponseResult(fullTextOnly, moreOnly, "en", DictLang.entr, 0);
        // Only full-text results give fetchType 1: main holds just the more_button row, and the
        // full list carries the English header because the interface is "en".
        assertEquals(1, moreOnly.fetchType);
        assertEquals("more_button", moreOnly.main.get(0).type);
        assertEquals(Arrays.asList("Animals", "black cat"), moreOnly.terms(moreOnly.full));

        Answer nothing = new Answer();
        service.handleResponseResult(new DictServiceResultModel(), nothing, "en", DictLang.entr, 0);
        assertEquals(4, nothing.fetchType);

        Answer none = new Answer();
        service.handleResponseResult(null, none, "en", DictLang.entr, 2);
        // A null model is reported through onError with the caller's channel, and onSuccess never
        // runs, so main stays null.
        assertEquals("Null result model", none.error);
        assertEquals(2, none.channel);
        assertNull(none.main);
    }

    @Test
    public void otherDictionaryButtonsAndVoicesFollowTheDictionary() {
        DictServiceResultModel model = new DictServiceResultModel();
        model.availability = new DictServiceResultModel.Availability();
        model.availability.entr = model.availability.ende = model.availability.enes = model.availability.enfr = true;
        model.voices = new ArrayList<>();
        for (String accent : new String[]{"en-us", "uk", "mx", "es", "fr"}) {
            DictServiceResultModel.VoiceResult voice = new DictServiceResultModel.VoiceResult();
            voice.accent = accent;
            voice.url = "http://voice/" + accent;
            model.voices.add(voice);
        }
        Answer answer = new Answer();
        service.handleResponseResult(model, answer, "en", DictLang.enes, 0);
        assertEquals(3, answer.fetchType);
        // With no terms but all four dictionaries available, fetchType is 3 and one button row is
        // made per dictionary, in this order, including the one searched.
        assertEquals(Arrays.asList("enfr", "enes", "ende", "entr"),
                answer.main.stream().map(row -> row.lang).collect(Collectors.toList()));
        // For the enes dictionary, "en-us" is stored under "us", the fr voice is left out, and
        // each kept URL is passed through unchanged.
        assertEquals(Set.of("us", "uk", "es", "mx"), answer.voices.keySet());
        assertEquals("http://voice/es", answer.voices.get("es"));
    }
}
