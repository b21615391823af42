package com.sylavan.sozluk.utils;

/**
 * App-wide switches read by the result adapters.
 */
public class GlobalSettings {
    /**
     * Whether result rows show their example sentence pair.
     */
    public static boolean isSentencesEnabled = true;
}
