package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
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

    private ModelDefinition modelDefinition;
    private AbstractModel detailedModel;

    private ModelCode code;
    private Map<EActionControl, Boolean> actionControls;

    /**
     * Hidden from JSON, and throws if no model definition is set, since it reads straight from it.
     */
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

    public ModelCode getModelCode() {
        return code;
    }

    public void setModelCode(ModelCode code) {
        this.code = code;
    }

    /**
     * Also needs a model definition to be set; it reads the interval from that definition.
     */
    @JsonIgnore
    public String getInterval() {
        return modelDefinition.getDateInterval();
    }

    /**
     * May be null until set; pass it to EActionControl.isAllowed, which treats missing entries as
     * not allowed.
     */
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
