/*
 * Builds the X and Y axis header trees of a sheet from hierarchy line items, time periods and
 * scenarios. getSQL first runs a query that records which li_keys each axis and hierarchy
 * explicitly lists as members, then returns a union query whose rows mapRow turns into
 * SheetHeaderNode objects. mapRow drops rows outside those listed members, links each node under
 * the nodes of its parent li_key or, failing that, by axis order number under the nodes of the
 * previous order, and tracks per-axis maximum order, depth, node counts and missing levels. All of
 * this state lives in the instance and is never reset, so getSQL has to run before rows are mapped
 * and the getters give results only afterwards.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class SheetHeaderNodeMapper implements RowMapper<SheetHeaderNode>
{
   // Root nodes (depth == 0)
   private Map<Axis, List<SheetHeaderNode>> rootNodesByAxis = new HashMap<Axis, List<SheetHeaderNode>>();
   // Mappings of LI Keys to header nodes - there could be more than 1
   private Map<String, List<SheetHeaderNode>> liKeysToNode = new HashMap<String, List<SheetHeaderNode>>();
   // Maximum order and depth for each axis so that the header block can be built.
   private Map<Axis, Integer> axisMaxOrder = new HashMap<Axis, Integer>();
   private Map<Axis, Integer> axisMaxDepth = new HashMap<Axis, Integer>();
   
   /**
    * Per axis and hierarchy key, the li_keys listed as explicit axis members, filled by the first
    * query in getSQL; an axis and hierarchy pair absent here is not filtered at all in mapRow.
    */
   private Map<Axis, Map<Integer, List<String>>> axisToHierToMember = new HashMap<Axis, Map<Integer, List<String>>>();
   /**
    * Per-axis count of placements made through rememberNode, clones included, checked against
    * maximunNodesInHierarchyAllowed.
    */
   private Map<Axis, MutableInt> axisToCount = new HashMap<Axis, MutableInt>();   
   /**
    * Set by getSQL and used only in the message of the too-large exception.
    */
   private String sheetName;
   private final JdbcTemplate jdbcTemplate;
   private final int maximunNodesInHierarchyAllowed;
   /**
    * Set true for an axis when a row with no resolvable parent and an order above 1 could not be
    * attached by order number.
    */
   private Map<Axis, Boolean> axisToMissingLevels = new HashMap<Axis, Boolean>();
   /**
    * Non-zero hierarchy_line_item_sk values from mapped rows; time rows carry time_period_sk in
    * that column and go to timePeriodKeys instead.
    */
   private Set<Integer> hierarchyLineItemKeys = new HashSet<Integer>();
   private Set<Integer> timePeriodKeys = new HashSet<Integer>();

   
   /**
    * The node limit is read once here and applies separately to each axis.
    */
   public SheetHeaderNodeMapper(JdbcTemplate jdbcTemplate) {
      this.jdbcTemplate = jdbcTemplate;
      this.maximunNodesInHierarchyAllowed = AppSettings.getMaxNodesInHierarchyAllowed();      
   }

   /**
    * Adds each row's li_key to the map passed in, under its axis and hierarchy key, creating the
    * inner map and list on first use; since that map is the outer mapper's field, the rows land
    * directly in its state.
    */
   private static class MemberMapper implements RowMapper<String>
   {
      private Map<Axis, Map<Integer, List<String>>> axisToHierToMember;

      public MemberMapper(Map<Axis, Map<Integer, List<String>>> axisToHierToMember) {
         this.axisToHierToMember = axisToHierToMember;
      }

      @Override
      public String mapRow(ResultSet rs, int rowNum) throws SQLException
      {
         Axis axis = Axis.valueOf(rs.getString("axis_cd"));
         int hierKey = rs.getInt("hierarchy_definition_sk");
         String member = rs.getString("li_key");

         Map<Integer, List<String>> hierToMember = axisToHierToMember.get(axis);
         if (hierToMember == null) {
            hierToMember = new HashMap<Integer, List<String>>();
            axisToHierToMember.put(axis, hierToMember);
         }

         List<String> members = hierToMember.get(hierKey);
         if (members == null) {
            members = new ArrayList<String>();
            hierToMember.put(hierKey, members);
         }

         members.add(member);
         return member;
      }
   }
   
   /**
    * Runs the member query at once but only returns the header query; the sheet key is written
    * into the SQL text as an int, and sheetName is kept for the error raised in rememberNode.
    */
   public String getSQL(int sheetKey, String sheetName, final IAccessControlService accessCtrlSvc)
   {
      this.sheetName = sheetName;
      String axisList = Utils.toLists("sta.axis_cd", new Axis[]
            {Axis.X,
            Axis.Y}, "Code", Utils.VM.Parens, Utils.VM.Quote);
      
      Collection<String> userWorkGroups = accessCtrlSvc.getUserWorkgroups();
      String securityJoin = new StringBuilder()
         .append(" left join workgroup_membership wm on wm.object_type = '").append(ObjectType.HierarchyLineItem.getCode()).append("'")
         .append(" and wm.object_sk = hli.hierarchy_line_item_sk")
         .append(" and wm.permission_cd = '").append(AccessPermission.READ.getCode()).append("'")
         .toString();
      // A line item passes when the left join found no READ workgroup row for it, so workgroup_nm
      // is null, or when that row's workgroup is one of the user's; with no workgroups only the
      // null case is left.
      String securityWhere = " and (workgroup_nm is null" +
         (userWorkGroups.isEmpty() ? "" :
            " or " + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)) + ")";
      
      // First, get all the li_keys that show up on the sheet
      String sql = new StringBuilder()
            .append("select distinct sta.axis_cd, sta.hierarchy_definition_sk, hli.li_key")
            .append(" from sheet_definition sd join sheet_template_axis sta")
            .append(" on sd.sheet_template_sk = sta.sheet_template_sk and ").append(axisList)
            .append(" join sheet_template_axis_member stam")
            .append(" on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk")
            .append(" join hierarchy_line_item hli on stam.li_key = hli.li_key")
            .append(" and sta.hierarchy_definition_sk = hli.hierarchy_definition_sk")
            .append(" and hli.level_no >= sta.start_level_no and hli.level_no <= end_level_no")
            .append(" where sd.sheet_definition_sk = ").append(sheetKey).toString();
      // Must come before the header rows are mapped, since mapRow filters on axisToHierToMember;
      // only members whose level falls within the axis start and end levels are recorded.
      jdbcTemplate.query(sql, new MemberMapper(axisToHierToMember));

            
      // Three branches share one column list: ordinary items that are neither time nor scenario,
      // with CURRENT_DATE in both date columns so they never count as history; time items joined
      // to periods overlapping the sheet's dates, with the period start and the project as-of
      // date; and one level-1 row per project scenario, whose null hierarchy_line_item_sk reads as
      // 0. The ordering matters, because mapRow resolves only parents from earlier rows and places
      // order n under order n-1 nodes already built.
      sql = new StringBuilder()
      .append("select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd,")
      .append("  hli.li_key, hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no,")
      .append(" hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm, CURRENT_DATE as d1, CURRENT_DATE as d2, null as period_id, hc.category_cd, hli.hierarchy_line_item_sk")
      .append(" from sheet_definition sd")
      .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisList)
      .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk")
      .append(" and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
      .append(securityJoin)
      .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
      .append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and not ")
         .append(Utils.toLists("hc.category_cd", new HierarchyCategoryCode[]{HierarchyCategoryCode.TIME, HierarchyCategoryCode.SCENARIO}, "Code", Utils.VM.Parens))
      .append(" where sd.sheet_definition_sk = ").append(sheetKey).append(securityWhere)
      .append(" union")
      .append(" select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, ")
      .append(" hli.li_key, hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no,")
      .append(" hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm,")
      .append(" tp.start_dt as d1, p.as_of_dt as d2, tp.period_id,")
      .append(" hc.category_cd, tp.time_period_sk as hierarchy_line_item_sk")
      .append(" from sheet_definition sd")
      .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisList)
      .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk")
      .append(" and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
      .append(securityJoin)
      .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
      .append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk")
      .append(" and hc.category_cd = ").append(HierarchyCategoryCode.TIME.getCode())
      .append(" join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
      .append(" join project_definition p on p.project_definition_sk = sd.project_definition_sk")
      .append(" where sd.sheet_definition_sk = ").append(sheetKey).append(securityWhere)
      .append(" union")
      .append(" select sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, sta.subtotal_cd, ")
      .append(" scen.li_key, null as parent_li_key, scen.scenario_definition_sk as li_order_no, scen.scenario_nm as member_nm,")
      .append(" null as format_cd, 1 as level_no, 0 as aggregation_cd, null as contra_flg, 0 as formula_cd, null as hierarchy_formula_txt, null as updated_user_id, null as updated_dttm,")
      .append(" null as d1, null as d2, null as period_id,")
      .append(" hc.category_cd, null as hierarchy_line_item_sk")
      .append(" from sheet_definition sd")
      .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ").append(axisList)
      .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
      .append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk")
      .append(" and hc.category_cd = ").append(HierarchyCategoryCode.SCENARIO.getCode())
      .append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
      // There is no sharing for scenarios
      .append(" where sd.sheet_definition_sk = ").append(sheetKey)
      .append(" order by axis_cd, order_no, li_order_no, level_no")
      .toString();
      
      return sql;
   }
   
   /**
    * Zero when no row was mapped for the axis, as with the other per-axis numeric getters.
    */
   public int getMaxOrder(Axis axis) {
      Integer i = axisMaxOrder.get(axis);
      return i == null ? 0 : i;
   }
   public int getMaxDepth(Axis axis) {
      Integer i = axisMaxDepth.get(axis);
      return i == null ? 0 : i;
   }
   /**
    * Null rather than an empty list when the axis got no root node.
    */
   public List<SheetHeaderNode> getNodes(Axis axis) {
      return rootNodesByAxis.get(axis);
   }
   public Set<Integer> getHierarchyLineItemKeys() {
      return hierarchyLineItemKeys;
   }
   public Set<Integer> getTimePeriodKeys() {
      return timePeriodKeys;
   }
   public int getAxisCount(Axis axis) {
      MutableInt count = axisToCount.get(axis);
      return count != null ? count.intValue() : 0; 
   }

   public boolean hasMissingLevels(Axis axis) {
      return axisToMissingLevels.get(axis) != null ? 
            axisToMissingLevels.get(axis) : false;
   }
   
   @Override
   public SheetHeaderNode mapRow (ResultSet rs, int rowNum) throws SQLException
   {
      // The counter is created before filtering, so an axis whose rows were all filtered out still
      // reports a count of 0.
      Axis axis = Axis.valueOf(rs.getString("axis_cd"));
      MutableInt count = axisToCount.get(axis);
      if(count == null) {
         count = new MutableInt(0);
         axisToCount.put(axis, count);
      }
      int hierKey = rs.getInt("hierarchy_definition_sk");
      String liKey = rs.getString("li_key");

      // When the axis and hierarchy have listed members, any other li_key yields null instead of a
      // node and leaves the trees, keys and maxima unchanged.
      if(axisToHierToMember != null) {
         Map<Integer, List<String> > hierToMembers = axisToHierToMember.get(axis);
         if(hierToMembers != null) {
            List<String> members = hierToMembers.get(hierKey);
            if(members != null && !members.contains(liKey))
               return null;
         }
      }
      SheetHeaderNode node = new SheetHeaderNode();
      node.setLiKey(liKey);
      node.setName(rs.getString("member_nm"));
      node.setOrder(rs.getInt("order_no"));
      node.setLevelNum(rs.getInt("level_no"));
      // Only time rows can differ here: a period starting before the project as-of date is marked
      // read-only history, while ordinary rows have equal dates and scenario rows have nulls.
      Date d1 = rs.getDate("d1");
      Date d2 = rs.getDate("d2");
      if(d1 != null && d2 != null && d1.before(d2))
         node.addReadOnlyReason(AccessDenyWriteReason.HISTORY);
      node.setHierarchyKey(hierKey);
      node.setHierarchyCategory(HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));
      // getInt gives 0 for the null scenario value, so scenarios add no key to either set.
      int hierarchyLineItemKey = rs.getInt("hierarchy_line_item_sk");
      node.setHLIOrTimeKey(hierarchyLineItemKey);
      if(hierarchyLineItemKey != 0) {
         if(node.getHierarchyCategory() == HierarchyCategoryCode.TIME)
            timePeriodKeys.add(hierarchyLineItemKey);
         else
            hierarchyLineItemKeys.add(hierarchyLineItemKey);
      }
      node.setPeriodId(rs.getString("period_id"));
      node.setContra(rs.getInt("contra_flg"));
      node.setAggregation(rs.getInt("aggregation_cd"));
      node.setFormula(rs.getString("hierarchy_formula_txt"));
      node.setFormulaCode(rs.getInt("formula_cd"));
      node.setFormat(rs.getString("format_cd"));
      node.setUpdatedUser(rs.getString("updated_user_id"));
      node.setUpdatedDate(rs.getTimestamp("updated_dttm"));
      node.setSubtotalCode(AxisSubtotalCode.valueOfCode(rs.getString("subtotal_cd")));
      node.setAxis(axis);

      // Recorded before placement, so the maximum includes rows that end up attached nowhere.
      Integer maxOrder = axisMaxOrder.get(axis);
      if(maxOrder == null || maxOrder < node.getOrder())
         axisMaxOrder.put(axis, node.getOrder());

      // Resolves only against nodes remembered from earlier rows, so a child whose parent row
      // comes later is treated as having no parent.
      String parentLiKey = rs.getString("parent_li_key");
      List<SheetHeaderNode> parentNodes = liKeysToNode.get(parentLiKey);

      // No parent found by key
      if(parentNodes == null) {
         // Only set it as the root if the order number is 1
         if(node.getOrder() == 1) {
            // Roots collect per axis in row order, which the query sorts by order_no and
            // li_order_no.
            List<SheetHeaderNode> rootLevelNodes = rootNodesByAxis.get(axis);
            if(rootLevelNodes == null) {
               rootLevelNodes = new ArrayList<SheetHeaderNode>();
               rootNodesByAxis.put(axis, rootLevelNodes);
            }
            rootLevelNodes.add(rememberNode(liKeysToNode, node, axis, count));
         }
         // Try and add it to the current list of node based on the order number
         else if(!addChild(getNodes(axis), node, liKeysToNode, axis, count))
            axisToMissingLevels.put(axis, true);
      }
      else {
         // Add this node to each parent
         for(SheetHeaderNode parentNode : parentNodes) {
            // Each occurrence of the parent gets its own child: rememberNode returns the original
            // node only when its li_key is new and a clone otherwise, so a parent placed under
            // three branches yields three children, counted three times.
            parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
         }
      }

      // Depth is 1 plus the number of ancestors reached through getParent from the node returned
      // by this call.
      int depth = 1;
      SheetHeaderNode parent = node.getParent();
      while(parent != null) {
         depth++;
         parent = parent.getParent();
      }

      Integer maxDepth = axisMaxDepth.get(axis);
      if(maxDepth == null || maxDepth < depth)
         axisMaxDepth.put(axis, depth);

      // Returned even when it was placed nowhere, such as an order above 1 with no matching
      // parent.
      return node;
   }

   /**
    * Build up the list of children based on the order indexes: the node is added
    * under every node whose order is one less than its own.
    *
    * @return false if a branch ends without a matching parent order
    */
   private boolean addChild(List<SheetHeaderNode> parentNodes, SheetHeaderNode node,
         Map<String, List<SheetHeaderNode> > liKeysToNode, Axis axis, MutableInt count)
   {
      if(parentNodes != null) {
         // Example: a root of order 1 with order-1 children A and B, both leaves; for a node of
         // order 2 the root's first child has order 1, not above 1, so the scan descends and
         // attaches the node under both A and B, the leaves of the order-1 tree.
         int parentOrder = node.getOrder() - 1;
         for(SheetHeaderNode parentNode : parentNodes) {
            // Found the parent
            if(parentNode.getOrder() == parentOrder &&
                  (parentNode.getChildren().size() == 0 ||
                   parentNode.getChildren().get(0).getOrder() > parentOrder)) {
               parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
            }
            else if(!parentNode.getChildren().isEmpty()) {
               // A failing branch ends the whole scan, so later siblings are not tried although
               // the node may already sit under earlier ones.
               if(!addChild(parentNode.getChildren(), node, liKeysToNode, axis, count))
                  return false;
            }
            else
               return false;
         }
      }
      // Also true when parentNodes is null, meaning the axis has no roots yet, even though the
      // node was placed nowhere.
      return true;
   }

   /**
    * Counts the placement against the per-axis limit and registers the node under its li_key so
    * later rows can use it as a parent; second and later placements of one li_key use a clone, so
    * each tree position is a distinct object.
    */
   private SheetHeaderNode rememberNode(Map<String, List<SheetHeaderNode> > liKeysToNode, SheetHeaderNode node,
         Axis axis, MutableInt count)
   {
      count.add(1);
      // Checked after incrementing, so exactly maximunNodesInHierarchyAllowed placements succeed
      // and the next one throws before it is registered.
      if(count.intValue() > maximunNodesInHierarchyAllowed)
         throw new StressException("services.sheet.hierarchy.too.large.fmt.txt",
               new Object[]{axis, sheetName, Integer.valueOf(maximunNodesInHierarchyAllowed)});
      List<SheetHeaderNode> nodeList = liKeysToNode.get(node.getLiKey());
      if(nodeList == null) {
         nodeList = new ArrayList<SheetHeaderNode>();
         liKeysToNode.put(node.getLiKey(), nodeList);
      }
      else
         node = node.clone();

      // The list keeps every copy, which is how a later child is attached under all of them in
      // mapRow.
      nodeList.add(node);
      return node;
   }

}
