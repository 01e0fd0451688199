package com.ralnoro.risk.modinv.rest.reps.types;

/**
 * The form in which a model gives its result variable.
 */
public enum ModelResultVariableForm {
    /**
     * The value itself.
     */
    level,
    /**
     * The change from the previous period.
     */
    difference,
    /**
     * The change of the logarithm from the previous period.
     */
    logDifference,
    /**
     * The change from the previous period, in percent.
     */
    percentChange
}
