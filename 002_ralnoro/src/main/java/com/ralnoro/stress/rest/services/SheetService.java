/*
 * Serves the grid view of a stress project's sheets: it resolves slicer filters, turns each
 * sheet's row and column header trees into a grid of composite data point keys, loads stored
 * values for those keys, expands formulas into cell references, and saves edited cells and
 * comments. On the project path, completeFilters feeds getSheetDataCommon, which registers every
 * sheet in one shared ProjectSheetData. Formula expansion must follow, because references resolve
 * through that shared map, and loadData comes last. A scenario path reads and writes cells keyed
 * by column and line item in sheet_cell_value and sheet_comment. Both save methods first reject a
 * stale project update time.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellComment;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.EActionControl;
import com.ralnoro.stress.config.bean.FormulaValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.LineItemData;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioCellComments;
import com.ralnoro.stress.config.bean.ScenarioCellValues;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetRowColumn;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.engine.IDataEngine;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressUpToDateException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.extractor.SheetHistoryItemExtractor;
import com.ralnoro.stress.jdbc.mapper.CellCommentMapper;
import com.ralnoro.stress.jdbc.mapper.CellDataMapper;
import com.ralnoro.stress.jdbc.mapper.CellValueMapper;
import com.ralnoro.stress.jdbc.mapper.LineItemDataMapper;
import com.ralnoro.stress.jdbc.mapper.SheetHeaderNodeMapper;
import com.ralnoro.stress.jdbc.mapper.SheetMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.reps.SheetHistoryItem;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SheetService extends BaseService implements ISheetService, ISheetDataService {
	
	private static final Log log = LogFactory.getLog(SheetService.class);
	/**
	 * Collaborating services arrive through the constructor; scenarioService and dataEngine are
	 * injected by field instead.
	 */
	private IConfigService configService;
	private IHierarchyService hierarchyService;
	private IDataLoadService dataLoadService;
	private IProcessOrchestrationService taskService;
	/**
	 * Built over the injected DataSource; every query and batch write made directly in this class
	 * goes through it.
	 */
	private JdbcTemplate jdbcTemplate;
	private IAccessControlService accessControlService;
	@Autowired
	private IScenarioService scenarioService;
	@Autowired
	private IDataEngine dataEngine;
	/**
	 * Positions in the list of three key sets that buildDataPointKeys fills. Set 0 holds keys
	 * without scenario and time, read from the global data table. Set 1 holds period ids. Set 2
	 * holds keys without time, read from the project data table.
	 */
	private static final int GLOBAL_TIMELESS_KEYS = 0;
	public static final int TIME_ONLY_KEYS = 1;
	public static final int PROJECT_TIMELESS_KEYS = 2;
	private static final int KEY_SETS_SIZE = 3;

	/**
	 * Stores the collaborating services and wraps the DataSource in a JdbcTemplate of its own.
	 */
	@Autowired
	public SheetService(DataSource dataSource, IConfigService configService,
			IHierarchyService hierarchyService, IDataLoadService dataLoadService, IProcessOrchestrationService taskService, IAccessControlService accessControlService) {
		this.configService  = configService;
		this.hierarchyService = hierarchyService;
		this.dataLoadService = dataLoadService;
		this.taskService = taskService;
		this.accessControlService = accessControlService;
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
	
	/**
	 * The project key is appended to the fragment as a number, and getSheets then narrows the rows
	 * to visible sheet templates.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<Sheet> listSheets(int projectKey) {
		return getSheets("and s.project_definition_sk = " + projectKey, true);  
	}
	
	/**
	 * No row (absent or not visible) and more than one row both end in a
	 * DataRetrievalFailureException with the localized not-found text. The single sheet is then
	 * decorated by initSheet from its config and its project.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public Sheet getSheet(int sheetKey) {
		List<Sheet> sheets = getSheets("and s.sheet_definition_sk = " + sheetKey, true);
		if(sheets.size()  != 1) {
			throw new DataRetrievalFailureException(I18NResolver.getText("services.general.object.not.found.fmt.txt", new Object[] {sheetKey, ObjectType.Sheet.toString()}));
		}
		SheetConfig sheetConfig = configService.getSheetConfig(sheetKey);
		return initSheet(sheets.get(0), configService.getProject(sheetConfig.getProjectKey()), sheetConfig);
	}
		
	/**
	 * Wraps the caller's where fragment with the visibility clause on the sheet template column,
	 * runs SheetMapper's query, and attaches to every sheet the editable action control for its
	 * project and sheet name. The callers in this class pass fragments that start with 'and'.
	 */
	@Override
	public List<Sheet> getSheets(String whereClause, boolean setActionControls) {
		SheetMapper mapper = new SheetMapper();
		String fullWhereClause = accessControlService.getVisibilityWhereClause(whereClause, 
				"st.sheet_template_sk", ObjectType.SheetTemplate);
		List<Sheet> sheets = jdbcTemplate.query(mapper.getSql(fullWhereClause), mapper);
		for (Sheet sheet : sheets) {
			sheet.setActionControls(taskService.getActionControls(sheet.getProjectKey(), sheet.getSheetName(), ObjectType.Sheet, EActionControl.editable));
		}
		return sheets;
	}
	
	/**
	 * One grid line of an axis. It holds the keys collected on the path from a header leaf up to
	 * the root, the category code of each key at the same position, and whether the line is
	 * historical.
	 */
	private static class DimLeafKeySet {
		public List<String> keys;
		public List<HierarchyCategoryCode> codes;
		public boolean historical;
		
		public DimLeafKeySet(List<String> keys, List<HierarchyCategoryCode> codes, boolean historical) {
			this.keys 		= keys;
			this.codes 		= codes;
			this.historical = historical;
		}

		
		/**
		 * Historical lines print with an H prefix and the others with an F prefix.
		 */
		@Override
		public String toString() {
			return (historical ? "H: " : "F: ") + keys;
		}
	}
	
	/**
	 * Walks the header tree depth first, keeping the path to the current node on ancestors, and
	 * emits one DimLeafKeySet per leaf that yields at least one key. The shared cellValueIndex
	 * counter numbers those leaves 0, 1, 2 in tree order and stamps the number on the leaf, so the
	 * leaf's index equals its row or column in the grid built later. Callers pass null ancestors
	 * at the top; the recursion then reuses one stack.
	 */
	private void collectDimLeafKeys(List<SheetHeaderNode> nodes, List<DimLeafKeySet> dimLeafKeySets, boolean historical, Stack<SheetHeaderNode> ancestors, MutableInt cellValueIndex) {
		if (ancestors == null)
			ancestors = new Stack<SheetHeaderNode>();
		
		for (SheetHeaderNode shn : nodes) {
			ancestors.push(shn);
			// A TIME node is historical only when it is itself read only. Any other node is
			// historical when its parent was or when it is read only, so the flag passes down
			// through non-time levels.
			boolean nodeIsHistorical = shn.getHierarchyCategory() == HierarchyCategoryCode.TIME ?  shn.isReadOnly() : historical || shn.isReadOnly();
			if (shn.isLeaf()) {
				List<String> keys = new ArrayList<String>();
				List<HierarchyCategoryCode> codes = new ArrayList<HierarchyCategoryCode>();
				// Seeding with the leaf's own hierarchy key means the leaf is kept only as a
				// subtotal or a dim leaf. Nodes higher up are also kept when their hierarchy
				// differs from that of the node below them.
				int prevHierKey = ancestors.peek().getHierarchyKey();
				for (int idx=ancestors.size()-1; idx>=0; idx--) {
					// walk up from the leaf, keeping subtotals, hierarchy boundaries and dim leaves
					SheetHeaderNode parent = ancestors.get(idx);
					// A node is kept when it is a subtotal, when it is the nearest member of an
					// enclosing hierarchy, or when it is a dim leaf. Dim leaves are skipped only
					// for a historical leaf of the SCENARIO category. Example: for a
					// non-historical path Scenario S (hierarchy 1) > Account A (2) > Account A1
					// (2, dim leaf), the keys are [A1, S]. A is dropped because it is neither a
					// subtotal, nor a boundary, nor a dim leaf.
					if (parent.isSubtotal() || parent.getHierarchyKey() != prevHierKey || (parent.isDimLeaf() && (nodeIsHistorical == false || shn.getHierarchyCategory() != HierarchyCategoryCode.SCENARIO))) {
						String key;
						// Time members are keyed by period id. Other members are keyed by li key,
						// or by subtotal li key when the li key is empty, as it is on the subtotal
						// clones made by addSubtotals.
						if (parent.getHierarchyCategory() == HierarchyCategoryCode.TIME) {
							key = parent.getPeriodId();	
						} else {
							key = parent.getLiKey().length() > 0 ? parent.getLiKey() : parent.getSubtotalLiKey();
						}
						keys.add(key);
						codes.add(parent.getHierarchyCategory());
					}
					prevHierKey = parent.getHierarchyKey();
				}
				
				// A leaf that yields no key gets neither a grid index nor a key set, so it takes
				// no row or column in the grid.
				if (!keys.isEmpty()) {
					shn.setCellValueIndex(cellValueIndex.intValue());
					cellValueIndex.increment();
					dimLeafKeySets.add(new DimLeafKeySet(keys, codes, nodeIsHistorical));
				}
				
			} else {
				// Children inherit this node's historical flag through the recursion.
				collectDimLeafKeys(shn.getChildren(), dimLeafKeySets, nodeIsHistorical, ancestors,cellValueIndex);
			}
			
			// Popping after each child keeps ancestors equal to the path of the node being
			// visited.
			ancestors.pop();
		}
	}
	
	/**
	 * Forms the cross product of the key-set lists. List 0 holds the rows, list 1 the columns, and
	 * each later list the single set of one slicer filter. Each level pushes a set's keys onto the
	 * shared DataKeyBuilder and recurses. keyIndexes tracks the position in every list, so
	 * keyIndexes[0] and keyIndexes[1] are the grid row and column. Example: 2 rows, 3 columns and
	 * one filter give 6 full keys in a 2 by 3 grid.
	 */
	private void buildDataPointKeys(String sheetName, List<List<DimLeafKeySet>> dimLeafKeySets, DataKeyBuilder dataKeyBuilder, int[] keyIndexes, int idx, Map<String, Set<int[]>> fullDataPointKeysToIndices, List<Set<String>> dataPointKeys, String[][] data) {
		for (DimLeafKeySet dimLeafKeySet : dimLeafKeySets.get(idx)) {
			for (int i=0; i<dimLeafKeySet.keys.size(); i++) {
				dataKeyBuilder.push(dimLeafKeySet.keys.get(i), dimLeafKeySet.codes.get(i));
			}
			
			// At the deepest list every level has pushed its keys, so the builder describes
			// exactly one cell.
			if (idx+1 == dimLeafKeySets.size()) { 
				String fullDataPointKey =  dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);		
				String fullDataPointKeyNoScenario = dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_HIER_CODES);
				
				// Each full key maps to a new set holding only this position, so a full key met
				// twice keeps only its last cell. The array is cloned because keyIndexes keeps
				// changing as the walk continues.
				Set<int[]> existingFull = new HashSet<int[]>(); 
				existingFull.add(keyIndexes.clone());
				fullDataPointKeysToIndices.put(fullDataPointKey, existingFull);
				
				// When the cell has a scenario, the key without scenario differs from the full
				// key. It collects the positions of all scenario variants, so a value stored
				// without scenario can fill every matching cell.
				if (!fullDataPointKey.equals(fullDataPointKeyNoScenario)) {
					Set<int[]> existingNoScen = fullDataPointKeysToIndices.get(fullDataPointKeyNoScenario);
					if (existingNoScen == null )
						existingNoScen = new HashSet<int[]>();
					existingNoScen.add(keyIndexes.clone());
					fullDataPointKeysToIndices.put(fullDataPointKeyNoScenario, existingNoScen);
				} 			
				
				// The grid cell holds the full key; getSheetDataCommon and getSheetHistory read it
				// back by row and column.
				data[keyIndexes[0]][keyIndexes[1]] =  fullDataPointKey;
				
				// The key sets are hash sets, so a key shared by many cells is queried only once.
				dataPointKeys.get(0).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_SCENARIO_TIME_HIER_CODES)); //global keys
				dataPointKeys.get(2).add(dataKeyBuilder.generate(DataKeyBuilder.ALL_BUT_TIME_HIER_CODES));		 // period agnostic keys
				
				// A cell with no TIME key is only logged, and its period is left out of set 1.
				String timeDataKey = dataKeyBuilder.generate(HierarchyCategoryCode.TIME);
				if (timeDataKey != null && !timeDataKey.isEmpty())
					dataPointKeys.get(1).add(timeDataKey);		 // period specific keys
				else
					log.error("Sheet with name: " + sheetName + " appears invalid.  likey from TIME hierarchy category not found in datakey reference: " + fullDataPointKey);
			} else {
				buildDataPointKeys(sheetName, dimLeafKeySets, dataKeyBuilder, keyIndexes, idx+1, fullDataPointKeysToIndices, dataPointKeys, data);
			}
			
			// Pops exactly as many entries as this set pushed, so the builder returns to the state
			// left by the outer levels.
			for (int i=dimLeafKeySet.keys.size(); i>0; i--) {
				dataKeyBuilder.pop();
			}
			
			// Advances this level and restarts every deeper level at zero. Example: after the last
			// of 3 columns in row 0, the indexes move from [0, 3] to [1, 0].
			keyIndexes[idx]++;
			for(int idx2 = idx + 1; idx2 < keyIndexes.length; idx2++) {
				keyIndexes[idx2] = 0;
			}
		}
	}	
	
	/**
	 * Shared SQL builder for the two slicer mappers below; the subclasses add the row mapping and
	 * keep the results.
	 */
	private static abstract class SheetFilterBaseMapper  {
		/**
		 * sheetKeys is an SQL fragment placed inside 'in (...)', either one key or a subselect. A
		 * first query reads the members that each template restricts its slicer hierarchies to.
		 * The returned union lists custom and entity line items, the project's scenarios, and the
		 * time line items of the sheet's dates. Each branch is narrowed to the configured members
		 * and excludes hierarchies the caller already has a filter for.
		 */
		public String getSql(String sheetKeys, List<SheetFilter> filters, final boolean limit, JdbcTemplate jdbcTemplate, IAccessControlService accessControlService) {
			// Per category, these maps hold the configured member li keys and the hierarchies that
			// have configured members; both feed buildMemberFilter.
			final Map<HierarchyCategory.HierarchyCategoryCode, List<String>> catCodeToLiKeys = new HashMap<HierarchyCategory.HierarchyCategoryCode, List<String>>(); 
			final Map<HierarchyCategory.HierarchyCategoryCode, Set<Integer>> catCodeToHierKeys = new HashMap<HierarchyCategory.HierarchyCategoryCode, Set<Integer>>(); 
			String sql;
			sql = new StringBuilder()		
					.append("select distinct cd.category_cd, sta.hierarchy_definition_sk, stam.li_key from ")
					.append("category_definition cd ")					
					.append("join sheet_definition sd on sd.sheet_definition_sk in (")
					.append(sheetKeys)
					.append(")")
					.append(" join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '")
					.append(SheetTemplateAxis.Axis.Slicer.getCode())
					.append("'")
					.append(" join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk")

					// get the Category code for the line items
					.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
					.append(" where cd.category_definition_sk = hd.category_definition_sk")												
					.toString();
			jdbcTemplate.query(sql,  new RowCallbackHandler() {	
				public void processRow(ResultSet rs) throws SQLException {
					com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode catCode = HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd"));
					// ENTITY is folded into CUSTOM because the custom branch of the union selects
					// both categories and takes a single member filter.
					if (catCode == HierarchyCategoryCode.ENTITY)  //lump all custom together
						catCode = HierarchyCategoryCode.CUSTOM;
					
					int hierKey = rs.getInt("hierarchy_definition_sk");
					Set<Integer> hierKeys = catCodeToHierKeys.get(catCode);
					if (hierKeys == null) {
						hierKeys = new HashSet<Integer>();
						catCodeToHierKeys.put(catCode, hierKeys);
					}
					hierKeys.add(hierKey);
					
					// li keys from all hierarchies of one category share one list, so
					// buildMemberFilter tests rows against the pooled keys.
					String liKey = rs.getString("li_key");					
					List<String> liKeys = catCodeToLiKeys.get(catCode);
					if (liKeys == null) {
						liKeys = new ArrayList<String>();
						catCodeToLiKeys.put(catCode, liKeys);
					}
					liKeys.add(liKey);
				}
			});
			

			// The defaults leave the scenario branch unlimited, and limitBy1 by default only
			// closes that branch's parenthesis.
			String limitWhereClause = "";
			String limitBy1 = ")";
			String selectStar = "";
			String orderBy;
			// The dialect decides how one row is taken. Oracle adds ROWNUM to the where clause and
			// wraps every branch as 'select * from (...)'; other databases put LIMIT 1 inside the
			// branch's parentheses. Only the scenario branch gets either limit.
			JdbcUtil jdbcUtil = (JdbcUtil) BeanGetter.getBean("jdbcUtil");
			if (jdbcUtil.isOracle()) {
				if (limit)
					limitWhereClause = " and ROWNUM <= 1";
				selectStar = "select * from ";
			}
			else {
				if (limit)
					limitBy1 = " limit 1)";
			}
					
			// With limit, each hierarchy's deepest level comes first, so the first row per
			// hierarchy that SheetMissingFiltersMapper keeps is a bottom-level member.
			orderBy = (limit ? "hli.level_no desc, " : "") + "hli.li_order_no";
			
			// A filter with a hierarchy key and a non-blank li key already decides its hierarchy.
			// Those hierarchies are excluded from every branch through 'and not ...'. With no such
			// filters the clause is empty.
			Set<Integer> validFilterHierKeys = new HashSet<Integer>();
			if (filters != null) {
				for (SheetFilter filter : filters) {
					if (filter.getHierarchyKey() != 0 && filter.getLiKey() != null && (!filter.getLiKey().trim().isEmpty())) {
						validFilterHierKeys.add(filter.getHierarchyKey());
					}
				}
			}
			
			String addWhereClause = !validFilterHierKeys.isEmpty() ? " and not " + Utils.toLists("sta.hierarchy_definition_sk", validFilterHierKeys, Utils.VM.Parens) : "";
			
			String axisCd = "sta.axis_cd = '" + Axis.Slicer.getCode() + "'";
			String customCd = "hc.category_cd in (" +HierarchyCategory.HierarchyCategoryCode.CUSTOM.getCode() +"," +  HierarchyCategory.HierarchyCategoryCode.ENTITY.getCode() + ")";
			String scenarioCd = "hc.category_cd in (" + HierarchyCategory.HierarchyCategoryCode.SCENARIO.getCode() + ")";
			String timeCd = "hc.category_cd in (" + HierarchyCategory.HierarchyCategoryCode.TIME.getCode() + ")";
						
			// A line item with no workgroup_membership row is visible to everyone; otherwise one
			// of the user's workgroups must match. With no workgroups, only unrestricted items
			// pass. The scenario branch does not join the membership table.
			Collection<String> userWorkGroups = accessControlService.getUserWorkgroups();
			String securityJoin =  new StringBuilder().append(" left join workgroup_membership wm on wm.object_type = '")
				.append(ObjectType.HierarchyLineItem.getCode())
				.append("'")
				.append(" and wm.object_sk = hli.hierarchy_line_item_sk")
				.toString();		
			String securityWhere = " and (workgroup_nm is null" +  (!userWorkGroups.isEmpty() ? " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote) : "") + ")";
						
			// The three branches must return the same columns in the same order for union all. The
			// scenario branch fills the line-item-only columns with constants and puts
			// scenario_definition_sk where li_order_no sits. The time branch keeps periods whose
			// dates overlap the sheet's start and end dates.
			sql = new StringBuilder()
				.append(selectStar)
				.append(" (select distinct sta.hierarchy_definition_sk, hli.li_key, hli.hierarchy_line_item_sk, hli.li_order_no, hli.contra_flg, hli.aggregation_cd, hli.format_cd, hli.period_id, hli.member_nm, hli.level_no, hli.parent_li_key, hli.hierarchy_formula_txt, hli.formula_cd, hc.category_cd, hli.lei_txt")
				.append(" from sheet_definition sd")
				.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
				.append(axisCd)
				.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
				.append(buildMemberFilter(HierarchyCategoryCode.CUSTOM, "hli", catCodeToHierKeys, catCodeToLiKeys))
				.append(securityJoin) 
				.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
				.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
				.append(customCd)
				.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")
				.append(addWhereClause)
				.append(securityWhere)
				.append(" order by hierarchy_definition_sk, ")
				.append(orderBy)
				.append(")")


				.append(" union all ")

				.append(selectStar)
				.append(" (select distinct sta.hierarchy_definition_sk, scen.li_key, 0 as hierarchy_line_item_sk, scen.scenario_definition_sk, 0 as contra_flg, 0 as aggregation_cd, '' as format_cd, '' as period_id, scen.scenario_nm, 1 as level_no")
				.append(", '' as parent_li_key, '' as hierarchy_formula_txt, 0 as formula_cd, hc.category_cd, '' as lei_txt")
				.append(" from sheet_definition sd")
				.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
				.append(axisCd)
				// Get the Category code for scenario since it's not in the hierarchy table
				.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
				.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
				.append(scenarioCd)
				.append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
				.append(buildMemberFilter(HierarchyCategoryCode.SCENARIO, "scen", catCodeToHierKeys, catCodeToLiKeys))		
				.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")
				.append(addWhereClause)
				.append(limitWhereClause)
				// scen.scenario_definition_sk is used for ordering to avoid errors when using DISTINCT and ORDER BY
				// on different columns of the SQL query
				.append(" order by scen.scenario_definition_sk")
				.append(limitBy1)


				.append(" union all ")
				
				.append(selectStar)
				.append(" (select distinct sta.hierarchy_definition_sk, hli.li_key, hli.hierarchy_line_item_sk, hli.li_order_no, hli.contra_flg, hli.aggregation_cd, hli.format_cd, hli.period_id, hli.member_nm, hli.level_no")
				.append(", hli.parent_li_key, hli.hierarchy_formula_txt, hli.formula_cd, hc.category_cd, hli.lei_txt")
				.append(" from sheet_definition sd")
				.append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
				.append(axisCd)
				.append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and sta.end_level_no >= hli.level_no and sta.start_level_no <= hli.level_no")
				.append(buildMemberFilter(HierarchyCategoryCode.TIME, "hli", catCodeToHierKeys, catCodeToLiKeys))
				.append(securityJoin)
				.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
				.append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and ")
				.append(timeCd)
				.append(" join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
				.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")
				.append(addWhereClause)
				.append(securityWhere)
				.append(" order by ")
				.append(orderBy)
				.append(")")
				
				.toString()
				;
			return sql;			
		}
		
	}
	
	/**
	 * Returns an extra join condition that leaves hierarchies without configured members untouched
	 * and admits only the listed li keys for hierarchies that have them. It returns an empty
	 * string when the category has no configured member. Example: CUSTOM configured on hierarchy 7
	 * with members A and B lets rows of hierarchy 8 pass unchanged, while rows of hierarchy 7 must
	 * be A or B.
	 */
	private static String buildMemberFilter(HierarchyCategoryCode catCode, String liKeyTable, Map<HierarchyCategory.HierarchyCategoryCode, Set<Integer>> catCodeToHierKeys, Map<HierarchyCategory.HierarchyCategoryCode, List<String>> catCodeToLiKeys ) {
		String sql;
		if (catCodeToHierKeys.get(catCode) != null) {
			sql = new StringBuilder()
					.append(" and ((not ")
					.append(Utils.toLists("sta.hierarchy_definition_sk", catCodeToHierKeys.get(catCode)))
					.append(")")
					.append(" or ")
					.append(Utils.toLists( liKeyTable + ".li_key", catCodeToLiKeys.get(catCode), Utils.VM.Quote))
					.append(")")
					.toString();

		}
		else {
			sql = "";
		}
		return sql;
	}
	
	/**
	 * Picks a default filter for each slicer hierarchy that lacks a usable one. Rows arrive in the
	 * base query's order; the first row of a hierarchy becomes its filter and later rows map to
	 * null. The state lives in the instance, so one instance serves one query.
	 */
	private static class SheetMissingFiltersMapper extends SheetFilterBaseMapper implements RowMapper<SheetFilter>  {
		private Map<Integer, SheetFilter> filters = new HashMap<Integer, SheetFilter>();
		
		private SheetMissingFiltersMapper() {
			
		}
		
		/**
		 * optionalSheetKey selects one sheet; without it, a subselect covers every sheet of the
		 * project. The caller's filters let the base query skip hierarchies that are already
		 * decided.
		 */
		public String getSql(int projectKey, List<SheetFilter> filters, JdbcTemplate jdbcTemplate, IAccessControlService accessControlService, int... optionalSheetKey) {
			String whereClause = optionalSheetKey != null && optionalSheetKey.length != 0 ? Integer.toString(optionalSheetKey[0]) : 
				"select sheet_definition_sk from sheet_definition where project_definition_sk = " + projectKey;									
			return super.getSql(whereClause, filters, true, jdbcTemplate, accessControlService);			
		}
		
		@Override
		public SheetFilter mapRow(ResultSet rs, int rowNum) throws SQLException   {
			int objKey = 0;
			String liKey = null;	
			
			// rows come in sorted order; the first row of each hierarchy becomes its filter

			objKey = rs.getInt("hierarchy_definition_sk");
			if (filters.containsKey(objKey)) {
				return null;
			}				
			SheetFilter filter = new SheetFilter();
			filter.setHierarchyKey(objKey);
			liKey = rs.getString("li_key");
			filter.setLiKey(liKey);
			// The category comes from the row, so completeFilters does not need to look it up for
			// these defaults.
			filter.setHierarchyCategoryCode(HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));
			filters.put(objKey, filter);
			return filter;
		}
		
		/**
		 * Returns only the defaults collected by mapRow; JdbcTemplate's own result list also holds
		 * the nulls.
		 */
		public Collection<SheetFilter> getFilters() {
			return filters.values();
		}		
	}
	
	/**
	 * Collects every candidate slicer member, grouped by hierarchy key in query order, for the
	 * filter pickers. It uses the base query with no single-row limit and no excluded hierarchy.
	 */
	private static class SheetFilterValuesMapper extends SheetFilterBaseMapper implements RowMapper<HierarchyLineItem>  {
		private Map<Integer, List<HierarchyLineItem>> lineItems = new HashMap<Integer, List<HierarchyLineItem>>();		
			
		private SheetFilterValuesMapper() {
			
		}

		public String getSql(String sheetKeys, JdbcTemplate jdbcTemplate, IAccessControlService accessControlService ) {
			return super.getSql(sheetKeys, null, false, jdbcTemplate, accessControlService);
		}
		
		@Override
		public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException   {
			// For scenario rows, li_order_no holds the scenario key and hierarchy_line_item_sk is
			// 0, as the base query's scenario branch sets them.
			HierarchyLineItem hli = new HierarchyLineItem(rs.getInt("hierarchy_definition_sk"), rs.getString("li_key"), rs.getInt("li_order_no"), rs.getInt("contra_flg"),
					rs.getInt("aggregation_cd"), rs.getString("format_cd"), rs.getString("hierarchy_formula_txt"), rs.getInt("formula_cd"), rs.getString("member_nm"),
					rs.getInt("level_no"), rs.getString("parent_li_key"));
			hli.setId(rs.getInt("hierarchy_line_item_sk"));
			hli.setTimePeriodId(rs.getString("period_id"));
			hli.setLegalEntityIdentifier(rs.getString("lei_txt"));
			List<HierarchyLineItem> hierLineItems = lineItems.get(hli.getHierarchyKey());
			if (hierLineItems == null) {
				hierLineItems = new ArrayList<HierarchyLineItem>();
				lineItems.put(hli.getHierarchyKey(), hierLineItems);
			}
			hierLineItems.add(hli);
			return hli;
		}
		
		public Map<Integer, List<HierarchyLineItem>> getLineItems() {
			return lineItems;
		}		
	}
	
	/**
	 * Gathers the configured members of each slicer hierarchy. The query uses a left join, and
	 * null li keys are not added, so a hierarchy with no configured member still gets an entry
	 * with an empty set.
	 */
	private static class FilterMemberMapper implements RowMapper<String>  {
		Map<Integer, Set<String>> members = new HashMap<Integer, Set<String>>();
			
		
		@Override
		public String mapRow(ResultSet rs, int rowNum) throws SQLException   {
			int objKey = rs.getInt("hierarchy_definition_sk");
			String liKey = rs.getString("li_key");
			Set<String> memberList = members.get(objKey);
			if (memberList == null) {
				memberList = new HashSet<String>();
				members.put(objKey, memberList);
			}
			if (liKey != null)
				memberList.add(liKey);
			return liKey;
		}	
	}
		
	/**
	 * Returns one usable filter per slicer hierarchy of the sheet or project, filled with category
	 * codes, TIME period ids and the sheets each filter applies to. An incoming filter is kept
	 * when its hierarchy is a slicer and its li key is not blank; the missing hierarchies get
	 * defaults from SheetMissingFiltersMapper. filters must not be null, since it is iterated
	 * directly.
	 */
	@Override
	public List<SheetFilter> completeFilters(int projectKey, List<SheetFilter> filters, int... optionalSheetKey) {		
		// a couple steps: 
		// 1) are the filters valid for all the sheets?  Any that aren't get a default filter
		// 2) now that we can assume all the filters are valid, we need to build the categorycodes map.
		
		final List<SheetFilter> allFilters = new ArrayList<SheetFilter>();
		// The query returns one row per sheet and slicer hierarchy: for a single sheet when
		// optionalSheetKey is given, otherwise for the whole project.
		String sql = "select sd.sheet_definition_sk, hierarchy_definition_sk from sheet_template_axis sta join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '" + SheetTemplateAxis.Axis.Slicer.getCode() + "'";
		if (optionalSheetKey != null && optionalSheetKey.length > 0) {
			sql = sql + " and sd.sheet_definition_sk = " + optionalSheetKey[0]; 
		} else {
			sql = sql + " and sd.project_definition_sk = " + projectKey;
		}		
		// validKeys holds each slicer hierarchy once. hierKeyToSheetKeys lists the sheets that use
		// it, and these later become each filter's sheet keys.
		final Set<Integer> validKeys = new HashSet<Integer>();
		final Map<Integer,List<Integer>> hierKeyToSheetKeys = new HashMap<Integer,List<Integer>>();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			
			public void processRow(ResultSet rs) throws SQLException {
				Integer sheetKey = rs.getInt(1);
				Integer hierKey = rs.getInt(2);
				validKeys.add(hierKey);
				List<Integer> sheetKeys =  hierKeyToSheetKeys.get(hierKey);
				if (sheetKeys == null) {
					sheetKeys = new ArrayList<Integer>();
					hierKeyToSheetKeys.put(hierKey, sheetKeys);
				}			
				sheetKeys.add(sheetKey);
			}
		});
		for (SheetFilter filter : filters) {
			if (validKeys.contains(filter.getHierarchyKey())  && filter.getLiKey() != null && ( !filter.getLiKey().trim().isEmpty() ))
				allFilters.add(filter);
		}	
		
		// Counts are compared, not keys. Example: with 3 slicer hierarchies and 2 kept filters,
		// the defaults query runs and adds only the third hierarchy's default, because the base
		// query excludes the two decided hierarchies.
		if (validKeys.size() != allFilters.size()) {		
			SheetMissingFiltersMapper sheetFilterMapper = new SheetMissingFiltersMapper();		
			jdbcTemplate.query(sheetFilterMapper.getSql( projectKey, filters,  jdbcTemplate, accessControlService, optionalSheetKey), sheetFilterMapper);
			allFilters.addAll(sheetFilterMapper.getFilters());
		}
		
		// great, now a valid list of filters.  Now lookup the category codes
		Map<Integer, SheetFilter> hierKeyFilterMap = new HashMap<Integer, SheetFilter>();		
		// Only filters that still lack a category are looked up, keyed by hierarchy.
		for (SheetFilter filter : allFilters) {
			if (filter.getHierarchyCategoryCode() == null)
				hierKeyFilterMap.put(filter.getHierarchyKey(), filter);			
		}
		if (!hierKeyFilterMap.isEmpty()) {
			sql = "select h.hierarchy_definition_sk, hc.category_cd from hierarchy_definition h, category_definition hc where " +
				Utils.toLists("h.hierarchy_definition_sk", hierKeyFilterMap.keySet(), Utils.VM.Parens)
				+ " and h.category_definition_sk = hc.category_definition_sk";			
			// The extractor sets the codes on the filters in place, and the query's result is
			// ignored.
			jdbcTemplate.query(sql, 
				new ResultSetExtractor<Map<String,String>>() {
					
					@Override
					public Map<String,String> extractData(ResultSet rs)
							throws SQLException {
						while (rs.next()) {
							int hierKey = rs.getInt("hierarchy_definition_sk");	
							HierarchyCategoryCode code = HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd"));
							hierKeyFilterMap.get(hierKey).setHierarchyCategoryCode(code);
						}
						return null;
					}
				}
			);
		}					
			
		// now lookup the period IDs for the TIME Hierarchy category code
		for (SheetFilter filter : allFilters) {
			// A TIME filter's li key is turned into its period id.
			if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME) {
				String periodId = hierarchyService.getTimePeriodId(projectKey, filter.getLiKey());
				filter.setPeriodId(periodId);
			}
			// Each filter learns which sheets use its hierarchy, as read by the first query.
			filter.setSheetKeys(hierKeyToSheetKeys.get(filter.getHierarchyKey()));			
		}
		
		return allFilters;		
	}
	
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<HierarchyDetail> getSheetFilterValues(int sheetKey) {
		return getSheetFilterValues(Integer.toString(sheetKey));
	}
	
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public List<HierarchyDetail> getProjectFilterValues(int projectKey) {
		// For a project, sheetKeys is a subselect over all of its sheets.
		return getSheetFilterValues("select sheet_definition_sk from sheet_definition where project_definition_sk = " + projectKey);
	}
	
	/**
	 * Lists each slicer hierarchy with the line items a user may pick. These are all visible
	 * candidates, pruned to the members the sheet templates configure plus their descendants. A
	 * hierarchy with no configured member keeps its whole list, and no candidates at all gives an
	 * empty list.
	 */
	private List<HierarchyDetail> getSheetFilterValues(String sheetKeys) {
		
		// first collect all the hierarchies and the candidate filters
		SheetFilterValuesMapper mapper = new SheetFilterValuesMapper();
		jdbcTemplate.query(mapper.getSql(sheetKeys, jdbcTemplate, accessControlService), mapper);
		List<HierarchyDetail> hierDetails = new ArrayList<HierarchyDetail>();
		if (mapper.getLineItems().isEmpty())
			return hierDetails;
		
		// get what's actually on the sheet
		String sql = new StringBuilder()		
				.append("select distinct sta.hierarchy_definition_sk, stam.li_key from sheet_definition sd")
				.append(" join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and sta.axis_cd = '")
				.append(SheetTemplateAxis.Axis.Slicer.getCode())
				.append("'")
				.append(" left join sheet_template_axis_member stam on stam.sheet_template_axis_sk = sta.sheet_template_axis_sk")
				.append(" where sd.sheet_definition_sk in (").append(sheetKeys).append(")")								
				.append(" order by sta.hierarchy_definition_sk")
				.toString();
		// Maps each slicer hierarchy to the member keys its templates configure.
		FilterMemberMapper memberMapper = new FilterMemberMapper();		
		jdbcTemplate.query(sql, memberMapper);
		for (Hierarchy hier : hierarchyService.listHierarchies(mapper.getLineItems().keySet())) {
			HierarchyDetail info = new HierarchyDetail();
			info.setHierarchy(hier);
			List<HierarchyLineItem> hierLineItems = mapper.getLineItems().get(hier.getHierarchyKey());
			Set<String> filterLikeys = memberMapper.members.get(hier.getHierarchyKey());
			// Pruning relies on a parent coming before its children in the list. When a child
			// passes, its key joins the set, so grandchildren pass too. Example: members {A} with
			// items A, A1 (parent A), A1x (parent A1) and B keep A, A1 and A1x and drop B.
			if ( !filterLikeys.isEmpty()) {
				Iterator<HierarchyLineItem> it = hierLineItems.iterator();									
				while (it.hasNext()) {
					HierarchyLineItem hli = it.next();
					// the line item and all its children will pass through
					if (filterLikeys.contains(hli.getLiKey())) {  
						continue;
					}
					
					if (filterLikeys.contains(hli.getParentLiKey())) {
						filterLikeys.add(hli.getLiKey());
						continue;
					} 
							
					it.remove();									
				}
			}
			info.setLineItems(hierLineItems);
			hierDetails.add(info);
		}		
		
		return hierDetails;
	}
	
	/**
	 * Builds every sheet of one project, in sheet key order, into a shared ProjectSheetData. It
	 * then expands formulas across the whole project and, when loadData is set, fills in values
	 * for each sheet that has no visibility reason.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public ProjectSheetData getProjectSheetData(Project project, List<SheetFilter> filters, int iterationKey, boolean loadData) {
		int projectKey = project.getProjectKey();
		// completeFilters runs once for the whole project; each sheet then reads its own filters
		// through getFilters(sheetKey).
		ProjectSheetData projSheetData = new ProjectSheetData(projectKey, completeFilters(projectKey, filters));		
		projSheetData.setPeriodIds(hierarchyService.listPeriodIds());		
		SheetInfoMapper mapper = new SheetInfoMapper();
		List<SheetInfo> sheetInfos = jdbcTemplate.query(mapper.getSql("sd.project_definition_sk = " + projectKey), mapper);
		for (SheetInfo sheetInfo : sheetInfos) {
			getSheetDataCommon(projSheetData, sheetInfo.key, sheetInfo);
		}
		
		// This step must follow the loop, because hierarchy formulas find cells on other sheets
		// through data keys that getSheetDataCommon registered.
		processHierarchyAndAggregationFormulas(projSheetData);
		if(loadData) {
			for (SheetData sheetData : projSheetData.getSheetData()) {
				if(sheetData.getNoVisibilityReasons() == null) {
					loadData(project, sheetData, iterationKey);
				}
			}
		}
		
		return projSheetData;
	}
	
	/**
	 * Reads stored values and comments for the sheet's keys and sets the sheet's editable state.
	 * Project rows are read when project keys exist and the project's data table exists, and
	 * global rows when global keys exist. Period ids restrict both parts when the sheet has any.
	 * params collects bind values in the order their placeholders are written.
	 */
	@Override
	public SheetData loadData(Project project, SheetData sheetData, int iterationKey) {
		List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();

		// If there are global data keys, then we need to pickup the value even
		// before the iteration is defined.
		//
		// If there are iteration specific data keys, then we need to start looking
		// for values only after the iteration is defined.

	String sql = "";
	List<Object> params = new ArrayList<Object>();
	boolean hasTimeKeys = !dataPointKeys.get(1).isEmpty();
	// the data points are kept in the project's data table, made by its first load, and the global one
	String projectData = "(select *, '" + DataPointValue.DataPointScope.project.getCode() + "' as scope_cd from " + Data.getDataTableName(sheetData.getProjectKey()) + ")";
	String globalData = "(select *, cast(null as integer) as iteration_sk, '" + DataPointValue.DataPointScope.global.getCode() + "' as scope_cd from " + Data.getDataTableName(null) + ") gd";
	String data_point_keys = new String("data_point_key, ");
	// period_id is selected only when time keys exist, so both parts of the union keep the same
	// columns.
	if(hasTimeKeys) {
		data_point_keys += "period_id, ";
	}
	// dataTableExists guards the project part; without the table only global rows are read.
	if (!dataPointKeys.get(2).isEmpty() && DataLoader.dataTableExists(jdbcTemplate, sheetData.getProjectKey())) {
		sql = new StringBuilder()
				.append("with iterations as (select iteration_sk from project_iteration where project_definition_sk=")
				.append(sheetData.getProjectKey())
				.append(")")
				.append(" select ")
				.append(data_point_keys)
				.append("data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk")
				.append(" from " + projectData + " dpv1")
				.append(" where revision_num is null")
				.append(" and ")
				.append(toInList("data_point_key", dataPointKeys.get(2), params))
				.toString();
		if (hasTimeKeys) {
			sql = sql + " and " + toInList("period_id", dataPointKeys.get(1), params);
		}
		// For each key and period, three correlated subqueries pick the latest iteration no later
		// than iterationKey, separately for values (numeric or formula), comments and validation
		// errors. So a comment from iteration 3 can load beside a number from iteration 2. Only
		// current rows of this project's iterations count.
		sql = new StringBuilder()
				.append(sql)
				.append(" and (iteration_sk = (select max(iteration_sk) as iteration_sk from " + projectData + " dpv2 where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
				.append(iterationKey)
				.append(" and revision_num is null")
				.append(" and scope_cd = '")
				.append(DataPointValue.DataPointScope.project.getCode())
				.append("'")
				.append(" and ")
				.append(Utils.toLists("data_point_value_cd", Arrays.asList(new String[] {DataPointValue.DataPointType.numeric.getCode(), DataPointValue.DataPointType.formula.getCode() }), Utils.VM.Quote))
				.append(" and dpv1.data_point_key = dpv2.data_point_key")
				.append(" and dpv1.period_id = dpv2.period_id)")
				.append(" or iteration_sk = (select max(iteration_sk) as iteration_sk from " + projectData + " dpv2")
				.append(" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
				.append(iterationKey)
				.append(" and revision_num is null")
				.append(" and scope_cd = '")
				.append(DataPointValue.DataPointScope.project.getCode())
				.append("'")
				.append(" and data_point_value_cd = '")
				.append(DataPointValue.DataPointType.comment.getCode())
				.append("'")
				.append(" and dpv1.data_point_key = dpv2.data_point_key")
				.append(" and dpv1.period_id = dpv2.period_id) ")
				.append(" or iteration_sk = (select max(iteration_sk) as iteration_sk from " + projectData + " dpv2")
				.append(" where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
				.append(iterationKey)
				.append(" and revision_num is null")
				.append(" and scope_cd = '")
				.append(DataPointValue.DataPointScope.project.getCode())
				.append("'")
				.append(" and data_point_value_cd = '")
				.append(DataPointValue.DataPointType.validationError.getCode())
				.append("'")
				.append(" and dpv1.data_point_key = dpv2.data_point_key")
				.append(" and dpv1.period_id = dpv2.period_id) ")
				.append(")")
				.toString();
	}
	
	java.util.Date lockedDate = project.getLastLockDate();
	if (!dataPointKeys.get(0).isEmpty()) {
		String revision;
		String revisionOrderBy;
		// With a lock date, the global part takes every revision created before the lock, ordered
		// by revision. Without one, it takes only current rows. The date joins params before the
		// global in-lists, matching the order of the placeholders.
		if (lockedDate != null) {
			revision = "created_dttm < ?";
			revisionOrderBy = ", revision_num";
			params.add(lockedDate);
		}
		else {
			revision = "revision_num is null";
			revisionOrderBy = "";
		}
		if(sql.length() > 0) {
			sql = sql + " union all ";
		}
		
		sql = new StringBuilder().append(sql).append("select ")
				.append(data_point_keys).append("data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, scope_cd, revision_num, property_def_sk")
				.append(" from " + globalData)
				.append(" where ")
				.append(revision)
				.append(" and scope_cd = '")
				.append(DataPointValue.DataPointScope.global.getCode())
				.append("'")
				.append(" and ")
				.append(toInList("data_point_key", dataPointKeys.get(0), params))
				.toString(); 

		if(hasTimeKeys) {
			sql = sql + " and " + toInList("period_id", dataPointKeys.get(1), params); 
		}		
		// This order by is appended only with global keys, and it sorts the whole union, project
		// and global rows together.
		sql = sql + " order by scope_cd "	+ revisionOrderBy + " asc nulls last";
	}	

	
	CellDataMapper cellDataMapper = new CellDataMapper(sheetData, false);
	// When both parts are skipped, no query runs and no stored value reaches the sheet.
	if (!sql.isEmpty()) {
		jdbcTemplate.query( sql, cellDataMapper, params.toArray());
	}
	

 	Map<EActionControl, Boolean> actionControls = taskService.getActionControls(sheetData.getProjectKey(), sheetData.getSheetName(), ObjectType.Sheet, EActionControl.editable);
	sheetData.setActionControls(actionControls);
	// Without the editable permission, every top-level column node is made read only.
	if (!EActionControl.editable.isAllowed(actionControls)) {
		for (SheetHeaderNode colNode : sheetData.getColumnHierarchy()) {
			colNode.setReadOnly(true);
		}
	}	
	return sheetData;
}	
	
	/**
	 * Writes 'column in (?, ?, ...)' with one placeholder per value and appends each value to
	 * params in the same order. Every 1000 values a new 'or column in (' group starts, all inside
	 * one outer pair of parentheses. Example: 2500 values give groups of 1000, 1000 and 500. The
	 * callers here call it only with non-empty collections.
	 */
	private static String toInList(String column, Collection<String> values, List<Object> params) {
		StringBuilder sb = new StringBuilder("(");
		int count = 0;
		for (String value : values) {
			// keep each IN list within the 1000 expression limit of Oracle
			if (count % 1000 == 0) {
				if (count > 0)
					sb.append(") or ");
				sb.append(column).append(" in (");
			} else {
				sb.append(",");
			}
			sb.append("?");
			params.add(value);
			count++;
		}
		return sb.append("))").toString();
	}
	
	/**
	 * Holds the sheet key, the template name, and an owner code that is present only when an
	 * owner_x_object row with the package code exists for the template; otherwise it is null.
	 */
	private static class SheetInfo {
		int key;
		String name;
		String owner;
		
		public SheetInfo(int key, String name, String owner) {
			this.key = key;
			this.name = name;
			this.owner = owner;
		}
		
		@Override
		public String toString() {
			return name;
		}		
	}
	
	private static class SheetInfoMapper implements RowMapper<SheetInfo> {

		
		/**
		 * The where fragment follows 'where' directly, so it must not start with 'and'. Rows come
		 * back in sheet key order.
		 */
		public String getSql(String whereClause) {
			String sql = new StringBuilder()
				.append("select sd.sheet_definition_sk, st.sheet_template_nm, oxo.owner_cd from sheet_template st join sheet_definition sd on sd.sheet_template_sk = st.sheet_template_sk")
				.append(" left join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("' and oxo.object_sk = st.sheet_template_sk and oxo.object_cd = '")
				.append(ObjectType.SheetTemplate.getCode()).append("'")
				.append(" where ")
				.append(whereClause)
				.append(" order by sd.sheet_definition_sk asc")
				.toString();
			return sql;
		}

		
		@Override
		public SheetInfo mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			return new SheetInfo(rs.getInt(1), rs.getString(2), rs.getString(3));
		}
		
	}
	
	
	
	/**
	 * Adds a visibility reason when the axis has no nodes or when its top nodes start at different
	 * levels. At most one such reason is added per axis.
	 */
	private void isValidResolvedHierarchy(SheetData sheetData, SheetTemplateAxis.Axis axis, SheetHeaderNodeMapper shnMapper) {
		List<SheetHeaderNode> axisNodes = shnMapper.getNodes(axis);
		
		if (axisNodes == null || axisNodes.size() == 0) {
			sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.axis.fmt.txt", new Object[] {axis.toString()}));		
			return;
		}
		
		int startingLevel = axisNodes.get(0).getLevelNum();
		for (SheetHeaderNode node : axisNodes) {
			if (node.getLevelNum() != startingLevel) {
				sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt", new Object[] {axis.toString()}));		
				return;
			}
		}
	}
	
	/**
	 * Builds one sheet's SheetData and registers it in projSheetData. Both axes must resolve, the
	 * sheet needs one filter per slicer axis, and rows times columns must fit the configured
	 * maximum. A failing sheet is still registered with its name and reasons but gets no grid. A
	 * visible sheet gets header trees, aggregation formulas, subtotals, the key grid with its
	 * three key sets, and a project entry for every cell. sheetInfo may be null if the sheet
	 * exists.
	 */
	private SheetData getSheetDataCommon(final ProjectSheetData projSheetData, final int sheetKey, SheetInfo sheetInfo) {
		SheetData sheetData = new SheetData();
		if (sheetInfo == null) {
			final SheetInfoMapper mapper = new SheetInfoMapper();
			List<SheetInfo> sheetInfos = jdbcTemplate.query(mapper.getSql("sd.sheet_definition_sk = " + sheetKey), mapper);
			sheetInfo = sheetInfos.get(0);
		}
		
		// The mapper collects header nodes per axis while the query runs; the calls below read
		// them back.
		SheetHeaderNodeMapper shnMapper = new SheetHeaderNodeMapper(jdbcTemplate);
		jdbcTemplate.query(shnMapper.getSQL(sheetKey, sheetInfo.name, accessControlService), shnMapper);
		isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.X, shnMapper);
		isValidResolvedHierarchy(sheetData, SheetTemplateAxis.Axis.Y, shnMapper);
		// A one-element array lets the anonymous callback write the count. The count stays 0 when
		// the sheet has no slicer axis, because group by then returns no row.
		final int[] count = new int[1];
		
		String sql = new StringBuilder()
			.append(" select count(*) from sheet_template_axis sta join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.sheet_definition_sk = ")
			.append(sheetKey)
			.append(" where axis_cd in ('").append(SheetTemplateAxis.Axis.Slicer.getCode()).append("')")
			.append(" group by axis_cd").toString();
		jdbcTemplate.query(sql, new RowCallbackHandler() {  //the filter count must match the rows in the db
			public void processRow(ResultSet rs) throws SQLException {
				count[0] = rs.getInt(1);
			}							
		});
		if (count[0] != projSheetData.getFilters(sheetKey).size()) {
			sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.no.visibility.filters.nodes.txt"));
		}
		
		// check crossing
		int xCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.X);
		int yCount = shnMapper.getAxisCount(SheetTemplateAxis.Axis.Y);
		int maxAllowedCount = AppSettings.getMaxNodesInHierarchyAllowed();
		// Example: 300 columns by 400 rows give 120000 cells, which are compared with the
		// AppSettings maximum.
		if ((xCount * yCount) > maxAllowedCount) {
			sheetData.addNoVisibilityReason(I18NResolver.getText("services.sheet.crossing.too.large.fmt.txt", new Object[] {xCount, yCount, maxAllowedCount}));
		}
		
		sheetData.setProjectSheetData(projSheetData);
		sheetData.setSheetKey(sheetKey);
		
		sheetData.setSheetName(sheetInfo.name);
		sheetData.setProjectKey(projSheetData.getProjectKey());
		
		// Only sheets with no visibility reason get header trees and a grid.
		if (sheetData.getNoVisibilityReasons() == null) {
			sheetData.setColumnHierarchy(shnMapper.getNodes(SheetTemplateAxis.Axis.X));
			sheetData.setRowHierarchy(shnMapper.getNodes(SheetTemplateAxis.Axis.Y));
			sheetData.setMaxColumnOrder(shnMapper.getMaxOrder(SheetTemplateAxis.Axis.X));
			sheetData.setMaxRowOrder(shnMapper.getMaxOrder(SheetTemplateAxis.Axis.Y));
					
			// Aggregation formulas are computed before addSubtotals and forceAsLeaf change the
			// trees, so they see the header nodes as loaded.
			List<FormulaValue> formulaValues = getAggregationFormulaValues(sheetData);
			sheetData.setAggregationFormulas(formulaValues);		

			// Every parent row gets a subtotal child, but only parent columns aggregated as leaf
			// nodes get a clone.
			addSubtotals(sheetData.getRowHierarchy());		
			forceAsLeaf(sheetData.getColumnHierarchy());
					
			List<DimLeafKeySet> rowDimLeafKeySets = new ArrayList<DimLeafKeySet>();
			List<DimLeafKeySet> colDimLeafKeySets = new ArrayList<DimLeafKeySet>();
			List<List<DimLeafKeySet>> allDimLeafKeySets = new ArrayList<List<DimLeafKeySet>>();
			// Rows and columns are numbered by separate counters, whose final values size the
			// grid.
			MutableInt rowCellValueIndex = new MutableInt(0);
			collectDimLeafKeys(sheetData.getRowHierarchy(), rowDimLeafKeySets, false, null, rowCellValueIndex);
			allDimLeafKeySets.add(rowDimLeafKeySets);		
			MutableInt colCellValueIndex = new MutableInt(0);
			collectDimLeafKeys(sheetData.getColumnHierarchy(), colDimLeafKeySets, false, null, colCellValueIndex);
			allDimLeafKeySets.add(colDimLeafKeySets);
			
			List<SheetFilter> filters = projSheetData.getFilters(sheetKey);
			
			for (SheetFilter filter : filters) {
				sheetData.addFilterHierarchies(filter.getHierarchyKey());
			}
			// Each filter becomes a one-entry key list after the row and column lists, so its key
			// is part of every cell key. Its category is read from the database once per filter.
			if (filters != null && filters.size() > 0) {	
				 sql = "select category_cd from category_definition hc join hierarchy_definition hd on hd.hierarchy_definition_sk = ? and hd.category_definition_sk = hc.category_definition_sk";		
				 
				for (SheetFilter filter : filters) {
					 HierarchyCategoryCode code = HierarchyCategoryCode.valueOfCode(jdbcTemplate.queryForObject(sql, Integer.class, filter.getHierarchyKey()));
					 
					List<DimLeafKeySet> filLiKeysSets = new ArrayList<DimLeafKeySet>();
					filLiKeysSets.add(new DimLeafKeySet(Utils.getList(new String[] {filter.getDataLiKey()}), Utils.getList(new HierarchyCategoryCode[] {code}), false));
					allDimLeafKeySets.add(filLiKeysSets);
				}
			} 
			
			Map<String, Set<int[]>> keysToIndices = new HashMap<String, Set<int[]>>();
			
			List<Set<String>> dataPointKeys = new ArrayList<Set<String>>();
			for (int i = 3; i> 0; i--) {  // 3 different types of datapointKeys
				dataPointKeys.add(new HashSet<String>());
			}
			// The grid is rows by columns, sized by the leaf counts from collectDimLeafKeys, and
			// buildDataPointKeys fills it.
			String[][] data = new String[rowCellValueIndex.intValue()][colCellValueIndex.intValue()];

			// A fresh builder and an index array with one slot per key list start the cross
			// product at level 0.
			buildDataPointKeys(sheetData.getSheetName(), allDimLeafKeySets, new DataKeyBuilder(), new int[allDimLeafKeySets.size()], 0, keysToIndices, dataPointKeys, data);
			sheetData.setData(data);
			sheetData.setDataPointKeys(dataPointKeys);
			sheetData.setKeysToIndices(keysToIndices);
			
			// Registers each grid key against the sheet name, row id and column id, so formulas on
			// any sheet of the project can turn a key into a reference. The row and column key
			// arrays are read by grid position.
			String[] columnDataKeys = sheetData.getColumnDataKeys();
			String[] rowDataKeys = sheetData.getRowDataKeys();
			for(int i=0; i < rowDataKeys.length; i++) {
				String rowId = rowDataKeys[i];
				for (int j=0; j < columnDataKeys.length;j++) {
					String columnId = columnDataKeys[j];
					String dk = data[i][j];
					log.trace(dk + " " + rowId + " " + columnId);
					projSheetData.putDataKeyToSheetRowColumn(dk,  new SheetRowColumn(sheetInfo.name, sheetKey, rowId, columnId), sheetData.getFilterHierarchies());					
				}
			}

		}
		
		// The sheet is registered whether visible or not, so callers can read its reasons.
		projSheetData.putSheetData(sheetData);
		return sheetData;
	}
	
	/**
	 * Gives every parent row node a first child: a clone with empty name and li key that stands
	 * for the node's own total. The clone's subtotal li key is the node's subtotal key when the
	 * node is a subtotal, its period id for TIME, and otherwise its li key. The clone is inserted
	 * before recursing, so the recursion visits it too.
	 */
	private void addSubtotals(List<SheetHeaderNode> nodes) {
		if (nodes != null) {
			for (SheetHeaderNode node : nodes) {
				if (!node.isLeaf()) {
					SheetHeaderNode subtotal = node.clone();
					subtotal.setName("");
					subtotal.setLiKey("");
					subtotal.setSubtotalLiKey(node.isSubtotal() ? node.getSubtotalLiKey() : node.getHierarchyCategory() == HierarchyCategoryCode.TIME ? node.getPeriodId() : node.getLiKey());					
					node.insertChild(0, subtotal);
					addSubtotals(node.getChildren());
				} 
			}
		}
	}
	
	/**
	 * Under each parent column whose aggregation is the LeafNode type, inserts a clone with an
	 * empty name as first child, so the parent's own value gets a column of its own. Unlike
	 * addSubtotals, the li key is kept. The walk descends through every parent node.
	 */
	private void forceAsLeaf(List<SheetHeaderNode> nodes) {
		if (nodes != null) {
			for (SheetHeaderNode node : nodes) {
				if (!node.isLeaf()) {
					if (node.getAggregation() == HierarchyLineItem.AggregationType.LeafNode.getDbValue()) {
						SheetHeaderNode subtotal = node.clone();
						subtotal.setName("");					
						node.insertChild(0, subtotal);				
					} 	
					forceAsLeaf(node.getChildren());								
				} 
			}
		}		
	}
	
	/**
	 * Puts each sheet's formula cells into the project's cell values and locks their rows.
	 * Aggregation cells go in as already computed. Hierarchy formulas are computed here because
	 * their references resolve through keys registered by every sheet. Each cell lands on the
	 * subtotal child of the row and of the column when one exists.
	 */
	private void processHierarchyAndAggregationFormulas(ProjectSheetData projectSheetData) {
		for (SheetData sheetData : projectSheetData.getSheetData()) {
			List<FormulaValue> formulaValues = sheetData.getAggregationFormulas();
			for (FormulaValue formulaValue : formulaValues) {
				CellValue cell = formulaValue.getCellValue();
				SheetHeaderNode rowShn = formulaValue.getRow();
				projectSheetData.putCellValue(cell);
				rowShn.setLocked(true);
			}	
			formulaValues = getHierarchyFormulaValues(sheetData);
			for (FormulaValue formulaValue : formulaValues) {
				CellValue cell = formulaValue.getCellValue();
				SheetHeaderNode rowShn = formulaValue.getRow();
				SheetHeaderNode colShn = formulaValue.getColumn();
				if (rowShn != null && colShn != null) { 
					SheetHeaderNode rowSubtotal = rowShn.getSubtotalChild();
					if (rowSubtotal != null)
						rowShn = rowSubtotal;
					SheetHeaderNode colSubtotal = colShn.getSubtotalChild();
					if (colSubtotal != null)
						colShn = colSubtotal;
					// Only nodes that carry a grid index, not -1, receive the formula.
					if (rowShn.getCellValueIndex() != -1 && colShn.getCellValueIndex() != -1) {						
						projectSheetData.putCellValue(cell);
						rowShn.setLocked(true);
					}
				} else {
					if (rowShn == null)
						log.debug("on sheet " + sheetData.getSheetName() + ", rowShn is null for formula: " + formulaValue); 
					if (colShn == null)
						log.debug("on sheet " + sheetData.getSheetName() + ", colShn is null for formula: " + formulaValue); 
				}
			}
		}
	}

	/**
	 * Lists the full history of one sheet's cells: formula cells first, then stored rows for the
	 * sheet's keys. It builds a one-sheet ProjectSheetData with filters completed for this sheet
	 * and expands the formulas. It reads project rows of iterations up to iterationKey plus global
	 * rows, which are limited to those created before the lock date when the project is locked.
	 * Validation errors are left out, and SheetHistoryItemExtractor maps rows onto grid positions.
	 */
	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public SheetHistory getSheetHistory(Project project, int sheetKey, SheetHistoryFilter filter) {
		int projectKey = project.getProjectKey();
		List<SheetFilter> filters = filter.getFilters();
		int iterationKey = filter.getIterationKey();
		ProjectSheetData projSheetData = new ProjectSheetData(projectKey, completeFilters(projectKey, filters, sheetKey));
		projSheetData.setPeriodIds(hierarchyService.listPeriodIds());
		SheetData sheetData = getSheetDataCommon(projSheetData, sheetKey, null);
		List<SheetHistoryItem> sheetHistoryItems;
		if (sheetData != null) {
			processHierarchyAndAggregationFormulas(projSheetData);
			// The sheet is re-read from projSheetData, the copy that formula processing worked on.
			sheetData = projSheetData.getSheetData(sheetKey);
			
			// collect the calculated (formula) cells first
			List<SheetHistoryItem> calculatedSheetHistoryItems = new ArrayList<SheetHistoryItem>();
			Map<String, Set<int[]>> keysToIndices = sheetData.getKeysToIndices();
			List<Set<String>> dataPointKeys = sheetData.getDataPointKeys();
			String[] dataKeysForRow = sheetData.getRowDataKeys();
			String[] dataKeysForColumn = sheetData.getColumnDataKeys();
			Map<String, SheetHeaderNode> rowAxisDataKeyMap = sheetData.getAxisDataKeyMap();
			String[][] data = sheetData.getData();
			// Every grid cell that holds a formula value becomes a history item. Its format, time
			// and user come from the row header node, found by upper-cased row id.
			for (int i=0; i < data.length; i++) {
				for (int j=0; j < data[i].length; j++) {
					String dataPointKey = data[i][j];
					CellValue cell = sheetData.getProjectSheetData().getCellValue(dataPointKey);
					if (cell != null) {
						String rowId = dataKeysForRow[i];
						String columnId = dataKeysForColumn[j];
						SheetHistoryItem calculatedSheetItem = new SheetHistoryItem();
						SheetHeaderNode rowHeaderNode = rowAxisDataKeyMap.get(rowId.toUpperCase());
						calculatedSheetItem.setRowId(rowId);
						calculatedSheetItem.setColumnId(columnId);
						calculatedSheetItem.setDataKey(cell.getDataKey());
						calculatedSheetItem.setRowIndex(i);
						calculatedSheetItem.setColumnIndex(j);
						CellValueDetail cellValueDetail = cell.getValue();
						if (cellValueDetail != null) {
							calculatedSheetItem.setCellValue(cellValueDetail.getValue());
						}
						calculatedSheetItem.setSource(DataPointSource.calculatedField);
						calculatedSheetItem.setFormatType(rowHeaderNode.getFormatType());
						calculatedSheetItem.setFormatPrecision(rowHeaderNode.getFormatPrecision());
						calculatedSheetItem.setFormatScale(rowHeaderNode.getFormatScale());
						calculatedSheetItem.setTimestamp(rowHeaderNode.getUpdatedDate());
						calculatedSheetItem.setUser(rowHeaderNode.getUpdatedUser());
						calculatedSheetItem.setScope(DataPointScope.global);
						calculatedSheetItem.setType(DataPointType.formula);
						calculatedSheetHistoryItems.add(calculatedSheetItem);
					}
				}
			}
			
			String sql = "";
			List<Object> params = new ArrayList<Object>();
			boolean hasTimeKeys = !dataPointKeys.get(1).isEmpty();
			// the data points are kept in the project's data table, made by its first load, and the global one
			String projectData = "(select *, '" + DataPointScope.project.getCode() + "' as scope_cd from " + Data.getDataTableName(projectKey) + ")";
			String globalData = "(select *, cast(null as integer) as iteration_sk, '" + DataPointScope.global.getCode() + "' as scope_cd from " + Data.getDataTableName(null) + ") gd";
			// Unlike loadData, this includes every iteration up to iterationKey in which the key
			// and period have a non-error row, with all revisions, so earlier values show up as
			// history. iteration_no is looked up from the project's iterations.
			if (!dataPointKeys.get(2).isEmpty() && DataLoader.dataTableExists(jdbcTemplate, projectKey)) {
				sql = new StringBuilder()
						.append("with iterations as (select iteration_sk, iteration_no from project_iteration where project_definition_sk=")
						.append(projectKey)
						.append(")")
						.append(" select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, (select iteration_no from iterations where iterations.iteration_sk=dpv1.iteration_sk) as iteration_no, scope_cd, revision_num, source_cd, property_def_sk")
						.append(" from " + projectData + " dpv1")
						.append(" where ")
						.append(toInList("data_point_key", dataPointKeys.get(2), params))
						.append(" and data_point_value_cd <> '")
						.append(DataPointType.validationError.getCode())
						.append("'")
						.toString();
				if (hasTimeKeys) {
					sql = sql + " and " + toInList("period_id", dataPointKeys.get(1), params);
				}
				sql = new StringBuilder()
						.append(sql)
						.append(" and iteration_sk in (select iteration_sk from " + projectData + " dpv2 where iteration_sk in (select iteration_sk from iterations) and iteration_sk <= ")
						.append(iterationKey)
						.append(" and scope_cd = '")
						.append(DataPointScope.project.getCode())
						.append("'")
						.append(" and data_point_value_cd <> '")
						.append(DataPointType.validationError.getCode())
						.append("'")
						.append(" and dpv1.data_point_key = dpv2.data_point_key")
						.append(" and dpv1.period_id = dpv2.period_id)")
						.toString();
			}
			
			Date lockedDate = project.getLastLockDate();
			if (!dataPointKeys.get(0).isEmpty()) {
				// A locked project shows only global rows created before the lock. The date is
				// bound before the in-list values, matching placeholder order.
				String lockedDateWhere = lockedDate != null ? " and created_dttm < ?" : "";
				if (lockedDate != null) {
					params.add(lockedDate);
				}
				if (sql.length() > 0) {
					sql = sql + " union all ";
				}
				sql = new StringBuilder()
						.append(sql)
						.append("select data_point_key, period_id, data_point_val, data_point_value_cd, created_user_id, created_dttm, iteration_sk, null as iteration_no, scope_cd, revision_num, source_cd, property_def_sk from " + globalData + " where scope_cd = '")
						.append(DataPointScope.global.getCode())
						.append("'")
						.append(lockedDateWhere)
						.append(" and data_point_value_cd <> '")
						.append(DataPointType.validationError.getCode())
						.append("'")
						.append(" and ")
						.append(toInList("data_point_key", dataPointKeys.get(0), params))
						.toString();
				if (hasTimeKeys) {
					sql = sql + " and " + toInList("period_id", dataPointKeys.get(1), params);
				}
			}
			if (!sql.isEmpty()) {
				// Rows are sorted by period, key, scope and creation time, with the value type
				// descending for equal times.
				sql = sql + " order by period_id asc, data_point_key asc, scope_cd asc, created_dttm asc, data_point_value_cd desc";
			}
			
			// The extractor is given the calculated items, the key-to-position map and the axis
			// keys that place stored rows on the grid.
			SheetHistoryItemExtractor sheetHistoryItemExtractor = new SheetHistoryItemExtractor(keysToIndices, dataKeysForRow, dataKeysForColumn, rowAxisDataKeyMap, calculatedSheetHistoryItems);
			if (!sql.isEmpty()) {
				jdbcTemplate.query(sql, sheetHistoryItemExtractor, params.toArray());
			}
			sheetHistoryItems = sheetHistoryItemExtractor.getSheetHistoryItems();
		} else {
			sheetHistoryItems = new ArrayList<SheetHistoryItem>();
		}
		
		String projectName = configService.getProject(projectKey).getProjectName();
		SheetHistory sheetHistory = new SheetHistory(projectKey, projectName, filter.getIterationNum(), iterationKey, sheetKey, sheetData.getSheetName(), filters, sheetHistoryItems);
		return sheetHistory;
	}
	
	/**
	 * Drops formula text from cells of rows whose formula code is 1. A value starting with '=' is
	 * removed when the sheet's first TIME filter names a period that ended before the project's
	 * as-of date, or when the row or the column is read only. Other values and other formula codes
	 * pass through unchanged.
	 */
	private List<FormulaValue> redactFormulas(List<FormulaValue> formulaValues, SheetData sd) {
		
		boolean filterMakesHistorical = false;		
		List<SheetFilter> filters = sd.getProjectSheetData().getFilters(sd.getSheetKey());
		// Only the first TIME filter is examined, and its period must be among the configured time
		// periods.
		for(SheetFilter f : filters) {
			if (f.getHierarchyCategoryCode() != HierarchyCategoryCode.TIME) {
				continue;
			}
			String periodId = f.getPeriodId();
			TimePeriodFinder tpf = new TimePeriodFinder(configService.listTimePeriods());
			TimePeriod tp = tpf.findTimePeriodById(periodId);
			Date projectAsOfDate = configService.getProject(sd.getProjectKey()).getAsOfDate();
			if(tp.getEndDate().before(projectAsOfDate)) {
				filterMakesHistorical = true;
			}
			break;
		}
		
		Iterator<FormulaValue> it = formulaValues.iterator();
		while(it.hasNext()) {
			FormulaValue fv = it.next();
			boolean redact = false;
			// A formula value with no row is never redacted. One with a row also needs a column,
			// because both read-only flags are read.
			if (fv.getRow() != null && fv.getRow().getFormulaCode() == 1) {
				if (filterMakesHistorical || fv.getRow().isReadOnly() || fv.getColumn().isReadOnly()) {
					redact = true;
				}
			}
			if (redact) {
				CellValue cv = fv.getCellValue();
				if (cv != null) {
					CellValueDetail cvd = cv.getValue();
					if (cvd != null) {
						String formula = cvd.getValue();
						if(formula != null) { 
							if (formula.startsWith("=")) {
								// Removing through the iterator changes the caller's list, which
								// is also the list returned.
								it.remove();
								log.debug("Redacting formula: " + fv.getCellValue().getValue().getValue() + " for datakey: " + fv.getCellValue().getDataKey());
							}
						}
					}
				}
			}
		}
		
		return formulaValues;
	}

	/**
	 * Expands each row-axis hierarchy formula, for every column, into references to cells anywhere
	 * in the project. Each reference is rebuilt as a full data key (the referenced item, current
	 * column, filters and the row's other members) and looked up among the keys getSheetDataCommon
	 * registered. {AVERAGE} and {SUM} spread a quarter over its three months, {SPOT} takes its
	 * last month, {PREVCOL} uses the previous column, and a plain reference uses the same column.
	 * One unresolved reference leaves that column without a formula.
	 */
	private List<FormulaValue> getHierarchyFormulaValues(SheetData sheetData) {
		// Get all hierarchy formulas for the row hierarchy
		
		List<FormulaValue> formulaValues = new ArrayList<FormulaValue>();
		// Formulas are selected for the row hierarchy's nodes through the sheet's li key map.
		List<HierarchyFormula> formulas = hierarchyService.listHierarchyFormulas(sheetData.getRowHierarchy(), sheetData.getLiKeyMap());
		
		ExpressionCalculator calculator = new ExpressionCalculator();
		Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();	
		// The quarter map is loaded on the first quarter-based reference and reused for every
		// later formula and column.
		Map<String,List<String>> quarterToMonthsMap = null;
		String[] columnDataKeys = sheetData.getColumnDataKeys();
		
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);		
		// Filter keys are pushed once and stay under the column and row keys for the whole call.
		for (SheetFilter filter: sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(),  filter.getHierarchyCategoryCode());
		}
		List<String> timeKeys = sheetData.getProjectSheetData().getPeriodIds(); // push all projected PeriodIds so that any period specific formulas get computed
		DataKeyBuilder columnDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder rowDataKeyBuilder = new DataKeyBuilder();
		DataKeyBuilder specificKeyBuilder = new DataKeyBuilder();

		for (HierarchyFormula formula : formulas) {	
			String previousColumnAxisDataKey = null;
			// The row builder keeps the formula row's axis key without the formula's own li key.
			// The row's other members are then paired with each referenced line item.
			rowDataKeyBuilder.init(formula.getAxisDataKey(), sheetData.getProjectSheetData().getPeriodIds()); // push all projected PeriodIds so that any period specific formulas get computed
			rowDataKeyBuilder.remove(formula.getLiKey());
			for (int i=0; i<columnDataKeys.length; i++)  {
				columnDataKeyBuilder.init(columnDataKeys[i], timeKeys);  // push all projected PeriodIds so that any period specific formulas get computed
				String columnAxisDataKey = columnDataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
				// The returned count is what pop removes when this column is done.
				int colPopCount = dataKeyBuilder.push(columnDataKeyBuilder);			
				// With filters, column and formula row pushed, the builder describes the formula's
				// own cell; that cell's key is generated after the references are replaced.
				dataKeyBuilder.push(formula.getAxisDataKey(), timeKeys);
				String newFormula = formula.getFormula();
				boolean isBlankFormula = false;
				sheetData.getColumnDataKeys();
				// group(1) is one reference, possibly prefixed, and each branch below rebuilds it
				// into sheet references.
				Matcher m = ExpressionCalculator.prefixedWordIncludingAtPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
                    String patternGroup = m.group(1);
                    // The reference builder starts empty for every match.
                    specificKeyBuilder.clear();
                    // The quarter in the assembled key is swapped for each of its three months in
                    // turn, giving three full keys. Example: for a quarter column whose months are
                    // m1, m2 and m3, the reference becomes AVERAGE of the three buildSheetRef
                    // references to those months' cells.
                    if(patternGroup.startsWith("{AVERAGE}$")) {
						if(quarterToMonthsMap == null) {
							quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
						}
						
						// The axis keys named inside the reference are pushed with the period ids.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						
						for (String key : dataKeys)
							specificKeyBuilder.push(key, timeKeys);
						specificKeyBuilder.push(columnDataKeyBuilder);
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for(SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}
						specificKeyBuilder.push(rowDataKeyBuilder);
						
						// The time key of the assembled reference is the column's quarter;
						// removing it leaves room for a month.
						List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
						specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
						// Any count other than exactly three months, or a month with no registered
						// cell, blanks the formula for this column.
						if (months != null  && months.size() == 3) {
							String month1 = months.get(0);
							String month2 = months.get(1);
							String month3 = months.get(2);
							specificKeyBuilder.push(month1, HierarchyCategoryCode.TIME);
							String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();
							specificKeyBuilder.push(month2, HierarchyCategoryCode.TIME);
							String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							specificKeyBuilder.pop();
							specificKeyBuilder.push(month3, HierarchyCategoryCode.TIME);
							String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							
							SheetRowColumn src1 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth1DataKey);
							SheetRowColumn src2 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth2DataKey);
							SheetRowColumn src3 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth3DataKey);
							
							if(src1 == null || src2 == null || src3 == null) {
								log.debug("Couldn't find monthly data for the the quarterly formula snippit: " + patternGroup);
								if(src1 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth1DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if(src2 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth2DataKey + " in sheet: " + sheetData.getSheetName());
								}
								if(src3 == null) {
									log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth3DataKey + " in sheet: " + sheetData.getSheetName());
								}
								isBlankFormula = true;
							}
							else {
								String updatedFormula = "AVERAGE(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
								m.appendReplacement(sb, Matcher.quoteReplacement(updatedFormula));
								continue;
							}
						}
						else {
							log.debug("Couldn't find monthly data for the the quarterly formula snippit: " + patternGroup);
							isBlankFormula = true;
						}
                    }
                    else if(patternGroup.startsWith("{SUM}$")) {
                    	if(quarterToMonthsMap == null) {
							quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey()); 
						}
                    	List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
                    	for (String key : dataKeys) {
                            specificKeyBuilder.push(key, timeKeys);
                        }
                        specificKeyBuilder.push(columnDataKeyBuilder);
                        List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
                        for(SheetFilter filter : filters) {
                            specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
                        }
                        specificKeyBuilder.push(rowDataKeyBuilder);
                        List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
                        specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
                        if (months != null  && months.size() == 3) {
                            String month1 = months.get(0);
                            String month2 = months.get(1);
                            String month3 = months.get(2);
                            specificKeyBuilder.push(month1, HierarchyCategoryCode.TIME);
                            String formulaMonth1DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
                            specificKeyBuilder.pop();
                            specificKeyBuilder.push(month2, HierarchyCategoryCode.TIME);
                            String formulaMonth2DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
                            specificKeyBuilder.pop();
                            specificKeyBuilder.push(month3, HierarchyCategoryCode.TIME);
                            String formulaMonth3DataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
                            
                            SheetRowColumn src1 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth1DataKey);
                            SheetRowColumn src2 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth2DataKey);
                            SheetRowColumn src3 = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaMonth3DataKey);
                            
                            if(src1 == null || src2 == null || src3 == null) {
                            	log.debug("Couldn't find monthly data for the the quarterly formula snippit: " + patternGroup);
                            	if(src1 == null) {
                            		log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth1DataKey + " in sheet: " + sheetData.getSheetName());
                            	}
                            	if(src2 == null) {
                            		log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth2DataKey + " in sheet: " + sheetData.getSheetName());
                            	}
                            	if(src3 == null) {
                            		log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaMonth3DataKey + " in sheet: " + sheetData.getSheetName());
                            	}
                            	isBlankFormula = true;
                            }
                            else {
                            	String updatedFormula = "SUM(" + buildSheetRef(src1) + "," + buildSheetRef(src2) + "," + buildSheetRef(src3) + ")";
                            	m.appendReplacement(sb, Matcher.quoteReplacement(updatedFormula));
                            	continue;
                            }
                        }
                        else {
                            log.debug("Couldn't find monthly data for the the quarterly formula snippit: " + patternGroup);
                            isBlankFormula = true;
                        }             	
                    	
                    }
                    else if(patternGroup.startsWith("{SPOT}$")) {
						if(quarterToMonthsMap == null) {
							quarterToMonthsMap = loadQuarterToMonthsMap(sheetData.getSheetKey());
						}
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
                            specificKeyBuilder.push(key, timeKeys);
                        }
                        specificKeyBuilder.push(columnDataKeyBuilder);
                        List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
                        for(SheetFilter filter : filters) {
                            specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
                        }
                        specificKeyBuilder.push(rowDataKeyBuilder);
                        List<String> months = quarterToMonthsMap.get(specificKeyBuilder.getTimeKey());
                        if (months != null  && months.size() > 0) {
                            specificKeyBuilder.remove(specificKeyBuilder.getTimeKey());
                            int mostRecentMonthIndex = months.size() - 1;
                            String mostRecentTime = months.get(mostRecentMonthIndex);
                            specificKeyBuilder.push(mostRecentTime, HierarchyCategoryCode.TIME);
                            String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
                            SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaDataKey);
                            if(src != null) {
                                m.appendReplacement(sb, Matcher.quoteReplacement(buildSheetRef(src)));
                                continue;
                            }
                            else {
                        		log.debug("Couldn't find monthly data for the the quarterly formula: " + newFormula);
                                log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey + " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
                                isBlankFormula = true;
                            }
                        }
                        else {
                             isBlankFormula = true;
                        }
					}
                	else if(patternGroup.startsWith("{PREVCOL}$")) {
						if(previousColumnAxisDataKey == null) {
							isBlankFormula = true;
						}
						else {
							List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
							for (String key : dataKeys) {
								specificKeyBuilder.push(key, timeKeys);
							}
							specificKeyBuilder.push(previousColumnAxisDataKey, timeKeys);
							List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
							for(SheetFilter filter : filters) {
								specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
							}
							specificKeyBuilder.push(rowDataKeyBuilder);
							String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
							SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaDataKey);
							if (src != null) {
								m.appendReplacement(sb, Matcher.quoteReplacement(buildSheetRef(src)));
								continue;
							} else {
								log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey + " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
								isBlankFormula = true;
							}
						}					
					}
                	else {
						// A plain reference keeps the same column, filters and row context, with
						// the referenced item swapped in.
						List<String> dataKeys = calculator.extractAxisDataKeysFromExpression(patternGroup);
						for (String key : dataKeys) {
							specificKeyBuilder.push(key, timeKeys);
						}
						specificKeyBuilder.push(columnDataKeyBuilder);
						List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey());
						for(SheetFilter filter : filters) {
							specificKeyBuilder.push(filter.getDataLiKey(), filter.getHierarchyCategoryCode());
						}
						specificKeyBuilder.push(rowDataKeyBuilder);
						String formulaDataKey = specificKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES);
						SheetRowColumn src = sheetData.getProjectSheetData().getSheetRowColumnForDataKey(formulaDataKey);
						if (src != null) {
							m.appendReplacement(sb, Matcher.quoteReplacement(buildSheetRef(src)));
							continue;
						} else {
							log.debug("Couldn't find a sheet/col/row reference for datakey: " + formulaDataKey + " in formula: " + newFormula + " in sheet: " + sheetData.getSheetName());
							isBlankFormula = true;
						}
					}
                    // This is reached only when a reference could not be resolved, since every
                    // successful branch continues. Scanning stops, and the isBlankFormula flag,
                    // already set, drops the formula for this column.
                    break;
				}
				m.appendTail(sb);
				if(isBlankFormula) {
					newFormula = null;
				}
				else {
					newFormula = sb.toString();
				}
				// The formula cell's key is the builder's state: filters, column and the formula's
				// row.
				CellValue newCell = new CellValue();
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));
				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());
				if(newFormula != null) {
					formulaValue.setFormula(newFormula);
					newCell.setValue(formulaValue);
					// The FormulaValue takes the column node second and the row node third. Either
					// node is null when its axis key is absent from the map, and
					// processHierarchyAndAggregationFormulas then only logs it.
					formulaValues.add(new FormulaValue(newCell, axisDataKeyMap.get(columnAxisDataKey.toUpperCase()), axisDataKeyMap.get(formula.getAxisDataKey().toUpperCase())));
				}
				
				// This is set after the column is processed, so {PREVCOL} in the next column sees
				// this one.
				previousColumnAxisDataKey = columnAxisDataKey;
				dataKeyBuilder.pop(colPopCount);
			}
		}
		// Historical formulas are redacted before the list is returned.
		formulaValues = redactFormulas(formulaValues, sheetData);		
		return formulaValues;
	}
	
	/**
	 * Writes a reference as the quoted sheet name, '!', then '$' with the column id and '$' with
	 * the row id. The ids are data keys, not spreadsheet letters and numbers. Example: sheet Plan,
	 * column Q1 and row REV give 'Plan'!$Q1$REV.
	 */
	private String buildSheetRef(SheetRowColumn src) {
		return "'" + src.getSheetName() + "'!$" + src.getColumn() + "$" + src.getRow();  				
	}

	/**
	 * Expands each aggregation formula of the row hierarchy for every leaf column: each
	 * $axisDataKey becomes a reference to that row on this sheet in the same column. The cell key
	 * joins the filters, the formula row and the column. Every expansion yields text, so one value
	 * is produced per formula and leaf column.
	 */
	private List<FormulaValue> getAggregationFormulaValues(SheetData sheetData) {
		List<FormulaValue> formulaValues = new ArrayList<FormulaValue>();

		List<HierarchyFormula> formulas = hierarchyService.listAggregationFormulas(sheetData.getRowHierarchy());
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(10);		
		for (SheetFilter filter: sheetData.getProjectSheetData().getFilters(sheetData.getSheetKey())) {
			dataKeyBuilder.push(filter.getDataLiKey(),  filter.getHierarchyCategoryCode());
		}
		List<SheetHeaderNode> leafColumnNodes = collectLeafNodes( sheetData.getColumnHierarchy(), null);
		Map<String, SheetHeaderNode> rowDataKeyMap = sheetData.getAxisDataKeyMap(); 		
		List<String> timeKeys = sheetData.getProjectSheetData().getPeriodIds(); // push all projected PeriodIds so that any period specific formulas get computed
		for (HierarchyFormula formula : formulas) {
			
			String newFormula = formula.getFormula();
			String rowAxisDataKey = formula.getAxisDataKey();
			// The row and column pop counts undo exactly their own pushes, so the filter keys stay
			// in place.
			int rowPopCount = dataKeyBuilder.push(rowAxisDataKey, timeKeys);
			for(SheetHeaderNode column : leafColumnNodes) {
				String columnAxisDataKey = column.getAxisDataKey();	
				int colPopCount = dataKeyBuilder.push(columnAxisDataKey, timeKeys);
				
				Matcher m = ExpressionCalculator.dollarAxisDatakeyPattern.matcher(newFormula);
				StringBuffer sb = new StringBuffer(newFormula.length());
				while (m.find()) {
					
					String patternGroup = m.group();
					String dollarAxisDataKey = patternGroup;				
					// The match starts with '$'; removing it leaves the axis data key, which is
					// used as the row id.
					String axisDataKey = dollarAxisDataKey.substring(1);
										
					SheetRowColumn src = new SheetRowColumn(sheetData.getSheetName(), sheetData.getSheetKey(),  axisDataKey, columnAxisDataKey);
					String sheetRef = buildSheetRef(src);   					
					m.appendReplacement(sb, Matcher.quoteReplacement(sheetRef));
				}
								
				m.appendTail(sb);
				String expandedFormula = sb.toString();
				
				CellValue newCell = new CellValue();
				newCell.setDataKey(dataKeyBuilder.generate(DataKeyBuilder.ALL_HIER_CODES));
				CellValueDetail formulaValue = new CellValueDetail();
				formulaValue.setTimestamp(formula.getTimestamp());
				formulaValue.setUser(formula.getUser());
				if(expandedFormula != null) {
					formulaValue.setFormula(expandedFormula);
					newCell.setValue(formulaValue);
					formulaValues.add(new FormulaValue(newCell, column, rowDataKeyMap.get(rowAxisDataKey.toUpperCase())));
				}				
				dataKeyBuilder.pop(colPopCount);
			}
			
						
			dataKeyBuilder.pop(rowPopCount);
		}
		return formulaValues;
	}

	
	/**
	 * Collects leaf nodes in pre-order into leafNodes, which the first call creates. The children
	 * of every node are visited, leaf or not.
	 */
	private List<SheetHeaderNode> collectLeafNodes(List<SheetHeaderNode> nodes, List<SheetHeaderNode> leafNodes) {			
		if (leafNodes == null)
			leafNodes = new ArrayList<SheetHeaderNode>();
		
		for (SheetHeaderNode n : nodes) {			
			if (n.isLeaf()) 
				leafNodes.add(n);
			
			collectLeafNodes(n.getChildren(), leafNodes);							
		}		
		return leafNodes;		
	}	

	/**
	 * Maps each quarter that overlaps the sheet's dates to the months that start inside it. The
	 * months are in start date order, so the first entry is the earliest month and the last the
	 * latest. p0 applies the overlap and the QUARTER type to p1's period. Example: a quarter
	 * spanning three months yields [m1, m2, m3].
	 */
	private Map<String,List<String>> loadQuarterToMonthsMap(int sheetKey) {		
		String sql = "select p1.period_id as p1, p2.period_id as p2 from sheet_definition sd, time_period p0, time_period p1, time_period p2 " +
				"where sd.sheet_definition_sk = ? " +
				"and p0.start_dt <= sd.end_dt and p0.end_dt >= sd.start_dt " +
				"and p0.period_type_cd = ? "+
				"and p0.period_id = p1.period_id " +
				"and p2.period_type_cd=? " +
				"and p2.start_dt >= p1.start_dt and p2.start_dt <= p1.end_dt " +
				"order by p2.start_dt";
		Map<String,List<String>> quarterToMonthsMap = jdbcTemplate.query(sql,
				new ResultSetExtractor<Map<String,List<String>>>() {
					
					@Override
					public Map<String,List<String>> extractData(ResultSet rs)
							throws SQLException {
						Map<String,List<String>> map = new HashMap<String,List<String>>();
						while (rs.next()) {
							String period1 = rs.getString("p1");	
							String period2 = rs.getString("p2");
							
							List<String> months = map.get(period1);
							if(months == null) {
								months = new ArrayList<String>();
								map.put(period1, months);
							}
							months.add(period2);
						}
						return map;
					}
				}, sheetKey, "QUARTER", "MONTH");

		return quarterToMonthsMap;
	}
	
	/**
	 * Saves edited cells as project-scoped data points of one iteration. After the stale-time
	 * check, the project is saved to get a new update time, which stamps every data point. Any
	 * Throwable rolls back the whole call, including the project update. Values and non-empty
	 * comments become separate data points, and all of them go into one trustedDataLoad call.
	 */
	@Override
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation = Propagation.REQUIRED)
	public Project saveCellValuesAndComments(int projectId, int iterationId, List<SheetCellValueOverride> values, DataPointSource defaultDps, long lastUpdate) {
	    // Save this data on a logical project iteration level
	    Project project = configService.getProject(projectId);
	    
	    // A millisecond time different from the caller's copy rejects the save. The exception
	    // carries the user who last updated the project.
	    if (lastUpdate != project.getUpdatedTimeMillis()) {
	    	log.error("The incoming update time=" + lastUpdate + " does not match the expected time=" + project.getUpdatedTimestamp().getTime() + ".  The project was updated by user: " + project.getUpdatedByUser());
	    	throw new StressUpToDateException(project.getUpdatedByUser());
	    }
	    
	    project = configService.saveProject(project);			//update dttm
	    Timestamp updateDTTM = project.getUpdatedTimestamp();
	    
	    String user = RiskSessionHolder.getSession().getUser().getName();
	    
        TimePeriodFinder tpFinder = new TimePeriodFinder(configService.listTimePeriods());

	    List<DataPointValue> dataPointValues = new ArrayList<DataPointValue>();
	    String lockedProjects = null; // locked projects are checked once per save
	    for(SheetCellValueOverride value : values) {
	      for (CellValue cellValue : value.getValues()) {
	    	  Collection<String> liKeys = new ArrayList<String>();
	    	  com.ralnoro.stress.config.bean.TimePeriod timePeriod = null;
	    	  DataPointValue dataPointValue = null;
	    	  DataPointSource dps = defaultDps;  
	    	  // A cell without a key fails the whole save, and the save is rolled back.
	    	  if (cellValue.getDataKey() == null) {
	    		  throw new StressException("services.sheet.datakey.not.provided.txt");
	    	  }
	    	  
	    	  // the data source defined at the cell value is used first, otherwise
	    	  // the source defined for the entire call
	    	  dps = cellValue.getDataPointSource() != null ? cellValue.getDataPointSource() : defaultDps;  
	    	  // Parts that are known period ids give the period, with the last one winning; the
	    	  // other parts form the li keys. Example: 'REV@S1@P1', where P1 is a known period,
	    	  // gives li keys [REV, S1] and period P1.
	    	  for (String liKey: cellValue.getDataKey().split("@")) {
	    		  TimePeriod tp = tpFinder.findTimePeriodById(liKey);
	    		  if (tp == null) {
	    			  liKeys.add(liKey);
	    		  }  else {
	    			  timePeriod = tp;
	    		  }
	    	  }		 
	    	  // A key without any period id fails, and the time category's name is included in the
	    	  // message.
	    	  if (timePeriod == null) {
	    		  String timeHierarchyCategoryName = hierarchyService.getTimeHierarchyCategory().getName();
	    		  throw new StressException("services.sheet.time.likey.not.found.fmt.txt", new String[] {timeHierarchyCategoryName, cellValue.getDataKey()});
	    	  }					 				
	    	  
	    	  if (cellValue.getValue() != null && cellValue.getValue().getValue() != null) {					
	    		  // The lock check runs once, at the first cell that carries a value, and a locked
	    		  // project fails the save.
	    		  if(lockedProjects == null) {
	    			  lockedProjects = configService.getLockedProjects(String.valueOf(projectId));
	    			  if (! lockedProjects.isEmpty()) {
	    				  throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] {lockedProjects});
	    			  }
	    		  }
	    		  
	    		  MeasureValue measureValue = new MeasureValue(cellValue.getValue().getValue());
	    		  if (measureValue.getType() != null) {  //could be an empty value
	    			  dataPointValue = new DataPointValue(dps, 0, measureValue.getType(), liKeys, timePeriod.getId(), measureValue.getValue(), 
	    				projectId, iterationId, DataPointScope.project, user, updateDTTM, null);
	    			  dataPointValues.add(dataPointValue);
	    		  }
	    	  }
				
	    	  CellValueDetail comment = cellValue.getComment();
	    	  if (comment != null) {
	    		  String commentValue = comment.getValue();
	    		  if (commentValue != null && !commentValue.isEmpty()) {
	    			  dataPointValue = new DataPointValue(dps, 0, DataPointType.comment, liKeys, timePeriod.getId(), commentValue, 
	    				  projectId, iterationId, DataPointScope.project, user, updateDTTM, null);
	    			  dataPointValues.add(dataPointValue);
	    		  }
	    	  }
	      }
	    }
	    // All points are loaded in one call after the loop, so an exception in any cell means none
	    // of them are loaded.
	    dataLoadService.trustedDataLoad(projectId, dataPointValues);
	    log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
	    return project;
	}


	/**
	 * Decorates a Sheet from its config with scenario names, column names, read-only columns and
	 * rows. It locks every row that carries a hierarchy formula. A non-editable sheet makes every
	 * column read only; an editable one makes only the columns that started by the project's as-of
	 * date read only.
	 */
	private Sheet initSheet(Sheet sheet, Project project, SheetConfig sheetConfig) {
		/*
		 * Lookup the scenario names for this sheet
		 */
		List<SheetScenarioConfig> sheetScenarios=sheetConfig.getSheetScenarios();
		List<String> scenarioNames=new ArrayList<String>();
		for (SheetScenarioConfig ss:sheetScenarios) {
			scenarioNames.add(ss.getScenarioName());
		}
		sheet.setScenarios(scenarioNames);
		sheet.setColumnNames(getColumnNames(sheetConfig, project));
		sheet.setReadOnlyColumnNames(
				   sheetConfig.isEditable()
				 ? getReadOnlyColumnNames(sheetConfig, project)
				 : sheet.getColumnNames());

		sheet.setRows(sheetConfig.getRows());
		sheet.setRowsByLiKey(sheetConfig.getRowsByLiKey());

		List<HierarchyFormula> hfl=hierarchyService.listHierarchyFormulas(sheetConfig.getHierarchyKey());
		for (HierarchyFormula hf : hfl) {
			// Every hierarchy formula's row id must be among the sheet's rows, because the lookup
			// result is used directly.
			sheet.getRowsByLiKey().get(hf.getRowId()).setLocked(true);
		}

		return sheet;
	}

	/**
	 * Returns the column names in config order.
	 */
	private List<String> getColumnNames(SheetConfig sheetConfig, Project project) {
		List<String> colNames=new ArrayList<String>();
		List<SheetColumn> sheetCols=sheetConfig.getSheetColumns();
		for (SheetColumn col: sheetCols) {
			colNames.add(col.getName());
		}
		return colNames;
	}

	/**
	 * A column is read only when its period starts on or before the as-of date, so a period that
	 * has begun counts as history even before it ends.
	 */
	private List<String> getReadOnlyColumnNames(SheetConfig sheetConfig, Project project){
		List<String> readOnlyColNames=new ArrayList<String>();
		List<SheetColumn> sheetCols=sheetConfig.getSheetColumns();
		for (SheetColumn col: sheetCols) {
			if (!col.getPeriodStartDate().after(project.getAsOfDate())){
				readOnlyColNames.add(col.getName());
			}
		}
		return readOnlyColNames;
	}

	/**
	 * List the data for all the scenarios in the sheet
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public SheetData getSheetData(SheetConfig sc, Project project, int entityKey, int iterationKey) {

		int sheetKey=sc.getSheetKey();

		log.debug("getSheetData sheet="+sheetKey+", entity="+entityKey+", iteration="+iterationKey);

		List<SheetScenarioConfig> sheetScenarios=sc.getSheetScenarios();

		SheetData sheetData=new SheetData();
		sheetData.setSheetKey(sc.getSheetKey());
		sheetData.setSheetName(sc.getSheetName());

		List<SheetScenarioData> scenarioData=new ArrayList<SheetScenarioData>();
		// Hierarchy formula cells are built once and shared by all scenarios. Each scenario then
		// gets its rows, cell values and comments for the entity and iteration.
		List<CellValue> hierFormulaCells=getHierarchyFormulaCells(sc);

		for (SheetScenarioConfig ssc: sheetScenarios) {
			SheetScenarioData ssd=new SheetScenarioData();
			ssd.setEntityKey(entityKey);
			ssd.setSheetKey(sheetKey);
			ssd.setSheetName(sc.getSheetName());
			ssd.setScenarioKey(ssc.getScenarioKey());
			ssd.setScenarioName(ssc.getScenarioName());
			ssd.setRows(listScenarioRowData(project, sc, ssc.getScenarioKey(), entityKey, iterationKey));
			ssd.setValues(listScenarioCellValues(sc, ssc.getScenarioKey(), entityKey, iterationKey, project, hierFormulaCells));
			ssd.setComments(listScenarioCellComments(sheetKey, ssc.getScenarioKey(), entityKey, iterationKey));
			scenarioData.add(ssd);
		}

		sheetData.setScenarios(scenarioData);

		return sheetData;
	}

	/**
	 * Works like one scenario of getSheetData, with the scenario's name read from scenarioService.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public SheetScenarioData getSheetScenarioData(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getSheetScenarioData sheet="+sheetKey+", scenario="+scenarioKey+", entity="+entityKey+", iteration="+iterationKey);

		scenarioService.getScenario(scenarioKey);
		SheetConfig sc=configService.getSheetConfig(sheetKey);
		Project project = configService.getProject(sc.getProjectKey());
		Scenario scenario=scenarioService.getScenario(scenarioKey);

		SheetScenarioData ssd=new SheetScenarioData();
		ssd.setEntityKey(entityKey);
		ssd.setSheetKey(sheetKey);
		ssd.setSheetName(sc.getSheetName());
		ssd.setScenarioKey(scenarioKey);
		ssd.setScenarioName(scenario.getName());
		ssd.setRows(listScenarioRowData(project, sc, scenarioKey, entityKey, iterationKey));
		ssd.setValues(listScenarioCellValues(sc, scenarioKey, entityKey, iterationKey, project, getHierarchyFormulaCells(sc)));
		ssd.setComments(listScenarioCellComments(sheetKey, scenarioKey, entityKey, iterationKey));
		return ssd;
	}

	/**
	 * Returns the cell values of one scenario, with formula cells included and historical formulas
	 * redacted.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public ScenarioCellValues getScenarioCellValues(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getScenarioCellValues sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);
		SheetConfig sheetConfig=configService.getSheetConfig(sheetKey);
		ScenarioCellValues cells=new ScenarioCellValues();
		cells.setSheetKey(sheetKey);
		cells.setScenarioKey(scenarioKey);
		cells.setEntityKey(entityKey);
		cells.setIterationKey(iterationKey);
		cells.setCellValues(listScenarioCellValues(
				sheetConfig,
				scenarioKey,
				entityKey,
				iterationKey,
				configService.getProject(sheetConfig.getProjectKey()),
				getHierarchyFormulaCells(sheetConfig)));
		return cells;
	}

	/**
	 * Returns only the comments of one scenario, entity and iteration.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public ScenarioCellComments getScenarioCellComments(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {

		log.debug("getScenarioCellComments sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);
		ScenarioCellComments cells=new ScenarioCellComments();
		cells.setSheetKey(sheetKey);
		cells.setScenarioKey(scenarioKey);
		cells.setEntityKey(entityKey);
		cells.setIterationKey(iterationKey);
		cells.setComments(listScenarioCellComments(sheetKey, scenarioKey, entityKey, iterationKey));
		return cells;
	}

	/**
	 * Returns formula cells followed by stored values and comments, redacted for historical
	 * columns. The full join pairs a value and a comment that share li key, column, user and
	 * update time into one row. Unmatched entries keep their keys through coalesce and leave the
	 * other side null. The same four keys are bound twice, once for each side.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public List<CellValue> getScenarioCellValuesAndComments (int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		log.debug("getScenarioCellValuesAndComments sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);

		SheetConfig sc=configService.getSheetConfig(sheetKey);
		List<CellValue> cells=getHierarchyFormulaCells(sc);

		String sql = "select v.previous_cell_value, coalesce(v.li_key,c.li_key) li_key, coalesce(v.column_nm,c.column_nm) column_nm, coalesce(v.user_id,c.user_id) user_id, " +
				"coalesce(v.update_dttm,c.update_dttm) update_dttm, v.cell_value, c.comment_txt from " +
				" (select * from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?) v FULL JOIN " +
				"(select * from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? ) c" +
				" ON v.li_key = c.li_key and v.column_nm = c.column_nm and v.user_id = c.user_id and v.update_dttm = c.update_dttm order by li_key, column_nm, update_dttm, user_id";

		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sheetKey, scenarioKey, entityKey, iterationKey, sheetKey, scenarioKey, entityKey, iterationKey);
		cells.addAll(results);

		cells=redactFormulas(sc, cells, configService.getProject(sc.getProjectKey()));

		return cells;
	}

	/**
	 * Uses the same join as getScenarioCellValuesAndComments, but without formula cells and
	 * without redaction, so every stored entry comes back.
	 */
	@Override
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	public List<CellValue> getScenarioCellValuesAndCommentsForHistory (int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		log.debug("getScenarioCellValuesAndCommentsForHistory sheetKey="+sheetKey+", scenarioKey="+scenarioKey);

		scenarioService.getScenario(scenarioKey);

		String sql = "select v.previous_cell_value, coalesce(v.li_key,c.li_key) li_key, coalesce(v.column_nm,c.column_nm) column_nm, coalesce(v.user_id,c.user_id) user_id, " +
				"coalesce(v.update_dttm,c.update_dttm) update_dttm, v.cell_value, c.comment_txt from " +
				" (select * from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?) v FULL JOIN " +
				"(select * from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? ) c" +
				" ON v.li_key = c.li_key and v.column_nm = c.column_nm and v.user_id = c.user_id and v.update_dttm = c.update_dttm order by li_key, column_nm, update_dttm, user_id";

		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sheetKey, scenarioKey, entityKey, iterationKey, sheetKey, scenarioKey, entityKey, iterationKey);

		return results;
	}


	/**
	 * Formula cells come first, then stored values ordered by li key and column. The null comment
	 * column gives CellValueMapper the same column set as the join queries.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<CellValue> listScenarioCellValues(SheetConfig sc, int scenarioKey, int entityKey, int iterationKey, Project project, List<CellValue> hierFormulaCells) {

		List<CellValue> cells=new ArrayList<CellValue> ();
		cells.addAll(hierFormulaCells);

		String sql = "select li_key,column_nm,cell_value,update_dttm,user_id,null as comment_txt,previous_cell_value from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? order by li_key, column_nm";
		List<CellValue> results = jdbcTemplate.query(sql, new CellValueMapper(), sc.getSheetKey(), scenarioKey, entityKey, iterationKey);
		cells.addAll(results);
		cells=redactFormulas(sc, cells, project);

		return cells;
	}

	/**
	 * Returns a copy without the formulas that may not be edited. For a row with formula code 1, a
	 * value starting with '=' in a read-only column is removed. The copy lets removal happen while
	 * the original is iterated. Keys split at the first separator into column and li key, so the
	 * li key may contain the separator. Cells whose li key is not a row of the sheet are logged
	 * and kept.
	 */
	private List<CellValue> redactFormulas(SheetConfig sc, List<CellValue> cellValues, Project project) {
		List<CellValue> toReturnCellValues=new ArrayList<CellValue>(cellValues);
		List<String> historicalColumns = getReadOnlyColumnNames(sc, project);

		Map<String,SheetRow> liKeyToSheetRow = sc.getRowsByLiKey();
		for (CellValue cv: cellValues) {
			String[] columnAndLiKey = cv.getDataKey().split(DataKeyBuilder.DATA_KEY_SEPARATOR, 2);
			String liKey = columnAndLiKey[1];
			SheetRow sheetRow = liKeyToSheetRow.get(liKey);
			if (sheetRow != null) {
				int formulaCode = sheetRow.getFormulaCode();
				// the cell value matches a line item on this sheet, so check the row's formula code
				//
				if (formulaCode == 1) {
					if (historicalColumns.size() > 0) {
						// if the cell value is for a historic cell, drop its formula
						//
						if (historicalColumns.contains(columnAndLiKey[0])) {
							String value = cv.getValue().getValue();
							if (value != null && value.startsWith("="))
								toReturnCellValues.remove(cv);
						}
					}
				}
			} else {
				log.debug("ignoring a cell value for an likey ("+liKey+") that does not exist in sheet "+sc.getSheetName());
			}
		}
		return toReturnCellValues;
	}

	/**
	 * Builds formula cells for every hierarchy formula and sheet column of one sheet. Each cell is
	 * keyed by column id, separator and row id. A reference becomes a cell on this sheet, or one
	 * prefixed with the owning sheet's name when the line item belongs to another hierarchy.
	 * Quarter prefixes become ranges from the quarter's first to its third month.
	 */
	private List<CellValue> getHierarchyFormulaCells(SheetConfig sc) {
		List<CellValue> cells=new ArrayList<CellValue> ();
		List<HierarchyFormula> formulas=hierarchyService.listHierarchyFormulas(sc.getHierarchyKey());

		ExpressionCalculator calculator = new ExpressionCalculator();
		Map<String,List<String>> liKeysByRowId = new HashMap<String,List<String>>();
		Map<HierarchyFormula,List<String>> externalHierarchyKeysByFormula = new HashMap<HierarchyFormula, List<String>>();
		Map<HierarchyFormula,List<String>> liKeysByFormula = new HashMap<HierarchyFormula, List<String>>();

		// The first pass records each formula's referenced li keys and collects those that are not
		// on this sheet, since they need a sheet name.
		for (HierarchyFormula formula: formulas) {
			String expr = formula.getFormula();
			List<String> likeys = calculator.extractLiKeysFromDollarWordExpression(expr);
			liKeysByFormula.put(formula, likeys);
			liKeysByRowId.put(formula.getRowId(), likeys);

			List<String> externalHierarchyKeys = new ArrayList<String>();
			for (String likey: likeys) {
				if (!sc.getRowsByLiKey().containsKey(likey) && !externalHierarchyKeys.contains(likey)) {
					externalHierarchyKeys.add(likey);
				}
			}
			if (externalHierarchyKeys.size() > 0) {
				externalHierarchyKeysByFormula.put(formula, externalHierarchyKeys);
			}
		}

		// This map stays null when every referenced key is on this sheet. Every branch allows for
		// that; each adds a sheet prefix only when a name is found.
		Map<String, String> sheetNameByLiKey = null;
		if (externalHierarchyKeysByFormula.size() > 0) {
			sheetNameByLiKey = loadSheetNamesForExternalLiKeys(sc.getHierarchyKey());
		}

		Map<String, List<String>> quarterToMonthsMap = null;
		for (HierarchyFormula formula: formulas) {
			SheetColumn previousColumn = null;
			for (SheetColumn column: sc.getSheetColumns()) {
				// The month map is keyed by period id, so a lookup finds months only where the
				// upper-cased column name equals the column's period id.
				String columnId = column.getName().toUpperCase();
				String newFormula = formula.getFormula();
				List<String> liKeys = liKeysByRowId.get(formula.getRowId());

				boolean isBlankFormula = false;
				// A formula that references no line item is kept as written.
				if (liKeys.size() > 0) {
					// Expand the line item references of the hierarchy formula into cell references
					// for this column; the prefixes {AVERAGE}, {SUM}, {SPOT} and {PREVCOL} get special
					// handling. If a reference cannot be resolved, the formula ends up null.
					//
						Matcher m = ExpressionCalculator.prefixedWordPattern.matcher(newFormula);
						StringBuffer sb = new StringBuffer(newFormula.length());
						while(m.find()) {
							String patternGroup = m.group(1);
							if (patternGroup.startsWith("{AVERAGE}$")) {
								// '{AVERAGE}' is 9 characters, so the cut keeps '$likey', and the
								// li key then drops the '$'. Example: column Q1 with months M1, M2
								// and M3 and '{AVERAGE}$REV' on this sheet gives
								// AVERAGE($M1$REV:$M3$REV).
								String dollarLiKey = patternGroup.substring(9);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadColumnToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								if (months != null && months.size() == 3) {
									// there are 3 months per quarter
										String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
										String sheetNamePrefix = (sheetName == null ? "$" : "'" + sheetName +"'!$");
										String columnFormula = "AVERAGE("+sheetNamePrefix+months.get(0)+dollarLiKey+":$"+months.get(2)+dollarLiKey+")";
										m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									isBlankFormula = true;
									break;
								}
							} else if (patternGroup.startsWith("{SUM}$")) {
								// '{SUM}' is 5 characters; otherwise this works as {AVERAGE},
								// giving SUM($M1$REV:$M3$REV) for the same example.
								String dollarLiKey = patternGroup.substring(5);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadColumnToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								if (months != null && months.size() == 3) {
									// there are 3 months per quarter
									String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
									String sheetNamePrefix = (sheetName == null ? "$" : "'" + sheetName + "'!$");
									String columnFormula = "SUM(" + sheetNamePrefix + months.get(0) + dollarLiKey + ":$" + months.get(2) + dollarLiKey + ")";
									m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									isBlankFormula = true; // because only 3 months per quarter
									break;
								}
							} else if (patternGroup.startsWith("{SPOT}$")) {
								// '{SPOT}' is 6 characters. The last listed month is used, so a
								// monthly column, whose only listed month is itself, refers to its
								// own column.
								String dollarLiKey = patternGroup.substring(6);
								String liKey = dollarLiKey.substring(1);
								if (quarterToMonthsMap == null) {
									quarterToMonthsMap = loadColumnToMonthsMap(sc.getSheetKey());
								}
								List<String> months = quarterToMonthsMap.get(columnId);
								String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
								String sheetNamePrefix = (sheetName == null ? "$" : "'"+sheetName +"'!$");
								if (months != null && months.size() > 0) {
									int endIndex = months.size() - 1;
									String columnFormula = sheetNamePrefix+months.get(endIndex)+dollarLiKey;
									m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
								} else {
									isBlankFormula = true;  // because there were no months in this quarter
									break;
								}
						} else if (patternGroup.startsWith("{PREVCOL}$")) {
							// '{PREVCOL}' is 9 characters. The reference moves to the previous
							// column's upper-cased name.
							String dollarLiKey = patternGroup.substring(9);
							String liKey = dollarLiKey.substring(1);
							if (previousColumn != null) {
								String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
								String sheetNamePrefix = "";
								if (sheetName != null) {
									sheetNamePrefix = "'"+sheetName+"'!";
								}
								String columnFormula = sheetNamePrefix + "$"+previousColumn.getName().toUpperCase() + dollarLiKey;
								m.appendReplacement(sb, Matcher.quoteReplacement(columnFormula));
							} else {
								isBlankFormula = true; // because this is the first column on the sheet
								break;
							}
						} else {
							// A plain $likey becomes a same-column reference, for example $Q1$REV,
							// prefixed with the sheet name for an external line item.
							String dollarLiKey = patternGroup;
							String liKey = dollarLiKey.substring(1);
							String sheetName = (sheetNameByLiKey == null ? null : sheetNameByLiKey.get(liKey));
							String sheetNamePrefix = "";
							if (sheetName != null) {
								sheetNamePrefix = "'"+sheetName+"'!";
							}
							m.appendReplacement(sb, Matcher.quoteReplacement(sheetNamePrefix +"$"+columnId+dollarLiKey));
						}
					}
					m.appendTail(sb);
					if (isBlankFormula) {
						newFormula = null;
					} else {
						newFormula = sb.toString();
					}
				}

				CellValue newCell = new CellValue();
				// This key matches what redactFormulas splits: column id, separator, row id.
				newCell.setDataKey(columnId + DataKeyBuilder.DATA_KEY_SEPARATOR + formula.getRowId());
				newCell.setValue(new CellValueDetail(null, formula.getUser(), formula.getTimestamp()));
				// A null formula adds no cell for this column.
				if (newFormula != null) {
					newCell.getValue().setFormula(newFormula);
					cells.add(newCell);
				}
				previousColumn = column;
			}
		}
		return cells;
	}

	/**
	 * Maps every line item of the other hierarchies' sheet templates to that template's name. An
	 * li key used by several templates keeps the last row read.
	 */
	private Map<String,String> loadSheetNamesForExternalLiKeys(int hierarchyKey) {

		String sql = "select li_key,sheet_template_nm from sheet_template st,hierarchy_line_item hli where st.hierarchy_definition_sk=hli.hierarchy_definition_sk and st.hierarchy_definition_sk <> ?";
		Map<String,String> sheetNameByLiKey = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, String>>() {
			@Override
			public Map<String, String> extractData(ResultSet rs) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				while (rs.next()) {
					String likey = rs.getString("li_key");
					String sheetTemplateName = rs.getString("sheet_template_nm");
					map.put(likey, sheetTemplateName);
				}
				return map;
			}
		}, hierarchyKey);

		return sheetNameByLiKey;
	}

	/**
	 * Maps each sheet column's period to the months that start within it, in start order. A
	 * quarter column lists its three months. A month column lists only itself, so {AVERAGE} and
	 * {SUM} leave no formula there, while {SPOT} points to the column itself.
	 */
	private Map<String,List<String>> loadColumnToMonthsMap(int sheetKey) {
		String sql = "select p1.period_id as p1, p2.period_id as p2 from "  +
				"sheet_column sc1, time_period p1, time_period p2 "  +
				"where sc1.sheet_definition_sk = ? "  +
				"and sc1.period_id = p1.period_id "  +
				"and p2.period_type_cd=? "  +
				"and p2.start_dt >= p1.start_dt and p2.start_dt <= p1.end_dt "  +
				"order by p1.start_dt, p2.start_dt";

			Map<String, List<String>> quarterToMonthsMap = jdbcTemplate.query(sql, new ResultSetExtractor<Map<String, List<String>>>() {
			@Override
			public Map<String, List<String>> extractData(ResultSet rs) throws SQLException {
				Map<String, List<String>> map = new HashMap<String, List<String>>();
				while (rs.next()) {
					String period1 = rs.getString("p1");
					String period2 = rs.getString("p2");
					List<String> months = map.get(period1);
					if (months == null) {
						months = new ArrayList<String>();
						map.put(period1, months);
					}
					months.add(period2);
				}
				return map;
			}
		}, sheetKey, "MONTH");

		return quarterToMonthsMap;
	}

	/**
	 * Returns the comments of one scenario, entity and iteration, ordered by li key and column.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<CellComment> listScenarioCellComments(int sheetKey, int scenarioKey, int entityKey, int iterationKey) {
		String sql = "select li_key,column_nm,comment_txt,update_dttm,user_id from sheet_comment where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? order by li_key, column_nm";
		List<CellComment> cells = jdbcTemplate.query(sql, new CellCommentMapper(), sheetKey, scenarioKey, entityKey, iterationKey);
		return cells;
	}

	/**
	 * Builds one list of numbers per line item: historical columns from line_item_history first,
	 * then the remaining columns from line_item_scenario appended to the same rows. Config rows
	 * without stored values are padded with one null per period of that part. Rows found first
	 * keep their place, and padded and future-only rows follow.
	 */
	@Transactional(readOnly = true, propagation=Propagation.SUPPORTS)
	private List<SheetRowData> listScenarioRowData(Project project, SheetConfig sc, int scenarioKey, int entityKey, int iterationKey) {

		// list the historical values first

				List<SheetRowData> rows=new ArrayList<SheetRowData>();

				Map<String,SheetRowData> historyByLiKey=new HashMap<String,SheetRowData>();

				// Historical periods are the columns whose period started by the as-of date; the
				// rest count as future.
				List<String> historicalPeriods = getReadOnlyColumnNames(sc, project);
				int numHistoricalPeriods=historicalPeriods.size();
				if (numHistoricalPeriods > 0) {

					String sql = "select li_key, v.period_id, measure_val, source_cd from line_item_history v, sheet_column sc where v.period_id = sc.period_id and sc.sheet_definition_sk=? and entity_definition_sk=? and hierarchy_definition_sk=?";
					LineItemDataMapper lidm = new LineItemDataMapper(historicalPeriods);
					jdbcTemplate.query(sql, lidm, sc.getSheetKey(), entityKey, sc.getHierarchyKey());
					List<LineItemData> lih = lidm.getRows();
					for (LineItemData lid : lih) {
						SheetRowData srd = new SheetRowData();
						srd.setLiKey(lid.getLiKey());
						srd.setCellValues(new ArrayList<BigDecimal>());
						srd.getCellValues().addAll(lid.getValues());
						rows.add(srd);
						historyByLiKey.put(srd.getLiKey(), srd);
					}

					// there might be line items on the config sheet, but no history
					//
					List<BigDecimal> nullHistoryValues = new ArrayList<BigDecimal>();
					for (int i = 0; i < numHistoricalPeriods; i++) {
						nullHistoryValues.add(null);
					}
					for (SheetRow row : sc.getRowsByLiKey().values()) {
						SheetRowData srd=historyByLiKey.get(row.getLiKey());
						if (srd==null) {
							srd=new SheetRowData();
							srd.setLiKey(row.getLiKey());
							srd.setCellValues(new ArrayList<BigDecimal>());
							srd.getCellValues().addAll(nullHistoryValues);
							rows.add(srd);
							historyByLiKey.put(srd.getLiKey(), srd);
						}
					}


				}

				// list the future periods

				List<String> futurePeriods=new ArrayList<String>();
				 futurePeriods.addAll(getColumnNames(sc, project));
				 // Future periods are the column names minus the historical ones.
				 futurePeriods.removeAll(historicalPeriods);

				int numFuturePeriods = futurePeriods.size();
				if (numFuturePeriods > 0) {

					Map<String,SheetRowData> futureByLiKey=new HashMap<String,SheetRowData>();

					String sql = "select li_key, v.period_id, measure_val,source_cd from line_item_scenario v, sheet_column sc where v.period_id = sc.period_id and sc.sheet_definition_sk=? and entity_definition_sk=? and iteration_sk=? and hierarchy_definition_sk=? and scenario_definition_sk=?";
					LineItemDataMapper lidm = new LineItemDataMapper(futurePeriods);
					jdbcTemplate.query(sql, lidm, sc.getSheetKey(), entityKey, iterationKey, sc.getHierarchyKey(), scenarioKey);
					List<LineItemData> lis = lidm.getRows();
					for (LineItemData lid : lis) {
						// A line item that has history gets its future values appended after the
						// historical ones.
						SheetRowData srd = historyByLiKey.get(lid.getLiKey());
						if (srd == null) {
							srd = new SheetRowData();
							srd.setLiKey(lid.getLiKey());
							srd.setCellValues(new ArrayList<BigDecimal>());
							srd.getCellValues().addAll(lid.getValues());
							rows.add(srd);
						} else {
							srd.getCellValues().addAll(lid.getValues());
						}
						futureByLiKey.put(srd.getLiKey(), srd);
					}

					// there might be line items on the config sheet, but no future scenario values
					//
					List<BigDecimal> nullFutureValues = new ArrayList<BigDecimal>();
					for (int i = 0; i < numFuturePeriods; i++) {
						nullFutureValues.add(null);
					}
					for (SheetRow row : sc.getRowsByLiKey().values()) {
						SheetRowData srd = futureByLiKey.get(row.getLiKey());
						if (srd == null) {
							srd = historyByLiKey.get(row.getLiKey());
							if (srd == null) {
								srd = new SheetRowData();
								srd.setLiKey(row.getLiKey());
								srd.setCellValues(new ArrayList<BigDecimal>());
								srd.getCellValues().addAll(nullFutureValues);
								rows.add(srd);
								historyByLiKey.put(srd.getLiKey(), srd);
							} else {
								srd.getCellValues().addAll(nullFutureValues);
							}
						}
					}
				}

				return rows;
	}

	/**
	 * Stores cell values and comments for one entity and iteration across any number of sheets and
	 * scenarios, then rolls up scenario data for every hierarchy touched. The stale-time check
	 * comes first, and the project is then saved to obtain the update time used on every row. Any
	 * Throwable rolls back the whole call. Each sheet's config is read once and cached.
	 */
	@Override
	@Transactional(rollbackFor = Throwable.class, readOnly = false, propagation=Propagation.REQUIRED)
	public Project saveCellValuesAndComments(int projectId, int entityId, int iterationId, ScenarioCellValuesAndComments[] scenarioFormulasAndComments, long lastUpdate) {
		log.debug("SheetService.saveFormulasAndComments()");

		Project project = configService.getProject(projectId);
		if (lastUpdate != project.getUpdatedTimeMillis()) {
			StringBuilder eSB = new StringBuilder();
			eSB.append("The incoming update time=");
			eSB.append(lastUpdate);
			eSB.append(" did not match the expected time=");
			eSB.append(project.getUpdatedTimestamp().getTime());
			eSB.append(";");
			eSB.append(project.getUpdatedByUser());
			// The message carries the expected time and, after ';', the user who last updated the
			// project.
			throw new OptimisticLockingFailureException(eSB.toString());
		}
		log.debug("The incoming update time="+lastUpdate+" matched the expected time="+project.getUpdatedTimeMillis());

		project=configService.saveProject(project);

		Timestamp updateDTTM = project.getUpdatedTimestamp();
		// The display name is what these rows store as user_id.
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		Map<Integer,SheetConfig> sheetsByKey = new HashMap<Integer, SheetConfig>();

		Set<Integer> hierarchyIds = new HashSet<Integer>();
		for (ScenarioCellValuesAndComments cellFormulaAndComment : scenarioFormulasAndComments) {
			ScenarioCellValues cellValues = new ScenarioCellValues();
			List<CellComment> listComments;
			int sheetId = cellFormulaAndComment.getSheetId();
			SheetConfig sc = sheetsByKey.get(sheetId);
			if ( sc == null) {
				sc = configService.getSheetConfig(sheetId);
				sheetsByKey.put(sheetId, sc);
				hierarchyIds.add(sc.getHierarchyKey());
			}

			List<CellValue> listCellValues = Arrays.asList(cellFormulaAndComment.getValues());
			cellValues.setSheetKey(sheetId);
			cellValues.setScenarioKey(cellFormulaAndComment.getScenarioId());
			cellValues.setEntityKey(entityId);
			cellValues.setIterationKey(iterationId);
			cellValues.setCellValues(listCellValues);
			// For each entry, values are written before comments. Both use the same update time
			// and user, which lets the value-and-comment join pair them.
			addScenarioCellValues(cellValues, sc.getHierarchyKey(), updateDTTM, user);

			ScenarioCellComments comments = new ScenarioCellComments();
			listComments = Arrays.asList(cellFormulaAndComment.getComments());
			comments.setSheetKey(cellFormulaAndComment.getSheetId());
			comments.setScenarioKey(cellFormulaAndComment.getScenarioId());
			comments.setEntityKey(entityId);
			comments.setIterationKey(iterationId);
			comments.setComments(listComments);
			addScenarioCellComments(comments, updateDTTM, user);
		}
		if (hierarchyIds.size() > 0) {
			// The rollup uses the current iteration key of the saved project.
			dataEngine.rollupEntitiesScenarioData(hierarchyIds, project.getCurrentIterationKey());
		}
		log.debug("Updated project time=" + project.getUpdatedTimestamp().getTime());
		return project;
	}

	/**
	 * Returns null when none of the three sources holds a value. The column name serves as the
	 * period id for the line item lookup. With several formulas on the row, the last one wins.
	 */
	private String getPreviousCellValue(final int sheetId, final int scenarioId, final int entityId, final int iterationId, String liKey, String columnName, Timestamp prevTimestamp) {
		// Get the most recent earlier cell value from the database. If none exists, fall back to
		// the scenario line item value, and after that to the hierarchy formula.
		String previousValue = null;

		final String mostRecentCellValueSql = "select cell_value from sheet_cell_value where sheet_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? and li_key=? and column_nm=? and update_dttm < ? order by update_dttm desc limit 1";
		List<String> overrides = jdbcTemplate.queryForList(mostRecentCellValueSql, String.class, sheetId, scenarioId, entityId, iterationId, liKey, columnName, prevTimestamp);
		if (!overrides.isEmpty()) {
			previousValue = overrides.get(0);
		} else {
			// The config is read again on each call; its hierarchy key selects the line item and
			// formula lookups.
			int hierarchyId=configService.getSheetConfig(sheetId).getHierarchyKey();

			// Look up the scenario line item value
			String baseLineSql = "select measure_val from line_item_scenario where entity_definition_sk=? and hierarchy_definition_sk=? and li_key=? and period_id=? and iteration_sk=? and scenario_definition_sk=? limit 1";
			List<String> baselineValues = jdbcTemplate.queryForList(baseLineSql, String.class,
					entityId, hierarchyId, liKey, columnName, iterationId, scenarioId);
			if (!baselineValues.isEmpty()){
				previousValue = baselineValues.get(0);
			} else if (previousValue == null) {
				List<HierarchyFormula> hierarchyFormulas = hierarchyService.listHierarchyFormulas(hierarchyId);
				for (HierarchyFormula hierarchyFormula : hierarchyFormulas) {
					if (hierarchyFormula.getRowId().equals(liKey))	 {
						previousValue = hierarchyFormula.getFormula();
					}
				}
			}
		}

		return previousValue;
	}

	/**
	 * Inserts one sheet_cell_value row per cell and stamps the cell objects with the save's time
	 * and user. Numeric values are also written into existing line_item_scenario rows, except for
	 * the root entity. Every cell needs a data key and a non-null value.
	 */
	private void addScenarioCellValues(ScenarioCellValues cells, int hierarchyKey, Timestamp updateDTTM, String user) {

		final int sheetKey=cells.getSheetKey();
		final int scenarioKey=cells.getScenarioKey();

		// Make sure this scenario exists
		scenarioService.getScenario(scenarioKey);

		if (cells.getCellValues().size() > 0) {

			final int entityKey=cells.getEntityKey();
			final int iterationKey=cells.getIterationKey();

			String sql = "insert into sheet_cell_value (sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,cell_value,user_id,update_dttm,previous_cell_value) values(?,?,?,?,?,?,?,?,?,?)";
			final List<CellValue> cellList = cells.getCellValues();

			// JdbcTemplate calls setValues for every row before the batch runs. So the
			// previous-value lookup sees rows stored before this call, not earlier cells of the
			// same batch.
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

				public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
					CellValue cell = cellList.get(row);
					// The split happens at the first separator: the column comes before it and the
					// li key after it.
					String[] columnAndLiKey = cell.getDataKey().split(DataKeyBuilder.DATA_KEY_SEPARATOR, 2);
					cell.getValue().setTimestamp(updateDTTM);
					cell.getValue().setUser(user);

					int index=1;
					ps.setInt(index++, sheetKey);
					ps.setInt(index++, scenarioKey);
					ps.setInt(index++, entityKey);
					ps.setInt(index++, iterationKey);
					ps.setString(index++, columnAndLiKey[1]);
					ps.setString(index++, columnAndLiKey[0]);
					ps.setString(index++, cell.getValue().getValue());
					ps.setString(index++, cell.getValue().getUser());
					ps.setTimestamp(index++, cell.getValue().getTimestamp());
					// Passing the new timestamp makes the lookup take only rows strictly older
					// than this save.
					String previousValue = getPreviousCellValue(sheetKey, scenarioKey, entityKey, iterationKey, columnAndLiKey[1], columnAndLiKey[0], cell.getValue().getTimestamp());
					ps.setString(index++, previousValue);
				}

				public int getBatchSize() {
					return cellList.size();
				}

			});

			// Only numbers, not formulas, text or empty values, are treated as overrides. They
			// are copied into line_item_scenario with source_cd 1, and the column id is used as
			// the period_id.
			List<CellValue> overrides = new ArrayList<CellValue>();
			// Example: '=A+B' is a formula and is skipped, '12.5' parses and becomes an override,
			// and 'n/a' fails parsing.
			for (CellValue cell : cellList) {
				if (!cell.getValue().getValue().startsWith("="))
					try {
						new BigDecimal(cell.getValue().getValue());
						overrides.add(cell);
					} catch (NumberFormatException e) {
						// a text or empty value stays on the sheet only
					}
			}
			// The update touches only existing line_item_scenario rows; a cell with no matching
			// row changes nothing there.
			if (overrides.size() > 0 && entityKey != configService.getRootEntity().getId()) {
				sql = "update line_item_scenario set measure_val=?, source_cd = 1 where hierarchy_definition_sk=? and scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=? and li_key=? and period_id=?";
				jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

						public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
							CellValue cell = overrides.get(row);
							String[] columnAndLiKey = cell.getDataKey().split(DataKeyBuilder.DATA_KEY_SEPARATOR, 2);

							int index=1;
							ps.setBigDecimal(index++, new BigDecimal(cell.getValue().getValue()));
							ps.setInt(index++, hierarchyKey);
							ps.setInt(index++, scenarioKey);
							ps.setInt(index++, entityKey);
							ps.setInt(index++, iterationKey);
							ps.setString(index++, columnAndLiKey[1]);
							ps.setString(index++, columnAndLiKey[0]);
						}

						public int getBatchSize() {
							return overrides.size();
						}

					});
			}

		}
	}

	/**
	 * Inserts one sheet_comment row per comment for one scenario, entity and iteration, with the
	 * save's update time and the given user.
	 */
	private void addScenarioCellComments(ScenarioCellComments cells, Timestamp updateDTTM, String user) {

		final int sheetKey=cells.getSheetKey();
		final int scenarioKey=cells.getScenarioKey();
		final int entityKey=cells.getEntityKey();
		final int iterationKey=cells.getIterationKey();

		// Make sure this scenario exists
		scenarioService.getScenario(scenarioKey);

		if (cells.getComments().size() > 0) {
			String sql = "insert into sheet_comment " +
					"(sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,comment_txt,user_id,update_dttm) " +
					"values(?,?,?,?,?,?,?,?,?)";
			final List<CellComment> commentList = cells.getComments();
			// This timestamp is set only on the comment objects; the stored update_dttm is
			// updateDTTM.
			final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

				public void setValues(java.sql.PreparedStatement ps, int row) throws SQLException {
					CellComment cell = commentList.get(row);
					cell.setTimestamp(timestamp);
					cell.setUser(user);

					int index=1;
					ps.setInt(index++, sheetKey);
					ps.setInt(index++, scenarioKey);
					ps.setInt(index++, entityKey);
					ps.setInt(index++, iterationKey);
					ps.setString(index++, cell.getRowId());
					ps.setString(index++, cell.getColumnId());
					ps.setString(index++, cell.getComment());
					ps.setString(index++, cell.getUser());
					ps.setTimestamp(index++, updateDTTM);
				}

				public int getBatchSize() {
					return commentList.size();
				}

			});
		}
	}

}
