package com.ralnoro.stress.exception;

import com.ralnoro.stress.nls.I18NResolver;

import java.util.Locale;

/**
 *
 * Stress API exception
 *
 *
 */
public class StressException extends RuntimeException {

    /**
     * Bumping this breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = 6404612155339106436L;
    /**
     * Fields default to empty values, but constructors that pass null overwrite them, so getters
     * can still return null.
     */
    String messageKey = "";
    Object[] messageParams = new Object[0];
    int messageId = 0;
    String remediationKey = "";
    Object[] remediationParams = new Object[0];

    /**
     * Constructs an exception with no message or recommended remediation.
     */
    public StressException() {
    }

    /**
     * Construct an exception with specific message.
     *
     * @param message The message associated with the exception.
     */
    public StressException(final String message) {
        // Delegates with an empty parameter array and no cause, remediation key or remediation
        // parameters.
        this(message, new Object[0]);
    }

    /**
     * Construct an exception with a nested Throwable that is the root cause of the exception.
     *
     * @param t The throwable that is the root cause of the exception.
     */
    public StressException(Throwable t) {
        // Both key and params become null, so getMessage() returns null rather than the cause's
        // message.
        this(null, null, t);
    }

    /**
     * Construct an exception with specific message and message parameters.
     *
     * @param key The message associated with the exception
     * @param params The parameters to the message
     */
    public StressException(final String key, final Object... params) {
        // Remediation key and parameters and the cause all end up null, so getRemediation()
        // returns null.
        this(key, params, null, null, null);
    }

    /**
     * Construct an exception with specific message and a Throwable that is the root cause of the exception.
     *
     * @param key The message associated with the exception
     * @param t The Throwable that is the root cause of the exception.
     */
    public StressException(final String key, final Throwable t) {
        this(key, new Object[0], t);
    }

    /**
     * Construct an exception with specific message and a Throwable that is the root cause of the exception.
     *
     * @param key The message key associated with the exception
     * @param params The parameters to the message.
     * @param t The Throwable that is the root cause of the exception.
     */
    public StressException(final String key, final Object[] params, final Throwable t) {
        // Passing a null cause is allowed; getCause() then returns null.
        super(t);
        this.messageKey = key;
        // Remediation fields keep their empty-string and empty-array defaults on this path, so
        // getRemediation() resolves the empty key.
        this.messageParams = params;
    }

	/**
     * Construct an exception with specific message and Remediation.
     *
     * @param key The message key associated with the exception
     * @param rKey The message key for remediation
     */
    public StressException(final String key, final String rKey) {
        // Message params are null here, so I18NResolver receives a null parameter array.
        this(key, null, rKey, null, null);
    }

    /**
     * Construct an exception with specific message that has formatted parameters.
     *
     * @param key The message key associated with the exception
     * @param params The parameters to the message.
     * @param rKey The message key for remediation
     */
    public StressException(final String key, final Object[] params, final String rKey) {
        this(key, params, rKey, null, null);
    }

    /**
     * Construct an exception with specific message that has formatted parameters.
     *
     * @param key The message key associated with the exception
     * @param rKey The message key for remediation
     * @param rParams The parameters to the remediation message.
     */
    public StressException(final String key, final String rKey, final Object[] rParams) {
        this(key, null, rKey, rParams, null);
    }

    /**
     * Construct an exception with specific message and remediation.
     *
     * @param key The message key associated with the exception
     * @param params The parameters to the message
     * @param rKey The message key for remediation
     * @param rParams The parameters to the remediation message.
     */
    public StressException(final String key, final Object[] params, final String rKey, final Object[] rParams) {
        this(key, params, rKey, rParams, null);
    }

    /**
     * Construct an exception with specific message and a Throwable that is the root cause of the exception.
     *
     * @param key The message key associated with the exception
     * @param params The parameters to the message
     * @param rKey The message key for remediation
     * @param rParams The parameters to the remediation message.
     * @param t The Throwable that is the root cause of the exception.
     */
    public StressException(final String key, final Object[] params, final String rKey, final Object[] rParams,
            final Throwable t) {
        // Every other constructor except the no-argument one funnels into this or the
        // three-argument one, which set fields after super(t).
        super(t);
        this.messageKey = key;
        this.messageParams = params;
        this.remediationKey = rKey;
        this.remediationParams = rParams;
    }

    /**
     * A string representation of the exception in the default locale. The string should be used only for debugging or
     * logging purposes and should not be presented to end users.
     */
    @Override
    public String getMessage() {
        // A null locale is handed to I18NResolver, which decides the fallback.
        return getMessage(null);
    }

    /**
     * Makes the text itself the message, in place of a message key and its parameters.
     */
    public void setMessage(final String message) {
        this.messageKey = message;
        this.messageParams = new Object[0];
    }

    /**
     * Never assigned by any constructor shown, so it stays 0 unless set from within the package.
     */
    public int getMessageId() {
    	return this.messageId;
    }

    /**
     * A string representation of the exception in the specified locale. The string should be used only for debugging
     * purposes and should not be presented to end users.
     *
     * @param locale The locale to use to resolve the resource bundle against, if resource bundle is available.
     */
    public String getMessage(final Locale locale) {
        // A null key yields null instead of a lookup; an empty key is still resolved.
        return this.messageKey != null ? I18NResolver.getText(this.messageKey, locale, this.messageParams) : null;
    }

    /**
     * Return the message key that points to the resource bundle entry for the exception message.
     * Depending on the locale a StressException is thrown in, the message key may not have an associated string message
     * in the requested locale.
     *
     * @return The message key.
     */
    public String getMessageKey() {
        return this.messageKey;
    }

    /**
     * Return the message parameters as an array. It may be an array of 0 length.
     *
     * @return The message parameters.
     */
    public Object[] getMessageParameters() {
        // Returns the stored array itself, so changes by the caller are visible to the exception;
        // may be null.
        return this.messageParams;
    }

    /**
     * A string representation of the exception recommended remediation in the default locale.
     *
     * @return The remediation string or null if the remediation key is null.
     */
    public String getRemediation() {
        return getRemediation(null);
    }

    /**
     * A string representation of the exception recommended remediation in the specified locale. The string should be
     * used only for debugging purposes and should not be presented to end users.
     *
     * @param locale The locale to use to resolve the resource bundle against, if resource bundle is available.
     * @return The remediation string or null if the remediation key is null.
     */
    public String getRemediation(final Locale locale) {
        // A null remediation key short-circuits to null; the default empty key still goes to the
        // resolver.
        return this.remediationKey != null ? I18NResolver.getText(this.remediationKey, locale, this.remediationParams)
                : null;
    }

    /**
     * Return the message key that points to the resource bundle entry for the exception recommended remediation.
     * Depending on the locale a StressException is thrown in, the message key may not have an associated string message
     * in the requested locale.
     *
     * @return The message key.
     */
    public String getRemediationKey() {
        return this.remediationKey;
    }

    /**
     * Return the remediation parameters as an array. It may be an array of 0 length.
     *
     * @return The remediation parameters as an array.
     */
    public Object[] getRemediationParameters() {
        // May be null when a constructor passed null for remediation parameters.
        return this.remediationParams;
    }
}
