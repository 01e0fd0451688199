package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.StressBatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Scenario;

import java.util.List;

import org.springframework.security.core.Authentication;

/**
 * Service for the stress models of a project: listing inventory models, reading model code and
 * logs, running, loading and deleting models.
 */
public interface IModelService {

	/**
	 * Get Models from Inventory
	 * 
	 * @return collection of StressModelRep objects from the model inventory
	 */
    List<StressModelRep> listInventoryModels() throws Exception;
    
    /**
     * Gets the list of models within the project with the given id.
     * 
     * @return
     */
    List<Model> listModels(int projectId) throws Exception;

    /**
     * Get a model within the project
     * @param projectId
     * @param modelId
     * @return
     */
    Model getModel(int projectId, int modelId) throws Exception;

    /**
     * Get the code of a model
     * @param modelId
     * @return
     */
	ModelCodeRep getModelCode(int modelId) throws Exception;
   
	/**
     * Runs the specified models within the project with the given data sources
     * 
     * @param projectId
     * @param modelIds
     * @param entities
     * @param scenarios
     */
    void runModels(int projectId, List<Integer> modelIds, List<Entity> entities, List<Scenario> scenarios) throws Exception;
    
    /**
     * Runs the specified models within the project with the given data sources
     * 
     * @param projectId
     * @param modelIds
     * @param entities
     * @param scenarios
     */
    void runModels(int projectId, List<Integer> modelIds, List<Entity> entities, List<Scenario> scenarios, int batchId, RiskSession session, Authentication authentication, String stressLoc);


    
    /**
     * Returns the log text for one model run within a project.
     */
    String getModelLog(final int projectId, final int modelId);

	/**
	 * Lists the locations that loadModels accepts as its importLocation argument.
	 */
	List<String> getImportLocations() throws Exception;

	/**
	 * Loads models from one location returned by getImportLocations and reports the batch result.
	 */
	StressBatchLoadResultRep loadModels(String importLocation) throws Exception;

	/**
	 * Deletes the models with the given IDs.
	 */
	void deleteModels(List<Integer> modelIds) throws Exception;
}
