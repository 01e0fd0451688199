package com.ralnoro.stress.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of {@link Token}: the punctuators, each with its text, plus NAME and EOF, which have none.
 */
public enum TokenType {
    LEFT_PAREN("("),
    RIGHT_PAREN(")"),
    COMMA(","),
    PLUS("+"),
    MINUS("-"),
    ASTERISK("*"),
    SLASH("/"),
    EQUALS("="),
    LESS_THAN("<"),
    GREATER_THAN(">"),
    /**
     * Lookup is exact: "<" gives LESS_THAN and "<=" gives LESS_THAN_OR_EQUAL, so trying the longer
     * text first is the caller's job.
     */
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN_OR_EQUAL(">="),
    NOT_EQUAL("<>"),
    AND("&"),
    OR("|"),
    NAME(null),
    EOF(null);

    /**
     * Built once when the enum loads. NAME and EOF have no punctuator, so no text finds them.
     */
    private static final Map<String, TokenType> BY_PUNCTUATOR = new HashMap<String, TokenType>();
    static {
        for (TokenType type : values()) {
            if (type.punctuator != null)
                BY_PUNCTUATOR.put(type.punctuator, type);
        }
    }

    private final String punctuator;

    private TokenType(String punctuator) {
        this.punctuator = punctuator;
    }

    /**
     * @return the type whose punctuator is exactly the given text, or null if there is none
     */
    public static TokenType getByPunctuator(String text) {
        return BY_PUNCTUATOR.get(text);
    }
}
