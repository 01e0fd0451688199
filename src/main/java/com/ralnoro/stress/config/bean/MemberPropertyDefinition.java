package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.DateHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A property that the members of a hierarchy can each have a value for, such as the event class
 * of an event type: its name and description, the type of its values, whether a value is
 * required, the value members without one have, and the date it applies from. The reference
 * count is the number of members with a value of their own.
 */
public class MemberPropertyDefinition extends NameItem implements Serializable {

	private static final long serialVersionUID = -2069858598917016853L;

	/**
	 * The types of property values; the code is stored in value_type and is what import
	 * spreadsheets name the type by.
	 */
	public enum ValueType {
		STRING,
		NUMBER,
		DATE,
		BOOLEAN;

		public String getCode() {
			return name();
		}

		/**
		 * Gives null for a code that names no type.
		 */
		public static ValueType valueOfCode(String code) {
			for (ValueType type : values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Gives null for a code that names no type, ignoring case.
		 */
		public static ValueType valueOfCodeIgnoreCase(String code) {
			for (ValueType type : values()) {
				if (type.getCode().equalsIgnoreCase(code)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Checks that a value has the form of this type: a decimal number, a date toDate accepts,
		 * or one of true, false, yes, no, y, n, 1 and 0 in any case. Empty values are not checked.
		 *
		 * @throws StressException when the value has another form
		 */
		public void validate(String liKey, String propertyName, String value) {
			if (value == null || value.trim().isEmpty()) {
				return;
			}
			String s = value.trim();
			boolean valid = true;
			switch (this) {
				case NUMBER:
					try {
						new BigDecimal(s);
					} catch (NumberFormatException e) {
						valid = false;
					}
					break;
				case DATE:
					try {
						DateHelper.toDate(s);
					} catch (ParseException e) {
						valid = false;
					}
					break;
				case BOOLEAN:
					valid = toBoolean(s) != null;
					break;
				default:
					break;
			}
			if (!valid) {
				throw new StressException("services.member.property.validation.invalid.value.fmt.txt",
						new Object[] { value, propertyName, liKey, getCode() });
			}
		}

		/**
		 * Puts a valid value in the one form stored for this type: a plain decimal number, a
		 * yyyy-MM-dd date, or true or false. Empty values are kept as they are.
		 */
		public String format(String value) {
			if (value == null || value.trim().isEmpty()) {
				return value;
			}
			String s = value.trim();
			switch (this) {
				case NUMBER:
					return new BigDecimal(s).toPlainString();
				case DATE:
					try {
						return new SimpleDateFormat("yyyy-MM-dd").format(DateHelper.toDate(s));
					} catch (ParseException e) {
						throw new StressException(e);
					}
				case BOOLEAN:
					return toBoolean(s).toString();
				default:
					return value;
			}
		}

		private static Boolean toBoolean(String s) {
			String v = s.toLowerCase();
			if (v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1")) {
				return Boolean.TRUE;
			}
			if (v.equals("false") || v.equals("no") || v.equals("n") || v.equals("0")) {
				return Boolean.FALSE;
			}
			return null;
		}
	}

	private int hierarchyId;
	private ValueType valueType;
	private Date asOfDate;
	private boolean required;
	private String defaultValue;
	private int refCount;

	public MemberPropertyDefinition() {
		super(ObjectType.MemberPropertyDefinition);
	}

	/**
	 * A definition not yet stored.
	 */
	public MemberPropertyDefinition(int hierarchyId, String name, String description, ValueType valueType, Date asOfDate,
			boolean required, String defaultValue) {
		this();
		setName(name);
		setDescription(description);
		this.hierarchyId = hierarchyId;
		this.valueType = valueType;
		this.asOfDate = asOfDate;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	/**
	 * A stored definition.
	 */
	public MemberPropertyDefinition(int id, int hierarchyId, String name, String description, String createdByUser,
			String updatedByUser, Timestamp createdTime, Timestamp updatedTime, ValueType valueType, Date asOfDate,
			boolean required, String defaultValue, int refCount) {
		this(hierarchyId, name, description, valueType, asOfDate, required, defaultValue);
		setId(id);
		setCreatedByUser(createdByUser);
		setUpdatedByUser(updatedByUser);
		setCreatedTimestamp(createdTime);
		setUpdatedTimestamp(updatedTime);
		this.refCount = refCount;
	}

	public int getHierarchyId() {
		return hierarchyId;
	}

	public void setHierarchyId(int hierarchyId) {
		this.hierarchyId = hierarchyId;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}

	/**
	 * @return the code of the value type, as stored
	 */
	@JsonIgnore
	public String getValueTypeAsChar() {
		return valueType != null ? valueType.getCode() : null;
	}

	public Date getAsOfDate() {
		return asOfDate;
	}

	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @return "1" when a value is required, "0" when not, as stored
	 */
	@JsonIgnore
	public String getRequiredAsChar() {
		return required ? "1" : "0";
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}
}
