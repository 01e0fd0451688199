/*
 * Wraps a StressModelRep together with a run record and model code, and derives model settings
 * from the rep's custom attributes. Most accessors delegate to the rep, so setModelRep must be
 * called before toString, getId, getInterval or getAttrValue, or those throw NullPointerException.
 * getExecutionType builds on getAttrValue: it looks up the modelExecutionType attribute and
 * converts its text to an enum constant.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class Model implements Serializable{
	private static final long serialVersionUID = -5022601651131364227L;

	private StressModelRep modelRep;
	
	public static enum ModelAttribute { 
       version, modelCategory, sourceType, 
       modelExecutionType, businessModelId, businessUnit, codeLocation, 
       modelDependencies, loadHistoryFlag 
    }
	
	public static enum ExecutionType { sasModel, sasScript }
	
	/**
	 * Starts as a fresh ModelRun, so getModelRun returns null only after setModelRun is given
	 * null.
	 */
	private ModelRun modelRun = new ModelRun();
	private ModelCodeRep code;

	@Override
    public String toString(){
    	return modelRep.toString();
    }
	
    @JsonIgnore
	public int getId(){
		return modelRep.getId();
    }
	
	public StressModelRep getModelRep() {
		return modelRep;
	}
	
	public void setModelRep(StressModelRep modelRep){
		this.modelRep = modelRep;
	}
	
	public ModelRun getModelRun(){
		return modelRun;
	}
	
	public void setModelRun(ModelRun run){
		this.modelRun = run;
	}
	
	public ModelCodeRep getModelCode() {
		return code;
	}

	public void setModelCode(ModelCodeRep code) {
		this.code = code;
	}
	
	/**
	 * Retrieve the value of a custom attribute for the Model.
	 * 
	 * @param modelAttr Name of the custom attribute
	 * @return Value for the custom attribute
	 */
	@JsonIgnore
	public String getAttrValue(ModelAttribute modelAttr) {
		// Attribute names match the enum constant name ignoring case, and the first match wins.
		// With no attributes or no match, the result is the empty string, not null.
		if (modelRep.getCustomAttributes() != null) {
			for (CustomAttributeRep attr : modelRep.getCustomAttributes()) {
				if (attr.getName().equalsIgnoreCase(modelAttr.toString())) {
					return attr.getValue();
				}
			}
		}
		return "";
	}

	@JsonIgnore
	public ExecutionType getExecutionType(){
		String execType = getAttrValue(ModelAttribute.modelExecutionType);
		// Null or empty maps to null. Otherwise Enum.valueOf is case-sensitive, so a value of
		// sasScript resolves, while SASSCRIPT or any unknown name throws IllegalArgumentException.
		return (execType==null || execType.length()==0)?null:ExecutionType.valueOf(execType);
	}
	
    @JsonIgnore
	public String getInterval() {
		return modelRep.getInterval();
    }
}
