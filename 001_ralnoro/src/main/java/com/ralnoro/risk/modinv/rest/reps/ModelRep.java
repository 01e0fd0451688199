/*
 * Describes one model for the REST layer: identity and authorship, its form, baseline strata and
 * age variable names, hazard curves, from and to states, result and risk factor variables, fit
 * statistics, variables, custom attributes, creation details and links. The creation time lives in
 * one java.sql.Timestamp field, read and written either directly or as a formatted string, and
 * only the string form is written to JSON. Both setLinks overloads and getLinks share one links
 * list. Through the overridden getter it supplies createdBy to SecurityObject.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ModelRep implements SecurityObject {

	/**
	 * Media type string for this representation, held as a public constant for callers.
	 */
	public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.modinv.rest.model";

	/**
	 * Numeric id, separate from the string modelId below; as an int it is 0 when never set.
	 */
	private int id;

	private String modelId;
	private String name;
	private String description;
	private String developer;

	/**
	 * The enum form and its name string are stored independently. Setting one does not update the
	 * other, so callers must fill both to keep them consistent.
	 */
	private ModelFormType formType;
	private String formTypeName;
	private BigDecimal constValue;
	private String baselineStrataVariableName;
	private String ageVariableName;
	private List<HazardCurveRep> hazardCurves;
	
	private String fromState;
	private String toState;

	private ModelResultVariableForm resultVariableFormType;

	private String resultVariableName;

	/**
	 * Is 0 when unset, and is stored apart from the two risk factor name fields that follow.
	 */
	private int riskFactorFormVariableId;
	private String riskFactorFormVariableName;
	private String riskFactorFormRootParentVariableName;

	private String interval;
	private String fitStatistics;

	private List<VariableRep> variables;

	private String documentationLink;

	private List<CustomAttributeRep> customAttributes;

	// Modification info
	private String createdBy;
	private String createdByName;
	/**
	 * Single backing field for both the Timestamp accessors and the string accessors
	 * getCreatedTimeStamp and setCreatedTimeStamp.
	 */
	private Timestamp createdTime;

	/**
	 * Starts as an empty list. Either setLinks overload replaces the reference, and the Links
	 * overload sets it to null when given null.
	 */
	@JsonIgnore
	private List<Link> _links = new ArrayList<Link>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String modelName) {
		this.name = modelName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}
	
	// The REST utility Timestamp is fully qualified because java.sql.Timestamp is imported
	public String getCreatedTimeStamp() {
		// Formats through the REST utility only when a time is set; an unset creation time yields
		// null.
		return ((this.createdTime != null) ? com.ralnoro.commons.rest.util.Timestamp.timestamp(this.createdTime) : null);
	}

	public void setCreatedTimeStamp(String timestamp) {
		// Parses the string into a date-time, takes its epoch milliseconds and wraps them in a
		// java.sql.Timestamp. A null string clears the stored time.
		this.createdTime = (timestamp != null)
				? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis())
				: null;
	}

	/**
	 * Ignored for JSON, so the creation time is written only once, as the string from
	 * getCreatedTimeStamp.
	 */
	@JsonIgnore
	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Timestamp updatedTime) {
		this.createdTime = updatedTime;
	}

	/**
	 * Overrides the SecurityObject accessor with the stored createdBy value.
	 */
	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String updatedByUser) {
		this.createdBy = updatedByUser;
	}
	
	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(String modifiedByName) {
		this.createdByName = modifiedByName;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public ModelFormType getFormType() {
		return formType;
	}

	public void setFormType(ModelFormType modelForm) {
		this.formType = modelForm;
	}

	public String getFormTypeName() {
		return formTypeName;
	}

	public void setFormTypeName(String formName) {
		this.formTypeName = formName;
	}

	public String getBaselineStrataVariableName() {
		return baselineStrataVariableName;
	}

	public void setBaselineStrataVariableName(String baselineStrata) {
		this.baselineStrataVariableName = baselineStrata;
	}

	public String getAgeVariableName() {
		return ageVariableName;
	}

	public void setAgeVariableName(String ageVariableName) {
		this.ageVariableName = ageVariableName;
	}

	public String getFromState() {
		return fromState;
	}

	public void setFromState(String fromState) {
		this.fromState = fromState;
	}

	public String getToState() {
		return toState;
	}

	public void setToState(String toState) {
		this.toState = toState;
	}

	public ModelResultVariableForm getResultVariableFormType() {
		return resultVariableFormType;
	}

	public void setResultVariableFormType(ModelResultVariableForm resultVariableFormType) {
		this.resultVariableFormType = resultVariableFormType;
	}

	public String getResultVariableName() {
		return resultVariableName;
	}

	public void setResultVariableName(String resultVariableName) {
		this.resultVariableName = resultVariableName;
	}

	public String getFitStatistics() {
		return fitStatistics;
	}

	public void setFitStatistics(String fitStatistics) {
		this.fitStatistics = fitStatistics;
	}

	public String getDocumentationLink() {
		return documentationLink;
	}

	public void setDocumentationLink(String documentationUrl) {
		this.documentationLink = documentationUrl;
	}

	public int getRiskFactorFormVariableId() {
		return riskFactorFormVariableId;
	}

	public void setRiskFactorFormVariableId(int riskFactorFormVariableId) {
		this.riskFactorFormVariableId = riskFactorFormVariableId;
	}

	public String getRiskFactorFormVariableName() {
		return riskFactorFormVariableName;
	}

	public void setRiskFactorFormVariableName(String riskFactorFormVariableName) {
		this.riskFactorFormVariableName = riskFactorFormVariableName;
	}

	public String getRiskFactorFormRootParentVariableName() {
		return riskFactorFormRootParentVariableName;
	}

	public void setRiskFactorFormRootParentVariableName(String riskFactorFormRootParentVariableName) {
		this.riskFactorFormRootParentVariableName = riskFactorFormRootParentVariableName;
	}

	public List<VariableRep> getVariables() {
		return variables;
	}

	public void setVariables(List<VariableRep> variables) {
		this.variables = variables;
	}

	public List<HazardCurveRep> getHazardCurves() {
		return hazardCurves;
	}

	public void setHazardCurves(List<HazardCurveRep> hazardCurves) {
		this.hazardCurves = hazardCurves;
	}

	public BigDecimal getConstValue() {
		return constValue;
	}

	public void setConstValue(BigDecimal constValue) {
		this.constValue = constValue;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public List<CustomAttributeRep> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(List<CustomAttributeRep> customAttributes) {
		this.customAttributes = customAttributes;
	}

	public void setLinks(List<Link> links) {
		_links = links;
	}

	@JsonIgnore
	public void setLinks(Links links) {
		// A null holder sets the list to null, so getLinks then returns null.
		_links = (links == null ? null : links.getLinks());
	}

	/**
	 * Annotated so the list is written under the name links, even though the field itself is
	 * ignored.
	 */
	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}

	@Override
	public String toString() {
		// Lists every field except the links. Nested lists print through their elements' toString,
		// so each variable shows only the four fields VariableRep prints. Hazard curves print in
		// the default Object form, since HazardCurveRep defines no toString.
		return "ModelRep [id=" + id + ", modelId=" + modelId + ", name=" + name + ", description=" + description
				+ ", developer=" + developer + ", formType=" + formType + ", formTypeName=" + formTypeName
				+ ", constValue=" + constValue + ", baselineStrataVariableName=" + baselineStrataVariableName
				+ ", ageVariableName=" + ageVariableName + ", hazardCurves=" + hazardCurves + ", fromState=" + fromState
				+ ", toState=" + toState + ", resultVariableFormType=" + resultVariableFormType + ", resultVariableName="
				+ resultVariableName + ", riskFactorFormVariableId=" + riskFactorFormVariableId
				+ ", riskFactorFormVariableName=" + riskFactorFormVariableName + ", riskFactorFormRootParentVariableName="
				+ riskFactorFormRootParentVariableName + ", interval=" + interval + ", fitStatistics=" + fitStatistics
				+ ", variables=" + variables + ", documentationLink=" + documentationLink + ", customAttributes="
				+ customAttributes + ", createdBy=" + createdBy + ", createdByName=" + createdByName + ", createdTime="
				+ createdTime + "]";
	}

}
