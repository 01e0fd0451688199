package com.ralnoro.stress.config.bean;

import java.util.Map;

/**
 * This is an enumeration and helper class for action controls used in
 * {@link Model}.
 */
public enum EActionControl {
    /**
     * Used as keys in a model's action control map.
     */
    runnable,
    editable;

    public void addAction(Map<EActionControl, Boolean> actionControlsMap,
            boolean allowed) {
        actionControlsMap.put(this, allowed);
    }

    /**
     * A missing entry counts as not allowed. A key present with a null value would throw on
     * unboxing.
     */
    public boolean isAllowed(Map<EActionControl, Boolean> actionControlsMap) {
        if (actionControlsMap.containsKey(this)) {
            return actionControlsMap.get(this).booleanValue();
        }

        // by default
        return false;
    }
}
