package org.hr.verc.icongenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hr.model.PhotoPositions;

public class SignificantLetters {
    /**
     * Splits on any run of non-alphanumerics with optional spaces around it, or on plain
     * whitespace, so "front-left door" gives "front", "left", "door".
     */
    private static final String SPLIT_AT = "\\s*[^A-Za-z0-9]+\\s*|\\s+";
    private static final String N_A = "N/A";

    public static String getTwoLetters(String text, int templatePosition, String templateLabel){
        String[] rootWords = text.toLowerCase().split(SPLIT_AT);

        if (rootWords == null || rootWords.length == 0){
            return N_A;
        }

        List<String> words = new ArrayList<>(Arrays.asList(rootWords));
        // remove any and all stop words, and the empty word a leading space or mark leaves
        words.removeAll(StopWords.LIST);
        words.remove("");

        if (words.isEmpty()){
            // all words were stop words, give up
            return N_A;
        }

        String first = words.get(0);

        if (words.size() > 1){
            // Positions past OTHER9 with no label take the last two characters of the raw text,
            // not of the words: "Spare 12" gives "12".
            if (templatePosition > PhotoPositions.OTHER9.photoId && templateLabel == null){
                // handle generic/custom photos
                int len = text.length();
                return text.substring(len - 2, len).toUpperCase();
            } else {
                // Initials of the first and last remaining words: "front left door" gives "FD".
                return (first.substring(0, 1) + words.get(words.size() - 1).substring(0, 1)).toUpperCase();
            }
        } else {
            if (first.length() < 2){
                // only one letter return that letter
                return first.toUpperCase();
            }

            // A single word gives its first and last letter: "hood" gives "HD".
            return (first.substring(0, 1) + first.substring(first.length() - 1, first.length()))
                    .toUpperCase();
        }
    }
}
