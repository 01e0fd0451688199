/*
 * Splits a string into tokens, one token per call to next(). Each call skips unrecognized
 * characters, then returns a punctuator token, a NAME token built from a run of recognized
 * characters, or EOF once the input is used up. The cursor index persists across calls, so tokens
 * must be pulled in order, and a Lexer cannot be rewound.
 */
package com.ralnoro.stress.parser;

import java.util.regex.Pattern;

public class Lexer {

    private char[] text;
    private int index = 0;
    private int textLength;

    public Lexer(String text) {
        this.text = text.toCharArray();
        this.textLength = this.text.length;
    }

    /**
     * Characters that are neither punctuators nor recognized name characters, such as spaces, are
     * skipped by this loop without producing a token.
     */
    public Token next() {
        boolean inQuote = false;
        while (index < textLength) {
            String c = String.valueOf(text[index++]);
            TokenType tokenType = TokenType.getByPunctuator(c);
            if (tokenType != null) {
                switch (tokenType) {
                    // For < and >, one character of lookahead checks whether the pair is itself a
                    // known punctuator. The second character is consumed only when it is;
                    // otherwise the single-character token is returned.
                    case LESS_THAN:
                    case GREATER_THAN:
                        if (index < textLength) {
                            // see if we have a 2 character symbol that matches
                            String cc = c + text[index];
                            TokenType tt = TokenType.getByPunctuator(cc);

                            if (tt != null) {
                                index++;
                                return new Token(tt, cc);
                            }
                        }
                }
                return new Token(tokenType, c);
            } else if (isRecognizedChar(c)) {
                // start is index - 1 because index has already moved past the first character of
                // the name.
                int start = index - 1;
                // A name that begins with a double or single quote keeps taking characters until
                // the same quote character appears. Spaces and punctuators inside the quotes
                // therefore become part of the name.
                inQuote = "\"".equals(c) || "'".equals(c) ? true : false;
                while (index < textLength) {
                    String c2 = String.valueOf(text[index]);
                    // Once the matching quote c is seen, inQuote becomes false and stays false.
                    // The closing quote is still consumed, because a quote is a recognized
                    // character.
                    inQuote = (inQuote && !c.equals(c2)) ? true : false;
                    if (inQuote || isRecognizedChar(c2)) ++index;
                    else break;
                }
                // Back off any trailing exclamation marks.
                // When ! is before the property, it is negation, when after, it is exclamation.
                while (index - 1 > start && text[index - 1] == '!') --index;
                String name = new String(text, start, index - start);
                return new Token(TokenType.NAME, name);
            }
        }
        // Returned on every call once the input is exhausted, including for an empty string.
        return new Token(TokenType.EOF, "");
    }

    /**
     * Letters, digits and the characters . $ ' _ " ! : are the characters that may form a name.
     */
    private final static Pattern RECOGNIZED_CHAR_REGEX = Pattern.compile("[a-zA-Z0-9.$'_\"!:]", Pattern.CASE_INSENSITIVE);

    private static boolean isRecognizedChar(String str) {
        return str.length() == 1 && RECOGNIZED_CHAR_REGEX.matcher(str).matches();
    }

}
