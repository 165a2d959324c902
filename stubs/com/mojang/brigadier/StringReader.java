// Stand-in for Brigadier's StringReader: a cursor over a command line that argument types read from.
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

    public String getRemaining() {
        return string.substring(cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads a run of the characters 0-9 A-Z a-z _ - . + (possibly empty). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a "double-quoted string"; a backslash makes the next " or \ literal. */
    public String readQuotedString() throws CommandSyntaxException {
        int start = cursor;
        // At the end of input this throws, where Brigadier returns an empty string; a single quote
        // is also refused, though Brigadier accepts it.
        if (!canRead() || peek() != '"') {
            throw new CommandSyntaxException("Expected a quote to start a string at position " + cursor);
        }
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == '"') {
                return out.toString();
            }
            if (c == '\\') {
                if (!canRead() || (peek() != '"' && peek() != '\\')) {
                    throw new CommandSyntaxException("Bad escape in quoted string at position " + (cursor - 1));
                }
                out.append(peek());
                skip();
            } else {
                out.append(c);
            }
        }
        cursor = start;
        throw new CommandSyntaxException("Quoted string is not closed, starting at position " + start);
    }

    /** Reads a quoted string when the next character is a quote, else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        // Only a double quote starts a quoted string here; Brigadier also takes a single quote.
        if (canRead() && peek() == '"') {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw new CommandSyntaxException("Expected a number at position " + start);
        }
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Not a valid number: '" + number + "'");
        }
    }
}
