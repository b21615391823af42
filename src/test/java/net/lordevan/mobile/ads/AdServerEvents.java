/*
 * Fetches the test ad server's event log over HTTP from the ema.server base URL on every call, so
 * each count reflects the requests logged so far; any read failure is rethrown unchecked.
 */
package net.lordevan.mobile.ads;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The ad events the stand-in ad server has received, one "name?query" a line. */
final class AdServerEvents {
    private AdServerEvents() {
    }

    static List<String> received() {
        try (InputStream in = new URL(System.getProperty("ema.server") + "events").openStream()) {
            return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long count(String event) {
        // Counts whole-line matches only, so a logged query carrying extra parameters is not
        // counted.
        return received().stream().filter(event::equals).count();
    }
}
