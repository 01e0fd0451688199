package com.ralnoro.stress.rest.reps.slam;

/**
 * The side of a general ledger posting.  The code of each type is the
 * normalized form of its spreadsheet text ("Credit" gives "CREDIT").
 */
public enum PostingType {
	Credit("CREDIT"),
	Debit("DEBIT");

	private final String code;

	private PostingType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns the posting type with the specified code, or null if no type has it.
	 */
	public static PostingType valueOfCode(String code) {
		for (PostingType type : values()) {
			// Exact match on the upper-case code, so "Credit", "credit" and null all give null.
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
