package org.hr.verc.icongenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Lower-case filler words left out of position labels before their letters are picked.
 */
class StopWords {
    static final Collection<String> LIST = new HashSet<>(Arrays.asList(
            "a", "an", "the", "of", "and", "or", "to", "in", "on", "at", "for", "with", "from",
            "side", "view"));
}
