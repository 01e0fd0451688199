package com.ralnoro.risk.modinv.rest.reps;

/**
 * A named custom attribute of a model, such as its code location, with its text value.
 */
public class CustomAttributeRep {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Null fields print as the text null, since string concatenation turns a null reference
		// into it.
		return "CustomAttributeRep [name=" + name + ", value=" + value + "]";
	}
}
