/*
 * Stores and validates data load maps, each a named list of variables that tie a source column to
 * a data type and, for classification or measure variables, to a dimension or measure member.
 * Create and update check admin capability and case-insensitive name uniqueness. They then parse a
 * variable file through FileLoader, collecting every row error before throwing one validation
 * exception, so nothing is written when any row fails. Accepted variables are batch-inserted with
 * their list position as order number. Reads attach variables to their maps in a second query that
 * masks measure members the user cannot see.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable.DataType;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class DataLoadMapService extends BaseService implements IDataLoadMapService {

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Set to the instance built by the constructor so static code can reach this service, the same
     * way AccessControlService and HierarchyService are reached below.
     */
    public static DataLoadMapService dataLoadMapService;

    /**
     * Required header names of the variable file; readAndValidateVariables matches them
     * case-insensitively and rejects any other column.
     */
    private static final String COLUMN_SOURCE_VAR_NAME = "source_var_nm";
    private static final String COLUMN_DATA_TYPE = "data_type";
    private static final String COLUMN_TARGET_DIMENSION_NAME = "target_dimension_nm";
    private static final String COLUMN_MAPPING = "mapping";

    @Autowired
    public DataLoadMapService(AtomikosNonXADataSourceBean dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        dataLoadMapService = this;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public DataLoadMap getDataLoadMapByName(String name) {
        // Names match case-insensitively, the same rule create and update use to reject
        // duplicates; if more than one row matched, null is returned just as for no match.
        String sql = "select * from data_load_map where lower(map_nm) = lower(?)";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper(), name);
        addVariables(maps);
        if(maps.size() == 1) {
            return maps.get(0);
        } else {
            return null;
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<DataLoadMap> listDataLoadMaps() {
        String sql = "select * from data_load_map";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper());

        addVariables(maps);
        return maps;
    }

    /**
     * Fills each map's variable list in place with a single query over all given map ids rather
     * than one query per map; a null or empty list returns at once, so no empty id list reaches
     * the where clause.
     */
    private void addVariables(List<DataLoadMap> maps) {

        if(maps == null || maps.size() == 0) {
            return;
        }

        //set up data for variable mapper, which attaches the variables to their maps
        Map<Integer,DataLoadMap> idToMap = new HashMap<>();
        for(DataLoadMap map : maps) {
            idToMap.put(map.getId(), map);
        }
        // The visibility clause sits in the left join condition, not the where clause, so a
        // variable whose measure member the user may not see is still returned, only with a null
        // member_nm that VariableMapper then masks.
        String vis = AccessControlService.accessControlService.getVisibilityWhereClause(null, "det.dimension_member_sk", ObjectType.DimensionMember);
        String sql = "select distinct var.*, det.member_nm " +
                 " from data_load_map_variable var " +
                 " left join dimension_member_detail det on var.measure_dimension_member_sk=det.dimension_member_sk and " + vis +
                 " where " + Utils.toLists("var.data_load_map_sk", idToMap.keySet()) +
                 " order by var.data_load_map_sk, var.order_no";

        // The list this query returns is ignored; VariableMapper does its work by adding each
        // variable to its map as a side effect.
        jdbcTemplate.query(sql, new VariableMapper(idToMap));
    }

    private static class VariableMapper implements RowMapper<DataLoadMapVariable> {

        private Map<Integer,DataLoadMap> idToMap;
        /**
         * Caches dimensions fetched from HierarchyService for the life of one query, so a
         * dimension used by many variables is looked up once.
         */
        private Map<Integer,Dimension> dimIdToDim = new HashMap<>();

        public VariableMapper(Map<Integer, DataLoadMap> idToMap) {
            this.idToMap = idToMap;
        }

        @Override
        public DataLoadMapVariable mapRow(ResultSet rs, int rowNum) throws SQLException {

            DataLoadMapVariable var = new DataLoadMapVariable();

            int id = rs.getInt("data_load_map_sk");
            DataLoadMap map = idToMap.get(id);

            // A row whose map id is not in idToMap is still built but attached to no map.
            if(map != null) {
                map.getVariables().add(var);
            }

            var.setDataLoadMapId(id);
            var.setOrderNum(rs.getInt("order_no"));
            var.setSourceVariableName(rs.getString("variable_nm"));

            DataLoadMapVariable.DataType dataType = DataLoadMapVariable.DataType.valueOf(rs.getString("data_type_val"));
            var.setDataType(dataType);

            // getInt yields 0 for SQL null, so wasNull is checked straight after to tell a missing
            // dimension from an id of 0; the measure member id below uses the same check.
            Integer dimId = rs.getInt("dimension_definition_sk");
            String dimName = null;
            if(rs.wasNull()) {
                dimId = null;
            } else {
                Dimension dim = dimIdToDim.get(dimId);
                if(dim == null) {
                    dim = HierarchyService.hierarchyService.getDimension(dimId.intValue());
                    dimIdToDim.put(dimId, dim);
                }
                dimName = dim.getName();
            }
            var.setDimId(dimId);
            var.setDimName(dimName);

            var.setMapping(rs.getString("mapping_val"));
            Integer measureId = rs.getInt("measure_dimension_member_sk");
            if(rs.wasNull()) {
                measureId = null;
            }
            var.setMeasureMemberId(measureId);
            //measure member not visible to this user
            if(dataType == DataType.Measure) {
                String memberName = rs.getString("member_nm");
                if(memberName == null) {
                    var.setMapping("*");
                    var.setMeasureMemberId(null);
                    map.setUsableForLoadingDataByThisUser(false);
                }
            }
            // Returns null because the variable was already attached to its map above and
            // addVariables discards the query result.
            return null;
        }
    }

    /**
     * Used after writes to re-read the stored map by key together with its variables; returns null
     * when no row has that id.
     */
    private DataLoadMap getDataLoadMap(int id) {
        String sql = "select * from data_load_map where data_load_map_sk=?";
        List<DataLoadMap> maps = jdbcTemplate.query(sql, new DataLoadMapMapper(), id);

        if(maps.size() == 0) {
            return null;
        }
        addVariables(maps);
        return maps.get(0);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public DataLoadMap createDataLoadMap(String name, String description, InputStream varStream) {

        // Only admins may create maps; the name check and the file validation both run before any
        // insert, so a rejected request writes nothing.
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        String sql = "select count(*) from data_load_map where lower(map_nm) = lower(?)";
        int count = jdbcTemplate.queryForObject(sql, Integer.class, name);

        if(count != 0) {
            throw new StressException("services.dataloadmap.name.already.exists.fmt.txt", new Object[] { name });
        }

        // Throws StressValidationException carrying every collected header or row error if the
        // file is invalid.
        List<DataLoadMapVariable> vars = readAndValidateVariables(varStream);
        DataLoadMap map = new DataLoadMap(name, description, vars);

        return createDataLoadMap(map);
    }

    /**
     * A new map gets the same user and the same timestamp as both creator and last updater.
     */
    private DataLoadMap createDataLoadMap(DataLoadMap map) {

        String user = getUserName();
        map.setCreatedByUser(user);
        map.setUpdatedByUser(user);

        Timestamp now = new Timestamp(System.currentTimeMillis());
        map.setCreatedTimestamp(now);
        map.setUpdatedTimestamp(now);

        String sql = "INSERT INTO data_load_map (map_nm, map_desc, created_user_id, created_dttm, updated_user_id, updated_dttm) " +
                "VALUES (:name, :description, :createdByUser, :createdTimestamp, :updatedByUser, :updatedTimestamp)";

        // Named parameters such as :createdByUser are filled from the map's matching bean getters.
        BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(map);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The generated data_load_map_sk is read back from the key holder because the variable
        // rows written next must reference it.
        namedParameterJdbcTemplate.update(sql, parms, keyHolder, new String[]{"data_load_map_sk"});
        int id = ((Number) keyHolder.getKeys().get("data_load_map_sk")).intValue();
        map.setId(id);

        writeVariableTable(map.getVariables(), id);

        // Re-reads the map so the result carries the stored variables, including dimension names
        // and any visibility masking.
        return getDataLoadMap(id);
    }

    /**
     * Resolves a variable's target dimension by name, case-insensitively, first from dimNameToDim
     * (keyed by upper-case name and shared across one file) and then from HierarchyService.
     * Problems are added to errors rather than thrown, and null is returned only when no dimension
     * is found. An empty limitedToDimTypes allows any type; otherwise a dimension of another type
     * gets an error but is still cached and returned. For example, with CUSTOM and MEASURE
     * allowed, any other dimension type yields the not-allowed message listing both types.
     */
    private Dimension validateDimensionUseForVariable(String varName, DataType dataType, String dimName, Map<String,Dimension> dimNameToDim, List<I18NMessage> errors, DimensionType... limitedToDimTypes) {

        String upperDimName = dimName.toUpperCase();
        Dimension dim = dimNameToDim.get(upperDimName);
        if(dim == null) {
            dim = HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive(dimName, true);
            if(dim == null) {
                errors.add(new I18NMessage("services.dataloadmap.dimension.does.not.exist.fmt.txt", varName, dimName));
            }
        }

        if(dim != null) {
            if(limitedToDimTypes != null && limitedToDimTypes.length > 0) {
                DimensionType found = null;
                for(DimensionType dimType : limitedToDimTypes) {
                    if(dimType == dim.getType()) {
                        found = dimType;
                        break;
                    }
                }
                if(found == null) {
                    errors.add(new I18NMessage("services.dataloadmap.measure.var.using.dim.not.allowed.for.measures.fmt.txt", varName, dataType, dimName, dim.getType().name(), Utils.toLists(Arrays.asList(limitedToDimTypes))));
                }
            }
            dimNameToDim.put(upperDimName, dim);
        }
        return dim;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public DataLoadMap updateDataLoadMap(int id, String name, String description, InputStream varStream) {
        // Admin only; the duplicate check excludes this map's own id, so saving a map under its
        // current name passes.
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        //check dupes
        String sql = "select count(*) from data_load_map where lower(map_nm) = lower(?) and data_load_map_sk<>?";
        int count = jdbcTemplate.queryForObject(sql, Integer.class, name, id);

        if(count != 0) {
            throw new StressException("services.dataloadmap.cannot.rename.map.with.name.already.exists.fmt.txt", new Object[] { name });
        } else if(name != null || description != null){
            if(name == null) {
                DataLoadMap existing = getDataLoadMap(id);
                name = existing.getName();
            }
            if(description == null) {
                DataLoadMap existing = getDataLoadMap(id);
                description = existing.getDescription();
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            //we have name/description fields.  Update.
            jdbcTemplate.update("update data_load_map set map_nm=?, map_desc=?, updated_user_id=?, updated_dttm=? where data_load_map_sk=?", name, description, getUserName(), now, id);
        }

        // A null stream leaves variables alone. Otherwise the file is validated before the delete,
        // so an invalid file keeps the old variables, and a valid one replaces them all with fresh
        // order numbers.
        if(varStream != null) {
            List<DataLoadMapVariable> vars = readAndValidateVariables(varStream);
            //delete the old and insert the new.
            jdbcTemplate.update("delete from data_load_map_variable where data_load_map_sk=?", id);
            writeVariableTable(vars, id);
        }

        return getDataLoadMap(id);
    }

    /**
     * Keys each DataType by its upper-case name so file values match regardless of case, e.g.
     * "measure" finds Measure.
     */
    private static Map<String,DataType> upperTypeNameToType = new HashMap<>();
    static {
        //all data type comparisons are done in upper case
        for(DataType dt : DataType.values()) {
            upperTypeNameToType.put(dt.name().toUpperCase(), dt);
        }
    }

    /**
     * Variable names that would clash with the DataLoadColumn codes, checked case-insensitively
     * alongside any name starting with an underscore.
     */
    private static final CaseInsensitiveSet restrictedVarNames = new CaseInsensitiveSet();

    static {
        for (DataLoadColumn col : DataLoadColumn.values()) {
            restrictedVarNames.add(col.getCode());
        }
    }

    /**
     * Parses the variable file into DataLoadMapVariable objects in row order. Header errors are
     * thrown first, since rows cannot be read without the four required columns. Row errors are
     * then all gathered and thrown together after the last row, so the caller sees every problem
     * at once. An IOException from reading becomes a StressException.
     */
    private List<DataLoadMapVariable> readAndValidateVariables(InputStream varStream) {

        List<I18NMessage> errors = new MessageLoggingArrayList<>();
        CaseInsensitiveSet uniqueVarNames = new CaseInsensitiveSet();
        Map<String,Dimension> dimNameToDim = new HashMap<>();

        try {
            List<DataLoadMapVariable> vars = new ArrayList<>();

            FileResultSet rs = FileLoader.getResultSet(varStream);

            String[] headers = rs.getHeaders();

            CaseInsensitiveSet cols = new CaseInsensitiveSet(Arrays.asList(headers));

            if(!cols.remove(COLUMN_SOURCE_VAR_NAME)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt", COLUMN_SOURCE_VAR_NAME));
            }
            if(!cols.remove(COLUMN_DATA_TYPE)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt", COLUMN_DATA_TYPE));
            }
            if(!cols.remove(COLUMN_TARGET_DIMENSION_NAME)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt", COLUMN_TARGET_DIMENSION_NAME));
            }
            if(!cols.remove(COLUMN_MAPPING)) {
                errors.add(new I18NMessage("services.dataloadmap.missing.required.input.column.fmt.txt", COLUMN_MAPPING));
            }
            // Unrecognised columns are reported only when all four required ones were found, since
            // cols then holds just the extra headers.
            if(errors.size() == 0 && cols.size() > 0) {
                errors.add(new I18NMessage("services.dataloadmap.unrecognized.input.columns.fmt.txt", cols.toString()));
            }

            if(errors.size() > 0) {
                throw new StressValidationException("services.dataloadmap.validation.errors.exist.fmt.txt", errors);
            }

            //while there is data
            while (rs.next()) {
                DataLoadMapVariable var = new DataLoadMapVariable();
                // The variable is added before its checks so list order follows the file, but any
                // failing row still makes the whole file throw after the loop.
                vars.add(var);
                //read the data we have.
                var.setSourceVariableName(rs.getString(COLUMN_SOURCE_VAR_NAME));
                String varName = var.getSourceVariableName();
                if(!SasUtils.isValidVariableName(varName)) {
                    errors.add(new I18NMessage("services.dataloadmap.bad.variable.name.fmt.txt", varName));
                }
                // uniqueVarNames ignores case, so MyVar and MYVAR count as duplicates.
                if(!uniqueVarNames.add(varName)) {
                    errors.add(new I18NMessage("services.dataloadmap.duplicate.variable.name.fmt.txt", varName));
                }
                if (restrictedVarNames.contains(varName) || varName.startsWith("_")) {
                    errors.add(new I18NMessage("services.dataload.restricted.varname.used.fmt.txt", varName, Utils.toLists(restrictedVarNames)));
                }
                String dimName = rs.getString(COLUMN_TARGET_DIMENSION_NAME);
                var.setDimName(dimName);
                String mapping = rs.getString(COLUMN_MAPPING);
                var.setMapping(mapping);
                // A missing data type becomes empty and is reported once; the lookup then fails
                // and continue skips the type-specific checks without a second invalid-type
                // message. For example " Date " trims and upper-cases to DATE and is accepted.
                String dt =  rs.getString(COLUMN_DATA_TYPE);
                if(dt == null) {
                    dt = "";
                }
                dt = dt.trim();
                if(dt.length() == 0) {
                    errors.add(new I18NMessage("services.dataloadmap.missing.datatype.for.variable.fmt.txt", var.getSourceVariableName()));
                }
                DataLoadMapVariable.DataType dataType = upperTypeNameToType.get(dt.toUpperCase());
                if(dataType == null) {
                    if(dt.length() > 0) {
                        errors.add(new I18NMessage("services.dataloadmap.invalid.datatype.for.variable.fmt.txt", dt, var.getSourceVariableName()));
                    }
                    continue;
                }
                var.setDataType(dataType);

                switch(dataType) {
                    // Classification variables need a dimension of any type and an empty mapping.
                    case Classification:
                        {
                            Dimension dim = validateDimensionUseForVariable(varName, dataType, var.getDimName(), dimNameToDim, errors);
                            if(dim != null) {
                                var.setDimId(dim.getId());
                            }
                            if(var.getMapping().length() > 0) {
                                errors.add(new I18NMessage("services.dataloadmap.classification.vars.must.have.no.mapping.given.fmt.txt",
                                        var.getSourceVariableName(), COLUMN_MAPPING));
                            }
                        }
                        break;
                    // Measure variables need a CUSTOM or MEASURE dimension, and their mapping
                    // names the measure member inside it.
                    case Measure:
                        {
                            Dimension dim = validateDimensionUseForVariable(varName, dataType, var.getDimName(), dimNameToDim, errors,
                                                DimensionType.CUSTOM, DimensionType.MEASURE);
                            if(dim != null) {
                                var.setDimId(dim.getId());

                                //validate the measure member exists in dim.
                                DimensionMember foundMember = null;
                                String measureMemberName = var.getMapping();
                                for(DimensionLevel level : dim.getLevels()) {
                                    for(DimensionMember member : level.getMembers()) {
                                        // Member names are compared case-sensitively, unlike the
                                        // dimension name; the search stops at the first match,
                                        // scanning levels in order.
                                        if(measureMemberName.equals(member.getName())) {
                                            foundMember = member;
                                            break;
                                        }
                                    }
                                    if(foundMember != null) {
                                        break;
                                    }
                                }
                                if(foundMember == null) {
                                    errors.add(new I18NMessage("services.dataloadmap.member.not.found.in.dimension.fmt.txt",
                                                varName, measureMemberName, var.getDimName()));
                                } else {
                                    var.setMeasureMemberId(foundMember.getId());
                                }
                            }
                        }
                        break;
                    // Date variables carry a period type in mapping, checked by TimePeriod, and
                    // must leave the dimension column empty, so no dimension id is set.
                    case Date:
                        {
                            String periodType = var.getMapping();
                            if(!TimePeriod.isSupportedPeriodType(periodType)) {
                                errors.add(new I18NMessage("services.dataloadmap.unsupported.period.type.fmt.txt", varName, periodType));
                            }
                            if(var.getDimName().length() > 0) {
                                errors.add(new I18NMessage("services.dataloadmap.date.vars.must.have.no.dimension.given.fmt.txt",
                                        var.getSourceVariableName(), COLUMN_TARGET_DIMENSION_NAME));
                            }
                        }
                        break;
                }
            }
            if(errors.size() > 0) {
                throw new StressValidationException("services.dataloadmap.validation.errors.exist.fmt.txt", errors);
            }

            return vars;
        } catch(IOException e) {
            throw new StressException(e);
        }
    }

    /**
     * Inserts all variables in one JDBC batch; an empty list skips the call entirely.
     */
    private void writeVariableTable(List<DataLoadMapVariable> vars, final int id) {
        if(vars.size() > 0) {
            String sql = "insert into data_load_map_variable " +
                                "          (data_load_map_sk, order_no, variable_nm, data_type_val, dimension_definition_sk, measure_dimension_member_sk, mapping_val) " +
                                "          values (?,?,?,?,?,?,?)";

            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    DataLoadMapVariable var = vars.get(index);

                    int i = 1;
                    ps.setInt(i++, id);
                    // order_no is the position in vars, starting at 0, which is what addVariables
                    // later sorts on to return the file's row order.
                    ps.setInt(i++, index);
                    ps.setString(i++, var.getSourceVariableName());
                    ps.setString(i++, var.getDataType().name());
                    // Both ids are nullable: date variables have neither, and classification
                    // variables have no measure member.
                    if(var.getDimId() == null) {
                        ps.setNull(i++, Types.INTEGER);
                    } else {
                        ps.setInt(i++, var.getDimId());
                    }
                    if(var.getMeasureMemberId() == null) {
                        ps.setNull(i++, Types.INTEGER);
                    } else {
                        ps.setInt(i++, var.getMeasureMemberId());
                    }
                    ps.setString(i++, var.getMapping());
                }

                @Override
                public int getBatchSize() {
                    return vars.size();
                }
            });
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteDataLoadMaps(List<Integer> ids) {
        AccessControlService.accessControlService.assertCapability(AccessCapability.Admin);

        // One placeholder is built per id and the ids are bound as parameters, not concatenated
        // into the SQL.
        jdbcTemplate.update("delete from data_load_map where " + Utils.toParameterizedList("data_load_map_sk", ids.size()), ids.toArray());
    }

    /**
     * Builds a map from its data_load_map row only; variables are attached afterwards by
     * addVariables.
     */
    private static class DataLoadMapMapper implements RowMapper<DataLoadMap> {

        @Override
        public DataLoadMap mapRow(ResultSet rs, int rowNum) throws SQLException {

            DataLoadMap out = new DataLoadMap();

            out.setKey(rs.getInt("data_load_map_sk"));
            out.setName(rs.getString("map_nm"));
            out.setDescription(rs.getString("map_desc"));

            out.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
            out.setCreatedByUser(rs.getString("created_user_id"));
            out.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
            out.setUpdatedByUser(rs.getString("updated_user_id"));

            return out;
        }
    }
}
