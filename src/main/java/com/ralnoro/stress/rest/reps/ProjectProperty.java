package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.process.bean.ObjectType;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A named property of a project, kept in a namespace, with its key/value pairs; loaded data
 * points refer to the property they came with.
 */
@JsonSerialize
public class ProjectProperty extends NameItem {

	private static final long serialVersionUID = -2224622432012549566L;

	/**
	 * 0 when unset.
	 */
	private int projectKey;
	private String namespace;
	/**
	 * Starts empty; the setter may put null back.
	 */
	private List<KeyValue> properties = new ArrayList<KeyValue>();

	public ProjectProperty() {
		// The only way to set objectType, which NameItem keeps out of JSON, so properties read
		// from JSON still carry ProjectProperty.
		super(ObjectType.ProjectProperty);
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public List<KeyValue> getProperties() {
		return properties;
	}

	public void setProperties(List<KeyValue> properties) {
		this.properties = properties;
	}
}
