/*
 * Holds one level of a dimension: its number, name and the members on it, which
 * Dimension.getMembers gathers level by level.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One level of a dimension with the members on it.
 */
public class DimensionLevel implements Serializable {

	private static final long serialVersionUID = 1931457014063549357L;

	private int levelNum;
	private String name;
	/**
	 * Starts empty, so getMembers gives no null unless setMembers passes one; the given list is
	 * kept, not copied.
	 */
	private List<DimensionMember> members = new ArrayList<DimensionMember>();

	public int getLevelNum() {
		return levelNum;
	}

	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DimensionMember> getMembers() {
		return members;
	}

	public void setMembers(List<DimensionMember> members) {
		this.members = members;
	}
}
