/*
 * Presents a finished DpmHeaderMapper tree as file rows: the first line holds the column names,
 * and each later line takes the mapper's next header. The columns are six fixed ones plus level_1
 * to level_N, where N is the mapper's deepest path, so the mapper must have mapped every row
 * before this is built.
 */
package com.ralnoro.stress.taxonomy;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.FileLoader;

public class DpmHeaderResultSet extends FileLoader.FileResultSet
{
   private static final int LI_KEY_IDX = 0;
   private static final int AGGREGATION_IDX = 2;
   private static final String[] defaultHeaders = { "li_key", "contra", "aggregation", "format", "formula", "formula_cd" };
   private DpmHeaderMapper mapper;
   
   public DpmHeaderResultSet(DpmHeaderMapper mapper) throws Exception
   {
      this.mapper = mapper;
      headers = new String[defaultHeaders.length + mapper.getNumLevels()];
      int idx = 0;
      for (String header : defaultHeaders)
      {
         headers[idx++] = header;
      }
      for (int i = 1; i <= mapper.getNumLevels(); ++i)
      {
         headers[idx++] = "level_" + i;
      }
      initHeaders();
   }

   @Override
   protected String[] getCurrentLineValues()
   {
      if (this.currentLine == 1)
      {
         return headers; // use standard headers on first line
      }
      // Rows vary in length with depth, and labels are right-aligned so the header's own label
      // comes last. Example: a header two steps below root gives 8 values, its label at index 7
      // and its parent's at 6, with contra, format and formula left null.
      DpmHeader header = mapper.next();
      int listSize = 0;
      for (DpmHeader h = header; h.getParent() != null; h = h.getParent())
      {
         ++listSize;
      }
      String[] row = new String[defaultHeaders.length + listSize];
      row[LI_KEY_IDX] = DpmUtil.getLiKey(mapper.getTemplateCode(), mapper.getDim(), header.getCode());
      // Abstract headers get aggregation type None and all others LeafNode, written as the type's
      // database value.
      row[AGGREGATION_IDX] = Integer.toString(header.isAbstractHeader() ? HierarchyLineItem.AggregationType.None.getDbValue() : HierarchyLineItem.AggregationType.LeafNode.getDbValue());

      int idx = row.length - 1;
      for (DpmHeader h = header; h.getParent() != null; h = h.getParent())
      {
         row[idx--] = h.getLabel();
      }
      return row;
   }
   
   @Override
   protected int size()
   {
      // Counts the header row plus one row for each header the mapper counted.
      return mapper.getCount() + 1; // add 1 for header row
   }

}
