/*
 * Spring MVC controller under /mockModels that serves model-inventory data read directly from
 * database tables through a JdbcTemplate built on JdbcUtil's data source. The list and detail
 * calls map mim_model rows with StressModelRepMapper and attach model_custom_attribute rows via
 * CustomAttributeMapper, which keeps each row's model_sk so attributes can be regrouped per model.
 * getModel and getCode also read input variables from model_x_variable joined with
 * variable_definition, and read code from model_detail. getModel writes that code to a temp file
 * when the model has no codeLocation attribute. Import locations and load results are fixed
 * values, and delete removes mim_model rows one id at a time.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.LoadStatusRep;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.StressBatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.StressModelRep;
import com.ralnoro.risk.modinv.rest.reps.VariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/mockModels")
public class MockModelInventoryController extends BaseController {

    /**
     * Media types advertised by the model list collection: the project media type and plain JSON.
     */
    private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.stress.rest.project+json", MediaType.APPLICATION_JSON_VALUE });

    /**
     * Created once in the constructor and shared by every handler.
     */
    private JdbcTemplate jdbcTemplate;

    @Autowired
    public MockModelInventoryController(JdbcUtil jdbcUtil) {
        jdbcTemplate = new JdbcTemplate(jdbcUtil.getDataSource());
    }

    /**
     * Get the basic list of models.
     * @return a list of models
     * @throws Exception
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE,
            "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<StressModelRep>> listInventoryModels() throws Exception {
        // Reads every model row with no paging; the mapper fills only the scalar columns, so
        // attributes are attached in a second step.
        List<StressModelRep> modelReps = jdbcTemplate.query("select * from mim_model", new StressModelRepMapper());
        // Indexing by model_sk lets each attribute row find its model in one pass over the
        // attribute list.
        Map<Integer, StressModelRep> modelMap = new HashMap<Integer, StressModelRep>();
        for (StressModelRep model : modelReps) {
            modelMap.put(model.getId(), model);
        }
        // All attributes come from one IN-list query built from the model ids; with no models there
        // are none to read.
        List<CustomAttribute> attrs = modelReps.isEmpty() ? new ArrayList<CustomAttribute>()
                : jdbcTemplate.query("select * from model_custom_attribute where model_sk in "
                + JdbcUtil.toList(modelReps, "Id", JdbcUtil.VM.Parens), new CustomAttributeMapper());
        // Every attribute row comes from the IN list built from these same model ids, so each
        // lookup finds a model; attributes keep the row order returned by the query.
        for (CustomAttribute attr : attrs) {
            StressModelRep model = modelMap.get(attr.id);
            List<CustomAttributeRep> modelAttrs = model.getCustomAttributes();
            // The attribute list starts null and is created on first use, so models without
            // attributes keep a null list.
            if (modelAttrs == null) {
                modelAttrs = new ArrayList<CustomAttributeRep>();
                model.setCustomAttributes(modelAttrs);
            }
            modelAttrs.add(attr.caRep);
        }
        // Passes start 0, limit 10 and the full size as the count, while the list itself holds
        // every model that was read.
        ResourceCollection<StressModelRep> mc = new ResourceCollection<StressModelRep>(modelReps, 0, 10, modelReps
                .size(), null, PROJECTS_MEDIA_TYPES, "models");
        return new ResponseEntity<ResourceCollection<StressModelRep>>(mc, HttpStatus.OK);
    }

    /**
     * Get the details about the model. Includes input variables.
     * @param id The id of the model
     * @return The model details
     * @throws Exception
     */
    @RequestMapping(value = "/{id}", method = { RequestMethod.GET,
            RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ModelRep> getModel(@PathVariable("id") int id) throws Exception {
        // queryForObject expects exactly one row; an unknown id makes Spring throw
        // EmptyResultDataAccessException.
        StressModelRep model = (StressModelRep) jdbcTemplate.queryForObject("select * from mim_model where model_sk = ?",
                new Object[] { id }, new StressModelRepMapper());
        // The int id is appended into the SQL, and input_var_flg=true keeps only the model's input
        // variables.
        List<VariableRep> inputRootVars = jdbcTemplate.query(new StringBuilder()
                .append("select v.variable_nm, v.variable_desc  from  model_x_variable mv, variable_definition v \n")
                .append("where mv.model_sk  = ").append(id).append(" and \n")
                .append("      mv.variable_definition_sk=v.variable_definition_sk and")
                .append("      mv.input_var_flg=").append("true").append(" \n").toString(), new VariableRepMapper());
        model.setVariables(inputRootVars);
        // Same per-model grouping as the list call, but restricted to this one model's attribute
        // rows.
        List<CustomAttribute> attrs = jdbcTemplate.query("select * from model_custom_attribute where model_sk = " + id,
                new CustomAttributeMapper());
        for (CustomAttribute attr : attrs) {
            List<CustomAttributeRep> modelAttrs = model.getCustomAttributes();
            if (modelAttrs == null) {
                modelAttrs = new ArrayList<CustomAttributeRep>();
                model.setCustomAttributes(modelAttrs);
            }
            modelAttrs.add(attr.caRep);
        }
        // if the code doesn't have a location, write it out to a temp file and
        // use that file as its location
        boolean loadCodeFromModelDetails = true;
        // Looks for an attribute named codeLocation; once one is found, the stored code is not
        // read.
        if (model.getCustomAttributes() != null) {
            for (CustomAttributeRep attr : model.getCustomAttributes()) {
                if (attr.getName().equals(Model.ModelAttribute.codeLocation.toString())) {
                    loadCodeFromModelDetails = false;
                    break;
                }
            }
        }
        if (loadCodeFromModelDetails) {
            // Reads the code for this model from model_detail; it must match one row, like the
            // model query above.
            String code = (String) jdbcTemplate.queryForObject("select model_code from model_detail where model_fk = "
                    + id, String.class);
            // A file named tempfile...sas is created in the default temp directory, and its
            // absolute path becomes the codeLocation value.
            File temp = File.createTempFile("tempfile", ".sas");
            BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
            bw.write(code);
            bw.close();
            List<CustomAttributeRep> modelAttrs = model.getCustomAttributes();
            if (modelAttrs == null) {
                modelAttrs = new ArrayList<CustomAttributeRep>();
                model.setCustomAttributes(modelAttrs);
            }
            CustomAttributeRep attr = new CustomAttributeRep();
            attr.setName(Model.ModelAttribute.codeLocation.name());
            attr.setValue(temp.getAbsolutePath());
            // Inserted at index 0, so the generated codeLocation is always the first attribute in
            // the response.
            modelAttrs.add(0, attr);
        }
        return new ResponseEntity<ModelRep>(model, HttpStatus.OK);
    }

    /**
     * Copies mim_model columns into a StressModelRep; model_form_cd must hold the exact name of a
     * ModelFormType constant, or valueOf throws.
     */
    private static class StressModelRepMapper implements RowMapper<StressModelRep> {
        @Override
        public StressModelRep mapRow(ResultSet rs, int rowNum) throws SQLException {
            StressModelRep mr = new StressModelRep();
            mr.setId(rs.getInt("model_sk"));
            mr.setModelId(rs.getString("model_id"));
            mr.setName(rs.getString("model_nm"));
            mr.setDescription(rs.getString("model_desc"));
            mr.setDeveloper(rs.getString("developer"));
            mr.setFormType(ModelFormType.valueOf(rs.getString("model_form_cd")));
            mr.setInterval(rs.getString("date_interval"));
            mr.setFromState(rs.getString("from_state"));
            mr.setToState(rs.getString("to_state"));
            mr.setCreatedBy(rs.getString("created_user_id"));
            mr.setCreatedTime(rs.getTimestamp("created_dttm"));
            return mr;
        }

    }

    /**
     * Pairs an attribute's name and value with the model_sk it belongs to, which lets the list
     * call put each attribute on the right model.
     */
    private static class CustomAttribute {
        public CustomAttributeRep caRep;
        public int id;
    }

    /**
     * Builds one CustomAttribute per model_custom_attribute row, keeping attribute_nm,
     * attribute_val and model_sk.
     */
    private static class CustomAttributeMapper implements RowMapper<CustomAttribute> {
        @Override
        public CustomAttribute mapRow(ResultSet rs, int rowNum) throws SQLException {
            CustomAttributeRep pm = new CustomAttributeRep();
            pm.setName(rs.getString("attribute_nm"));
            pm.setValue(rs.getString("attribute_val"));
            CustomAttribute ca = new CustomAttribute();
            ca.caRep = pm;
            ca.id = rs.getInt("model_sk");
            return ca;
        }
    }

    /**
     * Maps the two selected columns, variable_nm and variable_desc, into a VariableRep.
     */
    private static class VariableRepMapper implements RowMapper<VariableRep> {
        @Override
        public VariableRep mapRow(ResultSet rs, int rowNum) throws SQLException {
            VariableRep v = new VariableRep();
            v.setName(rs.getString("variable_nm"));
            v.setDescription(rs.getString("variable_desc"));
            return v;
        }
    }

    /**
     * Get the code for the model. Also includes the input variables.
     * @param id The id of the model
     * @return the code and a list of root var names.
     * @throws Exception
     */
    @RequestMapping(value = "/{id}/code", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ModelCodeRep> getCode(@PathVariable("id") int id) throws Exception {
        // Same code query as getModel; no row for the id makes queryForObject throw.
        String code = (String) jdbcTemplate.queryForObject("select model_code from model_detail where model_fk = " + id, String.class);
        ModelCodeRep modelCode = new ModelCodeRep();
        modelCode.setId(id);
        modelCode.setCode(code);
        List<VariableRep> inputRootVars = jdbcTemplate.query(new StringBuilder()
        .append("select v.variable_nm, v.variable_desc  from  model_x_variable mv, variable_definition v \n")
        .append("where mv.model_sk  = ").append(id).append(" and \n")
        .append("      mv.variable_definition_sk=v.variable_definition_sk and")
        .append("      mv.input_var_flg=").append("true").append(" \n").toString(), new VariableRepMapper());
        // Only the variable names are copied into rootVarNames; their descriptions are dropped.
        for (VariableRep rootVar : inputRootVars) {
            modelCode.getRootVarNames().add(rootVar.getName());
        }
        return new ResponseEntity<ModelCodeRep>(modelCode, HttpStatus.OK);
    }
    
    /**
     * Get the import locations for the model code. Returns a fixed list of names.
     * @return list of locations
     * @throws Exception
     */
    @RequestMapping(value = "/imports", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<String>> getImportLocations() throws Exception {
        // Returns eight fixed names with no database access.
        List<String> importLocations = new ArrayList<String>();
        importLocations.add("one");
        importLocations.add("two");
        importLocations.add("three");
        importLocations.add("four");
        importLocations.add("five");
        importLocations.add("six");
        importLocations.add("seven");
        importLocations.add("eight");
        // The collection is built with start 0, a null limit and the list size as count, and it
        // reuses ModelController's media types.
        ResourceCollection<String> locations = new ResourceCollection<String>(importLocations, 0, null, importLocations.size(), null, ModelController.MODELS_MEDIA_TYPES, "importLocations");
        return new ResponseEntity<ResourceCollection<String>>(locations, HttpStatus.OK);
    }

    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<StressBatchLoadResultRep> loadModels(
            @RequestParam(value = "baseDir", required = true) String modelInputRootDir)
            throws Exception {

        StressBatchLoadResultRep resp = new StressBatchLoadResultRep();
        List<LoadStatusRep> failedLoadStatuses = new ArrayList<LoadStatusRep>();
        failedLoadStatuses.add(new LoadStatusRep());
        failedLoadStatuses.add(new LoadStatusRep());
        failedLoadStatuses.add(new LoadStatusRep());
        failedLoadStatuses.add(new LoadStatusRep());
        resp.setFailedLoadStatuses(failedLoadStatuses);
        // build the response
        return new ResponseEntity<StressBatchLoadResultRep>(resp, resp.getHeaders(), HttpStatus.OK);
    }

    /**
     * Delete the models, with their attributes, variables and code.
     * @param ids The ids of the models, separated by commas
     */
    @RequestMapping(value = "/{ids}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModels(@PathVariable("ids") List<Integer> ids) throws Exception {
        // The path segment is a comma-separated list, e.g. "/3,5" gives ids 3 and 5. Each id gets
        // its own delete statement, and an id with no row deletes nothing without raising an
        // error.
        for (int id : ids) {
            jdbcTemplate.update("delete from mim_model where model_sk = ?", id);
        }
    }


}
