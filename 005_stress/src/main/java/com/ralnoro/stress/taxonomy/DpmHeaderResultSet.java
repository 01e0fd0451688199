/*
 * Exposes the headers a DpmHeaderMapper yields as rows of a file-style result set, starting with a
 * header row. Each data row holds a line-item key, an aggregation code chosen by dimension, and
 * the header's ancestor labels, which labelMap can rename.
 */
package com.ralnoro.stress.taxonomy;

import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.FileLoader;

import java.util.Map;

public class DpmHeaderResultSet extends FileLoader.FileResultSet {

   private static final int LI_KEY_IDX = 0;
   private static final int AGGREGATION_IDX = 2;

   private static final String[] defaultHeaders = {"li_key",  "contra", "aggregation", "format", "formula", "formula_cd"};
   private DpmHeaderMapper mapper;
   private Map<String, String> labelMap;

   public DpmHeaderResultSet(DpmHeaderMapper mapper, Map<String, String> labelMap) throws Exception
   {
      super();
      this.mapper = mapper;
      this.labelMap = labelMap;
      // Six fixed columns plus one per level, so three levels give nine columns ending in level_1
      // to level_3.
      headers = new String[defaultHeaders.length + mapper.getNumLevels()];
      int idx = 0;
      for (String header: defaultHeaders)
      {
         headers[idx++] = header;
      }
      for (int i=1;i<=mapper.getNumLevels(); i++)
      {
         headers[idx++] = "level_" + i;
      }

      initHeaders();
   }

   @Override
   protected String[] getCurrentLineValues()
   {
      // the first line is the header row
      if (currentLine == 1)
         return headers;

      DpmHeader header = mapper.next();
      DpmHeader h = header;
      int listSize=0;
      // Counts every node on the path except the parentless root, so a header two below the root
      // gives 2.
      while (h.getParent() != null)
      {
         listSize++;
         h = h.getParent();
      }

      // A shallow header gives a row shorter than headers, and the contra, format and formula
      // cells stay null.
      String[] row = new String[defaultHeaders.length + listSize];
      row[LI_KEY_IDX] = DpmUtil.getLiKey(mapper.getTemplateCode(), mapper.getDim(), header.getCode());

      // For X an abstract header gets None, for Y it gets LeafNodeReadOnly, and any other header
      // gets LeafNode.
      if (mapper.getDim() == DpmUtil.Dim.X)
      {
         row[AGGREGATION_IDX] = Integer.toString(header.isAbstractHeader() ? HierarchyLineItem.AggregationType.None.getDbValue() : HierarchyLineItem.AggregationType.LeafNode.getDbValue());
      }
      else if (mapper.getDim() == DpmUtil.Dim.Y)
      {
         row[AGGREGATION_IDX] = Integer.toString(header.isAbstractHeader() ? HierarchyLineItem.AggregationType.LeafNodeReadOnly.getDbValue() : HierarchyLineItem.AggregationType.LeafNode.getDbValue());
      }
      else
      {
         row[AGGREGATION_IDX] = Integer.toString(HierarchyLineItem.AggregationType.None.getDbValue());
      }

      // level labels are filled from the deepest header up to the root, right to left
      int idx = row.length - 1;
      // The header's own label lands in the last cell and its ancestors fill leftward, while the
      // root gets no cell.
      h = header;
      while (h.getParent() != null)
      {
         String label = h.getLabel();
         if (this.labelMap != null && label != null)
         {
            String labelKey = label.trim().toLowerCase();
            // The lookup uses the trimmed, lowercased label, but a label with no match keeps its
            // original text.
            if (this.labelMap.containsKey(labelKey))
               label = this.labelMap.get(labelKey);
         }
         row[idx--] = label;
         h = h.getParent();
      }

      return row;
   }

   @Override
   protected int size()
   {
      // The extra one counts the header row.
      return mapper.getCount()+1;
   }

}
