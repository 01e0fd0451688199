/*
 * Serializable sheet template, passed to NameItem as object type SheetTemplate. It holds its axes
 * (each tied to a hierarchy key), the numbers of history and future periods, a category key, a
 * version, and its taxonomy-package and project owners. The owner collections are created on first
 * access and stored, so the add methods can always append. isSubstantiallyDifferent compares two
 * templates by their axes alone.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class SheetTemplate extends NameItem implements Serializable
{
    private static final long serialVersionUID = 3647893846339682554L;

    /**
     * Created empty along with the object and has no setter. getAxes returns this same list, so
     * callers can add or remove axes directly.
     */
    private List<SheetTemplateAxis> axes = new ArrayList<SheetTemplateAxis>();
    private int numHistoryPeriods;
    private int numFuturePeriods;
    private int categoryKey;
    private String periodType;
    /**
     * A set, so adding the same owner string twice keeps one entry; project owners are a list and
     * keep duplicates.
     */
    private Set<String> taxPackOwners;
    private List<Artifact> projectOwners;
    private String version;

    public SheetTemplate()
    {
        super(ObjectType.SheetTemplate);
    }

    public int getCategoryKey()
    {
        return categoryKey;
    }

    public void setCategoryKey(int categoryKey)
    {
        this.categoryKey = categoryKey;
    }

    public int getNumHistoryPeriods()
    {
        return numHistoryPeriods;
    }

    public void setNumHistoryPeriods(int numHistoryPeriods)
    {
        this.numHistoryPeriods = numHistoryPeriods;
    }

    public int getNumFuturePeriods()
    {
        return numFuturePeriods;
    }

    public void setNumFuturePeriods(int numFuturePeriods)
    {
        this.numFuturePeriods = numFuturePeriods;
    }

    public void addAxis(SheetTemplateAxis axis)
    {
        axes.add(axis);
    }

    public List<SheetTemplateAxis> getAxes()
    {
        return axes;
    }

    @Deprecated
    public String getPeriodType()
    {
        return periodType;
    }

    @Deprecated
    public void setPeriodType(String periodType)
    {
        this.periodType = periodType;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public Set<String> getTaxonomyPackageOwners()
    {
        if (taxPackOwners == null)
        {
            taxPackOwners = new HashSet<String>();
        }
        return taxPackOwners;
    }

    public void setTaxonomyPackageOwners(Set<String> taxPackOwners)
    {
        this.taxPackOwners = taxPackOwners;
    }

    public void addTaxonomyPackageOwner(String owner)
    {
        this.getTaxonomyPackageOwners().add(owner);
    }

    public List<Artifact> getProjectOwners()
    {
        if (projectOwners == null)
        {
            projectOwners = new ArrayList<Artifact>();
        }
        return projectOwners;
    }

    public void setProjectOwners(List<Artifact> projectOwners)
    {
        this.projectOwners = projectOwners;
    }

    public void addProjectOwner(Artifact owner)
    {
        this.getProjectOwners().add(owner);
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }

    /**
     * Comparison of contents
     *
     * @param otherSheetTemplate the template to compare with
     * @return true if substantially different, false if not
     */
    @JsonIgnore
    public boolean isSubstantiallyDifferent(SheetTemplate otherSheetTemplate)
    {
        // Different axis counts settle the answer at once. Periods, category, version and owners
        // are never compared.
        if (axes.size() != otherSheetTemplate.axes.size())
        {
            return true;
        }

        for (SheetTemplateAxis sta : axes)
        {
            boolean found = false;
            // For each axis here, the first axis of the other template with the same hierarchy key
            // is used; if none has that key, the templates differ.
            for (SheetTemplateAxis otherSta : otherSheetTemplate.axes)
            {
                if (otherSta.getHierarchyKey() != sta.getHierarchyKey())
                {
                    continue;
                }
                found = true;
                // Axis position, order, member count and start and end levels must all match
                // before the members are checked.
                if ((otherSta.getAxis() != sta.getAxis())
                        || (otherSta.getOrder() != sta.getOrder())
                        || (otherSta.getMembers().size() != sta.getMembers().size())
                        || (otherSta.getStartLevel() != sta.getStartLevel())
                        || (otherSta.getEndLevel() != sta.getEndLevel()))
                {
                    return true;
                }
                // Each member must appear somewhere in the other list, compared with equals, so
                // member order does not matter. Example: members A, B against B, A are not
                // different, while A, B against A, C are, since B is not found.
                for (String member : sta.getMembers())
                {
                    boolean memberFound = false;
                    for (String otherMember : otherSta.getMembers())
                    {
                        if (member.equals(otherMember))
                        {
                            memberFound = true;
                            break;
                        }
                    }
                    if (!memberFound)
                    {
                        return true;
                    }
                }
                // Stops after the first matching hierarchy key, so later axes of the other
                // template with the same key are not looked at.
                break;
            }
            if (!found)
            {
                return true;
            }
        }
        return false;
    }
}
