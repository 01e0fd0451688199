/*
 * Maps process definition statuses to stored integer codes, and parses a status from either text
 * or a code.
 */
package com.ralnoro.stress.process.bean;

public enum EProcessDefnStatus {

    NOT_STARTED(0), ACTIVE(1), COMPLETE(2), RESET(3);

    private final int _dbValue;

    private EProcessDefnStatus(int dbValue) {
        _dbValue = dbValue;
    }

    public int getDBValue() {
        return _dbValue;
    }

    /**
     * Uppercases, trims and replaces spaces with underscores before matching constant names, so "
     * not started" yields NOT_STARTED. Null or unmatched text yields COMPLETE.
     */
    public static EProcessDefnStatus parse(String valStr) {
        EProcessDefnStatus rc = COMPLETE;
        if (valStr != null) {
            valStr = valStr.toUpperCase().trim().replaceAll(" ", "_");
            for (EProcessDefnStatus epds : EProcessDefnStatus.values()) {
                if (epds.toString().equals(valStr)) {
                    rc = epds;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Codes outside 0 to 3, such as 9, fall back to COMPLETE.
     */
    public static EProcessDefnStatus valueOf(int dbValue) {
        EProcessDefnStatus rc = COMPLETE;
        for (EProcessDefnStatus epds : EProcessDefnStatus.values()) {
            if (epds._dbValue == dbValue) {
                rc = epds;
                break;
            }
        }
        return rc;
    }

}
