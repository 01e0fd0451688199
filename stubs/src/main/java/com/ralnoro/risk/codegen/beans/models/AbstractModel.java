/* Stand-in for the model code generation library's model bean. The library has one bean per model
   form; here one class holds what the callers read: identity, form, execution type, code location,
   interval of its dates, constant term and input variables. */
package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AbstractModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer dbKey;
	private String modelId;
	private String name;
	private String modelVersion;
	private ModelFormType modelForm;
	private ExecutionType executionType;
	private String codeLocation;
	private String interval;
	private BigDecimal constValue;
	private List<AbstractVar> inputVars = new ArrayList<AbstractVar>();

	public Integer getDBKey()
	{
		return dbKey;
	}

	public void setDBKey(Integer dbKey)
	{
		this.dbKey = dbKey;
	}

	public String getModelId()
	{
		return modelId;
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getModelVersion()
	{
		return modelVersion;
	}

	public void setModelVersion(String modelVersion)
	{
		this.modelVersion = modelVersion;
	}

	public ModelFormType getModelForm()
	{
		return modelForm;
	}

	public void setModelForm(ModelFormType modelForm)
	{
		this.modelForm = modelForm;
	}

	public ExecutionType getExecutionType()
	{
		return executionType;
	}

	public void setExecutionType(ExecutionType executionType)
	{
		this.executionType = executionType;
	}

	public String getCodeLocation()
	{
		return codeLocation;
	}

	public void setCodeLocation(String codeLocation)
	{
		this.codeLocation = codeLocation;
	}

	public String getInterval()
	{
		return interval;
	}

	public void setInterval(String interval)
	{
		this.interval = interval;
	}

	public BigDecimal getConstValue()
	{
		return constValue;
	}

	public void setConstValue(BigDecimal constValue)
	{
		this.constValue = constValue;
	}

	public List<AbstractVar> getInputVars()
	{
		return inputVars;
	}

	public void setInputVars(List<AbstractVar> inputVars)
	{
		this.inputVars = inputVars;
	}
}
