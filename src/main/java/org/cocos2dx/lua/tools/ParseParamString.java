package org.cocos2dx.lua.tools;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class ParseParamString {

    /**
     * Splits "key=value" pieces joined by the delimiter; null when the text is null or a piece
     * has no '='.
     */
    public static Hashtable<String, String> parse(String text, String delimiter) {
        if (text == null)
            return null;

        Hashtable<String, String> ret = new Hashtable<String, String>();
        // Pattern.quote keeps the delimiter literal, so "|" or "." split as plain text, not as a
        // regex.
        for (String piece : text.split(Pattern.quote(delimiter))) {
            int index = piece.indexOf('=');
            if (index < 0)
                return null;
            // Only the first '=' splits, so "a=b=c" maps a to "b=c". A repeated key keeps its last
            // value.
            ret.put(piece.substring(0, index), piece.substring(index + 1));
        }
        return ret;
    }
}
