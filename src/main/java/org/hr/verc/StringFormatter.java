package org.hr.verc;

public class StringFormatter {
    private StringFormatter() {}

    /**
     * Upper-cases the first letter of each word and lower-cases the rest: "JOHN SMITH" gives
     * "John Smith". Whitespace is kept as it is.
     */
    public static String capitalizeEachFirstLetterOnly(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return builder.toString();
    }
}
