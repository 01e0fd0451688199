/*
 * Spring MVC controller for stress models. It lists inventory and project models, runs chosen
 * models, returns a model's run log, definition and code, lists import locations, batch-loads
 * models from a directory, and deletes models. Every handler delegates to IModelService. Before a
 * run, IScenarioService and IConfigService turn entity and scenario keys into objects. A load
 * request is first checked against the service's import locations, so only directories inside one
 * of them reach the loader. Each list is wrapped in a ResourceCollection whose start is 0 and
 * whose count is the list size, so one page holds every item.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.StressBatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IModelService;
import com.ralnoro.stress.rest.services.IScenarioService;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/models")
public class ModelController extends BaseController {
    private static final Log log = LogFactory.getLog(ModelController.class);

    /**
     * Accept string built from the two media types by ResourceCollection.accepts; it describes the
     * importLocations collection below.
     */
    public static final String MODELS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modinv.rest.model+json", "application/json");

    private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.stress.rest.project+json", "application/json");


    /**
     * These three services are set only by the autowired constructor; the no-argument constructor
     * leaves all of them null.
     */
    private IModelService modelService;
    private IScenarioService scenarioService;
    private IConfigService configService;

    public ModelController() {}

    @Autowired
    public ModelController(IModelService modelService, IScenarioService scenarioService, IConfigService configService) {
        this.modelService = modelService;
        this.scenarioService = scenarioService;
        this.configService = configService;
    }

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD},
        produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<StressModelRep>> listInventoryModels() throws Exception {
        log.info("ModelController.getModels()");

        List<StressModelRep> models = modelService.listInventoryModels();
        // The collection is built as start 0, count models.size() and name "models"; with 5
        // inventory models the client sees items 0 to 4 and a count of 5.
        ResourceCollection<StressModelRep> mc = new ResourceCollection<>(models, 0, null, models.size(), null, PROJECTS_MEDIA_TYPES, "models");

        return new ResponseEntity<>(mc, HttpStatus.OK);
    }

    @RequestMapping(value="/{projectKey}", method = {RequestMethod.GET, RequestMethod.HEAD},
        produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<Model>> listModels(@PathVariable("projectKey") int projectKey) throws Exception {
        log.info("ModelController.getModels()");

        // projectKey is bound from the path as an int, so a non-numeric segment fails conversion
        // before this line runs.
        List<Model> models = modelService.listModels(projectKey);
        ResourceCollection<Model> mc = new ResourceCollection<>(models, 0, null, models.size(), null, PROJECTS_MEDIA_TYPES, "models");

        return new ResponseEntity<>(mc, HttpStatus.OK);
    }

    /**
     * Runs the selected models for the selected entities and scenarios.
     *
     * @param keys  modelKeys,entityKeys,scenarioKeys
     */
    @RequestMapping(value="/{projectKey}/runSelected", method = RequestMethod.POST, produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.ACCEPTED)
    @ResponseBody
    public ResponseEntity<ResourceCollection<Model>> runModels(@PathVariable("projectKey") int projectKey, @RequestBody List<List<Integer>> keys) throws Exception {
        // The body must be a list of at least three lists, in the order models, entities,
        // scenarios. For example [[1,2],[10],[3,4]] runs models 1 and 2 for entity 10 under
        // scenarios 3 and 4. A body with fewer than three lists makes List.get throw
        // IndexOutOfBoundsException, which propagates out of the handler.
        List<Integer> modelKeys = keys.get(0);
        List<Integer> entityKeys = keys.get(1);
        List<Integer> scenarioKeys = keys.get(2);

        log.info("runModels projectKey=" + projectKey +
            "\n   modelKeys = " + modelKeys +
            "\n   entityKeys = " + entityKeys +
            "\n   scenarioKeys = " + scenarioKeys);

        // Entity and scenario keys become objects before the run, because runModels takes those
        // objects and only takes model keys as plain keys.
        modelService.runModels(projectKey, modelKeys, configService.getEntities(entityKeys), scenarioService.getScenarios(scenarioKeys));

        // The project's models are listed again after the run call, so the response shows their
        // state once runModels has returned.
        List<Model> models = modelService.listModels(projectKey);
        ResourceCollection<Model> mc = new ResourceCollection<>(models, 0, null, models.size(), null, PROJECTS_MEDIA_TYPES, "models");

        return new ResponseEntity<>(mc, HttpStatus.OK);
    }

    /**
     * Get the log from the last execution of the selected model in the selected project.
     * @param projectKey    Key of project associated with model.
     * @param modelKey  Key of the model
     * @return the log
     */
    @RequestMapping(value="/{projectKey}/model/{modelKey}/log", method = RequestMethod.GET, produces = {"text/plain;charset=UTF-8", "application/json;charset=UTF-8"} )
    @ResponseBody
    public ResponseEntity<String> getModelRunLog(@PathVariable("projectKey") int projectKey, @PathVariable("modelKey") int modelKey) throws Exception {
        log.info("getModelLog modelKey = " + modelKey);

        // This local variable shadows the static logger for the rest of the method; it holds the
        // log text from the service.
        String log = modelService.getModelLog(projectKey, modelKey);

        return new ResponseEntity<>(log, HttpStatus.OK);
    }

    /**
     * Get the specified project model
     * @param projectKey    Key of project associated with model.
     * @param modelKey  Key of the model
     * @return the model
     */
    @RequestMapping(value="/{projectKey}/model/{modelKey}", method = RequestMethod.GET, produces = "application/json" )
    @ResponseBody
    public ResponseEntity<Model> getModel(@PathVariable("projectKey") int projectKey, @PathVariable("modelKey") int modelKey) throws Exception {
        log.info("getModel projectKey = " + projectKey + ", modelKey = " + modelKey);

        Model model = modelService.getModel(projectKey, modelKey);

        return new ResponseEntity<>(model, HttpStatus.OK);
    }

    /**
     * Get the code for the specified model in the inventory.
     * @param modelKey  Key of the model
     * @return the model code
     */
    @RequestMapping(value="/{modelKey}/code", method = RequestMethod.GET, produces = "application/json" )
    @ResponseBody
    public ResponseEntity<ModelCodeRep> getModelCode(@PathVariable("modelKey") int modelKey) throws Exception {
        log.info("getModel modelKey = " + modelKey);

        // Unlike the handlers above, this path has no project key, so the code is looked up by
        // model key alone.
        ModelCodeRep code = modelService.getModelCode(modelKey);

        return new ResponseEntity<>(code, HttpStatus.OK);
    }

    @RequestMapping(value="/imports", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json", "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<String>> getImportLocations() throws Exception {
        log.info("getImportLocations");

        List<String> importLocations = modelService.getImportLocations();
        ResourceCollection<String> locations = new ResourceCollection<>(importLocations, 0, null, importLocations.size(), null, MODELS_MEDIA_TYPES, "importLocations");

        return new ResponseEntity<>(locations, HttpStatus.OK);
    }
    /**
     * Import all models that are stored in sub-directories of the specified baseDir.
     * @param modelInputRootDir    Base directory to set of models.
     * @return the load result
     */
    @RequestMapping(value="/load", method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<StressBatchLoadResultRep> loadModels(@RequestParam(value = "baseDir", required = true) String modelInputRootDir) throws Exception {
        log.info("loadModels baseDir=" + modelInputRootDir);

        // The directory is checked before the service sees it; a path outside every import
        // location gets a 400 with no body.
        if (!isWithinImportLocations(modelInputRootDir)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        StressBatchLoadResultRep resp = modelService.loadModels(modelInputRootDir);

        // Headers carried by the load result are copied onto the HTTP response through a raw cast
        // to MultiValueMap.
        return new ResponseEntity<>(resp, (MultiValueMap) resp.getHeaders(), HttpStatus.OK);
    }

    /**
     * Returns true only when dir, made absolute and normalized, lies at or below one of the
     * service's import locations; every other case returns false.
     */
    private boolean isWithinImportLocations(String dir) throws Exception {
        Path target;
        try {
            // normalize() removes "." and ".." segments, so "/imports/a/../../etc" becomes "/etc"
            // and is tested as that. A relative dir is resolved against the process's working
            // directory. A string that cannot form a path is rejected here.
            target = Paths.get(dir).toAbsolutePath().normalize();
        } catch (InvalidPathException e) {
            return false;
        }
        // The locations are fetched afresh on each call. A null list, like an empty one, lets no
        // directory through.
        List<String> importLocations = modelService.getImportLocations();
        if (importLocations == null) {
            return false;
        }
        for (String location : importLocations) {
            // Null entries are skipped, so one bad entry does not reject the whole request.
            if (location == null) {
                continue;
            }
            try {
                Path base = Paths.get(location).toAbsolutePath().normalize();
                // Path.startsWith compares whole name elements, not characters, so
                // "/data/imports2" does not match base "/data/imports", while "/data/imports"
                // itself and "/data/imports/x" both match.
                if (target.startsWith(base)) {
                    return true;
                }
            } catch (InvalidPathException e) {
                // skip locations that are not valid paths
            }
        }
        // Reached when no valid location contains the target.
        return false;
    }

    /**
     * Delete the specified models
     * @param modelIds list of model ids.
     *
     */
    @RequestMapping(method = RequestMethod.DELETE, produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteModel(@RequestBody List<Integer> modelIds) throws Exception {
        logger.info("deleteModel modelIds=" + modelIds);

        // All the ids go to the service in one call; the handler returns no body, and
        // @ResponseStatus sets the reply to 204.
        modelService.deleteModels(modelIds);
    }
}
