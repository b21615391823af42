/*
 * Checks that online completions come from the local dictionary server set by TestServers.start.
 * Offline completions need fillOfflineSet first.
 */
package com.sylavan.sozluk.services;

import static org.junit.Assert.assertEquals;

import com.sylavan.sozluk.TestServers;
import com.sylavan.sozluk.models.DictLang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteServiceTest {

    @Test
    public void completionsComeFromTheServiceOrTheOfflineWords() throws Exception {
        TestServers.start();
        AutoCompleteService service = AutoCompleteService.getInstance();
        assertEquals(Arrays.asList("kedi"), service.getForCompletions(" ked\nsecond line", DictLang.entr));

        service.fillOfflineSet(RuntimeEnvironment.getApplication());
        // The leading space is dropped and the case lowered before the prefix is matched; an empty
        // prefix yields ten words and an unmatched one an empty list, not null.
        assertEquals(Arrays.asList("book", "booking", "bookshelf", "bookstore"), service.getForCompletionsOffline(" BOO"));
        assertEquals(10, service.getForCompletionsOffline("").size());
        assertEquals(Arrays.asList(), service.getForCompletionsOffline("zz"));
    }
}
