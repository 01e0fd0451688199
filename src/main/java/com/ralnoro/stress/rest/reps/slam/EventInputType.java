package com.ralnoro.stress.rest.reps.slam;

/**
 * Where the value of an event-to-subledger mapping comes from: an event
 * column ({@code COL}), the mapping's input text ({@code TXT}) or its input
 * number ({@code NUM}).
 */
public enum EventInputType {
	COL,
	TXT,
	NUM;

	public String getCode() {
		// The code is the constant's name, so renaming a constant changes the text it matches.
		// Matching is case-sensitive: "col" gives null.
		return this.name();
	}

	/**
	 * Returns the input type with the specified code, or null if no type has it.
	 */
	public static EventInputType valueOfCode(String code) {
		for (EventInputType type : values()) {
			if (type.getCode().equals(code)) {
				return type;
			}
		}
		return null;
	}
}
