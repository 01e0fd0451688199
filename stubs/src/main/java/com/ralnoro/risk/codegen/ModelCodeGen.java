/* Stand-in for the model code generation library: writes statements that compute Value from
   the model's constant, the coefficients of its input variables and its model form. */
package com.ralnoro.risk.codegen;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ModelCodeGen
{
	public ModelCodeGenOutputs genModelCode(ModelCodeGenInputs inputs)
	{
		AbstractModel model = inputs.getModel();
		List<AbstractVar> rootVars = new ArrayList<AbstractVar>(model.getInputVars());

		// linear predictor: constant + coefficient * variable for each input
		StringBuilder xb = new StringBuilder();
		xb.append(model.getConstValue() != null ? model.getConstValue().toPlainString() : "0");
		for (AbstractVar var : rootVars)
		{
			BigDecimal coef = var.getCoefficient() != null ? var.getCoefficient() : BigDecimal.ONE;
			xb.append(" + (").append(coef.toPlainString()).append(") * ").append(var.getName());
		}

		ModelFormType form = model.getModelForm() != null ? model.getModelForm() : ModelFormType.linear;
		String value;
		switch (form)
		{
		case constant:
			value = model.getConstValue() != null ? model.getConstValue().toPlainString() : "0";
			break;
		case logit:
		case fractionalLogit:
			value = "1 / (1 + exp(-(" + xb + ")))";
			break;
		case cloglog:
			value = "1 - exp(-exp(" + xb + "))";
			break;
		case proportionalHazard:
			value = "exp(" + xb + ")";
			break;
		default:
			value = xb.toString();
		}

		StringBuilder code = new StringBuilder();
		String indent = inputs.isGenWithinMethod() ? "   " : "";
		if (inputs.isGenWithinMethod())
			code.append("method run();\n");
		code.append(indent).append("/* model ").append(model.getName()).append(" (").append(form).append(") */\n");
		code.append(indent).append("Value = ").append(value).append(";\n");
		if (inputs.isGenWithinMethod())
			code.append("end;\n");

		return new ModelCodeGenOutputs(code.toString(), rootVars);
	}
}
