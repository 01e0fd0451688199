/*
 * Names the transform functions and converts between them and text. lagReturn is written and read
 * as "return", and every other constant uses its own name in both directions.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum FuncType {
    lag,
    dif,
    log,
    exp,
    lagReturn,
    square,
    sqrt,
    inverse,
    ratio;

    public String toCodeGenString(){
        if (this == lagReturn) {
            return "return";
        } else {
            return this.toString();
        }
    }

    public static FuncType fromString(String funcType){
        // Checked before valueOf so "return" in any case maps to lagReturn. An unknown name falls
        // through to case-insensitive matching and then rethrows.
        if(funcType.equalsIgnoreCase(FuncType.lagReturn.toCodeGenString())){
            return FuncType.lagReturn;
        }
        try {
            return valueOf(funcType);
        } catch (IllegalArgumentException e) {
            FuncType[] list = FuncType.values();
            for(int i = 0; i < list.length; i++){
                if( String.valueOf(list[i]).equalsIgnoreCase(funcType)){
                    return list[i];
                }
            }
            throw e;
        }
    }
}
