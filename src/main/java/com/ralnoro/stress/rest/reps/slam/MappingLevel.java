package com.ralnoro.stress.rest.reps.slam;

/**
 * The level at which a subledger mapping or rule applies: to every event
 * ({@code Common}), to the events of one event class ({@code EventClass}) or
 * to one event type ({@code EventType}).  The code of each level is the
 * normalized form of its spreadsheet text (e.g. "Event Class" gives
 * "EVENT_CLASS").
 */
public enum MappingLevel {
	/**
	 * Declaration order is the order EventMapping sorts levels in.
	 */
	Common("COMMON"),
	EventClass("EVENT_CLASS"),
	EventType("EVENT_TYPE");

	private final String code;

	private MappingLevel(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns the level with the specified code, or null if no level has it.
	 */
	public static MappingLevel valueOfCode(String code) {
		for (MappingLevel level : values()) {
			// This is an exact match, so "event_class" or null gives null.
			if (level.code.equals(code)) {
				return level;
			}
		}
		return null;
	}
}
