/*
 * Reads and writes stress scenarios through JDBC: scenario definitions, each scenario's values per
 * variable and period, the stored order of its variables, and per-variable history. Reads go
 * through JdbcTemplate with ScenarioMapper. Writes go through private helpers: a definition is
 * inserted first to get its generated key, and that key is then used to batch-insert the sequence
 * rows and value rows. For spreadsheet imports, listExcelScenarios sorts parsed scenarios into
 * added and updated lists by matching an existing id or name, and importExcelScenarios passes
 * those lists to addScenarios. addScenarios checks every period type before it writes anything and
 * sends variable-history entries to history inserts and updates. Within one addScenarios call, a
 * shared StressMatrix catches history entries that disagree with each other.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.StressMatrix;
import com.ralnoro.risk.scenarios.Variable;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.ScenarioMapper;
import com.ralnoro.stress.util.Pair;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

public class ScenarioService extends BaseService implements IScenarioService {


    private static final Log log = LogFactory.getLog(ScenarioService.class);
    /**
     * Source of scenario definitions and data held outside these tables; addScenarios,
     * addScenarioMetas and listExcelScenarios start from what it returns.
     */
    private IScenarioMasterService masterSvc;
    /**
     * Both templates are built over the same DataSource, so positional and named-parameter
     * statements share the connection and transaction.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParmTemplate;
    /**
     * Supplies the configured time periods, which TimePeriodFinder uses to turn a period type and
     * start date into a time_period id.
     */
    private IConfigService configService;

    /**
     * The ScenarioService last built, for components that are not given one (DataLoadService).
     */
    public static ScenarioService scenarioService;

    /**
     * Besides wiring the templates, the last statement overwrites the static holder on every
     * construction, so it always refers to the instance built most recently.
     */
    @Autowired
    public ScenarioService(DataSource dataSource,
                           IConfigService configService,
                           IScenarioMasterService repoSvc) {
        log.info("SceanrioService: RepoService = " + repoSvc);
        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParmTemplate = new NamedParameterJdbcTemplate(dataSource);
        masterSvc = repoSvc;
        this.configService = configService;
        scenarioService = this;
    }

    /**
     * Returns every scenario_definition row for the project, mapped by ScenarioMapper; the list is
     * empty when the project has none.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Scenario> getScenarios(int projectKey) {
        log.debug("getScenarios for projectKey=" + projectKey);
        String scenarioTable = "scenario_definition scen";
        String sql = "select * from " + scenarioTable +
                     " where project_definition_sk=?";
        List<Scenario> scens = jdbcTemplate.query(sql, new Object[] {projectKey}, new ScenarioMapper());
        return scens;
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row has this key; unlike the
     * private lookup helpers, the exception is not caught here and goes to the caller.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Scenario getScenario(int scenarioKey) {
        log.debug("getScenario for scenarioKey=" + scenarioKey);
        String sql = "select * from scenario_definition where scenario_definition_sk=?";
        Scenario scen = jdbcTemplate.queryForObject(sql, new Object[] { scenarioKey }, new ScenarioMapper());
        return scen;
    }

    /**
     * Looks up by project and li_key together; a missing row throws, as in getScenario(int).
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Scenario getScenario(int projectKey, String liKey) {
        String sql = "select * from scenario_definition where project_definition_sk=? and li_key=?";
        return jdbcTemplate.queryForObject(sql, new Object[] { projectKey, liKey }, new ScenarioMapper());
    }

    /**
     * The keys are written into the SQL text by JdbcUtil.toList with parentheses rather than bound
     * as parameters, so the statement text changes with each key list.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Scenario> getScenarios(List<Integer> scenarioKeys) {
        log.debug("getScenario for scenarioKeys=" + scenarioKeys);
        String sql = "select * from scenario_definition where scenario_definition_sk in "
                     + JdbcUtil.toList(scenarioKeys, JdbcUtil.VM.Parens);
        List<Scenario> scenarios = jdbcTemplate.query(sql, new ScenarioMapper());
        return scenarios;
    }

    /**
     * Matches on scenario_rk, the scenario's external id, not on the surrogate key. It returns
     * null instead of throwing when nothing matches, and listExcelScenarios relies on that null to
     * move an update to the added list.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    private Scenario lookupScenarioByKey(int projectKey, int scenarioId) {
        log.debug("getScenario for scenarioId=" + scenarioId);
        String sql = "select * from scenario_definition" +
                     " where project_definition_sk=? and scenario_rk=?";
        try {
            Scenario scen =
                jdbcTemplate.queryForObject(sql, new Object[] { projectKey, scenarioId },
                                            new ScenarioMapper());
            return scen;
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Matches names without regard to case because both sides are upper-cased, so "Baseline" finds
     * a row stored as "BASELINE". It returns null on no match; more than one match still throws
     * from queryForObject.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    private Scenario lookupScenarioByName(int projectKey, String name) {
        try {
            log.debug("lookupScenarioByName for name=\"" + name + "\"");
            String sql = "select * from scenario_definition" +
                         " where project_definition_sk=? and upper(scenario_nm)=upper(?)";
            Scenario scen =
                jdbcTemplate.queryForObject(sql, new Object[] { projectKey, name }, new ScenarioMapper());
            return scen;
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    /**
     * Loads the definition first, so a missing key throws before any value is read, and copies it
     * into a fresh ScenarioDetails that then collects the values.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public ScenarioDetails getScenarioData(int scenarioKey) {
        ScenarioDetails scenDtls = copyScenario(getScenario(scenarioKey), new ScenarioDetails());
        log.debug("getScenarioData for scenarioKey=" + scenarioKey);
        // The left outer join keeps values that have no sequence row. Ordering by sequence number,
        // then variable key, then start date gives variables in their stored order and each
        // variable's periods in time order.
        String valueSql = "select var.variable_nm, per.period_type_cd, per.start_dt, val.scenario_value\n" +
                          " from scenario_value val\n" +
                          " inner join time_period per on per.period_id = val.period_id\n" +
                          " inner join variable_definition var on val.variable_definition_sk = var.variable_definition_sk\n" +
                          " left outer join scenario_variable_seq seq\n" +
                          " on val.scenario_definition_sk = seq.scenario_definition_sk and val.variable_definition_sk = seq.variable_definition_sk\n" +
                          " where val.scenario_definition_sk=? order by seq.sequence_num, val.variable_definition_sk, per.start_dt\n";
        SqlRowSet rowset = jdbcTemplate.queryForRowSet(valueSql, new Object[] { scenDtls.getScenarioKey() });
        while (rowset.next()) {
            String varName = rowset.getString("variable_nm");
            String periodType = rowset.getString("period_type_cd");
            java.sql.Date startDt = rowset.getDate("start_dt");
            double value = rowset.getDouble("scenario_value");
            // Each row becomes one cell: for example, a row with variable GDP, period type Q, a
            // start date and value 1.2 sets GDP at Period(Q, start) to 1.2.
            Period p = new Period(periodType, startDt);
            scenDtls.setValue(varName, p, value);
        }
        return scenDtls;
    }

    @Override
    @Deprecated
    @Transactional
    public Scenario addScenario(int projectKey, String name, String desc, IntervalType period) {
        // The period type is checked before anything is built, so a non-stress interval writes
        // nothing.
        if (!IntervalType.isStressType(period)) {
            throw new StressException("rest.scenario.import.invalid.period.txt",
                    "rest.scenario.import.invalid.period.remediation.txt");
        }
        Scenario scen = new Scenario();
        scen.setName(name);
        scen.setDescription(desc);
        scen.setPeriodType(period.name());
        // The modifying user comes from the current session's display name, so this needs a
        // RiskSessionHolder session with a user.
        scen.setUserModified(RiskSessionHolder.getSession().getUser().getDisplayName());

        return doAddStressScenario(projectKey, scen);
    }


    @Override
    @Transactional
    public List<Scenario> addScenarios(int projectKey, List<ScenarioDetails> scenarios) {
        // The master service returns one Scenario per input detail. Later steps pair
        // masterScens.get(i) with scenarios.get(i) by position, so a count mismatch stops the
        // import here.
        List<Scenario> masterScens = masterSvc.addScenarios(scenarios);
        if (masterScens.size() != scenarios.size()) {
            throw new RuntimeException("shouldn't happen -- didn't get the right #scenarios");
        }

        // validate before we start importing anything to avoid partial abort
        for (Scenario scenario : masterScens) {
            String periodType = scenario.getPeriodType();
            if (StringUtils.isEmpty(periodType)) {
                throw new StressException("services.scenario.import.missing.period.type.txt", "services.scenario.import.invalid.period.remediation.txt");
            }
            // An unknown period type name makes valueOf throw before the stress-type check; an
            // empty one is caught just above with its own message.
            IntervalType period = IntervalType.valueOf(periodType);
            if (!IntervalType.isStressType(period)) {
                throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
            }
        }

        List<Scenario> list = new ArrayList<Scenario>();
        // The cache lives for this whole call, so two history entries giving different values for
        // the same variable and period fail the import, while equal values are written once.
        StressMatrix cache = new StressMatrix();
        for (int i = 0; i < scenarios.size(); i++) {
            ScenarioDetails details = scenarios.get(i);
            // History entries are written to variable_history and add nothing to the returned
            // list, so the result can be shorter than the input.
            if (ScenarioDetails.isVariableHistory(details)) {
                doAddUpdateVariableHistory(details, cache);
            } else {
                Scenario master = masterScens.get(i);
                // Matches an existing definition by the master label, ignoring case, within the
                // project. On a match the existing key is kept and all of that scenario's values
                // and sequence rows are replaced.
                Scenario existing = lookupScenarioByName(projectKey, master.getLabel());
                if (existing != null) {
                    master.setScenarioKey(existing.getScenarioKey());
                    Scenario updated = doUpdateStressScenario(master);
                    details.setScenarioKey(existing.getScenarioKey());
                    doUpdateScenarioDetails(details);
                    list.add(updated);
                } else {
                    // The definition is inserted first because its generated key is needed for the
                    // detail rows.
                    Scenario added = doAddStressScenario(projectKey, master);
                    doAddScenarioDetails(projectKey, added.getScenarioKey(), details);
                    list.add(added);
                }
            }
        }
        return list;
    }

    @Override
    @Transactional
    public List<Scenario> addScenarioMetas(int projectKey, List<Scenario> scenarios) {
        // All period types are checked before any insert, as in addScenarios.
        for (Scenario scenario : scenarios) {
            String periodType = scenario.getPeriodType();
            if (StringUtils.isEmpty(periodType)) {
                throw new StressException("services.scenario.import.missing.period.type.txt", "services.scenario.import.invalid.period.remediation.txt");
            }
            IntervalType period = IntervalType.valueOf(periodType);
            if (!IntervalType.isStressType(period)) {
                throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
            }
        }

        List<Integer> keys = new ArrayList<Integer>();
        for (Scenario scen : scenarios) {
            keys.add(scen.getScenarioId());
        }
        // add data to scenario value
        String filter = "id=" + StringUtils.join(keys, "|");
        List<ScenarioDetails> details = masterSvc.queryScenarioData(filter);

        List<Scenario> list = new ArrayList<Scenario>();
        for (int i = 0; i < scenarios.size(); i++) {
            // The returned details are taken by position for each input scenario, and the inserted
            // definition and values come from those details, not from the passed Scenario.
            ScenarioDetails master = details.get(i);
            Scenario added = doAddStressScenario(projectKey, master);
            doAddScenarioDetails(projectKey, added.getScenarioKey(), master);
            list.add(added);
        }
        return list;
    }

    @Override
    @Transactional
    public void removeScenario(int projectKey, int scenarioKey) {
        // The definition delete is limited to the given project. The value and sequence rows are
        // then deleted by scenario key alone, inside the same transaction.
        String sql = "DELETE FROM scenario_definition" +
                     " where project_definition_sk=? and scenario_definition_sk=?";
        jdbcTemplate.update(sql, new Object[] { projectKey, scenarioKey });
        deleteScenarioDetails(scenarioKey);
    }

    @Override
    @Transactional
    public void removeScenarios(List<Integer> projectKeys) {
        // Removes each project's scenarios one by one through removeScenario, so every scenario's
        // value and sequence rows go as well.
        for (int projectKey : projectKeys) {
            for (Scenario scenario : getScenarios(projectKey)) {
                removeScenario(projectKey, scenario.getScenarioKey());
            }
        }
    }

    @Override
    @Transactional
    public List<List<ScenarioDetails>> listExcelScenarios(int projectKey, MultipartFile file, java.util.Date histDate)
            throws IOException, SQLException {
        // As used here, element 0 of the report holds additions and element 1 holds updates; both
        // lists are changed in place and the same report is returned.
        List<List<ScenarioDetails>> report = masterSvc.listExcelScenarios(file, histDate);

        List<ScenarioDetails> scensAdded = report.get(0);
        List<ScenarioDetails> scensUpdated = report.get(1);

        // updates without an existing scenario key move to the added-list,
        // additions matching an existing scenario name move to the updated-list
        int i = 0;
        int j = 0;
        // i only advances on a match, because remove(i) shifts the next entry into slot i.
        // Unmatched entries go to the front of the added list in their original order: with
        // updates [A, B, C] where only B's id is unknown, the updates become [A, C] and the
        // additions start with B.
        while (i < scensUpdated.size()) {
            ScenarioDetails updated = scensUpdated.get(i);
            validateScenario(updated);
            Scenario existing = lookupScenarioByKey(projectKey, updated.getScenarioId());
            if (existing != null) {
                // Stamps the project and the surrogate key on matched updates so that addScenarios
                // can replace their details.
                updated.setProjectKey(projectKey);
                updated.setScenarioKey(existing.getScenarioKey());
                i++;
            } else {
                scensAdded.add(j++, updated);
                scensUpdated.remove(i);
            }
        }
        j = 0;
        // The second pass also re-checks entries just moved from the updated list, this time by
        // name, so they go through validateScenario a second time. A name match moves the entry to
        // the end of the updated list without advancing j.
        while (j < scensAdded.size()) {
            ScenarioDetails added = scensAdded.get(j);
            validateScenario(added);
            Scenario existing = lookupScenarioByName(projectKey, added.getLabel());
            if (existing != null) {
                added.setProjectKey(projectKey);
                added.setScenarioKey(existing.getScenarioKey());
                scensUpdated.add(added);
                scensAdded.remove(j);
            } else {
                j++;
            }
        }
        return report;
    }

    @Override
    @Transactional
    public List<Scenario> importExcelScenarios(int projectKey, MultipartFile file, java.util.Date histDate)
            throws IOException, SQLException {
        // Reuses the classification, then saves additions, updates and, when the report has one,
        // element 3. Element 2 is not saved.
        List<List<ScenarioDetails>> report = listExcelScenarios(projectKey, file, histDate);
        List<ScenarioDetails> saves = new ArrayList<ScenarioDetails>();
        saves.addAll(report.get(0));
        saves.addAll(report.get(1));
        if (report.size() >= 4)
            saves.addAll(report.get(3));
        // addScenarios matches by name again, so the final choice between insert and update
        // happens there.
        return addScenarios(projectKey, saves);
    }

    @Override
    @Transactional
    public Map<TimePeriod, Pair<java.util.Date, Double>> getHistory(final String varName) {
        // Builds a map from each configured TimePeriod to the stored observation date and historic
        // value for one variable.
        final Map<TimePeriod, Pair<java.util.Date, Double>> results = new HashMap<TimePeriod, Pair<java.util.Date, Double>>();
        final TimePeriodFinder periods = new TimePeriodFinder(configService.listTimePeriods());
        Map<String, Object> parms = new HashMap<String, Object>();
        // The name is upper-cased here and the column inside the SQL, so the match ignores case.
        parms.put("varName", varName.toUpperCase());
        String sql = "select period_type_cd, start_dt, historic_value, observation_dt from variable_history hist\n" +
                     " join time_period time on hist.period_id = time.period_id\n" +
                     " join variable_definition var on hist.variable_definition_sk = var.variable_definition_sk\n" +
                     " where upper(var.variable_nm)=:varName";
        namedParmTemplate.query(sql, parms, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                String periodType = rs.getString("period_type_cd");
                java.sql.Date startDate = rs.getDate("start_dt");
                // getDouble returns 0 for a SQL NULL, so a missing historic value appears as 0.0.
                Double histValue = rs.getDouble("historic_value");
                Date obsDate = rs.getDate("observation_dt");
                // If two rows resolve to the same TimePeriod, the later row overwrites the earlier
                // one in the map.
                results.put(periods.findRequiredTimePeriod(periodType, startDate), new Pair<java.util.Date, Double>(obsDate, histValue));
            }
        });
        return results;
    }

    // ========================================================================
    // Helper Methods

    private Scenario doUpdateStressScenario(Scenario scenario) {
        // Works on a copy so the caller's object is not changed, and stamps the current session
        // user as the modifier.
        scenario = copyScenario(scenario, new Scenario());
        scenario.setUserModified(RiskSessionHolder.getSession().getUser().getDisplayName());

        SqlParameterSource parms = new BeanPropertySqlParameterSource(scenario);
        // Named parameters are read from bean getters, so scenario_nm is set from the label, not
        // the name; scenarioKey picks the row.
        String sql = "UPDATE scenario_definition" +
                     "\n" +
                     " set scenario_nm=:label, scenario_desc=:description, updated_user=:userModified, " +
                     "     period_type_cd=:periodType, updated_dttm=CURRENT_TIMESTAMP where scenario_definition_sk=:scenarioKey";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Asks for the database-set updated_dttm back through the key holder and stores it as the
        // modified date on the returned copy.
        namedParmTemplate.update(sql, parms, keyHolder, new String[] { "updated_dttm" });
        scenario.setDateModified((Timestamp)keyHolder.getKeys().get("updated_dttm"));
        return scenario;
    }

    private Scenario doAddStressScenario(int projectKey, Scenario scenario) {
        // Copies before setting the project key, so the caller's object keeps its own project key.
        scenario = copyScenario(scenario, new Scenario());
        scenario.setProjectKey(projectKey);

        SqlParameterSource parms = new BeanPropertySqlParameterSource(scenario);

        // scenario_rk takes the external scenario id and scenario_nm the label; the timestamp
        // comes from the database.
        String sql = "INSERT INTO scenario_definition" +
                     "\n" +
                     " (project_definition_sk, scenario_rk, scenario_nm, scenario_desc, updated_user, updated_dttm, period_type_cd)\n" +
                     " VALUES (:projectKey, :scenarioId, :label, :description, :userModified, CURRENT_TIMESTAMP, :periodType)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParmTemplate.update(sql, parms, keyHolder,
                                 new String[] { "scenario_definition_sk", "updated_dttm" });
        // Both the new surrogate key and the timestamp are read from the generated-key map, so
        // later detail inserts use a key the database assigned.
        scenario.setScenarioKey((Integer)keyHolder.getKeys().get("scenario_definition_sk"));
        scenario.setDateModified((Timestamp)keyHolder.getKeys().get("updated_dttm"));
        return scenario;
    }

    /**
     * Replaces instead of comparing: every value and sequence row for the key is deleted, then all
     * current cells are inserted again.
     */
    private ScenarioDetails doUpdateScenarioDetails(ScenarioDetails scenario) {
        int scenKey = scenario.getScenarioKey();
        deleteScenarioDetails(scenKey);
        return doAddScenarioDetails(scenario.getProjectKey(), scenario.getScenarioKey(), scenario);
    }

    /**
     * Clears both detail tables for one scenario; the definition row itself is left in place.
     */
    private void deleteScenarioDetails(int scenarioKey) {
        MapSqlParameterSource mapParms = new MapSqlParameterSource();
        mapParms.addValue("scenarioKey", scenarioKey);

        String valSql = "DELETE FROM scenario_value WHERE scenario_definition_sk=:scenarioKey";
        namedParmTemplate.update(valSql, mapParms);

        String seqSql = "DELETE FROM scenario_variable_seq WHERE scenario_definition_sk=:scenarioKey";
        namedParmTemplate.update(seqSql, mapParms);
    }

    /**
     * The scenarioId parameter carries the surrogate key and is written to scenario_definition_sk.
     * Periods and variables are resolved before any insert, so a missing date or an unknown period
     * fails before rows are written.
     */
    private ScenarioDetails doAddScenarioDetails(int projectKey, final int scenarioId,
                                                 final ScenarioDetails scenario) {
        // index the periods and variables
        TimePeriodFinder periods = new TimePeriodFinder(configService.listTimePeriods());
        final Map<Period, String> periodIdx = new HashMap<Period, String>();
        for (Period period : scenario.getPeriods()) {
            // A period without a date cannot be mapped to a time_period id, so the whole save
            // stops here.
            if (period.getDate() == null)
                throw new StressException("services.scenario.import.missing.dates.txt");
            TimePeriod tp = periods.findRequiredTimePeriod(period.getPeriodType(),
                                                           new java.sql.Date(period.getDate().getTime()));
            periodIdx.put(period, tp.getId());
        }

        final List<String> variableNames = scenario.getVariables();
        final Map<String, Variable> variablesByName = new HashMap<String, Variable>();
        for (String variableName : variableNames) {
            Variable variable = addFindVariable(variableName);
            // Keys are upper-cased, and both batches look variables up the same way, so case
            // differences between the list and the stored name do not matter.
            variablesByName.put(variable.getName().toUpperCase(), variable);
        }


        // Add the scenario sequence
        final int numVariables = variableNames.size();
        final int numPeriods = scenario.getPeriods().size();

        String sequenceSql = "INSERT INTO scenario_variable_seq" +
                             "\n" +
                             " (scenario_definition_sk, variable_definition_sk, sequence_num)\n" +
                             " VALUES (?,?,?)";
        final int[] sequence = new int[] { 0 }; // mutable counter for the anonymous class
        // One sequence row per variable, numbered from 1 in the order of getVariables, which
        // getScenarioData later uses to order variables.
        jdbcTemplate.batchUpdate(sequenceSql, new BatchPreparedStatementSetter() {
            public int getBatchSize() {
                return numVariables;
            }

            public void setValues(PreparedStatement ps, int index) throws SQLException {
                int i, variableIndex = index;
                Variable var =
                    variablesByName.get(variableNames.get(variableIndex).toUpperCase());

                i = 0;
                ps.setInt(++i, scenarioId);
                ps.setInt(++i, var.getVariableKey());
                // The shared counter gives the numbers, so it assumes setValues is called once per
                // index, in ascending order.
                ps.setInt(++i, ++sequence[0]);
            }
        });

        // Add data values
        String valueSql = "INSERT INTO scenario_value" +
                          "\n" +
                          " (scenario_definition_sk, variable_definition_sk, period_id, scenario_value)\n" +
                          " VALUES (?,?,?,?)";
        jdbcTemplate.batchUpdate(valueSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                // Each batch row is one variable-period cell, in variable-major order. With 3
                // variables and 4 periods there are 12 rows, and index 9 gives variable 9/4=2 and
                // period 9%4=1.
                int i, variableIndex = index / numPeriods, periodIndex = index % numPeriods;
                Variable var =
                    variablesByName.get(variableNames.get(variableIndex).toUpperCase());
                Period period = scenario.getPeriods().get(periodIndex);
                // The id comes from the index built above, so every period here has already been
                // checked against the configured time periods.
                String periodId = periodIdx.get(period);

                i = 0;
                ps.setInt(++i, scenarioId);
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, periodId);
                double changeValue = scenario.getValue(var.getName(), period);
                ps.setDouble(++i, changeValue);
            }

            public int getBatchSize() {
                return numVariables * numPeriods;
            }
        });

        return scenario;
    }

    private ScenarioDetails doAddUpdateVariableHistory(ScenarioDetails history, StressMatrix cache) {
        // Each history entry's values are compared with the cache, then with stored history, and
        // written as inserts or updates one variable at a time.
        TimePeriodFinder finder = new TimePeriodFinder(configService.listTimePeriods());
        // The entry's creation time becomes the observation date for every row it writes or
        // updates.
        Date historyDate = new java.sql.Date(history.getDateCreated().getTime());
        for (String varName : history.getVariables()) {
            // Stored history is loaded lazily, on the first period the cache does not settle, and
            // reused for the remaining periods of the same variable.
            Map<TimePeriod, Pair<java.util.Date, Double>> oldHistory = null;
            Variable var = addFindVariable(varName);
            Map<TimePeriod, Double> newBatch = new HashMap<TimePeriod, Double>();
            Map<TimePeriod, Double> oldBatch = new HashMap<TimePeriod, Double>();
            for (Period period : history.getPeriods()) {
                TimePeriod tp = finder.findRequiredTimePeriod(period.getPeriodType(),
                                                              period.getDate());
                Double newHistValue = history.getValue(varName, period);
                // The cache holds values already taken in this addScenarios call. An equal value
                // is skipped, and a different one aborts with the entry description, variable,
                // period and both values.
                if (cache.hasValue(varName, period)) {
                    Double cacheValue = cache.getValue(varName, period);
                    if (cacheValue.equals(newHistValue)) {
                        continue; // You can ignore this one
                    } else {
                        Object[] msgArgs =
                            new Object[] { history.getDescription(), varName, tp, cacheValue, newHistValue };
                        log.info("Historic value conflict for " + var.getName() + " at " + period +
                                 " from " + cacheValue + " to " + newHistValue);
                        throw new StressException("services.variable.history.conflict.txt", msgArgs,
                                "services.variable.history.conflict.remediation.txt");
                    }
                }

                // ...otherwise, attempt to update the history as needed...
                if (oldHistory == null)
                    oldHistory = getHistory(varName);
                Pair<java.util.Date, Double> oldObservation = oldHistory.get(tp);
                // No stored observation for this period means a new row is inserted.
                if (oldObservation == null) {
                    // we have no historic observation for that date, do the add
                    newBatch.put(tp, newHistValue);
                } else {
                    Double oldHistValue = oldObservation.getSecond();
                    java.util.Date oldObsDate = oldObservation.getFirst();
                    // A stored row is overwritten only when this observation is strictly later and
                    // the value differs. An equal or earlier date, or the same value, leaves the
                    // stored row as it is.
                    if (historyDate.after(oldObsDate) && !newHistValue.equals(oldHistValue)) {
                        oldBatch.put(tp, newHistValue); // newer observation with a different value, update it
                    }
                }
                // remember the value to detect conflicts with later scenarios
                cache.setValue(varName, period, newHistValue);
            }
            // Both batches run once per variable after all its periods are sorted; an empty map
            // makes a zero-size batch.
            doAddHistory(var, historyDate, newBatch);
            doUpdateHistory(var, historyDate, oldBatch);
        }
        return history;
    }

    /**
     * Returns the first variable whose name matches without regard to case, and creates one only
     * when none matches, so repeated imports reuse the same variable_definition row.
     */
    private Variable addFindVariable(String name) {
        String querySql = "select * from variable_definition where upper(variable_nm)=?";
        List<Variable> variables = jdbcTemplate.query(querySql, new Variable.Mapper(), new Object[]{name.toUpperCase()});
        if (variables.size() > 0) {
            return variables.get(0);
        }

        String sql = "INSERT INTO variable_definition" +
                     " (variable_nm, variable_desc) VALUES (:name, :description)";
        Variable var = new Variable(name);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        SqlParameterSource parms = new BeanPropertySqlParameterSource(var);

        // Named parameters are read from the new Variable's getters, and the generated key is read
        // back under variable_definition_sk so that callers can write rows that refer to it.
        namedParmTemplate.update(sql, parms, keyHolder);
        var.setVariableKey((Integer)keyHolder.getKeys().get("variable_definition_sk"));
        return var;
    }

    private void doAddHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch) {
        // The keys are copied into a list so that each batch index maps to the same TimePeriod in
        // the insert rows.
        final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
        String insertSql = "insert into variable_history" +
                           " (variable_definition_sk, period_id, historic_value, observation_dt) values (?, ?, ?, ?)";
        jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
            public int getBatchSize() {
                return batch.size();
            }

            public void setValues(PreparedStatement ps, int idx) throws SQLException {
                TimePeriod p = periods.get(idx);
                int i = 0;
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, p.getId());
                ps.setDouble(++i, batch.get(p));
                ps.setDate(++i, historyDate);
            }
        });
    }

    private void doUpdateHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch) {
        final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
        // Bind order follows the SQL: the new value and date for the set clause, then variable key
        // and period id for the where clause.
        String updateSql = "update variable_history" +
                           " set historic_value=?, observation_dt=? where variable_definition_sk=? and period_id=?";
        jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
            public int getBatchSize() {
                return batch.size();
            }

            public void setValues(PreparedStatement ps, int idx) throws SQLException {
                TimePeriod p = periods.get(idx);
                int i = 0;
                ps.setDouble(++i, batch.get(p));
                ps.setDate(++i, historyDate);
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, p.getId());
            }
        });
    }


    /**
     * Copies only the Scenario properties listed here. Copying into a new ScenarioDetails gives
     * one with no cells, and copying a ScenarioDetails into a Scenario drops its cells. The
     * generic return type hands back the target's own type.
     */
    private <T extends Scenario> T copyScenario(Scenario source, T copy) {
        copy.setProjectKey(source.getProjectKey());
        copy.setScenarioKey(source.getScenarioKey());
        copy.setScenarioId(source.getScenarioId());
        copy.setName(source.getName());
        copy.setLabel(source.getLabel());
        copy.setDescription(source.getDescription());
        copy.setPeriodType(source.getPeriodType());
        copy.setUserCreated(source.getUserCreated());
        copy.setDateCreated(source.getDateCreated());
        copy.setUserModified(source.getUserModified());
        copy.setDateModified(source.getDateModified());
        copy.setBaselineId(source.getBaselineId());
        copy.setReadOnly(source.isReadOnly());
        copy.setDeprecated(source.isDeprecated());
        copy.setDataSourceName(source.getDataSourceName());
        copy.setDataSourceType(source.getDataSourceType());
        copy.setReason(source.getReason());
        return copy;
    }

    private void validateScenario(ScenarioDetails scen) {
        // Here the period type is parsed with IntervalType.fromSASInterval, not with valueOf as in
        // addScenarios and addScenarioMetas.
        IntervalType period = IntervalType.fromSASInterval(scen.getPeriodType());
        if (!IntervalType.isStressType(period))
            throw new StressException("rest.scenario.import.invalid.period.txt",
                    "rest.scenario.import.invalid.period.remediation.txt");

        List<Period> periods = scen.getPeriods();
        // A scenario with no periods is rejected, and the scenario is passed to the message.
        if (CollectionUtils.isEmpty(periods))
            throw new StressException("scenario.import.missing.perts.txt",
                    new Object[]{scen},
                    "services.scenario.import.missing.perts.remediation.txt");

        // Compares by identity with the MTM_PERIOD constant, and only the first period is checked.
        if (periods.get(0) == Period.MTM_PERIOD)
            throw new StressException("rest.scenario.import.multiple.horizons.txt",
                    "rest.scenario.import.multiple.horizons.remediation.txt");

        TimePeriodFinder finder = new TimePeriodFinder(configService.listTimePeriods());
        for (Period p : periods) {
            // Only absolute periods are accepted: any positive horizon is rejected.
            if (p.getHorizon() > 0)
                throw new StressException("rest.scenario.import.relative.intervals.txt",
                        "rest.scenario.import.invalid.period.remediation.txt");
            // Called only for its check that a configured time period matches; the result is
            // discarded.
            finder.findRequiredTimePeriod(p.getPeriodType(), new java.sql.Date(p.getDate().getTime()));
        }

        // Every stress must be of the VALUE perturbation type; any other type rejects the
        // scenario.
        for (Stress stress : scen.getStresses().values()) {
            if (stress.getPertType() != PerturbType.VALUE)
                throw new StressException("services.scenario.import.invalid.change.txt");
        }
    }


}
