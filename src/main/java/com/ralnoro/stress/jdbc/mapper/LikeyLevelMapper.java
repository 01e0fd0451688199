package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.util.BeanGetter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Finds the line items of a set of li keys and the path of levels that leads to each, as
 * {@link Cell}s. The query reads all line items of the hierarchies that hold one of the li keys,
 * within the hierarchies the chosen getSql allows; after the rows are mapped, getCells gives one
 * cell for each li key and hierarchy where the user may read the line item. A li key the user may
 * not read, or that none of the hierarchies holds, gets no cell. Li keys are matched ignoring case.
 * A line item's LEVEL_n columns name the path down to it, its own name last; its parent is the line
 * item whose path is its path without the last name.
 */
public class LikeyLevelMapper implements RowMapper<Level> {

	/** The number of LEVEL_n columns of a line item. */
	private static final int MAX_LEVELS = 30;

	private final Set<String> liKeys = new HashSet<String>();
	// hierarchy key -> upper-cased li key -> line item
	private final Map<Integer, Map<String, Item>> hierToItems = new LinkedHashMap<Integer, Map<String, Item>>();
	// hierarchy key -> path of level names -> line item
	private final Map<Integer, Map<List<String>, Item>> hierToPaths = new HashMap<Integer, Map<List<String>, Item>>();

	private static class Item {
		List<String> path;
		Level level;
		boolean visible;
	}

	public LikeyLevelMapper(Collection<String> liKeys) {
		for (String liKey : liKeys) {
			this.liKeys.add(liKey.toUpperCase());
		}
	}

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	/**
	 * Looks in the given hierarchies only.
	 */
	public String getSql(Set<Integer> hierKeys, IAccessControlService accessControlService) {
		return getSql(" and hli.hierarchy_definition_sk in (" + join(hierKeys) + ")", accessControlService);
	}

	/**
	 * Looks in the hierarchies that the sheets of the project use.
	 */
	public String getSql(int projectKey, IAccessControlService accessControlService) {
		return getSql(projectHierarchies(projectKey), accessControlService);
	}

	/**
	 * Looks in the hierarchies that the sheets of the project use, at line items last changed no
	 * later than a time given as the query's one parameter, such as the project's last lock.
	 */
	public String getSql(Project project) {
		IAccessControlService accessControlService = (IAccessControlService) BeanGetter.getBean("accessControlService");
		return getSql(projectHierarchies(project.getProjectKey()) + " and (hli.updated_dttm is null or hli.updated_dttm <= ?)",
				accessControlService);
	}

	private static String projectHierarchies(int projectKey) {
		return " and hli.hierarchy_definition_sk in (select sta.hierarchy_definition_sk from sheet_template_axis sta"
				+ " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk"
				+ " where sd.project_definition_sk = " + projectKey + ")";
	}

	/**
	 * The access control service's valid_hier_line_items tells which line items the user may read.
	 * No li keys give a query without rows.
	 */
	private String getSql(String hierarchyClause, IAccessControlService accessControlService) {
		List<String> quoted = new ArrayList<String>();
		for (String liKey : liKeys) {
			quoted.add("'" + liKey.replace("'", "''") + "'");
		}
		return accessControlService.getValidHiersClause()
				+ " select hli.*,"
				+ " case when exists (select 1 from valid_hier_line_items v where v.hierarchy_definition_sk = hli.hierarchy_definition_sk"
				+ " and v.li_key = hli.li_key) then 1 else 0 end as visible_flg"
				+ " from hierarchy_line_item hli"
				+ " where hli.hierarchy_definition_sk in (select k.hierarchy_definition_sk from hierarchy_line_item k where "
				+ (quoted.isEmpty() ? "1 = 0" : "upper(k.li_key) in (" + join(quoted) + ")") + ")"
				+ hierarchyClause;
	}

	private static String join(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}

	@Override
	public Level mapRow(ResultSet rs, int rowNum) throws SQLException {
		int hierKey = rs.getInt("hierarchy_definition_sk");
		Item item = new Item();
		item.path = new ArrayList<String>();
		for (int i = 1; i <= MAX_LEVELS; i++) {
			String name = rs.getString("level_" + i);
			if (name == null) {
				break;
			}
			item.path.add(name);
		}
		// the leaf flag is set by getCells, once all line items are read
		item.level = new Level(null, item.path.isEmpty() ? null : item.path.get(item.path.size() - 1), item.path.size(),
				rs.getString("li_key"), true);
		item.visible = rs.getInt("visible_flg") == 1;
		Map<String, Item> items = hierToItems.get(hierKey);
		if (items == null) {
			items = new HashMap<String, Item>();
			hierToItems.put(hierKey, items);
			hierToPaths.put(hierKey, new HashMap<List<String>, Item>());
		}
		items.put(item.level.liKey.toUpperCase(), item);
		hierToPaths.get(hierKey).put(item.path, item);
		return item.level;
	}

	private static Item parent(Map<List<String>, Item> paths, Item item) {
		return item.path.size() < 2 ? null : paths.get(item.path.subList(0, item.path.size() - 1));
	}

	/**
	 * One cell for each li key and hierarchy with a line item the user may read; its levels run
	 * from the top of the hierarchy down to the line item.
	 */
	public Collection<Cell> getCells() {
		List<Cell> cells = new ArrayList<Cell>();
		for (Map.Entry<Integer, Map<String, Item>> entry : hierToItems.entrySet()) {
			Map<String, Item> items = entry.getValue();
			Map<List<String>, Item> paths = hierToPaths.get(entry.getKey());
			for (Item item : items.values()) {
				Item parent = parent(paths, item);
				if (parent != null) {
					parent.level.isLeaf = false;
				}
			}
			for (String liKey : liKeys) {
				Item item = items.get(liKey);
				if (item == null || !item.visible) {
					continue;
				}
				LinkedList<Level> levels = new LinkedList<Level>();
				// Walks up the parents; a parent missing from the hierarchy ends the path.
				while (item != null) {
					levels.addFirst(item.level);
					item = parent(paths, item);
				}
				cells.add(new Cell(entry.getKey(), new ArrayList<Level>(levels)));
			}
		}
		return cells;
	}

}
