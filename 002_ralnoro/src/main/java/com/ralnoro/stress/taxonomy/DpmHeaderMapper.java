/*
 * Builds a header tree for one dimension of a DPM table from database rows. getSql produces the
 * query, a Spring RowMapper caller passes each result row to mapRow, and next then walks the
 * finished tree one header at a time. mapRow finds each row's parent through the id-to-code and
 * code-to-header maps, so a parent must be mapped before its children; the query's ordering by
 * level provides this. The mapper also tracks the deepest path and the number of headers kept,
 * which later size the line-item output.
 */
package com.ralnoro.stress.taxonomy;

import com.ralnoro.risk.output.generators.TaxonomyReportHelper;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DpmHeaderMapper implements RowMapper<DpmHeader>
{
   /**
    * Every row id seen, duplicates included, is mapped to its code here, while codeToHeader keeps
    * only the first header built for each code.
    */
   private Map<Integer, String> idToCode = new HashMap<>();
   private Map<String, DpmHeader> codeToHeader = new HashMap<>();
   /**
    * Synthetic root with no row of its own: rows whose parent id is 0 hang under it, and both next
    * and the depth count stop when they reach it.
    */
   private DpmHeader root = new DpmHeader();
   private int numLevels, count = 0;
   private final DpmUtil.Dim dim;
   private final String templateCode;
   /**
    * Set only by getSql, so getSql must run before mapRow; if it has not run, the flag is false
    * and the abstract_header_flg column is never read.
    */
   private boolean loadAbstractHeaderFlg;

   public DpmHeaderMapper(DpmUtil.Dim dim, String templateCode)
   {
      this.dim = dim;
      this.templateCode = DpmUtil.getTemplateCode(templateCode);
   }

   /**
    * The dim parameter, not the field, decides both the abstract-flag choice and the table name.
    * The filter uses xbrl_filing_ind_cd when the report has a merged part name, otherwise
    * table_version_cd, and every quoted value passes through escapeLiteral.
    */
   public String getSql(DpmUtil.Dim dim, String reportId, TaxonomyReportHelper.ReportInfo info, TaxonomyPackage taxPack)
   {
      loadAbstractHeaderFlg = dim != DpmUtil.Dim.Z; // abstract headers are not loaded for the sheet dimension
      String sql = new StringBuilder()
      .append("select ")
      .append("<table>_id as table_id, <table>_cd as table_cd, <table>_desc as table_label, <table>_level_no as level_no, parent_<table>_id as parent_id")
      .append(loadAbstractHeaderFlg ? ", abstract_header_flg" : "")
      .append(" from dpm_<table>")
      .append(" where table_version_id in (select distinct table_version_id")
      .append(" from dpm_template_table tt")
      .append(" join dpm_taxonomy t on tt.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = '").append(escapeLiteral(taxPack.getTaxonomyCode().toUpperCase())).append("'")
      .append(" join dpm_module m on tt.module_id = m.module_id and upper(m.module_cd) = '").append(escapeLiteral(taxPack.getModuleCode().toUpperCase())).append("'")
      .append(" where ")
      .append(info.mergedPartName != null ? "xbrl_filing_ind_cd" : "table_version_cd")
      .append(" = '").append(escapeLiteral(reportId)).append("')")
      .append(" order by <table>_level_no, <table>_order_no, table_version_id")
      .toString();


      // Each <table> placeholder becomes the dimension's table word, e.g. Dim.Y gives row_id,
      // row_cd, parent_row_id and dpm_row; the pattern has no regex metacharacters, so it matches
      // literally.
      sql = sql.replaceAll("<table>", dim.getTable());
      return sql;
   }

   // doubles single quotes so a value stays inside its SQL string literal
   private static String escapeLiteral(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   @Override
   public DpmHeader mapRow(ResultSet rs, int rowNum) throws SQLException
   {
      int id = rs.getInt("table_id");
      String code = rs.getString("table_cd");
      idToCode.put(id, code);
      // A duplicate code returns null only after its id was recorded, so a later child whose
      // parent id points at the duplicate row still resolves to the first header with that code.
      if (codeToHeader.containsKey(code))
      {
         return null; // skip any duplicates
      }

      int level = rs.getInt("level_no");
      // ResultSet.getInt returns 0 for SQL NULL, so a NULL parent and a parent id of 0 both attach
      // the header to root.
      Integer parentId = rs.getInt("parent_id");
      DpmHeader parent;
      if (parentId == 0)
      {
         parent = root;
      }
      else
      {
         parent = codeToHeader.get(idToCode.get(parentId));
         // The parent is missing when its row was never mapped, for example when it sorts after
         // this row; the row is then rejected with a StressException.
         if (parent == null)
         {
            StressException e = new StressException();
            e.setMessage("DATA ERROR: The parent id of " + parentId + " in table dpm_" + dim.getTable()
                  + " for record id of " + id + " was not found.");
            throw e;
         }

         // need to handle the case where codes skip multiple levels
         for (int nextChildLevel = parent.getLevel() + 1; nextChildLevel < level; ++nextChildLevel)
         {
            // Example: parent at level 1 and a row with code C at level 4 creates C_SKIP_2 and
            // then C_SKIP_3, each becoming the parent of the next, so C ends up at level 4 under
            // the level-3 placeholder.
            String skipCode = code + "_SKIP_" + nextChildLevel;
            DpmHeader skipHeader = new DpmHeader(skipCode, skipCode, nextChildLevel, parent);
            parent = skipHeader;
         }
      }
      DpmHeader header = new DpmHeader(code, rs.getString("table_label"), level, parent);
      if (loadAbstractHeaderFlg)
      {
          header.setAbstractHeader(rs.getBoolean("abstract_header_flg"));
      }
      codeToHeader.put(code, header);

      // keep track of the number of levels for creating the LI header later
      int curNumLevels = 0;
      // Counts the steps up to root, placeholders included; a header under two ancestors below
      // root gives 3, and numLevels keeps the largest such count.
      for (DpmHeader h = header; h != root; h = h.getParent())
      {
         ++curNumLevels;
      }
      numLevels = Math.max(numLevels, curNumLevels);
      // Counts only headers kept; duplicates and SKIP placeholders are not counted.
      ++count;
      return header;
   }

   public int getNumLevels()
   {
      return numLevels;
   }

   public int getCount()
   {
      return count;
   }

   public DpmUtil.Dim getDim()
   {
      return dim;
   }

   public String getTemplateCode()
   {
      return templateCode;
   }

   /**
    * Last header returned by next; null before the first call.
    */
   private DpmHeader current = null;

   /**
    * Pre-order walk: the first call takes root's first child, a header with children yields its
    * first child, and a leaf climbs through its ancestors asking each for its next unvisited
    * child, stopping at root. It returns null once nothing is left. Each returned header is marked
    * visited, so the walk runs once.
    */
   public DpmHeader next()
   {
      DpmHeader next = null;
      if (current == null)
      {
         next = (DpmHeader) root.getChildren().get(0);
      }
      else if (current.getChildren().isEmpty())
      {
         DpmHeader parent = current;
         do
         {
            parent = parent.getParent();
            next = parent.getNextUnvisitedChild();
         } while (next == null && parent.getParent() != null);
      }
      else
      {
         next = (DpmHeader) current.getChildren().get(0);
      }
      current = next;
      if (current != null)
      {
         current.visited();
      }
      return current;
   }
}
