package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.AxisSubtotalCode;
import com.ralnoro.stress.process.bean.AccessDenyWriteReason;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One row or column header of a sheet: a hierarchy line item (or, for time, a period) placed on
 * an axis, with its children below it. Children of the same hierarchy are the member's children;
 * children of another hierarchy are the next hierarchy nested under this member.
 * <p>
 * A subtotal node is a copy of a parent node that holds the parent's own cell; it has an empty
 * line item key and carries the parent's key as its subtotal line item key.
 */
@JsonSerialize
public class SheetHeaderNode implements Serializable, Cloneable {

	private static final long serialVersionUID = -5367542051853747463L;

	private String liKey;
	private String subtotalLiKey;
	private String name;
	private String periodId;
	private int order;
	private int levelNum;
	private int hierarchyKey;
	private HierarchyCategoryCode hierarchyCategory;
	private int hliOrTimeKey;
	private Axis axis;
	private AxisSubtotalCode subtotalCode;
	private int aggregation;
	private int contra;
	private String formula;
	private int formulaCode;
	private String format;
	private String updatedUser;
	private Timestamp updatedDate;
	private String axisDataKey;
	private int cellValueIndex = -1;
	private boolean readOnly;
	private Set<AccessDenyWriteReason> readOnlyReasons = new LinkedHashSet<AccessDenyWriteReason>();
	private boolean locked;
	private SheetHeaderNode parent;
	private List<SheetHeaderNode> children = new ArrayList<SheetHeaderNode>();

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	/**
	 * The key whose subtotal this node holds; null for a node that is no subtotal.
	 */
	public String getSubtotalLiKey() {
		return subtotalLiKey;
	}

	public void setSubtotalLiKey(String subtotalLiKey) {
		this.subtotalLiKey = subtotalLiKey;
	}

	@JsonIgnore
	public boolean isSubtotal() {
		// Any non-null key marks a subtotal, the empty string included.
		return subtotalLiKey != null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The period of a time member; null for other members.
	 */
	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	/**
	 * Position of the node's hierarchy on the axis, from 1 for the outermost.
	 */
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getLevelNum() {
		return levelNum;
	}

	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}

	public int getHierarchyKey() {
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	public HierarchyCategoryCode getHierarchyCategory() {
		return hierarchyCategory;
	}

	public void setHierarchyCategory(HierarchyCategoryCode hierarchyCategory) {
		this.hierarchyCategory = hierarchyCategory;
	}

	/**
	 * The hierarchy line item key of the member, or the time period key of a time member.
	 */
	@JsonIgnore
	public int getHLIOrTimeKey() {
		return hliOrTimeKey;
	}

	@JsonIgnore
	public void setHLIOrTimeKey(int hliOrTimeKey) {
		this.hliOrTimeKey = hliOrTimeKey;
	}

	public Axis getAxis() {
		return axis;
	}

	public void setAxis(Axis axis) {
		this.axis = axis;
	}

	public AxisSubtotalCode getSubtotalCode() {
		return subtotalCode;
	}

	public void setSubtotalCode(AxisSubtotalCode subtotalCode) {
		this.subtotalCode = subtotalCode;
	}

	/**
	 * How the member's value is made from its children, as stored (aggregation_cd).
	 */
	public int getAggregation() {
		return aggregation;
	}

	public void setAggregation(int aggregation) {
		this.aggregation = aggregation;
	}

	public int getContra() {
		return contra;
	}

	public void setContra(int contra) {
		this.contra = contra;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public int getFormulaCode() {
		return formulaCode;
	}

	public void setFormulaCode(int formulaCode) {
		this.formulaCode = formulaCode;
	}

	/**
	 * The number format, as scale "." precision with a trailing '%' for percentages, for example
	 * "1000.2" or "1.1%".
	 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * "Percent" for a format ending in '%', otherwise "Numeric".
	 */
	public String getFormatType() {
		// A null or empty format counts as numeric.
		return format != null && format.length() > 0 && format.charAt(format.length() - 1) == '%' ?
			"Percent" :
			"Numeric";
	}

	/**
	 * The digits after the '.', 2 when there are none.
	 */
	public int getFormatPrecision() {
		// Worked: "1000.2" gives 2; "1.1%" drops the '%', so length is 3 and the digits read are
		// "1".
		int precision = 2;
		int length = format != null ? format.length() : 0;
		if (getFormatType().equals("Percent")) {
			// Stops the '%' from being parsed with the digits.
			length--;
		}
		if (length > 0) {
			int idx = format.indexOf('.');
			// No '.', a '.' in first place, or a '.' with nothing after it keeps the default 2;
			// digits that are not a number make parseInt throw NumberFormatException.
			if (idx > 0 && idx + 1 < length) {
				precision = Integer.parseInt(format.substring(idx + 1, length));
			}
		}
		return precision;
	}

	/**
	 * The digits before the '.', 1 when there are none.
	 */
	public int getFormatScale() {
		int scale = 1;
		if (format != null && format.length() > 0) {
			int idx = format.indexOf('.');
			// Worked: "1000.2" gives 1000. No '.' or a leading '.' keeps 1, so "1000" alone also
			// gives 1; a non-numeric prefix throws NumberFormatException.
			if (idx > 0) {
				scale = Integer.parseInt(format.substring(0, idx));
			}
		}
		return scale;
	}

	public String getUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(String updatedUser) {
		this.updatedUser = updatedUser;
	}

	public Timestamp getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Timestamp updatedDate) {
		this.updatedDate = updatedDate;
	}

	/**
	 * The key that names this row or column: its own key (the period of a time member, the
	 * subtotal line item key of a subtotal) joined by '@' with the key of the innermost node of
	 * every enclosing hierarchy, a period first. A key set with setAxisDataKey is used as given.
	 */
	public String getAxisDataKey() {
		// A set key always wins; otherwise the key is rebuilt on every call from the current
		// parents, so moving or re-parenting the node changes it.
		if (axisDataKey != null) {
			return axisDataKey;
		}
		String timeKey = null;
		List<String> keys = new ArrayList<String>();
		SheetHeaderNode child = null;
		// Walking up, a node is kept when it is this node, a subtotal, or the first one in a
		// hierarchy other than the node below it. Example: a12 under a1 under b1 skips a1 and
		// gives b1, then a12.
		for (SheetHeaderNode node = this; node != null; node = node.parent) {
			if (child == null || node.isSubtotal() || node.hierarchyKey != child.hierarchyKey) {
				String key = node.getOwnKey();
				// Only the innermost time key is moved to the front; an outer time key stays in
				// place among the others.
				if (node.hierarchyCategory == HierarchyCategoryCode.TIME && timeKey == null) {
					timeKey = key;
				} else {
					keys.add(0, key);
				}
			}
			child = node;
		}
		// Example: period P1 nested under a1 gives P1 first, then a1.
		if (timeKey != null) {
			keys.add(0, timeKey);
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append(DataKeyBuilder.DATA_KEY_SEPARATOR);
			}
			sb.append(key);
		}
		return sb.toString();
	}

	public void setAxisDataKey(String axisDataKey) {
		this.axisDataKey = axisDataKey;
	}

	private String getOwnKey() {
		// A time node without a period falls through to its line item key.
		if (hierarchyCategory == HierarchyCategoryCode.TIME && periodId != null) {
			return periodId;
		}
		// A subtotal has an empty liKey, so the parent key it carries in subtotalLiKey names it,
		// and the parent itself is skipped in the walk; "" when neither key is set.
		return liKey != null && liKey.length() > 0 ? liKey : (subtotalLiKey != null ? subtotalLiKey : "");
	}

	/**
	 * Row or column index of the node's cells in the sheet's data grid; -1 when the node has no
	 * cells of its own.
	 */
	public int getCellValueIndex() {
		return cellValueIndex;
	}

	public void setCellValueIndex(int cellValueIndex) {
		this.cellValueIndex = cellValueIndex;
	}

	/**
	 * True when the node's cells may not be edited, either because it was set so or because of a
	 * reason such as the period lying before the project's as-of date.
	 */
	public boolean isReadOnly() {
		// setReadOnly(false) does not clear the reasons, so the node stays read-only while any
		// reason is held.
		return readOnly || !readOnlyReasons.isEmpty();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Set<AccessDenyWriteReason> getReadOnlyReasons() {
		return readOnlyReasons;
	}

	public void addReadOnlyReason(AccessDenyWriteReason reason) {
		// The set keeps insertion order and drops duplicates; reasons leave only through the live
		// set getReadOnlyReasons returns.
		readOnlyReasons.add(reason);
	}

	/**
	 * True when the node's cells are calculated by a formula.
	 */
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Left out of JSON because the child lists already link the nodes downward; writing both links
	 * would loop without end.
	 */
	@JsonIgnore
	public SheetHeaderNode getParent() {
		return parent;
	}

	public List<SheetHeaderNode> getChildren() {
		return children;
	}

	public void addChild(SheetHeaderNode child) {
		// Only the parent link moves; a node still listed under a former parent stays in that list
		// too.
		child.parent = this;
		children.add(child);
	}

	public void insertChild(int index, SheetHeaderNode child) {
		child.parent = this;
		// An index past the list size throws IndexOutOfBoundsException, as ArrayList does.
		children.add(index, child);
	}

	@JsonIgnore
	public boolean isLeaf() {
		return children.isEmpty();
	}

	/**
	 * True when no child belongs to the node's own hierarchy: the node is a leaf of its hierarchy,
	 * though another hierarchy may be nested below it.
	 */
	@JsonIgnore
	public boolean isDimLeaf() {
		for (SheetHeaderNode child : children) {
			// Subtotal children share the hierarchy but do not count as members.
			if (child.hierarchyKey == hierarchyKey && !child.isSubtotal()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The child that holds this node's subtotal; null when there is none.
	 */
	@JsonIgnore
	public SheetHeaderNode getSubtotalChild() {
		for (SheetHeaderNode child : children) {
			// When several children are subtotals, the first one is returned.
			if (child.isSubtotal()) {
				return child;
			}
		}
		return null;
	}

	/**
	 * A copy of this node with no parent and no children; the read-only reasons are copied too.
	 */
	@Override
	public SheetHeaderNode clone() {
		try {
			// Other fields are copied as they are, so the Timestamp object is shared and a key
			// given to setAxisDataKey comes along; a computed key follows the new parents once the
			// copy is attached.
			SheetHeaderNode copy = (SheetHeaderNode) super.clone();
			copy.parent = null;
			copy.children = new ArrayList<SheetHeaderNode>();
			copy.readOnlyReasons = new LinkedHashSet<AccessDenyWriteReason>(readOnlyReasons);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
