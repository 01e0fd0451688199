package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;

/**
 * A named group of the report configurations of a project. A category that a taxonomy package
 * owns shows the package's name.
 */
public class ReportConfigCategory extends NameItem implements Serializable {

	private static final long serialVersionUID = 2893604283470208766L;

	private int projectKey;

	public ReportConfigCategory() {
		super(ObjectType.ReportConfigCategory);
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}
}
