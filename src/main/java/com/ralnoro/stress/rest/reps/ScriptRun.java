package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One run of a script in a project. The script is the run's model group, so the script id and
 * the model group id are one value.
 */
@JsonSerialize
public class ScriptRun extends ModelGroupRun {

	private static final long serialVersionUID = -3466416390287386858L;

	public int getScriptId() {
		return getModelGroupId();
	}

	public void setScriptId(int scriptId) {
		setModelGroupId(scriptId);
	}

	/**
	 * Hidden from JSON so the id appears once, as scriptId; both names read and write the same
	 * stored value.
	 */
	@Override
	@JsonIgnore
	public int getModelGroupId() {
		return super.getModelGroupId();
	}

	@Override
	@JsonIgnore
	public void setModelGroupId(int modelGroupId) {
		super.setModelGroupId(modelGroupId);
	}

	/**
	 * Fixed for every instance and left out of JSON.
	 */
	@Override
	@JsonIgnore
	public ObjectType getObjectType() {
		return ObjectType.ScriptRun;
	}
}
