package com.ralnoro.stress.rest.reps;

import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An imported model as stored: its key, name, model id and version, form, how it runs, the
 * interval of its dates, who imported it and when, plus the input and output variables and the
 * workgroup filled in when one model is read in full. A model of the model inventory also has its
 * description and custom attributes.
 */
@JsonSerialize
public class ModelDefinition implements Serializable {

	/**
	 * Changing this makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = -1419893120620463290L;

	/**
	 * Unlike the int keys of the other representations, this may be null.
	 */
	private Integer id;
	private String name;
	private String modelId;
	private String version;
	private String description;
	private ModelFormType formType;
	private ExecutionType executionType;
	/**
	 * A plain string; nothing here checks that it is one of the four intervals.
	 */
	private String dateInterval;
	/**
	 * Ignored on the field and both accessors, so the script never goes out in JSON and a request
	 * body cannot set it.
	 */
	@JsonIgnore
	private String storedCode;
	private String workgroupName;
	private String createdByUser;
	/**
	 * A java.sql.Timestamp, which Jackson writes as epoch milliseconds by default.
	 */
	private Timestamp createdTime;
	/**
	 * Starts empty, so a model read without its variables gives an empty list, not null; the
	 * setter may still put null back.
	 */
	private List<String> rootInputVars = new ArrayList<String>();
	private List<String> outputVars = new ArrayList<String>();
	/**
	 * Unlike the two lists above, this starts null, so callers must check for null before reading
	 * it.
	 */
	private List<CustomAttributeRep> customAttributes;

	/**
	 * The key of the model; an Integer, so that a key list can drop it by value.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The id the model has in its own definition.
	 */
	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ModelFormType getFormType() {
		return formType;
	}

	public void setFormType(ModelFormType formType) {
		this.formType = formType;
	}

	public ExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}

	/**
	 * The interval of the model's dates: WEEK, MONTH, QUARTER or YEAR.
	 */
	public String getDateInterval() {
		return dateInterval;
	}

	public void setDateInterval(String dateInterval) {
		this.dateInterval = dateInterval;
	}

	/**
	 * The script of a model that runs as a script, read when it was imported.
	 */
	@JsonIgnore
	public String getStoredCode() {
		return storedCode;
	}

	@JsonIgnore
	public void setStoredCode(String storedCode) {
		this.storedCode = storedCode;
	}

	public String getWorkgroupName() {
		return workgroupName;
	}

	public void setWorkgroupName(String workgroupName) {
		this.workgroupName = workgroupName;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * The input variables the model's code reads.
	 */
	public List<String> getRootInputVars() {
		return rootInputVars;
	}

	public void setRootInputVars(List<String> rootInputVars) {
		this.rootInputVars = rootInputVars;
	}

	public List<String> getOutputVars() {
		return outputVars;
	}

	public void setOutputVars(List<String> outputVars) {
		this.outputVars = outputVars;
	}

	/**
	 * The custom attributes of a model of the model inventory, such as its code location; null for
	 * an imported model.
	 */
	public List<CustomAttributeRep> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(List<CustomAttributeRep> customAttributes) {
		this.customAttributes = customAttributes;
	}
}
