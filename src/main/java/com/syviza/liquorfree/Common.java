/*
 * Strips a fixed set of crude words from text so that the text can be used as ad keywords.
 */
package com.syviza.liquorfree;

/**
 * Helpers shared by the screens.
 */
public class Common {
    /** Words unfit for ad keywords. */
    private static final String CENSORED = "(?i)\\b(?:drunk|wasted|hammered|hangover|puke|vomit|shit|fuck|damn|crap|piss|sex)\\b\\s*";

    /**
     * The text without the words of a short list that are unfit for ad keywords; other text comes
     * back unchanged.
     */
    public static String doCensor(String text) {
        // Case does not matter and only whole words match, and the spaces after a word go with it:
        // "so damn good" becomes "so good" while "damnation" stays. Null text throws.
        return text.replaceAll(CENSORED, "");
    }
}
