/* Stand-in for the model code generation library's outputs: the generated code and the root
   variables it reads. */
package com.ralnoro.risk.codegen;

import com.ralnoro.risk.codegen.beans.variables.AbstractVar;

import java.util.List;

public class ModelCodeGenOutputs
{
	private final String code;
	private final List<AbstractVar> rootVars;

	public ModelCodeGenOutputs(String code, List<AbstractVar> rootVars)
	{
		this.code = code;
		this.rootVars = rootVars;
	}

	public String getCode()
	{
		return code;
	}

	public List<AbstractVar> getRootVars()
	{
		return rootVars;
	}
}
