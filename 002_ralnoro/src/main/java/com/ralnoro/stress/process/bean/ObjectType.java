/*
 * Links each kind of stored object to the table and key column that hold it, plus an optional
 * extra filter. Several constants share a table and differ only in that filter. For example,
 * HierarchyCategory, ModelCategory, ReportConfigCategory and SheetTemplateCategory all use
 * category_definition and are told apart by object_cd. Each constant's code is its own name, so
 * lookups by code match the constant names.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum ObjectType implements EnumWithCode<ObjectType,String> {
	//@formatter:off
	Attachment("attachment_definition", "attachment_definition_sk"),
	DimensionMember("dimension_member", "dimension_member_sk"),
	Hierarchy("hierarchy_definition", "hierarchy_definition_sk"),
	HierarchyCategory("category_definition", "category_definition_sk", "object_cd = 'HierarchyCategory'"),
	HierarchyLineItem("hierarchy_line_item", "li_key"),
	MemberPropertyDefinition("member_property_def", "member_property_def_sk"),
	Model("model_definition", "model_definition_sk"),
	ModelCategory("category_definition", "category_definition_sk", "object_cd = 'ModelCategory'"),
	ModelGroup("model_group_definition", "model_group_definition_sk", "object_cd = 'ModelGroup'"),
	ModelGroupRun("model_group_run", "model_group_run_sk", "object_cd = 'ModelGroupRun'"),
	ModelInputVariable("model_input_variable", "model_input_variable_sk"),
	Package("taxonomy_package_def", "taxonomy_package_def_sk"),
	ProcessDefinition("process_def", "process_def_sk"),
	ProcessNode("process_node", "process_node_sk"),
	Project("project_definition", "project_definition_sk"),
	ReportConfig("out_gen_config", "out_gen_cfg_sk"),
	ReportConfigCategory("category_definition", "category_definition_sk", "object_cd = 'ReportConfigCategory'"),
	ReportHistory("out_gen_history","history_sk"),
	Script("model_group_definition", "model_group_definition_sk", "object_cd = 'Script'"),
	ScriptRun("model_group_run", "model_group_run_sk", "object_cd = 'ScriptRun'"),
	Sheet("sheet_definition", "sheet_definition_sk"),
	SheetTemplate("sheet_template", "sheet_template_sk"),
	SheetTemplateCategory("category_definition", "category_definition_sk", "object_cd = 'SheetTemplateCategory'"),
	SlamDomain("slam_domain", "slam_domain_sk"),
	Subledger("subledger", "subledger_sk"),
	TimePeriod("time_period", "time_period_sk"),
	ProjectProperty("project_property_def", "property_def_sk"),
	;
	//@formatter:on
	private final String table;
	private final String column;
	private final String extraWhere;
	
	/**
	 * Only the first varargs value is kept as the extra WHERE condition. With no extra argument,
	 * as for Model, extraWhere is null.
	 */
	private ObjectType(String table, String column, String...extraWhere) {
		this.table = table;
		this.column = column;
		this.extraWhere = (extraWhere != null && extraWhere.length > 0) ? extraWhere[0] : null;
	}

	/**
	 * The code is the enum constant's name, so "SheetTemplate" maps to SheetTemplate and
	 * "sheettemplate" maps only through valueOfCodeIgnoreCase.
	 */
	@Override
	public String getCode()	{
		return this.name();
	}
	
	/**
	 * Delegates to Utils with every constant and null as the last argument.
	 */
	public static ObjectType valueOfCode(String code) {
		return Utils.valueOfCode(code, values(),null);
	}

	public static ObjectType valueOfCodeIgnoreCase(String code) {
		return Utils.valueOfCodeIgnoreCase(code, values(),null);
	}

	public String getTable() {
		return table;
	}

	public String getTableColumn() {
		return column;
	}

	/**
	 * Returns a SQL condition such as "object_cd = 'Script'", or null for types that own their
	 * table alone.
	 */
	public String getExtraWhere() {
		return extraWhere;
	}
}
