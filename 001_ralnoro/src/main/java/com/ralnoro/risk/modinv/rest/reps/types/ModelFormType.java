/*
 * Lists the model forms. fromString accepts only exact, case-sensitive constant names and lets
 * valueOf's IllegalArgumentException propagate for any other text.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum ModelFormType {
    constant,
    logit,
    linear,
    proportionalHazard,
    cloglog,
    fractionalLogit,
    timeSeries,
    external;

    public static ModelFormType fromString(String modelForm) {
        try {
            return ModelFormType.valueOf(modelForm);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }
}
