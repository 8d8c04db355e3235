// Stand-in for Brigadier's StringReader: a command line and how far it has been read.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ')
            cursor++;
        return string.substring(start, cursor);
    }

    /** Reads one word, or a phrase between double quotes. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"')
            return readUnquotedString();
        int end = string.indexOf('"', cursor + 1);
        if (end < 0)
            throw new CommandSyntaxException("Unclosed quoted string at position " + cursor + ": " + string);
        String phrase = string.substring(cursor + 1, end);
        cursor = end + 1;
        return phrase;
    }
}
