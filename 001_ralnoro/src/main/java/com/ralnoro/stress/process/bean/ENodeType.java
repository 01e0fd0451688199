/*
 * Maps process node kinds to the integer codes stored for them, and maps codes back to kinds.
 */
package com.ralnoro.stress.process.bean;

public enum ENodeType {

    START(0), END(1), MANUAL(2);

    private final int _dbValue;

    private ENodeType(int dbValue) {
        _dbValue = dbValue;
    }

    /**
     * Any code not listed, such as 7, falls back to MANUAL instead of throwing.
     */
    public static ENodeType valueOf(int dbValue) {
        ENodeType rc = MANUAL;
        for (ENodeType epds : ENodeType.values()) {
            if (epds._dbValue == dbValue) {
                rc = epds;
                break;
            }
        }
        return rc;
    }

    public int getDBValue() {
        return _dbValue;
    }

}
