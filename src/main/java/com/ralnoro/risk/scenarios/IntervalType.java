package com.ralnoro.risk.scenarios;

/**
 * Time intervals of scenario and history periods. The constant name is the stored period type;
 * each also has the name of the matching interval.
 */
public enum IntervalType {
	DAY("DAY"),
	WEEK("WEEK"),
	MONTH("MONTH"),
	QUARTER("QTR"),
	SEMIYEAR("SEMIYEAR"),
	YEAR("YEAR");

	private final String sasInterval;

	private IntervalType(String sasInterval) {
		this.sasInterval = sasInterval;
	}

	/**
	 * Finds the type for an interval name such as "QTR", or for a constant name such as
	 * "QUARTER", ignoring case and surrounding blanks.
	 * 
	 * @return the type, or null for null or an unknown name
	 */
	public static IntervalType fromSASInterval(String interval) {
		if (interval == null)
			return null;
		String name = interval.trim();
		for (IntervalType type : values()) {
			if (type.sasInterval.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
				return type;
		}
		return null;
	}

	/**
	 * Stress scenarios use weekly, monthly, quarterly or yearly periods only.
	 * 
	 * @return false for null and for any other type
	 */
	public static boolean isStressType(IntervalType type) {
		return type == WEEK || type == MONTH || type == QUARTER || type == YEAR;
	}
}
