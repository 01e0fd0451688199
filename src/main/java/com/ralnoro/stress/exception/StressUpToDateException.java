package com.ralnoro.stress.exception;

import com.ralnoro.stress.nls.MessageConstants;

/**
 * Thrown when a change is based on an out-of-date copy of a project: another user saved the
 * project after the caller read it.
 */
public class StressUpToDateException extends StressException {

    private static final long serialVersionUID = 2232611911734359567L;

    /**
     * @param updatedByUser The user who last saved the project
     */
    public StressUpToDateException(final String updatedByUser) {
        super(MessageConstants.PROJECT_NOT_UP_TO_DATE, new Object[] { updatedByUser },
                MessageConstants.PROJECT_NOT_UP_TO_DATE_REMEDIATION);
    }
}
