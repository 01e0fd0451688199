package com.ralnoro.stress.rest.services;

import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Names shared with the code that builds line item keys, and the keys built from names.
 */
public class KeyService implements IKeyService {

	/**
	 * Kinds of generated line item keys; a key of a kind holds the kind's prefix between
	 * underscores, for example "_SCEN_BASELINE" for a scenario. Each kind names the column its
	 * keys are kept in, and the condition that picks the rows of the kind.
	 */
	public enum KeyPrefix {
		Scenario("SCEN", "scenario_definition", "li_key", null),
		ReportConfigCategory("RPTCAT", "category_definition", "category_definition_nm", "object_cd = 'ReportConfigCategory'");

		private final String prefix;
		private final String table;
		private final String column;
		private final String where;

		private KeyPrefix(String prefix, String table, String column, String where) {
			this.prefix = prefix;
			this.table = table;
			this.column = column;
			this.where = where;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	private final JdbcTemplate jdbcTemplate;

	public KeyService(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * A key already kept for the kind, ignoring case, gets the first suffix _2, _3, ... that makes it
	 * unused.
	 */
	@Override
	public String getLiKey(KeyPrefix prefix, String name) {
		// Example: prefix SCEN and name " Base line-2 " give "_SCEN_BASE_LINE_2". The name is
		// trimmed, every character outside A-Z, a-z, 0-9 and _ becomes _, and the whole key is
		// upper-cased.
		String key = ("_" + prefix.getPrefix() + "_" + name.trim().replaceAll("[^A-Za-z0-9_]", "_")).toUpperCase();
		// Both sides are upper-cased, so the match ignores case. The LIKE pattern only narrows the
		// rows read, and the exact check is made on the set. Any extra rows it matches therefore
		// change nothing.
		Set<String> used = new HashSet<String>(jdbcTemplate.queryForList(
				"select upper(" + prefix.column + ") from " + prefix.table + " where upper(" + prefix.column + ") like ?"
						+ (prefix.where != null ? " and " + prefix.where : ""), String.class, key + "%"));
		String liKey = key;
		// Suffixes start at 2. Example: with _SCEN_X and _SCEN_X_2 in use, the result is
		// _SCEN_X_3.
		for (int n = 2; used.contains(liKey); n++) {
			liKey = key + "_" + n;
		}
		return liKey;
	}
}
