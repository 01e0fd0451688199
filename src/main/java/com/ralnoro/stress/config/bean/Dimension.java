package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A dimension: the set of members that the line items of its hierarchies refer to, by level.
 */
public class Dimension implements Serializable {

	private static final long serialVersionUID = 7040437003622624019L;

	/**
	 * What a dimension's members stand for; the code is stored in dimension_cd.
	 */
	public enum DimensionType implements EnumWithCode<DimensionType, Integer> {
		ENTITY(1),
		SCENARIO(2),
		CUSTOM(3),
		MEASURE(4);

		private final int code;

		private DimensionType(int code) {
			this.code = code;
		}

		@Override
		public Integer getCode() {
			return code;
		}

		/**
		 * Gives null for a code that names no type.
		 */
		public static DimensionType valueOfCode(int code) {
			for (DimensionType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	private int id;
	private String name;
	private DimensionType type;
	private List<DimensionLevel> levels = new ArrayList<DimensionLevel>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DimensionType getType() {
		return type;
	}

	public void setType(DimensionType type) {
		this.type = type;
	}

	public List<DimensionLevel> getLevels() {
		return levels;
	}

	public void setLevels(List<DimensionLevel> levels) {
		this.levels = levels;
	}

	/**
	 * @return the members of all levels, level by level; a new list each time
	 */
	@JsonIgnore
	public List<DimensionMember> getMembers() {
		List<DimensionMember> members = new ArrayList<DimensionMember>();
		for (DimensionLevel level : levels) {
			members.addAll(level.getMembers());
		}
		return members;
	}
}
