package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.modelimport.ImporterOutput;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;

import java.util.List;
import java.util.Map;

/**
 * Keeps the models imported from model folders on the server: lists and reads them with their
 * code, imports them from the import locations and deletes them. Only the models the user's
 * workgroups can see are listed, read or deleted.
 */
public interface IModelMgmtService {

	/**
	 * @return the visible models, by name and version
	 */
	public List<ModelDefinition> listMdefs() throws Exception;

	/**
	 * @param modelKeys the keys of the models; null or empty for all visible models
	 * @return the visible models of the keys, by name and version
	 * @throws com.ralnoro.stress.exception.StressObjectNotFoundException when a key is not of a
	 *             visible model
	 */
	public List<ModelDefinition> listMdefs(List<Integer> modelKeys) throws Exception;

	/**
	 * @throws com.ralnoro.stress.exception.StressObjectNotFoundException when the key is not of a
	 *             visible model
	 */
	public ModelDefinition getMdef(int modelKey) throws Exception;

	/**
	 * @return the model with its detailed model, its code, its input and output variables and its
	 *         workgroup
	 */
	public Model getModel(int modelKey) throws Exception;

	/**
	 * @return the code that runs the model
	 */
	public ModelCode getModelCode(int modelKey) throws Exception;

	/**
	 * @return the sorted names of the folders in the public model loading folder
	 */
	public List<String> getImportLocations() throws Exception;

	/**
	 * @return the model folders of the public loading folder and of the user's workgroups, such as
	 *         "public/Mortgage"
	 */
	public List<ServerDir> listImportLocations() throws Exception;

	/**
	 * Imports every model folder of an import location; a folder that fails is reported and the
	 * others are still imported.
	 *
	 * @param importLocation a location of getImportLocations or listImportLocations
	 * @param scriptRelativeDir the folder of the scripts relative to a model folder, or null
	 */
	public BatchLoadResult importModels(String importLocation, String scriptRelativeDir) throws Exception;

	/**
	 * Imports the model of one model folder, replacing the model of the same name and version.
	 *
	 * @param workgroupName the workgroup of the model, or null for a public model
	 */
	public AbstractModel importModel(String serverPath, String scriptRelativeDir, String workgroupName) throws Exception;

	/**
	 * Checks that an imported model has a form and variables the workbench can run and that its
	 * line items exist.
	 *
	 * @return the line item keys of each variable
	 */
	public Map<AbstractVar, List<String>> validateModelIsUsableByStress(ImporterOutput importOutput) throws Exception;

	/**
	 * Deletes the visible models of the keys; the others are skipped.
	 */
	public void deleteModels(List<Integer> modelKeys) throws Exception;
}
