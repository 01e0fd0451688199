package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * A key and a value, such as one property of a project property or one code of a report and
 * its name.
 */
public class KeyValue implements Map.Entry<String, String>, Serializable {

	private static final long serialVersionUID = -2403848727700467361L;

	private String key;
	private String value;

	public KeyValue() {
	}

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * @return the value before
	 */
	@Override
	public String setValue(String value) {
		String old = this.value;
		this.value = value;
		return old;
	}
}
