/* Stand-in for the model import library: reads the model definition of one model folder, the file
   model.json, whose fields are those of the model bean: modelId, name, modelVersion, modelForm,
   executionType, interval, codeLocation (a script, relative to the folder), constValue and inputVars
   (name, calcType, coefficient and the line item keys liKeys of each variable). */
package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;

import java.io.File;
import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class Importer
{
	public static final String MODEL_FILE = "model.json";

	public static ImporterOutput importModelIntoMemory(ImporterInput in) throws ImportException
	{
		File dir = new File(in.serverTierDir);
		File file = new File(dir, MODEL_FILE);
		if (!file.isFile())
		{
			throw new ImportException("The model folder " + in.serverTierDir + " has no model definition " + MODEL_FILE);
		}
		AbstractModel model;
		try
		{
			model = new ObjectMapper().readValue(file, AbstractModel.class);
		}
		catch (IOException e)
		{
			throw new ImportException("The model definition " + file + " cannot be read: " + e.getMessage(), e);
		}
		if (model.getModelId() == null || model.getName() == null || model.getModelForm() == null)
		{
			throw new ImportException("The model definition " + file + " lacks the model id, name or form");
		}
		if (model.getInterval() == null ? in.requireInterval
				: in.validIntervalTypes != null && !in.validIntervalTypes.contains(model.getInterval().toUpperCase()))
		{
			throw new ImportException("The model " + model.getModelId() + " has the interval " + model.getInterval()
					+ "; the interval must be one of " + in.validIntervalTypes);
		}
		if (model.getCodeLocation() != null && !new File(model.getCodeLocation()).isAbsolute())
		{
			model.setCodeLocation(new File(dir, model.getCodeLocation()).getPath());
		}
		ImporterOutput out = new ImporterOutput();
		out.model = model;
		out.vars.addAll(model.getInputVars());
		return out;
	}
}
