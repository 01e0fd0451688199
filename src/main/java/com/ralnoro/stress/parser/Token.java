package com.ralnoro.stress.parser;

/**
 * One token read by the {@link Lexer}: its type and the text it was read from.
 */
public class Token {
    private final TokenType type;
    private final String text;

    public Token(TokenType type, String text) {
        this.type = type;
        this.text = text;
    }

    public TokenType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Shows the type and text, e.g. LESS_THAN_OR_EQUAL(<=).
        return type + "(" + text + ")";
    }
}
