package com.ralnoro.risk.modinv.rest.reps.types;

/**
 * Enumeration of the data types of a variable
 */
public enum DataType {
    /**
     * Numeric values.
     */
    numeric,
    /**
     * Character values.
     */
    character
}
