/*
 * Inserts dimension members and dated versions of their details directly through JdbcTemplate,
 * then reads them back with the SQL that DimensionMemberMapper.withDimensionMemberResolved puts in
 * front of a select, mapping rows with DimensionMemberMapper. addMember creates a member with its
 * first detail row. addVersion adds more detail rows under the same member key. Each query is run
 * as of 2020-03-01, so a key with several versions resolves to the one current then. Each test
 * deletes the dimension it created in a finally block, so a failed assertion still removes it.
 */
package com.ralnoro.stress.jdbc.mapper;

import static org.junit.Assert.assertEquals;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.config.bean.DimensionMember;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Dimension members as of a time: each key in the version current then. */
public class DimensionMemberMapperTest extends RestTestSupport {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	public void membersInTheirVersionAsOfATime() {
		// The insert ends with a returning clause, so queryForObject reads the generated key as if
		// from a select.
		int dim = jdbcTemplate.queryForObject("insert into dimension_definition (dimension_nm, dimension_cd) values ('MapperTest', 1)"
				+ " returning dimension_definition_sk", Integer.class);
		try {
			addMember(dim, "MT_E1", "Old name", "2020-01-01");
			addVersion("MT_E1", "Entity one", "2020-02-01");
			addVersion("MT_E1", "Later name", "2020-04-01");
			addMember(dim, "MT_E2", "Entity two", "2020-01-01");
			addMember(dim, "MT_E3", "Entity three", "2020-05-01");

			// The keys are passed with mt_e1 in lower case and MT_E1 still comes back, so matching
			// ignores case. MT_E3 is created after the as-of time and is left out, which gives two
			// members. MT_E1 resolves to its 2020-02-01 name, not to the 2020-04-01 one. The
			// trailing select supplies level_no itself, which getLevelNum returns as 1.
			List<DimensionMember> members = jdbcTemplate.query(
					DimensionMemberMapper.withDimensionMemberResolved(new String[] { "mt_e1", "MT_E2", "MT_E3" })
							+ " select *, 1 as level_no from dimension_member_resolved order by li_key",
					new DimensionMemberMapper(), Timestamp.valueOf("2020-03-01 00:00:00"));

			assertEquals(2, members.size());
			assertEquals("MT_E1", members.get(0).getLiKey());
			assertEquals("Entity one", members.get(0).getName());
			assertEquals("Entity two", members.get(1).getName());
			assertEquals(1, members.get(1).getLevelNum());
		} finally {
			jdbcTemplate.update("delete from dimension_definition where dimension_definition_sk = ?", dim);
		}
	}

	@Test
	public void membersOfAProjectsDefaultHierarchyInTheirVersionAsOfATime() {
		int dim = jdbcTemplate.queryForObject("insert into dimension_definition (dimension_nm, dimension_cd) values ('MapperTest', 1)"
				+ " returning dimension_definition_sk", Integer.class);
		// The hierarchy takes the lowest category key present and is flagged '1' as the
		// dimension's default, which the project-based query below looks for.
		int hierarchy = jdbcTemplate.queryForObject("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk, dimension_definition_sk, default_hierarchy_flg)"
				+ " select 'MapperTest', min(hierarchy_category_sk), ?, '1' from hierarchy_category returning hierarchy_definition_sk", Integer.class, dim);
		try {
			addMember(dim, "MT_H1", "Old name", "2020-01-01");
			addVersion("MT_H1", "Member one", "2020-02-01");
			addVersion("MT_H1", "Later name", "2020-04-01");
			// Only MT_H1 is placed in the hierarchy. limit 1 picks one of its three detail rows,
			// all of which share one dimension_member_sk.
			jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, dimension_member_sk)"
					+ " select li_key, ?, dimension_member_sk from dimension_member_detail where li_key = 'MT_H1' limit 1", hierarchy);
			// a project without sheets, which the member's dimension belongs to
			jdbcTemplate.update("insert into project_dimension (project_definition_sk, dimension_definition_sk) values (-1, ?)", dim);

			Timestamp asOf = Timestamp.valueOf("2020-03-01 00:00:00");
			// This form of withDimensionMemberResolved takes a project key and a flag, and its SQL
			// is given asOf twice. Project -1 reaches the dimension through the project_dimension
			// row added above.
			List<DimensionMember> members = jdbcTemplate.query(
					DimensionMemberMapper.withDimensionMemberResolved(-1, true) + " select *, 1 as level_no from dimension_member_resolved",
					new DimensionMemberMapper(), asOf, asOf);

			assertEquals(1, members.size());
			assertEquals("Member one", members.get(0).getName());
		} finally {
			// The hierarchy row refers to the dimension, so it is deleted first.
			jdbcTemplate.update("delete from hierarchy_definition where hierarchy_definition_sk = ?", hierarchy);
			jdbcTemplate.update("delete from dimension_definition where dimension_definition_sk = ?", dim);
		}
	}

	/**
	 * Creates a member of the dimension and its first detail row, stamped at midnight of created,
	 * which must be a yyyy-MM-dd date for Timestamp.valueOf.
	 */
	private void addMember(int dim, String liKey, String name, String created) {
		int member = jdbcTemplate.queryForObject("insert into dimension_member (dimension_definition_sk) values (?) returning dimension_member_sk",
				Integer.class, dim);
		jdbcTemplate.update("insert into dimension_member_detail (dimension_member_sk, li_key, member_nm, created_dttm) values (?, ?, ?, ?)",
				member, liKey, name, Timestamp.valueOf(created + " 00:00:00"));
	}

	/**
	 * Copies dimension_member_sk and li_key from an existing detail row of that key, so every
	 * version of a key stays under one member. The key must already exist, or nothing is inserted.
	 */
	private void addVersion(String liKey, String name, String created) {
		jdbcTemplate.update("insert into dimension_member_detail (dimension_member_sk, li_key, member_nm, created_dttm)"
				+ " select dimension_member_sk, li_key, ?, ? from dimension_member_detail where li_key = ? limit 1",
				name, Timestamp.valueOf(created + " 00:00:00"), liKey);
	}
}
