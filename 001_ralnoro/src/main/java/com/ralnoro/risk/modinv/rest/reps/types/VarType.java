package com.ralnoro.risk.modinv.rest.reps.types;

/**
 * Enumeration of the types that can describe a variable
 */
public enum VarType {
    /**
     * Constant type.
     */
    constant,
    /**
     * Variables that are derived using functions (logs, ratios, etc).
     */
    functionalDerived,
    /**
     * Predefined root variable type.
     */
    predefinedRoot,
    /**
     * User defined variables (also read from "udl_defined" and "userCodeDefined").
     */
    userDefined,
    /**
     * Free expression variables.
     */
    variableExpression,
    /**
     * Binned variables.
     */
    bin,
    pwl1d,
    pwl2d,
    standardized;

    /**
     * Return true if variable type has parent
     * @return true for the derived, expression, bin, pwl and standardized types
     */
    public boolean hasParent() {
        return this == functionalDerived || this == bin || this == variableExpression || this == pwl1d ||
                this == pwl2d || this == standardized;
    }

    /**
     * Returns the enum value for a type name, also accepting legacy names such as 'userCodeDefined' as userDefined.
     * @param varType variable type definition
     * @return enum value
     */
    public static VarType fromString(String varType){
        // Null input maps to null instead of throwing.
        if(varType == null)
            return null;

        // Exact match only, so "Variable_Expression" falls through to the lookups in the catch
        // block.
        if(varType.equals("variable_expression")){
            return variableExpression;
        }

        try {
            return valueOf(varType);
        } catch (IllegalArgumentException e) {
            VarType[] list = VarType.values();
            for(int i = 0; i < list.length; i++){
                if( String.valueOf(list[i]).equalsIgnoreCase(varType)){
                    return list[i];
                }
            }
            
            // Legacy aliases are checked only after a case-insensitive constant match has failed.
            if( "predefined_root".equalsIgnoreCase(varType) )
                return predefinedRoot;
            
            if( "udl_defined".equalsIgnoreCase(varType) )
                return userDefined;

            if( "userCodeDefined".equalsIgnoreCase(varType) )
                return userDefined;
            
            // Never reached, because the loop above already matches "constant" ignoring case.
            if( "constant".equalsIgnoreCase(varType) )
                return constant;
            
            // All legacy derived names, including "standardized", collapse to functionalDerived.
            // The standardized constant itself is found earlier by the case-insensitive loop, so
            // this branch only catches the _derived spellings.
            if( "bin_derived".equalsIgnoreCase(varType)
                    || "func_derived".equalsIgnoreCase(varType)
                    || "text_derived".equalsIgnoreCase(varType)
                    || "pwl1d_derived".equalsIgnoreCase(varType)
                    || "pwl2d_derived".equalsIgnoreCase(varType)
                    || "standardized".equalsIgnoreCase(varType))
                return functionalDerived;
            
            // Rethrows the valueOf exception, so callers see the original message for unknown
            // names.
            throw e;
        }
    }
}
