package com.ralnoro.stress.taxonomy;

import java.util.ArrayList;
import java.util.List;

/**
 * One header (column, row or sheet) of a DPM template table, placed in the tree of its table's
 * headers; the root has no code and level 0. Children are kept in the order they are added, and a
 * walk over the tree marks the children it has visited.
 */
public class DpmHeader
{
   private final String code;
   private final String label;
   private final int level;
   private final DpmHeader parent;
   private final List<DpmHeader> children = new ArrayList<>();
   private boolean abstractHeader;
   /**
    * The number of children, counted from the front, that the walk has passed; it is also the
    * index of the next unvisited child.
    */
   private int visitedChildren = 0;

   /**
    * The root of a header tree.
    */
   public DpmHeader()
   {
      this(null, null, 0, null);
   }

   /**
    * A header, added as the last child of its parent.
    */
   public DpmHeader(String code, String label, int level, DpmHeader parent)
   {
      this.code = code;
      this.label = label;
      this.level = level;
      this.parent = parent;
      if (parent != null)
      {
         // The child adds itself here, so a header is in its parent's list as soon as it is built.
         parent.children.add(this);
      }
   }

   public String getCode()
   {
      return code;
   }

   public String getLabel()
   {
      return label;
   }

   public int getLevel()
   {
      return level;
   }

   public DpmHeader getParent()
   {
      return parent;
   }

   /**
    * This is the list itself, not a copy, so changing it changes the tree and the positions that
    * visitedChildren counts.
    */
   public List<DpmHeader> getChildren()
   {
      return children;
   }

   /**
    * An abstract header only groups other headers and holds no value of its own.
    */
   public boolean isAbstractHeader()
   {
      return abstractHeader;
   }

   public void setAbstractHeader(boolean abstractHeader)
   {
      this.abstractHeader = abstractHeader;
   }

   /**
    * Marks this header visited in its parent, so the parent's next unvisited child is the one
    * after it.
    */
   public void visited()
   {
      if (parent != null)
      {
         // Max keeps the walk from moving back. With children A, B and C, visiting B sets the
         // count to 2; a later visited() on A leaves it at 2, so C comes next. indexOf falls back
         // to identity, since no equals is defined here.
         parent.visitedChildren = Math.max(parent.visitedChildren, parent.children.indexOf(this) + 1);
      }
   }

   /**
    * @return the first child after the visited ones, or null when all are visited
    */
   public DpmHeader getNextUnvisitedChild()
   {
      // Does not mark the child visited, so two calls in a row give the same child.
      return visitedChildren < children.size() ? children.get(visitedChildren) : null;
   }
}
