/*
 * Holds an ordered list of string parts that together address one value. Equality and hashing go
 * by the parts, so tuples can serve as map keys, and the text form is the parts in parentheses,
 * separated by commas, for messages.
 */
package com.ralnoro.risk.output.data;

public class Tuple {
    private final String[] _tuples;
    
    public Tuple(String ... tuples) {
        this._tuples = tuples;
    }
    
    /**
     * Shares the other tuple's array rather than copying it.
     */
    public Tuple(Tuple tuple) {
        this._tuples = tuple._tuples;
    }
    
    public int getNumTuples() {
        return _tuples.length;
    }
    
    public String getTuple(int idx) {
        // An index past the end gives an empty string instead of throwing, so a one-part tuple
        // such as ("A") can still be read at positions 1 and 2.
        return (idx < _tuples.length) ? _tuples[idx] : "";
    }
    
    @Override
    public String toString() {
        StringBuilder tupleStr = new StringBuilder();
        
        tupleStr.append("(");
        
        for (int i = 0; i < _tuples.length; ++i) {
            if (i > 0)
                tupleStr.append(", ");
            tupleStr.append(_tuples[i]);
        }
        
        tupleStr.append(")");
        
        return tupleStr.toString();
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        
        for (String tuple : _tuples) {
            // Starts at 1 and folds in each part with multiplier 31, so order counts: ("a","b")
            // and ("b","a") generally hash differently.
            result = result * 31 + tuple.hashCode();
        }
        
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj))
            return true;
        
        Tuple that = (Tuple) obj;
        // Tuples are equal only when the lengths match and each part equals its counterpart at the
        // same position.
        if (this._tuples.length != that._tuples.length)
            return false;
        
        for (int i = 0; i < _tuples.length; ++i) {
            if (! _tuples[i].equals(that._tuples[i]))
                return false;
        }
        
        return true;
    }
}
