/*
 * Serializable, sortable and cloneable description of one hierarchy placed on a sheet template
 * axis. It holds the hierarchy key, name and category code, the axis (X, Y or slicer) with its
 * one-letter code, an order, the member names, and a start and end level. Two enums map axis
 * positions and subtotal placements to stored codes through Utils.valueOfCode. compareTo sorts
 * axes by order alone, and clone copies the member list so a clone can be edited apart from its
 * source.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SheetTemplateAxis implements Serializable, Comparable<SheetTemplateAxis>, Cloneable
{
    private static final long serialVersionUID = -4325299820402296905L;

    public enum Axis implements EnumWithCode<Axis, String>
    {
        X("X"),
        Y("Y"),
        Slicer("S");

        private final String code;
        Axis(String code)
        {
            this.code = code;
        }
        @Override
        public String getCode()
        {
            return code;
        }
        public static Axis valueOfCode(String code)
        {
            // Searches all Axis values for the given code through Utils.valueOfCode.
            return Utils.valueOfCode(code, Axis.values(), null);
        }
    }

    /**
     * Where an axis shows the subtotal of a parent member: not at all, before its children or
     * after them.
     */
    public enum AxisSubtotalCode implements EnumWithCode<AxisSubtotalCode, String>
    {
        None("N"),
        Before("B"),
        After("A");

        private final String code;
        AxisSubtotalCode(String code)
        {
            this.code = code;
        }
        @Override
        public String getCode()
        {
            return code;
        }
        public static AxisSubtotalCode valueOfCode(String code)
        {
            // Unknown or null codes give null, as for Axis.
            return Utils.valueOfCode(code, AxisSubtotalCode.values(), null);
        }
    }

    private int sheetTemplateKey;
    private int sheetTemplateAxisKey;
    private int hierarchyKey;
    private String hierarchyName;
    private HierarchyCategory.HierarchyCategoryCode hierarchyCode;
    private Axis axis;
    private int order;
    private List<String> members;
    /**
     * Start level defaults to 1 and end level to Integer.MAX_VALUE, which isEndLevelSet treats as
     * not set.
     */
    private int startLevel = 1;
    private int endLevel = Integer.MAX_VALUE;

    public SheetTemplateAxis()
    {
    }

    /**
     * Leaves members null and the levels at their defaults.
     */
    public SheetTemplateAxis(int hierarchyKey, Axis axis, int order)
    {
        this.hierarchyKey = hierarchyKey;
        this.axis = axis;
        this.order = order;
    }

    public SheetTemplateAxis(int hierarchyKey, Axis axis, int order, int startLevel, int endLevel, final String... members)
    {
        this.hierarchyKey = hierarchyKey;
        this.axis = axis;
        this.order = order;
        this.startLevel = startLevel;
        this.endLevel = endLevel;
        // A null members array is skipped. Otherwise each name goes through addMember, which
        // creates the list on first use.
        if(members != null)
        {
            for(String member : members)
            {
                this.addMember(member);
            }
        }
    }

    public int getSheetTemplateAxisKey()
    {
        return sheetTemplateAxisKey;
    }

    public void setSheetTemplateAxisKey(int sheetTemplateAxisKey)
    {
        this.sheetTemplateAxisKey = sheetTemplateAxisKey;
    }

    public int getSheetTemplateKey()
    {
        return sheetTemplateKey;
    }

    public void setSheetTemplateKey(int sheetTemplateKey)
    {
        this.sheetTemplateKey = sheetTemplateKey;
    }

    public int getHierarchyKey()
    {
        return hierarchyKey;
    }

    public void setHierarchyKey(int hierarchyKey)
    {
        this.hierarchyKey = hierarchyKey;
    }

    public String getHierarchyName()
    {
        return hierarchyName;
    }

    public void setHierarchyName(String hierarchyName)
    {
        this.hierarchyName = hierarchyName;
    }

    public HierarchyCategory.HierarchyCategoryCode getHierarchyCode()
    {
        return hierarchyCode;
    }

    public void setHierarchyCode(HierarchyCategory.HierarchyCategoryCode hierarchyCode)
    {
        this.hierarchyCode = hierarchyCode;
    }

    public Axis getAxis()
    {
        return axis;
    }

    @JsonIgnore
    public String getAxisCode()
    {
        // Requires axis to be set; the code comes from the enum, so Slicer gives S.
        return axis.getCode();
    }

    public void setAxis(Axis axis)
    {
        this.axis = axis;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    public int getStartLevel()
    {
        return startLevel;
    }

    public void setStartLevel(int startLevel)
    {
        this.startLevel = startLevel;
    }

    public int getEndLevel()
    {
        return endLevel;
    }

    public void setEndLevel(int endLevel)
    {
        this.endLevel = endLevel;
    }

    @JsonIgnore
    public boolean isEndLevelSet()
    {
        // Any value other than Integer.MAX_VALUE counts as set, even one below startLevel; nothing
        // here checks the range.
        return endLevel != Integer.MAX_VALUE;
    }

    public void setMembers(List<String> members)
    {
        this.members = members;
    }

    public void addMember(final String... members)
    {
        // Appends the names in the order given and keeps duplicates.
        for(String member : members)
        {
            this.getMembers().add(member);
        }
    }

    public List<String> getMembers()
    {
        // The empty list is stored, so members added through the returned list stay on the axis.
        if (members == null)
        {
            members = new ArrayList<String>();
        }
        return members;
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }

    @Override
    @JsonIgnore
    public SheetTemplateAxis clone()
    {
        SheetTemplateAxis clonedAxis = null;
        try
        {
            // super.clone copies every field, sharing the enums, the strings and the members list.
            // The list is then rebuilt, so adding to the clone's members leaves this axis
            // untouched. A null members list stays null in the clone.
            clonedAxis = (SheetTemplateAxis) super.clone();
            if (members != null)
            {
                clonedAxis.members = new ArrayList<String>();
                for (String member : members)
                {
                    clonedAxis.members.add(member);
                }
            }
        }
        catch (CloneNotSupportedException e)
        {
            // should always be supported
        }
        return clonedAxis;
    }

    @Override
    @JsonIgnore
    public int compareTo(SheetTemplateAxis o)
    {
        // Only order is compared, ascending: orders 2 and 5 give -1, and two axes with equal order
        // give 0 whatever their hierarchies, so a sorted set would keep only one of them.
        // Comparing with < and > rather than subtracting avoids overflow for extreme orders.
        if (this.order < o.order)
        {
            return -1;
        }
        if (this.order > o.order)
        {
            return 1;
        }
        return 0;
    }
}
