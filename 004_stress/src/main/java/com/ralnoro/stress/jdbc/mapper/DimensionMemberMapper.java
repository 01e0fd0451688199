/*
 * Builds SQL WITH prefixes that end in a common table expression named dimension_member_resolved.
 * That expression holds the latest dimension_member_detail row per li_key created up to a bound
 * cutoff, narrowed by a join or filter that each public factory supplies. Each factory hands a
 * join fragment, a where fragment and an optional project key to one of two private builders. The
 * project key adds a union with members of that project's default hierarchies. Callers append
 * their own final select and bind the cutoff first, twice when the union is on. Rows are mapped to
 * DimensionMember by the base mapper plus level_no.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class DimensionMemberMapper extends BaseDimensionMemberMapper implements RowMapper<DimensionMember> {
	  
	/**
	 * No join, no filter and the union off, so the prefix has exactly one positional parameter,
	 * the cutoff.
	 */
	public static String withDimensionMemberResolved() {
		return withDimensionMemberResolved(null, null, 0);
	}

	/**
	 * With includeColumns the latest expression also selects li_key and dimension_member_sk and
	 * groups by dimension_member_sk; the extra group-by fragment is empty.
	 */
	public static String withDimensionMemberLatestResolved(boolean includeColumns) {
		return withDimensionMemberLatestResolved(null, null, 0, includeColumns, "");
	}

	/**
	 * The condition is prefixed with " and hli.", so callers pass it without an alias. For
	 * example, "hierarchy_definition_sk = 5" becomes " and hli.hierarchy_definition_sk = 5".
	 * Grouping also by the hierarchy key takes the max per li_key and hierarchy pair.
	 */
	public static String withDimensionMemberLatestResolvedHiers(String whereClause) {
		return withDimensionMemberLatestResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk", " and hli." + whereClause, 0, false, ", hli.hierarchy_definition_sk");
	}

	/**
	 * The hierarchy key is concatenated into the join, so only details whose member is a line item
	 * of that hierarchy count toward the max.
	 */
	public static String withDimensionMemberResolved(int hierKey) {
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk and hli.hierarchy_definition_sk = " + hierKey, null, 0);
	}

	/**
	 * Restricts to members whose dimension definition has the code of the given type, concatenated
	 * after dimension_cd.
	 */
	public static String withDimensionMemberResolved(Dimension.DimensionType type) {
		return withDimensionMemberResolved(" join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk join dimension_definition dd on dd.dimension_definition_sk = dm.dimension_definition_sk and dd.dimension_cd = " + type.getCode(), null, 0);
	}

	/**
	 * The condition text from Utils.toLists is placed after "and" inside the join, so it limits
	 * which hierarchy line items match.
	 */
	public static String withDimensionMemberResolvedHK(Collection<Integer> hierKeys) {
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk and " + Utils.toLists("hli.hierarchy_definition_sk", hierKeys), null, 0);
	}

	public static String withDimensionMemberResolvedHL(Collection<Hierarchy> hiers) {
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk and " + Utils.toLists("hli.hierarchy_definition_sk", hiers, "Id"), null, 0);
	}	

	/**
	 * String.valueOf turns a null key into the text "null" instead of throwing. UPPER on both
	 * sides makes the match ignore case.
	 */
	public static String withDimensionMemberResolved(String liKey) {
		// escape single quotes so the key stays inside the SQL literal
		return withDimensionMemberResolved(null, "UPPER(dmd.li_key) = UPPER('" + String.valueOf(liKey).replace("'", "''") + "')", 0);
	}

	/**
	 * Same case-insensitive match as the single-key overload, with the list condition built by
	 * Utils.toLists from the Quote and Upper options.
	 */
	public static String withDimensionMemberResolved(String[] liKeys) {
		return withDimensionMemberResolved(null, Utils.toLists("UPPER(dmd.li_key)", liKeys, Utils.VM.Quote, Utils.VM.Upper), 0);
	}	
	public static String withDimensionMemberResolvedP(String[] periodIds) {
		return withDimensionMemberResolved(null, Utils.toLists("dmd.period_id", periodIds, Utils.VM.Quote), 0);
	}	

	/**
	 * The dm alias here lives inside the filter expression and is separate from the dm join in
	 * dimension_member_resolved.
	 */
	public static String withDimensionMemberResolved(List<Dimension> dims) {
		return withDimensionMemberResolved(" join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk and " + Utils.toLists("dm.dimension_definition_sk", dims, "Id"), null, 0);
	}	

	/**
	 * addHidden passes projectId as the union key. A false value passes 0, which turns the
	 * default-hierarchy union off. With the union the cutoff is bound twice.
	 */
	public static String withDimensionMemberResolved(int projectId, boolean addHidden) {
		// The join chain keeps only members in hierarchies placed on an axis of a sheet template
		// used by a sheet of the given project.
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.project_definition_sk = " + projectId, null, addHidden ? projectId : 0);
	}	

	/**
	 * Same project join as the overload above, but uses the latest builder and also groups by
	 * hierarchy key.
	 */
	public static String withDimensionMemberLatestResolved(int projectId, boolean addHidden) {
		return withDimensionMemberLatestResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.project_definition_sk = " + projectId, null, addHidden ? projectId : 0, false, ", hli.hierarchy_definition_sk");
	}	

	/**
	 * Like the project variant but pinned to one sheet, with no union, so there is a single cutoff
	 * parameter.
	 */
	public static String withDimensionMemberResolvedS(int sheetKey) {
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.sheet_definition_sk = " + sheetKey, null, 0);
	}	

	/**
	 * Stops at the template axis, so any sheet built from that template is covered.
	 */
	public static String withDimensionMemberResolvedSt(int sheetTemplateKey) {
		return withDimensionMemberResolved(" join hierarchy_line_item hli on hli.dimension_member_sk = dmd.dimension_member_sk join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk and sta.sheet_template_sk = " + sheetTemplateKey, null, 0);
	}	
	
	/**
	 * Builds a WITH prefix that ends with the CTE dimension_member_resolved; the caller appends
	 * the final select. It has one positional parameter, the created_dttm cutoff, so it must be
	 * bound first; with the default-hierarchy union it has a second, the same cutoff for the
	 * union. The filter keeps max(dimension_member_detail_sk) per li_key among rows created up to
	 * the cutoff. For example, if li_key A has details 10 and 14 before the cutoff
	 * and 17 after it, detail 14 is used.
	 */
	private static String withDimensionMemberResolved(String joinClause, String whereClause, int addHiddenForProjectKey) {
		StringBuilder SQL = new StringBuilder();
		SQL.append("with dimension_member_filter as (");
		SQL.append("select max(dimension_member_detail_sk) AS dimension_member_detail_sk from dimension_member_detail dmd");
		// Line breaks come from the platform property and only change whitespace in the SQL text.
		SQL.append(System.getProperty("line.separator"));
		
		if(joinClause != null) {
			SQL.append(joinClause);
			SQL.append(System.getProperty("line.separator"));			
		}
		
		// In the non-union path this is the only placeholder, which is why the cutoff binds first.
		SQL.append(" where dmd.created_dttm <= ?");
		SQL.append(System.getProperty("line.separator"));
		if(whereClause != null) {
			// This builder adds the " and " itself; the latest builder does not.
			SQL.append(" and ");
			SQL.append(whereClause);			
			SQL.append(System.getProperty("line.separator"));
		}
		SQL.append(" group by dmd.li_key");
		SQL.append(System.getProperty("line.separator"));
		
		// The union removes duplicate detail keys, so a member found by both branches is resolved
		// once.
		if(addHiddenForProjectKey != 0) {  // include members of the project's default hierarchies
			SQL.append(" union");
			SQL.append(System.getProperty("line.separator"));
			SQL.append(" select max(dmd.dimension_member_detail_sk) AS dimension_member_detail_sk");
			SQL.append(" FROM dimension_member_detail dmd");
			SQL.append(" JOIN hierarchy_line_item hli ON hli.dimension_member_sk = dmd.dimension_member_sk");
			SQL.append(" JOIN hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and hd.default_hierarchy_flg = '1'");
			// The project key is an int appended directly, not a placeholder.
			SQL.append(" JOIN project_dimension pd on pd.dimension_definition_sk = hd.dimension_definition_sk and pd.project_definition_sk = "); 
			SQL.append(addHiddenForProjectKey);
			// Second placeholder, bound to the same cutoff as the first.
			SQL.append(" where dmd.created_dttm <= ? group by dmd.li_key");
		}
		SQL.append("),"); 
		// Exposes every detail column plus the member's dimension_definition_sk.
		SQL.append(" dimension_member_resolved as (select dm.dimension_definition_sk, dmd.*");
		SQL.append(" from dimension_member_detail dmd");
		SQL.append(System.getProperty("line.separator"));
		SQL.append(" join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk");
		SQL.append(System.getProperty("line.separator"));
		// Joining to the filter keeps only the detail rows picked as the max per group.
		SQL.append(" join dimension_member_filter dmf on dmf.dimension_member_detail_sk = dmd.dimension_member_detail_sk)");
		SQL.append(System.getProperty("line.separator"));
		return SQL.toString();
	}
	
	/**
	 * Same contract as the other builder: one positional cutoff parameter, two with the
	 * default-hierarchy union, ending in dimension_member_resolved. Unlike it, whereClause is
	 * appended as is, so it must begin with " and ". additionalGroupByClause must not be null; use
	 * "" or a fragment that starts with a comma.
	 */
	private static String withDimensionMemberLatestResolved(String joinClause, String whereClause, int addHiddenForProjectKey, boolean includeColumns, String additionalGroupByClause) {
		StringBuilder SQL = new StringBuilder();		
		SQL.append("with dimension_member_detail_latest as (");
		SQL.append(" select  max(dimension_member_detail_sk) as dimension_member_detail_sk");
		
		// The extra columns are only valid because the group by below includes dimension_member_sk
		// when they are selected.
		if(includeColumns) {
			SQL.append(", li_key, dimension_member_sk");
		}
		
		SQL.append(" from dimension_member_detail dmd");
		SQL.append(System.getProperty("line.separator"));
		if(joinClause != null) {
			SQL.append(" ");
			SQL.append(joinClause);
			SQL.append(System.getProperty("line.separator"));
		}
		
		// This is the first placeholder, as in the other builder.
		SQL.append(" where created_dttm <= ?");
		SQL.append(System.getProperty("line.separator"));
		if(whereClause != null) {
			SQL.append(whereClause);
			SQL.append(System.getProperty("line.separator"));
		}
		SQL.append(" group by dmd.li_key");
		
		// A caller fragment such as ", hli.hierarchy_definition_sk" extends the grouping, so there
		// is one max per li_key and hierarchy.
		if(additionalGroupByClause.length() > 0) {
			SQL.append(additionalGroupByClause);
		}
		
		if(includeColumns) {
			SQL.append(", dimension_member_sk");
		}
		SQL.append(System.getProperty("line.separator"));
		SQL.append("),");		
		SQL.append(System.getProperty("line.separator"));
		// Re-selects the detail keys found in the latest expression, so the optional union below
		// can be appended to the same result.
		SQL.append("dimension_member_filter as (");
		SQL.append(System.getProperty("line.separator"));
		SQL.append(" select  dmd.dimension_member_detail_sk from dimension_member_detail dmd");
		SQL.append(System.getProperty("line.separator"));
		SQL.append(" inner join dimension_member_detail_latest self");
		SQL.append(" on self.dimension_member_detail_sk = dmd.dimension_member_detail_sk");
		SQL.append(System.getProperty("line.separator"));
		
		if(addHiddenForProjectKey != 0) {  // include members of the project's default hierarchies
			SQL.append(" union");
			SQL.append(System.getProperty("line.separator"));
			SQL.append(" select max(dmd.dimension_member_detail_sk) AS dimension_member_detail_sk");
			SQL.append(" FROM dimension_member_detail dmd");
			SQL.append(" JOIN hierarchy_line_item hli ON hli.dimension_member_sk = dmd.dimension_member_sk");
			SQL.append(" JOIN hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and hd.default_hierarchy_flg = '1'");
			SQL.append(" JOIN project_dimension pd on pd.dimension_definition_sk = hd.dimension_definition_sk and pd.project_definition_sk = "); 
			SQL.append(addHiddenForProjectKey);
			// Second cutoff placeholder, present only with the union.
			SQL.append(" where dmd.created_dttm <= ? group by dmd.li_key");
			SQL.append(System.getProperty("line.separator"));			
		}
		SQL.append("),");
		SQL.append(System.getProperty("line.separator"));
		// Same final expression as the other builder, so callers can use either prefix
		// interchangeably.
		SQL.append(" dimension_member_resolved as (select dm.dimension_definition_sk, dmd.*");
		SQL.append(" from dimension_member_detail dmd");
		SQL.append(" join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk");
		SQL.append(" join dimension_member_filter dmf on dmf.dimension_member_detail_sk = dmd.dimension_member_detail_sk)");
		SQL.append(System.getProperty("line.separator"));
		return SQL.toString();
	}
	
	@Override
	public DimensionMember mapRow(ResultSet rs, int rowNum) throws SQLException {
		DimensionMember dm = super.mapRow(rs, rowNum, new DimensionMember());		
		dm.setLevelNum(rs.getInt("level_no"));
		return dm;
	}	
}
