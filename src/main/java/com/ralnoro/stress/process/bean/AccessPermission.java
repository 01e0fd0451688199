package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;

/**
 * The permission a workgroup_membership row grants, stored in its permission_cd column.
 */
public enum AccessPermission implements EnumWithCode<AccessPermission, String> {
	/**
	 * These codes are the values stored in permission_cd. Changing one stops existing rows from
	 * matching.
	 */
	READ("R"),
	WRITE("W");

	private final String code;

	private AccessPermission(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}
}
