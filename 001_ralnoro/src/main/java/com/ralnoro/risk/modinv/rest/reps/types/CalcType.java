/*
 * Maps text to a calculation kind. "static" becomes staticCalc, then an exact constant name is
 * tried, then a case-insensitive match, and any other text rethrows valueOf's
 * IllegalArgumentException.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum CalcType {
    staticCalc,
    ageIndexed,
    simulation;

    public static CalcType fromString(String calcType){
        if(calcType.equals("static")){
            return staticCalc;
        }
        try {
            return valueOf(calcType);
        } catch (IllegalArgumentException e) {
            CalcType[] list = CalcType.values();
            for(int i = 0; i < list.length; i++){
                if( String.valueOf(list[i]).equalsIgnoreCase(calcType)){
                    return list[i];
                }
            }
            throw e;
        }
    }
}
