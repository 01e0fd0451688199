/*
 * Builds the X and Y header trees of one sheet from hierarchy line items. A caller first calls
 * getSQL, which records the sheet name, immediately runs a member query that fills the per-axis
 * member restrictions, and returns the main query. The caller then runs that query with this
 * object as the row mapper. mapRow skips rows outside the restrictions, links each remaining node
 * under its parents or under the nodes of the preceding hierarchy, and updates per-axis counts,
 * highest order and depth. The getters read those results afterwards. All maps are instance state
 * that is never cleared, so each use needs a fresh mapper.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.exception.StressException;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * The rows returned by the query built in getSQL need to be sorted by:
 * <ol>
 * <li>X or Y axis</li>
 * <li>SheetTemplateAxis.order_no</li>
 * <li>hierarchy_line_item.li_order_no -- optional</li>
 * <li>hierarchy_line_item.level_no</li>
 * </ol>
 *
 */
public class SheetHeaderNodeMapper implements RowMapper<SheetHeaderNode> {


   /**
    * Row mapper for the member query: each row adds its li key to the list for its axis and
    * hierarchy in a map shared with the outer mapper.
    */
   static private class MemberMapper implements RowMapper<String> {

      /**
       * The same map object the outer mapper later consults in mapRow, so mapping here fills the
       * outer mapper's restrictions.
       */
      private Map<Axis, Map<Integer, List<String>>> axisToHierToMember;

      public MemberMapper(
            Map<Axis, Map<Integer, List<String>>> axisToHierToMember) {
         this.axisToHierToMember = axisToHierToMember;
      }

      @Override
      public String mapRow(ResultSet rs, int rowNum) throws SQLException {
         Axis axis = Axis.valueOf(rs.getString("axis_cd"));
         int hierKey = rs.getInt("hierarchy_definition_sk");
         String member = rs.getString("li_key");

         // Inner maps and lists are created on first use, so only axes and hierarchies that have
         // template members get an entry.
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

   // List of root nodes found in a sheet
   // There will be one list for X and another for Y axis
   private Map<Axis, List<SheetHeaderNode>> rootNodesByAxis = new HashMap<Axis, List<SheetHeaderNode>>();

   // List of nodes with the same li ID
   private Map<String, List<SheetHeaderNode>> liKeysToNode = new HashMap<String, List<SheetHeaderNode>>();

   // Highest order number seen per axis
   private Map<Axis, Integer> axisMaxOrder = new HashMap<Axis, Integer>();

   // Need to keep track of how many "levels" deep the hierarchy goes.
   private Map<Axis, Integer> axisMaxDepth = new HashMap<Axis, Integer>();

   // The mapping of axis to hierarchy key to members in that axis of a sheet
   private Map<Axis, Map<Integer, List<String>>> axisToHierToMember = new HashMap<Axis, Map<Integer, List<String>>>();

   /**
    * Number of nodes attached per axis, clones included; rememberNode checks it against the
    * configured limit.
    */
   private Map<Axis, MutableInt> axisToCount = new HashMap<Axis, MutableInt>();

   private String sheetName;
   private final JdbcTemplate jdbcTemplate;
   private final boolean forceAllEditable;
   /**
    * The limit is read once when the mapper is built and applies to each axis separately.
    */
   private final int maximunNodesInHierarchyAllowed;

   public SheetHeaderNodeMapper(JdbcTemplate jdbcTemplate, boolean forceAllEditable) {
      this.jdbcTemplate = jdbcTemplate;
      this.forceAllEditable = forceAllEditable;
      this.maximunNodesInHierarchyAllowed = AppSettings.getMaxNodesInHierarchyAllowed();
   }

   /**
    * Must run before the main query because it fills axisToHierToMember and sets the sheet name
    * used in the size-limit error.
    */
   public String getSQL(int sheetKey, String sheetName, IAccessControlService accessCtrlSvc) {

      this.sheetName = sheetName;

      // SQL condition limiting sheet_template_axis rows to the X and Y axis codes, reused in every
      // query below.
      String catCodeText = Utils.toLists("sta.axis_cd", new Axis[] { Axis.X, Axis.Y }, "Code", Utils.VM.Parens, Utils.VM.Quote);

      // Restrict hierarchy line items to those without a workgroup or in one
      // of the user's workgroups
      Collection<String> userWorkGroups = accessCtrlSvc.getUserWorkgoups();
      
      // A left join, so line items with no workgroup membership still return a row, with a NULL
      // workgroup_nm.
      String securityJoin = new StringBuilder()
         .append(" left join workgroup_membership wm on wm.object_type = '")
         .append(ObjectType.HierarchyLineItem.getCode())
         .append("'")
         .append(" and wm.object_sk = hli.hierarchy_line_item_sk").toString();
      
      // With no user workgroups the condition keeps only items without a workgroup; otherwise
      // items in any of the user's workgroups are kept too.
      String securityWhere = " and (workgroup_nm is null"
         + (!userWorkGroups.isEmpty() ? " or "
            + Utils.toLists("workgroup_nm", userWorkGroups, Utils.VM.Quote)
            : "") + ")";

      // Collect the members a template limits each axis hierarchy to; rows
      // outside these members are skipped in mapRow
      String sql = "select distinct sta.axis_cd, sta.hierarchy_definition_sk, hli.li_key" +
            " from sheet_definition sd" +
            " join sheet_template_axis sta on sd.sheet_template_sk = sta.sheet_template_sk and " + catCodeText +
            " join sheet_template_axis_member stam on sta.sheet_template_axis_sk = stam.sheet_template_axis_sk" +
            " join hierarchy_line_item hli on stam.li_key = hli.li_key and sta.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
            " and hli.level_no >= sta.start_level_no and hli.level_no <= end_level_no" +
            " where sd.sheet_definition_sk = " + sheetKey;

      // Runs the member query now; its returned list is discarded because the mapper's side effect
      // on axisToHierToMember is what matters.
      jdbcTemplate.query(sql, new MemberMapper(axisToHierToMember));

      // 1. members of hierarchies other than time and scenario
      // 2. time hierarchy members (bound by the sheet's period)
      // 3. scenario (no time period)
      sql = new StringBuilder()

         .append("select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no, hli.li_key, ")
         .append("hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no, ")
         .append("hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm, ")
         .append("CURRENT_DATE as d1, CURRENT_DATE as d2, ")
         .append("null as period_id, ")
         .append("hc.category_cd ")
         .append("from sheet_definition sd ")
         .append("join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
         .append(catCodeText)
         .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk ")
         .append("and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
         .append(securityJoin)
         .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk ")
         .append("join category_definition hc on hc.category_definition_sk = hd.category_definition_sk ")
         .append("and not ")
         .append(Utils.toLists("hc.category_cd", new HierarchyCategoryCode[] { HierarchyCategoryCode.TIME, HierarchyCategoryCode.SCENARIO }, "Code", Utils.VM.Parens))
         .append(" where sd.sheet_definition_sk = ").append(sheetKey)
         .append(securityWhere)
         
         .append(" union")

         .append(" select distinct sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no,")
         .append(" hli.li_key, hli.parent_li_key, hli.li_order_no, hli.member_nm, hli.format_cd, hli.level_no,")
         .append(" hli.aggregation_cd, hli.contra_flg, hli.formula_cd, hli.hierarchy_formula_txt, hli.updated_user_id, hli.updated_dttm,")
         .append(" tp.start_dt as d1, p.as_of_dt as d2, tp.period_id,")
         .append(" hc.category_cd")
         .append(" from sheet_definition sd")
         .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
         .append(catCodeText)
         .append(" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no")
         .append(securityJoin)
         .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
         .append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = ")
         .append(HierarchyCategoryCode.TIME.getCode())
         .append(" join time_period tp on tp.period_id = hli.period_id and tp.start_dt <= sd.end_dt and tp.end_dt >= sd.start_dt")
         .append(" join project_definition p on p.project_definition_sk = sd.project_definition_sk")
         .append(" where sd.sheet_definition_sk = ").append(sheetKey)
         .append(securityWhere)
         
         .append(" union")
         
         .append(" select sta.axis_cd, sta.hierarchy_definition_sk, sta.order_no,")
         .append(" scen.li_key, null as parent_li_key, scen.scenario_definition_sk as li_order_no, scen.scenario_nm as member_nm, null as format_cd, 1 as level_no,")
         .append(" 0 as aggregation_cd, null as contra_flg, 0 as formula_cd, null as hierarchy_formula_txt, null as updated_user_id, null as updated_dttm,")
         .append(" null as d1, null as d2, null as period_id,") 
         .append(" hc.category_cd")
         .append(" from sheet_definition sd")
         .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk and ")
         .append(catCodeText)
         .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
         .append(" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = ")
         .append(HierarchyCategoryCode.SCENARIO.getCode())
         .append(" join scenario_definition scen on scen.project_definition_sk = sd.project_definition_sk")
         .append(" where sd.sheet_definition_sk = ").append(sheetKey)
         
         .append(" order by axis_cd, order_no, li_order_no, level_no").toString();

      // All three union branches select the same column list so that the union and the final
      // ordering line up. Non-time rows set d1 and d2 to the same current date, and scenario rows
      // set both to NULL, so both read as editable in mapRow. Time rows pair the period start with
      // the project's as-of date. The scenario branch has no workgroup filter and returns every
      // scenario of the sheet's project as a level-1 member.
      return sql;
   }


   /**
    * Returns 0 when no row was mapped for the axis.
    */
   public int getMaxOrder(Axis axis) {
      Integer i = axisMaxOrder.get(axis);
      return (i == null) ? 0 : i.intValue();
   }


   public int getMaxDepth(Axis axis) {
      Integer i = axisMaxDepth.get(axis);
      return (i == null) ? 0 : i.intValue();
   }


   /**
    * Returns null when the axis produced no root nodes.
    */
   public List<SheetHeaderNode> getNodes(Axis axis) {
      return rootNodesByAxis.get(axis);
   }


   /**
    * Counts every attachment made by rememberNode, so a member placed under several parents is
    * counted once per placement.
    */
   public int getAxisCount(Axis axis) {
      MutableInt count = axisToCount.get(axis);
      return (count != null) ? count.intValue() : 0;
   }


   /**
    * Returns null for rows filtered out by the member restrictions; the query's result list then
    * holds null for those rows.
    */
   @Override
   public SheetHeaderNode mapRow(ResultSet rs, int rowNum) throws SQLException {

      Axis axis = Axis.valueOf(rs.getString("axis_cd"));
      // The counter is created on an axis's first row, even when that row is filtered out.
      MutableInt count = axisToCount.get(axis);
      if (count == null) {
         count = new MutableInt(0);
         axisToCount.put(axis, count);
      }

      int hierKey = rs.getInt("hierarchy_definition_sk");
      String liKey = rs.getString("li_key");
      
      if (axisToHierToMember != null) {

         // Without a member list, all nodes in the hierarchy are part of
         // the selection
         Map<Integer, List<String>> hierToMembers = axisToHierToMember.get(axis);
         if (hierToMembers != null) {

            // The nodes in the hierarchy are limited to a specific set of 
            // members. If this node doesn't match one of the members, ignore
            // this row
            List<String> members = hierToMembers.get(hierKey);
            
            // A hierarchy without a member list is unrestricted; for example, if members for
            // hierarchy 7 on axis X are [A, B], a row with li key C is skipped.
            if (members != null && !members.contains(liKey)) {
               return null;
            }
         }
      }

      SheetHeaderNode node = new SheetHeaderNode();
      node.setLiKey(liKey);
      node.setName(rs.getString("member_nm"));
      node.setOrder(rs.getInt("order_no"));
      node.setLevelNum(rs.getInt("level_no"));

      // Otherwise a node is read-only only when both dates are present and d1 is before d2, which
      // for time rows means the period starts before the project's as-of date.
      if (forceAllEditable) {
         node.setReadOnly(false);
      } else {
         Date d1 = rs.getDate("d1");
         Date d2 = rs.getDate("d2");
         node.setReadOnly(d1 != null && d2 != null && d1.before(d2));
      }
      node.setHierarchyKey(hierKey);

      node.setHierarchyCategory(HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));
      node.setPeriodId(rs.getString("period_id"));
      node.setContra(rs.getInt("contra_flg"));
      node.setAggregation(rs.getInt("aggregation_cd"));
      node.setFormula(rs.getString("hierarchy_formula_txt"));
      node.setFormulaCode(rs.getInt("formula_cd"));
      node.setFormat(rs.getString("format_cd"));
      node.setUpdatedUser(rs.getString("updated_user_id"));
      node.setUpdatedDate(rs.getTimestamp("updated_dttm"));

      // Tracks the highest sheet_template_axis order seen per axis; getMaxOrder reports it.
      Integer maxOrder = axisMaxOrder.get(axis);
      if (maxOrder == null || maxOrder.intValue() < node.getOrder()) {
         axisMaxOrder.put(axis, node.getOrder());
      }

      // The sort order delivers parent rows before their children, so a
      // node's parents are looked up by its parent li key
      String parentLiKey = rs.getString("parent_li_key");
      List<SheetHeaderNode> parentNodes = liKeysToNode.get(parentLiKey);
      if (parentNodes == null) {

         // Order 1 is the first hierarchy on the axis, so its parentless members become roots;
         // parentless members of later hierarchies are nested under the preceding hierarchy.
         if (node.getOrder() == 1) {

            List<SheetHeaderNode> rootLevelNodes = rootNodesByAxis.get(axis);
            if (rootLevelNodes == null) {
               rootLevelNodes = new ArrayList<SheetHeaderNode>();
               rootNodesByAxis.put(axis, rootLevelNodes);
            }

            // rememberNode copies a node whose li key was seen before, so
            // each path through the sheet headers gets its own node
            rootLevelNodes.add(rememberNode(liKeysToNode, node, axis, count));

         } else {
            // parent node is not in the result; attach the node below the
            // nodes of the preceding order
            List<SheetHeaderNode> nodes = getNodes(axis);
            // If the axis has no roots yet, getNodes returns null and addChild does nothing, so
            // the node is returned but not attached.
            addChild(nodes, node, liKeysToNode, axis, count);
         }
      } else {
         // A parent li key can map to several nodes (the original and its clones); the node is
         // attached under each, and rememberNode clones every attachment after the first.
         for (SheetHeaderNode parentNode : parentNodes) {
            parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
         }
      }
      
      // Depth is the node plus each ancestor along its parent chain; for example, root to child to
      // this node gives 3.
      int depth = 1;
      SheetHeaderNode parent = node.getParent();
      while (parent != null) {
         depth++;
         parent = parent.getParent();
      }
      Integer maxDepth = axisMaxDepth.get(axis);
      if (maxDepth == null || maxDepth.intValue() < depth) {
         axisMaxDepth.put(axis, depth);
      }

      return node;
   }
   
   /**
    * Walks the tree recursively and attaches the node under each node of the preceding order that
    * has no children yet, or whose first child belongs to a later order. Otherwise it descends
    * into that node's children, so deeper levels of the preceding hierarchy are reached. For
    * example, an order-2 member goes under every order-1 node that has no order-1 children.
    */
   private void addChild(List<SheetHeaderNode> parentNodes, 
         SheetHeaderNode node,
         Map<String, List<SheetHeaderNode>> liKeysToNode, 
         Axis axis, 
         MutableInt count ) {
      
      if (parentNodes != null) {
         
         int parentOrder = node.getOrder() - 1;
         for (SheetHeaderNode parentNode : parentNodes) {
            
            // A first child of order no greater than parentOrder means the parent still has deeper
            // members of its own hierarchy, so the walk continues below it instead.
            if (parentNode.getOrder() == parentOrder && (parentNode.getChildren().size() == 0 || parentNode.getChildren().get(0).getOrder() > parentOrder)) {
                  
               parentNode.addChild(rememberNode(liKeysToNode, node, axis, count));
            } else {
               addChild(parentNode.getChildren(), node, liKeysToNode, axis, count);
            }
         }
      }
   }


   /**
    * Counts the node toward the axis limit, registers it under its li key and returns the instance
    * to attach. The first node for an li key is stored as given and later ones are clones, so each
    * tree position is a distinct object, and every copy is listed for children that arrive later.
    */
   private SheetHeaderNode rememberNode(Map<String, List<SheetHeaderNode>> liKeysToNode, 
         SheetHeaderNode node, 
         Axis axis, 
         MutableInt count) {
      
      count.add(1);
      
      // With a limit of 1000, the 1001st attachment on one axis throws and aborts the mapping; the
      // message arguments are the axis, the sheet name and the limit.
      if (count.intValue() > maximunNodesInHierarchyAllowed) {
         throw new StressException("services.sheet.hierarchy.too.large.fmt.txt", new Object[]{axis, sheetName, maximunNodesInHierarchyAllowed});
      }

      List<SheetHeaderNode> nodeList = liKeysToNode.get(node.getLiKey());
      if (nodeList == null) {
         nodeList = new ArrayList<SheetHeaderNode>();
         liKeysToNode.put(node.getLiKey(), nodeList);
      } else {
         // the li key was already seen; keep a separate copy
         node = node.clone();
      }
      nodeList.add(node);
      
      return node;
   }
}
