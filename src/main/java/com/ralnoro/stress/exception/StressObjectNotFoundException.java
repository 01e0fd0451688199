package com.ralnoro.stress.exception;

/**
 * Thrown when an object asked for by key or name does not exist, or is not visible to the user.
 */
public class StressObjectNotFoundException extends StressException {

    private static final long serialVersionUID = -3044938566512315917L;

    /**
     * @param key The message key associated with the exception
     * @param params The parameters to the message, typically the key asked for and the user
     */
    public StressObjectNotFoundException(final String key, final Object... params) {
        super(key, params);
    }
}
