/*
 * Wraps a model definition together with its code, its run and a map of action controls. The
 * definition can be set directly or built from a model inventory representation, in which case the
 * version and execution type are read back from its custom attributes. getId, getExecutionType,
 * getInterval and getAttrValue all read the definition, so one must be set before any of them is
 * called. The detailed model is held for use in code and left out of JSON.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * In-memory object that allows setting the actionControls for each Model.
 * 
 */
@JsonSerialize
@JsonIgnoreProperties("detailedModel")
public class Model implements Serializable {
    private static final long serialVersionUID = -5022601651131364227L;

    /**
     * getAttrValue matches these constant names against custom attribute names, ignoring case.
     */
    public static enum ModelAttribute {
        version, modelCategory, sourceType,
        modelExecutionType, businessModelId, businessUnit, codeLocation,
        modelDependencies, loadHistoryFlag
    }

    private ModelDefinition modelDefinition;
    private AbstractModel detailedModel;

    private ModelCode code;
    /**
     * Null until set. EActionControl.isAllowed reports false for any control that is missing from
     * the map.
     */
    private Map<EActionControl, Boolean> actionControls;
    /**
     * Starts as a new ModelRun rather than null.
     */
    private ModelRun modelRun = new ModelRun();

    @JsonIgnore
    public int getId() {
        return modelDefinition.getId();
    }

    public ModelDefinition getModelRep() {
        return modelDefinition;
    }

    public void setModelRep(ModelDefinition modelRep) {
        this.modelDefinition = modelRep;
    }

    /**
     * Sets a model of the model inventory as the definition: its key, name, model id, description,
     * form, interval, creator, custom attributes and output variables, with the version and the
     * execution type that its custom attributes give.
     */
    public void setModelRep(StressModelRep modelRep) {
        ModelDefinition mdef = new ModelDefinition();
        mdef.setId(modelRep.getId());
        mdef.setName(modelRep.getName());
        mdef.setModelId(modelRep.getModelId());
        mdef.setDescription(modelRep.getDescription());
        mdef.setFormType(modelRep.getFormType());
        mdef.setDateInterval(modelRep.getInterval());
        mdef.setCreatedByUser(modelRep.getCreatedBy());
        mdef.setCreatedTime(modelRep.getCreatedTime());
        mdef.setCustomAttributes(modelRep.getCustomAttributes());
        if (modelRep.getOutputVars() != null) {
            mdef.setOutputVars(Arrays.asList(modelRep.getOutputVars()));
        }
        // The definition must be stored before the attribute reads below, because getAttrValue
        // looks up custom attributes on the stored definition.
        this.modelDefinition = mdef;
        String version = getAttrValue(ModelAttribute.version);
        // A missing attribute yields "", which is stored as a null version.
        mdef.setVersion(version.length() == 0 ? null : version);
        String execType = getAttrValue(ModelAttribute.modelExecutionType);
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for a name that is
        // not an ExecutionType constant, even though the attribute itself was found ignoring case.
        mdef.setExecutionType(execType.length() == 0 ? null : ExecutionType.valueOf(execType));
    }

    public ModelRun getModelRun() {
        return modelRun;
    }

    public void setModelRun(ModelRun run) {
        this.modelRun = run;
    }

    /**
     * Retrieve the value of a custom attribute for the Model.
     *
     * @param modelAttr Name of the custom attribute
     * @return Value for the custom attribute
     */
    @JsonIgnore
    public String getAttrValue(ModelAttribute modelAttr) {
        // Returns the value of the first attribute whose name matches. A missing attribute list,
        // or no match, gives "" rather than null.
        if (modelDefinition.getCustomAttributes() != null) {
            for (CustomAttributeRep attr : modelDefinition.getCustomAttributes()) {
                if (attr.getName().equalsIgnoreCase(modelAttr.toString())) {
                    return attr.getValue();
                }
            }
        }
        return "";
    }

    @JsonIgnore
    public ExecutionType getExecutionType() {
        return modelDefinition.getExecutionType();
    }

    public ModelCode getModelCode() {
        return code;
    }

    public void setModelCode(ModelCode code) {
        this.code = code;
    }

    @JsonIgnore
    public String getInterval() {
        return modelDefinition.getDateInterval();
    }

    public Map<EActionControl, Boolean> getActionControls() {
        return actionControls;
    }

    public void setActionControls(Map<EActionControl, Boolean> actionControls) {
        this.actionControls = actionControls;
    }

    public AbstractModel getDetailedModel() {
        return detailedModel;
    }

    public void setDetailedModel(AbstractModel detailedModel) {
        this.detailedModel = detailedModel;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
