/*
 * Serializable, JSON-mapped link that ties a model key and a hierarchy key to a line-item key,
 * with value equality over all three fields. The property order annotation fixes the JSON field
 * order as modelKey, hierarchyKey, liKey.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({
    "modelKey",
    "hierarchyKey",
    "liKey"
})
public class ModelHierItemMap implements Serializable{
	private static final long serialVersionUID = 7927499844479581064L;
	
	private int modelKey;
	
	private int hierarchyKey;
	
	private String liKey;
	
	public ModelHierItemMap(int modelKey, int hierarchyKey, String liKey) {
		this.modelKey = modelKey;
		this.hierarchyKey = hierarchyKey;
		this.liKey = liKey;
	}

	// Jackson bean deserialization needs a no-argument constructor when no creator is annotated;
	// the fields then arrive through the setters.
	public ModelHierItemMap() {
	}

	public int getModelKey() {
		return modelKey;
	}
	
	public void setModelKey(int modelKey) {
		this.modelKey = modelKey;
	}
	
	public int getHierarchyKey() {
		return hierarchyKey;
	}
	
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}
	
	public String getLiKey() {
		return liKey;
	}
	
	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hierarchyKey;
		result = prime * result + ((liKey == null) ? 0 : liKey.hashCode());
		result = prime * result + modelKey;
		return result;
	}

	// Two maps are equal when both int keys match and liKey matches, with a null check. hashCode
	// mixes the same three fields, so instances behave correctly as set members or map keys.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelHierItemMap other = (ModelHierItemMap) obj;
		if (hierarchyKey != other.hierarchyKey)
			return false;
		if (liKey == null) {
			if (other.liKey != null)
				return false;
		} else if (!liKey.equals(other.liKey))
			return false;
		if (modelKey != other.modelKey)
			return false;
		return true;
	}
	
	
	
}
