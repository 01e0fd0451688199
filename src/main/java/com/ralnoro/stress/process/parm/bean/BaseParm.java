package com.ralnoro.stress.process.parm.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Parameters of a process node implementation or of a report configuration, stored as JSON. The
 * JSON names the kind of parameters in its "objectType" property (the ParmType constant name), so
 * reading it as BaseParm gives an object of the matching subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "objectType")
@JsonSubTypes({
	// The objectType value must be the name given here, e.g. "SASReport", not the code
	// "sasreport". A subclass not listed here cannot be read as BaseParm.
	@JsonSubTypes.Type(value = PackagesReportsRun.class, name = "PackagesReportsRun"),
	@JsonSubTypes.Type(value = SasReport.class, name = "SASReport")
})
public abstract class BaseParm implements Serializable {

	private static final long serialVersionUID = 8813594658339035806L;

	/**
	 * The kinds of parameters; the code is the lower-case implementation code stored in
	 * node_impl_cd.
	 */
	public enum ParmType {
		PackagesReportsRun("packagesreportsrun"),
		SASReport("sasreport");

		private final String code;

		private ParmType(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Gives null for a code that names no parameter kind.
		 */
		public static ParmType valueOfCode(String code) {
			for (ParmType type : values()) {
				// The match is exact and case sensitive, and a null code matches nothing.
				if (type.code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	}

	// Written to JSON as its own parmType property next to objectType. PackagesReportsRun and
	// SasReport do not set it, so it stays null until set.
	private ParmType parmType;

	public ParmType getParmType() {
		return parmType;
	}

	public void setParmType(ParmType parmType) {
		this.parmType = parmType;
	}
}
