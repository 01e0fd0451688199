/* Stand-in for the model import library's outputs: the imported model and all its variables. */
package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;

import java.util.ArrayList;
import java.util.List;

public class ImporterOutput
{
	public AbstractModel model;
	public List<AbstractVar> vars = new ArrayList<AbstractVar>();
}
