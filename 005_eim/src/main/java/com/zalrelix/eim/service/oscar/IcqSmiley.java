/*
 * Lists ICQ smileys, each with one or more text tags. The first tag is the primary one and is used
 * as the display text and as toString. Exact lookup compares a word with every tag, ignoring case.
 * Prefix and suffix checks are case-sensitive and answer true only for smileys flagged
 * partialMatch, which lets a tag containing a space be recognised across two whitespace-separated
 * words. Each constant gets its own default SmileySetTag instance.
 */
package com.zalrelix.eim.service.oscar;

/**
 * ICQ smileys with their text tags
 */
enum IcqSmiley {

    SMILEY_1(":)", ":-)", "=)"),
    SMILEY_2(":(", ":-(", ";("),
    SMILEY_3("O:-)", "O=)"),
    SMILEY_4(";)", ";-)"),
    SMILEY_5(":P", ":-P"),
    SMILEY_6("8-)"),
    SMILEY_7(":D", ":-D"),
    SMILEY_8(":-["),
    SMILEY_9("=-O"),
    SMILEY_10(":-*", ":-{}"),
    SMILEY_11(":'(", ":'-("),
    SMILEY_12(":-X"),
    SMILEY_13(":-@", ">:o"),
    SMILEY_14(":-|"),
    SMILEY_15(":-\\", ":-/\""),
    SMILEY_16("]:->"),
    SMILEY_17("[:-}"),
    SMILEY_18("%)"),
    SMILEY_19(":-!"),
    SMILEY_20("@="),
    SMILEY_21("@}->--"),
    SMILEY_22("*JOKINGLY*"),
    SMILEY_23("*KISSED*"),
    SMILEY_25("*STOP*"),
    SMILEY_26("*KISSING*"),
    SMILEY_28("*DRINK*"),
    SMILEY_31("*SORRY*"),
    SMILEY_33("*ROFL*"),
    SMILEY_34("*LOL*"),
    SMILEY_35("*PARDON*"),
    SMILEY_36("*NO*"),
    SMILEY_37("*CRAZY*"),
    SMILEY_38(":-$", "*DONT_KNOW*", "*UNKNOWN*"),
    SMILEY_39("*DANCE*"),
    SMILEY_40("*YAHOO*"),
    SMILEY_41("*HI*"),
    SMILEY_42("*BYE*"),
    SMILEY_43("*YES*"),
    SMILEY_44("*SCRATCH*"),
    SMILEY_45("*TIRED*"),
    /**
     * These two tags contain a space, so word splitting sees each one as two words; the partial
     * flag enables prefix and suffix matching for them.
     */
    SMILEY_46(true, "*THUMBS UP*"),
    SMILEY_47(true, "*IN LOVE*");

    private final SmileySetTag smileySetUid;

    private final boolean partialMatch;
    private final String[] tags;

    IcqSmiley(String... tags) {
        this(false, tags);
    }

    IcqSmiley(boolean partialMatch, String... tags) {
        this(SmileySetTag.defaultInstance(), partialMatch, tags);
    }

    /**
     * Both of the shorter constructors end here; a null set tag or an empty tag list stops
     * construction of the enum.
     */
    IcqSmiley(SmileySetTag smileySetUid, boolean partialMatch, String... tags) {
        if( null == smileySetUid ) {
            throw new NullPointerException("No smiley set uid specified");
        }
        if( null == tags || tags.length < 1 ) {
            throw new IllegalArgumentException("Empty tags for the smiley specified");
        }
        this.smileySetUid = smileySetUid;
        this.partialMatch = partialMatch;
        this.tags = tags;
    }

    public String getSmileySetUid() {
        return smileySetUid.toString();
    }

    public boolean isPartialMatch() {
        return partialMatch;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * tags[0] always exists because the constructor rejects an empty list.
     */
    public String getPrimaryTag() {
        return tags[0];
    }

    /**
     * Case is ignored, so "*lol*" matches SMILEY_34.
     */
    public boolean matchesTag(final String tag) {
        for (String anOwn : tags) {
            if (anOwn.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-partial smileys always answer false here. "*IN" is a prefix of "*IN LOVE*", so SMILEY_47
     * answers true.
     */
    public boolean startsWithTag(final String beginning) {
        if( false == partialMatch ) {
            return false;
        }
        for (String anOwn : tags) {
            if( anOwn.startsWith(beginning) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror of startsWithTag: "LOVE*" ends "*IN LOVE*", so SMILEY_47 answers true.
     */
    public boolean endsWithTag(final String ending) {
        if( false == partialMatch ) {
            return false;
        }
        for (String anOwn : tags) {
            if( anOwn.endsWith(ending) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getPrimaryTag();
    }

    /**
     * Wraps a set name; its toString is what getSmileySetUid returns as the "sml" attribute value.
     */
    private static class SmileySetTag {

        private final String tag;

        SmileySetTag(final String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }

        /**
         * Each call builds a new instance from the same string.
         */
        static SmileySetTag defaultInstance() {
            return of(" ");
        }

        static SmileySetTag of(final String tagName) {
            return new SmileySetTag(tagName);
        }
    }
}
