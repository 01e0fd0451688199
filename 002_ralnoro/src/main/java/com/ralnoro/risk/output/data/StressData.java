/*
 * Supplies report cell values for stress-test sheets: a tuple of sheet name, column key and row
 * key, optionally followed by member identifiers, is resolved to a sheet data cache and then to a
 * numeric or formula value. Three-element tuples use the configured default cache; longer ones
 * rewrite the default filters with the extra members and reuse or load a matching cache, bucketed
 * by a hash of their line-item keys. Lookup maps from line-item keys, period ids and scenario
 * names are filled from the database on first need and shared by later calls. Row and column
 * ranges read the cache that the latest tuple lookup chose, so a lookup must come first.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.stress.util.Utils.VM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

@SuppressWarnings("rawtypes")
public class StressData extends BaseData {
  
  /**
   * Used only to resolve the entity member name.
   */
  private IHierarchyService hierService;
  
  private String entityName;
  
  /**
   * Comes from the report config; serves three-element tuples and is the template whose filters
   * every filtered cache copies.
   */
  private SheetDataCache defaultSheetDataCache;
  
  /**
   * Set on every getSheetDataCache call; getRange reads it, and it stays null until the first
   * tuple lookup.
   */
  private SheetDataCache lastAccessedSheetDataCache;
  
  /**
   * Buckets caches by hashCode(filters); caches whose hashes collide share a list and are told
   * apart with equals.
   */
  private Map<Integer, List<SheetDataCache>> filteredDataMap = new HashMap<>();
  /**
   * Lowercased li key to hierarchy definition key, for line items that have no period id.
   */
  private Map<String, Integer> likeyToHierKey = new HashMap<>();
  /**
   * Lowercased period id to li key.
   */
  private Map<String, String> periodIdToLiKey = new HashMap<>();
  /**
   * Lowercased scenario name to li key.
   */
  private Map<String, String> scenarioNmToLiKey = new HashMap<>();

  @Override
  public void initialize(ReportConfig config) {
    super.initialize(config);
    hierService = (IHierarchyService) BeanGetter.getBean("hierarchyService");   
    defaultSheetDataCache = config.getDataCache();
    // Registering the default cache lets a tuple whose members reproduce the default filters find
    // it rather than loading a copy.
    add(config.getDataCache());    
  }
  
  private void add(SheetDataCache sheetDataCache) {
    // Appends to the bucket, creating it on first use; duplicates are not checked here, so callers
    // look up with equals first.
    int hashCode = hashCode(sheetDataCache.getFilters());
    List<SheetDataCache> sheetDataCaches = filteredDataMap.get(hashCode);
    if (sheetDataCaches == null) {
      sheetDataCaches = new ArrayList<>();
      filteredDataMap.put(hashCode, sheetDataCaches);
    }
    sheetDataCaches.add(sheetDataCache);
  }
  
  /**
   * Order-dependent, 31-based combination of li key hashes; an empty list gives 1, and keys "a"
   * then "b" give (31*1+97)*31+98 = 4066.
   */
  private int hashCode(List<SheetFilter> filters) {
    final int prime = 31;
    int result = 1;
    for (SheetFilter filter : filters) {
      result = prime * result + filter.getLiKey().hashCode();
    }
    return result;
  }
  
  /**
   * For lists of equal size, true when each li key of the first list appears somewhere in the
   * second, whatever the order.
   */
  private boolean equals(List<SheetFilter> filters1, List<SheetFilter> filters2) {
    boolean equals = true;
    if (filters1.size() == filters2.size()) {
      for (SheetFilter filter1: filters1) {
        boolean foundAndEquals = false;
        for (SheetFilter filter2: filters2) {
          if (filter1.getLiKey().equals(filter2.getLiKey())) {
            foundAndEquals = true;
            break;
          }
        }
        if (!foundAndEquals) {
          equals = false;
          break;
        }
      }      
    }
    return equals;
  }
  
  public SheetDataCache getSheetDataCache(Tuple tuple) {
    SheetDataCache sheetDataCache = null;
    if (tuple.getNumTuples() == 3) { //default sheet
      sheetDataCache = defaultSheetDataCache;
    } else {
      // The check repeats on every call, so if the first query returns no rows all three queries
      // run again next time.
      if (likeyToHierKey.isEmpty()) {        
        IAccessControlService accessCtrlSvc = (IAccessControlService) BeanGetter.getBean("accessControlService");
        Collection<String> userWorkGroups = accessCtrlSvc.getUserWorkgroups();
        // Keeps line items with no workgroup membership or with one in the current user's
        // workgroups.
        String securityJoin = " left join workgroup_membership wm on wm.object_type = '"+
            ObjectType.HierarchyLineItem.getCode()+"'"+
            " and wm.object_sk = hli.hierarchy_line_item_sk";
        String securityWhere = " and (workgroup_nm is null"+
            (!userWorkGroups.isEmpty()? " or "+Utils.toLists("workgroup_nm", userWorkGroups, VM.Quote):"")+")";
        AtomikosNonXADataSourceBean ssrDataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ssrDataSource);
        // Restricts the queries to the hierarchies named by the default filters.
        String hierKeys = Utils.toLists("hierarchy_definition_sk", defaultSheetDataCache.getFilters(), "HierarchyKey", VM.Parens);
        String sql = "select hli.li_key, hli.hierarchy_definition_sk from hierarchy_line_item hli"+ 
            securityJoin+            
            " where "+hierKeys+
            securityWhere+
            " and hli.period_id is null";
        jdbcTemplate.query(sql, new RowCallbackHandler() {
          @Override
          public void processRow(ResultSet rs) throws SQLException {
            String liKey = rs.getString("li_key");
            int hierKey = rs.getInt("hierarchy_definition_sk");
            likeyToHierKey.put(liKey.toLowerCase(), hierKey);
          }
        });
        sql = "select hli.period_id, hli.li_key from hierarchy_line_item hli"+
            securityJoin+
            " where "+hierKeys+
            securityWhere+
            " and not hli.period_id is null";
        jdbcTemplate.query(sql, new RowCallbackHandler() {          
          @Override
          public void processRow(ResultSet rs) throws SQLException {
            String periodId = rs.getString("period_id");
            String liKey = rs.getString("li_key");
            periodIdToLiKey.put(periodId.toLowerCase(), liKey);
          }
        });
        // The scenario map is loaded only when some default filter has the SCENARIO category.
        boolean foundScenario = false;
        for (SheetFilter filter : defaultSheetDataCache.getFilters()) {
          if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.SCENARIO) {
            foundScenario = true;
            break;
          }
        }
        if (foundScenario) {
          sql = "select scenario_nm, li_key from scenario_definition where "+                  
              "project_definition_sk = "+defaultSheetDataCache.getProject().getProjectKey();
          jdbcTemplate.query(sql, new RowCallbackHandler() {          
            @Override
            public void processRow(ResultSet rs) throws SQLException {
              String scenarioName = rs.getString("scenario_nm");
              String liKey = rs.getString("li_key");
              scenarioNmToLiKey.put(scenarioName.toLowerCase(), liKey);
            }
          });
        }
      }
      
      List<SheetFilter> sheetFilters = new ArrayList<>();
      int foundCount = 0;
      
      // Each default filter is copied; the first tuple element from index 3 that matches its
      // category replaces its li key, and unmatched filters keep the default li key.
      for (SheetFilter filter : defaultSheetDataCache.getFilters()) {
        SheetFilter newFilter = new SheetFilter(filter);
        String liKey = null;
        for (int idx = 3; liKey == null && idx < tuple.getNumTuples(); idx++) {
          if (newFilter.getHierarchyCategoryCode() == HierarchyCategoryCode.SCENARIO) {
            liKey = scenarioNmToLiKey.get(tuple.getTuple(idx).toLowerCase());
          } else if (newFilter.getHierarchyCategoryCode() == HierarchyCategoryCode.TIME) {
            liKey = periodIdToLiKey.get(tuple.getTuple(idx).toLowerCase());  
            if (liKey != null) {
              // The period id is stored as written in the tuple, not lowercased.
              newFilter.setPeriodId(tuple.getTuple(idx));
            }
          } else {
            Integer newHierKey = likeyToHierKey.get(tuple.getTuple(idx).toLowerCase());
            // For other categories the element must be a known li key of the same hierarchy as the
            // filter; the tuple's own spelling is then kept.
            if (newHierKey != null && newHierKey == newFilter.getHierarchyKey()) {
              liKey = tuple.getTuple(idx);
            }   
          }
        }
        if (liKey != null) {
          newFilter.setLiKey(liKey);
          foundCount++;
        } 
        sheetFilters.add(newFilter);
      }
      // Every extra element must be matched once: a tuple of sheet, column, row, "P1", "Base"
      // needs exactly two matched filters, otherwise null is returned and get reports an invalid
      // reference.
      if (foundCount != tuple.getNumTuples()-3) {
        return null;
      }
      
      int newHashCode = hashCode(sheetFilters);
      List<SheetDataCache> sheetDataCaches = filteredDataMap.get(newHashCode);
      if (sheetDataCaches != null) {
        for (SheetDataCache sdc : sheetDataCaches) {
          if (equals(sdc.getFilters(), sheetFilters)) {
            sheetDataCache = sdc;
            break;
          }
        }
      }
      if (sheetDataCache == null) {
        // A new cache copies the default with the rewritten filters and loads its data before it
        // is registered for reuse.
        sheetDataCache = new SheetDataCache(defaultSheetDataCache, sheetFilters);
        sheetDataCache.loadProjectSheetData();
        add(sheetDataCache);
      }
    }
    lastAccessedSheetDataCache = sheetDataCache;
    return sheetDataCache;
  }
  
  @Override
  public TupleValue<?> get(Tuple tuple) {    
    // Sheet names are matched lowercase while row and column keys are looked up uppercase in the
    // axis data key map.
    String sheetName = (String) tuple.getTuple(0).toLowerCase();
    String colAxisDataKey = (String) tuple.getTuple(1);
    String rowAxisDataKey = (String) tuple.getTuple(2);
    boolean cellFound = false;
    TupleValue<?> tupleValue = null;
    
    SheetDataCache sheetDataCache = getSheetDataCache(tuple);
    if (sheetDataCache != null) {
      Sheet sheet = sheetDataCache.getSheetMap().get(sheetName.toLowerCase());
      if (sheet != null) {
        SheetData sheetData = sheetDataCache.getSheetData(sheet);
        if (sheetData != null) {
          Map<String, SheetHeaderNode> axisDataKeyMap = sheetData.getAxisDataKeyMap();
          SheetHeaderNode rowNode = axisDataKeyMap.get(rowAxisDataKey.toUpperCase());
          String[][] dataKeys = (String[][]) sheetData.getData();
          // A cell value index of -1 marks a header node without a data cell; both indexes are
          // bounds-checked against the data key grid, row index first.
          if (rowNode != null && rowNode.getCellValueIndex() != -1 && rowNode.getCellValueIndex() < dataKeys.length) {
            String[] dataKeysForRow = dataKeys[rowNode.getCellValueIndex()];
            SheetHeaderNode colNode = axisDataKeyMap.get(colAxisDataKey.toUpperCase());
            if (colNode != null && colNode.getCellValueIndex() != -1 && colNode.getCellValueIndex() < dataKeysForRow.length) {
              cellFound = true;
              String dataKey = dataKeysForRow[colNode.getCellValueIndex()];
              CellValue cellValue = sheetData.getProjectSheetData().getCellValue(dataKey);
              if (cellValue != null && cellValue.getValue() != null) {
                // track used li keys
                for (String key: dataKey.split("\\@")) {
                  config.addUsedLiKey(key);
                }
                // A leading "=" makes the value a formula; anything else is parsed as a double.
                if (cellValue.getValue().getValue().startsWith("=")) {
                  tupleValue = new FormulaTupleValue(cellValue.getValue().getValue(), tuple);
                } else {
                  tupleValue = new TupleValue<>(Double.parseDouble(cellValue.getValue().getValue()), tuple);
                }
              } else {
                // The cell exists but is empty, so NaN is returned and no invalid-reference
                // message is produced.
                tupleValue = new TupleValue<>(Double.NaN, tuple);
              }
            }
          }
        }
      }
    }
    // Any failed step above, from a null cache to an out-of-range index, yields localized
    // invalid-reference text built from tuple.toString().
    if (!cellFound) {
      String tupleIds = "";
      for (int i = 0; i < tuple.getNumTuples(); i++) {
        if (!tupleIds.isEmpty()) {
          tupleIds += ",";
        }
        tupleIds += tuple.getTuple(i);
      }
      tupleValue = new TupleValue<>(
          I18NResolver.getText("services.report.invalid.reference.fmt.txt", 
              RiskSessionHolder.getSession().getLocale(), tuple.toString()));  
    }
    return tupleValue;
  }

  @Override
  public String get(String keyword) {
    // Keywords known to the base class take precedence; unknown keywords other than %EntityName
    // return null.
    String value = super.get(keyword);
    if (value != null) {
      return value;
    } 

    //more StressData specific keywords
    if (keyword.equalsIgnoreCase("%EntityName")) {
      value = getEntityName();
    }
    return value;
  }
  
  /**
   * Cached after the first success; uses the first ENTITY filter of the config's cache and the
   * first line item listed for its hierarchy key and li key, and stays null, searching again next
   * call, when no such filter exists.
   */
  private String getEntityName() {
    if (entityName == null) {
      for (SheetFilter filter : config.getDataCache().getFilters()) {
        if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.ENTITY) {
          HierarchyLineItem entity = hierService.listHierarchyLineItems(filter.getHierarchyKey(), filter.getLiKey()).get(0);
          entityName = entity.getMemberName();
          break;
        }
      }
    }
    return entityName;
  }

  /**
   * No tuple values are listed for any scenario; the result is always empty.
   */
  @Override
  public String[] listUniqueTuple3s(String scenarioId) {
    return new String[0];
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {    
    return getRange(sheetName, fromRowId, toRowId, Axis.Y);
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
    return getRange(sheetName, fromColId, toColId, Axis.X);
  }
 
  /**
   * Walks the header tree depth-first in pre-order with a stack of child iterators; only nodes
   * with an li key count, collection starts at the node whose axis data key equals fromId,
   * subtotals are left out, and it stops after toId or runs to the end. For A(A1, A2), B with
   * range A1 to B, the visit order A, A1, A2, B yields A1, A2, B.
   */
  private List<String> getRange(String sheetName, String fromId, String toId, Axis axis) {    
    List<String> range = new ArrayList<>();
    // Reads the cache of the most recent tuple lookup, so a get(Tuple) call must precede it; the
    // sheet name is trimmed and lowercased.
    Sheet sheet = lastAccessedSheetDataCache.getSheetMap().get(sheetName.trim().toLowerCase());
    if (sheet != null) {
      boolean foundStart = false;
      Stack<Iterator<SheetHeaderNode>> stack = new Stack<Iterator<SheetHeaderNode>>();
      SheetData sheetData = lastAccessedSheetDataCache.getSheetData(sheet);
      List<SheetHeaderNode> nodes = axis == SheetTemplateAxis.Axis.X ? 
          sheetData.getColumnHierarchy() :
            sheetData.getRowHierarchy();
      stack.push(nodes.iterator());
      while (stack.size() > 0) {
        SheetHeaderNode node = stack.peek().next();
        if (node.getLiKey() != null) {
          String nodeKey = node.getAxisDataKey();
          if (!foundStart) {
            foundStart = nodeKey.equalsIgnoreCase(fromId);
          }
          if (foundStart) {
            if (!node.isSubtotal()) {
              range.add(nodeKey);
              if (nodeKey.equalsIgnoreCase(toId)) {
                break;
              }
            }
          }
        }
        // Descending pushes the children's iterator; at a leaf, exhausted iterators are popped so
        // the next call resumes at the nearest ancestor sibling.
        if (!node.getChildren().isEmpty()) {
          stack.push(node.getChildren().iterator());
        } else {
          while (stack.size() > 0 && !stack.peek().hasNext()) {
            stack.pop();
          }
        }
      }
    }    
    return range;
  }
}
