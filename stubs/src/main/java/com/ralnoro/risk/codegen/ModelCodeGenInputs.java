/* Stand-in for the model code generation library's inputs: the model and whether the code is
   wrapped in a method. */
package com.ralnoro.risk.codegen;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;

public class ModelCodeGenInputs
{
	private AbstractModel model;
	private boolean genWithinMethod;

	public AbstractModel getModel()
	{
		return model;
	}

	public void setModel(AbstractModel model)
	{
		this.model = model;
	}

	public boolean isGenWithinMethod()
	{
		return genWithinMethod;
	}

	public void setGenWithinMethod(boolean genWithinMethod)
	{
		this.genWithinMethod = genWithinMethod;
	}
}
