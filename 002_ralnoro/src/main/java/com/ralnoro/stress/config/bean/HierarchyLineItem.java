/*
 * Holds one line item of a hierarchy: its key, its parent's key and level, its place in the
 * listing, and the sign, aggregation, number format and formula used for it. It also carries
 * optional allocation, period, workgroup and legal-entity data. Both argument constructors set the
 * core fields; the shorter one leaves member name, level and parent unset and adds an allocation
 * rule and level names. equals and hashCode compare the same fourteen fields, so items that differ
 * only in id, allocation rule, level names or workgroups count as equal.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents one particular line item or concept in a hierarchy.
 * 
 */
public class HierarchyLineItem implements Serializable {
    /**
     * Fixed, so serialized instances stay readable for as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 3074838437501534972L;

    /**
     * Each constant carries the integer stored in the aggregation field: None 0, Aggregate 1,
     * LeafNode 2, LeafNodeReadOnly 3.
     */
    public enum AggregationType {
        None(0), Aggregate(1), LeafNode(2), LeafNodeReadOnly(3);

        private final int dbValue;

        private AggregationType(int value) {
            dbValue = value;
        }

        public int getDbValue() {
            return dbValue;
        }
    };

    /**
     * Returned by getFormat when no format is set, or when the format is empty.
     */
    private static final String DEFAULT_FORMAT = "1.2";

    /**
     * No constructor sets it. It is exposed as id and also as key, and getKey is kept out of JSON.
     */
    private int id;
    private String liKey;
    private int hierarchyKey;
    private int liOrder; // order in hierarchy listing
    private int contra = 0;
    /**
     * Stored as a plain integer rather than the enum, and defaults to Aggregate's 1. The
     * constructors and setAggregation accept any int without checking it against AggregationType.
     */
    private int aggregation = AggregationType.Aggregate.getDbValue();
    private String format; // number format
    private String formula;
    /**
     * Exposed through getFormulaCode and setFormulaCode, not through accessors named after the
     * field.
     */
    private int formula_cd = 0;
    private String allocationRule;

    @Deprecated
    private List<String> levelNames; // rollup levels to which the items belong

    private String memberName;
    private int levelNum; // hierarchy level
    private String parentLiKey; // see liKey above
    /**
     * Defaults to 1 and no constructor changes it, so every item starts as a leaf until setLeaf is
     * called.
     */
    private int leaf = 1; // 1 = leaf node
    private String timePeriodId;
    private Collection<String> workgroupNames; // names of the workgroups the
                                               // line item belongs to
    private String legalEntityIdentifier;

    public HierarchyLineItem() {
    }

    /**
     * Leaves id, leaf, the allocation rule, the level names and the optional fields at their
     * defaults.
     */
    public HierarchyLineItem(int hierarchyKey, String liKey, int liOrder,
            int contra, int aggregation, String format, String formula,
            int formula_cd, String memberName, int levelNum, String parentLiKey) {
        this.hierarchyKey = hierarchyKey;
        this.liKey = liKey;
        this.liOrder = liOrder;
        this.contra = contra;
        this.aggregation = aggregation;
        this.format = format;
        this.formula = formula;
        this.formula_cd = formula_cd;
        this.memberName = memberName;
        this.levelNum = levelNum;
        this.parentLiKey = parentLiKey;
    }

    /**
     * Chains with a null member name, level 0 and a null parent, then stores the rule and a
     * level-name list that is never null.
     */
    public HierarchyLineItem(int hierarchyKey, String liKey, int liOrder,
            int contra, int aggregation, String format, String formula,
            int formula_cd, String allocationRule, List<String> levelNames) {
        this(hierarchyKey, liKey, liOrder, contra, aggregation, format, formula, formula_cd, null, 0, null);
        this.allocationRule = allocationRule;
        setLevelNames(levelNames);
    }

    public String getAllocationRule() {
        return allocationRule;
    }

    public void setAllocationRule(String allocationRule) {
        this.allocationRule = allocationRule;
    }

    public int getContra() {
        return contra;
    }

    public void setContra(int contra) {
        this.contra = contra;
    }

    public int getAggregation() {
        return aggregation;
    }

    public void setAggregation(int aggregation) {
        this.aggregation = aggregation;
    }

    public String getLiKey() {
        return liKey;
    }

    public void setLiKey(String liKey) {
        this.liKey = liKey;
    }

    public int getHierarchyKey() {
        return hierarchyKey;
    }

    public void setHierarchyKey(int hierarchyKey) {
        this.hierarchyKey = hierarchyKey;
    }

    public int getLiOrder() {
        return liOrder;
    }

    public void setLiOrder(int liOrder) {
        this.liOrder = liOrder;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getLevelNum() {
        return levelNum;
    }

    public void setLevelNum(int levelNum) {
        this.levelNum = levelNum;
    }

    public String getParentLiKey() {
        return parentLiKey;
    }

    public void setParentLiKey(String parentLiKey) {
        this.parentLiKey = parentLiKey;
    }

    /**
     * When no list is set, creates an empty one on first read and keeps it, so callers can add to
     * the returned list.
     */
    @Deprecated
    public List<String> getLevelNames() {
        if (levelNames == null) {
            levelNames = new ArrayList<String>();
        }
        return levelNames;
    }

    @Deprecated
    public void setLevelNames(List<String> levelNames) {
        // A null argument is replaced by a new empty list, so the field is never null after this
        // call.
        if (levelNames == null) {
            levelNames = new ArrayList<String>();
        }
        this.levelNames = levelNames;
    }

    /**
     * A null format and an empty format both read back as "1.2". equals and hashCode use the
     * stored field, though, so two items that differ only by null versus "" are not equal.
     */
    public String getFormat() {
        return ((format == null) || (format.length() == 0)) ? DEFAULT_FORMAT
                : format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getFormulaCode() {
        return formula_cd;
    }

    public void setFormulaCode(int formula_cd) {
        this.formula_cd = formula_cd;
    }

    public int getLeaf() {
        return leaf;
    }

    public void setLeaf(int leaf) {
        this.leaf = leaf;
    }

    public String getTimePeriodId() {
        return timePeriodId;
    }

    public void setTimePeriodId(String timePeriodId) {
        this.timePeriodId = timePeriodId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLegalEntityIdentifier(String legalEntityIdentifier) {
        this.legalEntityIdentifier = legalEntityIdentifier;
    }

    public String getLegalEntityIdentifier() {
        return legalEntityIdentifier;
    }

    /**
     * Mixes in the same fields that equals compares, each step being result = 31 * result + field
     * hash, with 0 for a null reference, so equal items always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + aggregation;
        result = prime * result + contra;
        result = prime * result + ((format == null) ? 0 : format.hashCode());
        result = prime * result + ((formula == null) ? 0 : formula.hashCode());
        result = prime * result + formula_cd;
        result = prime * result + hierarchyKey;
        result = prime * result + leaf;
        result = prime * result
                + ((memberName == null) ? 0 : memberName.hashCode());
        result = prime * result
                + ((parentLiKey == null) ? 0 : parentLiKey.hashCode());
        result = prime * result + levelNum;
        result = prime * result + ((liKey == null) ? 0 : liKey.hashCode());
        result = prime * result + liOrder;
        result = prime * result
                + ((timePeriodId == null) ? 0 : timePeriodId.hashCode());
        result = prime
                * result
                + ((legalEntityIdentifier == null) ? 0 : legalEntityIdentifier
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because this uses getClass rather than instanceof, an instance never equals an instance
        // of a subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HierarchyLineItem other = (HierarchyLineItem) obj;
        if (aggregation != other.aggregation) {
            return false;
        }
        if (contra != other.contra) {
            return false;
        }
        if (format == null) {
            if (other.format != null) {
                return false;
            }
        } else if (!format.equals(other.format)) {
            return false;
        }
        if (formula == null) {
            if (other.formula != null) {
                return false;
            }
        } else if (!formula.equals(other.formula)) {
            return false;
        }
        if (formula_cd != other.formula_cd) {
            return false;
        }
        if (hierarchyKey != other.hierarchyKey) {
            return false;
        }
        if (leaf != other.leaf) {
            return false;
        }
        if (memberName == null) {
            if (other.memberName != null) {
                return false;
            }
        } else if (!memberName.equals(other.memberName)) {
            return false;
        }
        if (levelNum != other.levelNum) {
            return false;
        }
        if (parentLiKey == null) {
            if (other.parentLiKey != null) {
                return false;
            }
        } else if (!parentLiKey.equals(other.parentLiKey)) {
            return false;
        }
        if (liKey == null) {
            if (other.liKey != null) {
                return false;
            }
        } else if (!liKey.equals(other.liKey)) {
            return false;
        }
        if (liOrder != other.liOrder) {
            return false;
        }
        if (timePeriodId == null) {
            if (other.timePeriodId != null) {
                return false;
            }
        } else if (!timePeriodId.equals(other.timePeriodId)) {
            return false;
        }
        if (legalEntityIdentifier == null) {
            if (other.legalEntityIdentifier != null) {
                return false;
            }
        } else if (!legalEntityIdentifier.equals(other.legalEntityIdentifier)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    /**
     * JsonIgnore keeps this duplicate of id out of JSON.
     */
    @JsonIgnore
    public int getKey() {
        return this.id;
    }

    /**
     * Not part of equals or hashCode.
     */
    public Collection<String> getWorkgroupNames() {
        return workgroupNames;
    }

    public void setWorkgroupNames(Collection<String> workgroupNames) {
        this.workgroupNames = workgroupNames;
    }
}
