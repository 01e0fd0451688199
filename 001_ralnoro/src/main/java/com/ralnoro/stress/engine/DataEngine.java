/*
 * Rebuilds derived line-item values in target hierarchies from their source hierarchies, following
 * the rows of hierarchy_mapping, for both line_item_history and line_item_scenario. The entry
 * points collect the target hierarchies to rebuild and order them so that each target comes after
 * every target it reads from. They then call mapDataToHierarchy for each target through the Spring
 * proxy held in self. Rebuilding one target deletes its rows, inserts summed mapped values for
 * plain line items, inserts rows for line items that have an allocation rule, and then recomputes
 * the root-entity totals with the rollup methods. All SQL runs on one JdbcTemplate, and the root
 * entity id is read from the config service again at each step.
 */
package com.ralnoro.stress.engine;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.HierarchyMappingMapper;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.util.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name "dataEngine", which is the same name used to inject self below,
 * so self resolves to this bean's proxy.
 */
@Service("dataEngine")
public class DataEngine implements IDataEngine {
    public static final int DATA_SOURCE_TYPE_LOAD = 1;
    public static final int DATA_SOURCE_TYPE_ROLLUP = 2; // source_cd for rolled up data
    private static final Log log = LogFactory.getLog(DataEngine.class);
    /**
     * Set only by the autowired constructor; the no-argument constructor leaves this and
     * configService null, so every SQL method needs the autowired constructor to have run.
     */
    private JdbcTemplate jdbcTemplate;
    private IConfigService configService;

    @Resource(name = "dataEngine")
    private IDataEngine self; // for accessing @Transactional correctly

    public DataEngine() {
    }

    /**
     * Wraps the pooled data source in a single JdbcTemplate that every query and update in this
     * class uses.
     */
    @Autowired
    public DataEngine(AtomikosNonXADataSourceBean dataSource, IConfigService configService) {
        jdbcTemplate = new JdbcTemplate(dataSource);
        this.configService = configService;
    }

    /**
     * history data has been loaded to hierarchy, re-map any affected tree.
     * @param fromHierKey
     */
    @Override
    @Transactional
    public void processHistoryDataAffectedMappingsForHierarchy(int fromHierKey) {
        // Project key 0 with scenarios off means only history is rebuilt, and no project iteration
        // is looked up on this path.
        List<Integer> fromHierKeys = new ArrayList<>();
        fromHierKeys.add(fromHierKey);
        processAffectedMappingsForHierarchies(fromHierKeys, 0, true, false);
    }

    /**
     * scenario data has been loaded to hierarchy, re-map any affected tree.
     * @param fromHierKey
     */
    @Override
    @Transactional
    public void processScenarioDataAffectedMappingsForHierarchy(int fromHierKey) {
        List<Integer> fromHierKeys = new ArrayList<>();
        fromHierKeys.add(fromHierKey);
        // Scenario data is re-mapped once per project, each time for that project's current
        // iteration, so with N projects the affected-target search and the source rollups run N
        // times.
        List<Project> projectList = configService.listProjects();
        for (Project project : projectList) {
            processAffectedMappingsForHierarchies(fromHierKeys, project.getProjectKey(), false, true);
        }
    }

    /**
     * re-create data of all target hierarchies with values from current hierarchies and mappings
     * @param projectKey
     * @param includeHistory
     * @param includeScenarios
     */
    @Override
    @Transactional
    public void processAllMappings(int projectKey, boolean includeHistory, boolean includeScenarios){
        // Every mapped target is rebuilt in dependency order, whether or not its sources changed.
        List<Integer> orderedTargets = getAllOrderedHierarchyTargets();
        processMappings(orderedTargets, projectKey, includeHistory, includeScenarios);
    }

    /**
     * since some maps might be in sequence, reorder the list of affected target maps
     * @param fromHierKeys
     */
    @Override
    @Transactional
    public void processAffectedMappingsForHierarchies(List<Integer> fromHierKeys, int projectKey, boolean includeHistory, boolean includeScenarios) {
        // Reads every mapping. The mapspec_sk order fixes the order of targets within each
        // adjacency list, which changes only the walk order, not the set of affected keys.
        String sql = "select * from hierarchy_mapping order by mapspec_sk";
        List<HierarchyMapping> allMappings = jdbcTemplate.query(sql, new HierarchyMappingMapper());
        // Index from source hierarchy to its direct targets. Targets further down a chain are
        // reached by following this index from each affected target.
        Map<Integer, List<Integer>> maps = new HashMap<>();
        for (HierarchyMapping mapping : allMappings) {
            List<Integer> targets = maps.get(mapping.getFromHierKey());
            if (targets == null) {
                targets = new ArrayList<>();
                maps.put(mapping.getFromHierKey(), targets);
            }
            targets.add(mapping.getToHierKey());
        }
        // A depth-first walk from the given sources; a target is queued only the first time it is
        // added to affectedKeys, so chains are followed to their end and cycles still terminate.
        // Example: from [1] with mappings 1→2, 2→3 and 4→5, the result is {2, 3}. A starting
        // hierarchy is included only if some mapping leads back to it.
        Set<Integer> affectedKeys = new HashSet<>();
        List<Integer> pending = new ArrayList<>(fromHierKeys);
        while (!pending.isEmpty()) {
            List<Integer> targets = maps.get(pending.remove(pending.size() - 1));
            if (targets != null) {
                for (Integer target : targets) {
                    if (affectedKeys.add(target)) {
                        pending.add(target);
                    }
                }
            }
        }

        // get ordered list of all target mappings
        List<Integer> orderedTargets = getAllOrderedHierarchyTargets();
        // filter down to affected targets
        List<Integer> filteredOrderedTargets = new ArrayList<>();
        for (Integer targetKey : orderedTargets) {
            if (affectedKeys.contains(targetKey)) {
                filteredOrderedTargets.add(targetKey);
            }
        }

        // rollup any new data to root entity for source hierarchies
        rollupEntitiesHistoryData(fromHierKeys);
        if (includeScenarios) {
            // Source scenario rollup is limited to the project's current iteration, the same
            // iteration mapDataToHierarchy uses for a non-zero project key.
            int iterationKey = configService.getCurrentProjectIteration(projectKey).getIterationKey();
            rollupEntitiesScenarioData(fromHierKeys, iterationKey);
        }

        processMappings(filteredOrderedTargets, projectKey, includeHistory, includeScenarios);
    }

    /**
     * Returns every target hierarchy in an order in which each one follows all targets among its
     * sources (a topological order), and throws IllegalStateException on a cycle.
     */
    private List<Integer> getAllOrderedHierarchyTargets() {
        String sql = "select * from hierarchy_mapping order by mapspec_sk";
        List<HierarchyMapping> allMappings = jdbcTemplate.query(sql, new HierarchyMappingMapper());
        // Index from each target to its direct sources. Only hierarchies that are the target of
        // some mapping become keys, so a hierarchy that is never a target counts as ready from the
        // start.
        Map<Integer, List<Integer>> maps = new HashMap<>();
        for (HierarchyMapping mapping : allMappings) {
            List<Integer> sources = maps.get(mapping.getToHierKey());
            if (sources == null) {
                sources = new ArrayList<>();
                maps.put(mapping.getToHierKey(), sources);
            }
            sources.add(mapping.getFromHierKey());
        }
        List<Integer> orderedTargets = new ArrayList<>();

        // Each pass emits the targets whose sources are no longer pending targets. It repeats
        // until every target has been placed, and stops with an error when a pass places none.
        while (maps.size() > 0) {
            boolean placed = false;
            Iterator<Integer> iter = maps.keySet().iterator();
            while (iter.hasNext()) {
                // A target is ready when none of its sources is still a key, meaning each source
                // is either a pure source or already placed. Example: mappings 1→2 and 2→3 give
                // {2:[1], 3:[2]}; 2 is ready at once and 3 becomes ready once 2 is removed, giving
                // [2, 3].
                Integer toKey = iter.next();
                List<Integer> sources = maps.get(toKey);
                boolean okToMap = true;
                for (Integer source : sources) {
                    if (maps.containsKey(source)) {
                        okToMap = false;
                        break;
                    }
                }
                if (okToMap) {
                    orderedTargets.add(toKey);
                    // Removing through the iterator keeps the keySet iteration valid. Depending on
                    // HashMap order, a target freed in this pass may still be placed later in the
                    // same pass.
                    iter.remove();
                    placed = true;
                    log.debug("Ordered mapping to " + toKey + " from " + sources.size() + " sources: " + sources);
                }
            }
            // With 2→3 and 3→2 neither target ever becomes ready, so a pass places nothing;
            // without this check the outer loop would never end.
            if (!placed) {
                throw new IllegalStateException("Hierarchy mappings contain a cycle among targets " + maps.keySet());
            }
        }
        return orderedTargets;
    }

    private void processMappings(List<Integer> orderedTargets, int projectKey, boolean includeHistory, boolean includeScenarios){
        log.debug("Processing mappings for " + orderedTargets.size() + " target hierarchies in project_definition " + projectKey + ": " + orderedTargets);
        for (Integer toHierKey : orderedTargets) {
            self.mapDataToHierarchy(toHierKey, projectKey, includeHistory, includeScenarios);
        }
    }

    /**
     * remove data from target hierarchy and re-create
     *
     * @param toHierKey
     * @param projectKey
     */
    @Override
    @Transactional
    public void mapDataToHierarchy(int toHierKey, int projectKey, boolean includeHistory, boolean includeScenarios) {
        // The steps must stay in this order: delete, mapped sums, allocation rows, rollup. The
        // rollup sums the non-root rows inserted just before it, and the delete also clears the
        // target's old root rows.
        log.debug("mapDataToHierarchy " + toHierKey);
        if (includeHistory) {
            // wipe any existing data for target
            deleteHistoryData(toHierKey);
            mapHistoryDataToHierarchy(toHierKey);
            allocateHistoryDataToHierarchy(toHierKey);
            rollupEntitiesHistoryData(Utils.getIntCollection(toHierKey));
        }
        if (includeScenarios) {
            // Project key 0 stands for all projects: iteration 0 makes the delete, map and
            // allocate steps cover every iteration of the target.
            int iterationKey = (projectKey == 0) ? 0 : configService.getCurrentProjectIteration(projectKey).getIterationKey();
            deleteScenarioData(toHierKey, iterationKey);
            mapScenarioDataToHierarchy(toHierKey, projectKey, iterationKey);
            allocateScenarioDataToHierarchy(toHierKey, projectKey, iterationKey);
            // With no single iteration, the iterations present after the rebuild are read back and
            // each is rolled up separately, because the scenario rollup works on one iteration at
            // a time.
            if (iterationKey == 0) {
                List<Integer> iterationKeys = jdbcTemplate.queryForList(
                        "select distinct iteration_sk from line_item_scenario where hierarchy_definition_sk=?",
                        Integer.class, toHierKey);
                for (Integer key : iterationKeys) {
                    rollupEntitiesScenarioData(Utils.getIntCollection(toHierKey), key);
                }
            } else {
                rollupEntitiesScenarioData(Utils.getIntCollection(toHierKey), iterationKey);
            }
        }
    }

    /**
     * Removes every history row of the target, whatever its entity or source code, root-entity
     * rows included.
     */
    private void deleteHistoryData(final int toHierKey) {
        int count = jdbcTemplate.update("delete from line_item_history where hierarchy_definition_sk=?", new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                preparedStatement.setInt(1, toHierKey);
            }
        });
        log.debug("Deleted " + count + " rows from line_item_history");
    }

    private void deleteScenarioData(final int toHierKey, final int iterationKey) {
        String sql = "delete from line_item_scenario where hierarchy_definition_sk=?";
        // The iteration condition and its parameter are added under the same test, so the SQL and
        // the bindings stay aligned. A zero key deletes the target's rows for every iteration.
        if (iterationKey != 0) {
            sql += " and iteration_sk=?";
        }
        int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                preparedStatement.setInt(i++, toHierKey);
                if (iterationKey != 0) {
                    preparedStatement.setInt(i++, iterationKey);
                }
            }
        });
        log.debug("Deleted " + count + " rows from line_item_scenario");
    }

    /**
     * create line_item_history rows from allocation rules
     *
     * @param toHierKey
     */
    private void allocateHistoryDataToHierarchy(final int toHierKey) {
        log.debug("allocateHistoryDataToHierarchy " + toHierKey);
        // Root-entity source rows are left out so that only per-entity values feed the allocation;
        // the root totals for the target are produced afterwards by the rollup.
        int rootEntityId = getRootEntityId();
        // get rule-based allocations and calculate
        String sql = "select to_li_key, entity_definition_sk, period_id, from_li_key, allocation_rule, measure_val" +
                " from line_item_history v, hierarchy_mapping_detail hmd, hierarchy_mapping hm, hierarchy_line_item hli" +
                " where hm.to_hierarchy_definition_sk=? and hm.to_hierarchy_definition_sk = hli.hierarchy_definition_sk and to_li_key = hli.li_key" +
                " and hli.allocation_rule is not null" +
                " and hm.mapspec_sk = hmd.mapspec_sk" +
                " and hm.from_hierarchy_definition_sk = v.hierarchy_definition_sk" +
                " and v.entity_definition_sk <> ?" +
                " and v.li_key = from_li_key" +
                " order by to_li_key, entity_definition_sk, period_id, from_li_key";
        List<HistoryRow> targetRows = jdbcTemplate.query(sql, new HistoryRowResultSetExtractor(),
                toHierKey, rootEntityId);
        // An empty result skips the batch insert entirely.
        if (targetRows.size() > 0) {
            log.debug("Allocation rule for target hierarchy_definition " + toHierKey + " generated " + targetRows.size() + " rows");
            insertHistoryRows(targetRows, toHierKey);
        }
    }

    /**
     * create line_item_scenario rows from allocation rules
     *
     * @param toHierKey
     * @param projectKey
     * @param iterationKey
     */
    private void allocateScenarioDataToHierarchy(final int toHierKey, final int projectKey, final int iterationKey) {
        log.debug("allocateScenarioDataToHierarchy " + toHierKey);
        int rootEntityId = getRootEntityId();
        // This filter adds two placeholders, and they must stay paired with the args built below.
        // With a project key, the bindings in placeholder order are target, root entity,
        // iteration, project.
        String filterSql = (projectKey == 0) ? "" : " and v.iteration_sk=? and s.project_definition_sk=?";
        // The outer select distinct over the derived table removedups drops duplicate joined rows
        // before they reach the extractor.
        String sql = "select distinct * from (select to_li_key, v.iteration_sk, s.scenario_definition_sk, entity_definition_sk, period_id, from_li_key, allocation_rule, measure_val" +
                " from line_item_scenario v, hierarchy_mapping_detail hmd, hierarchy_mapping hm, scenario_definition s, hierarchy_line_item hli" +
                " where hm.to_hierarchy_definition_sk=? and hm.to_hierarchy_definition_sk = hli.hierarchy_definition_sk and to_li_key = hli.li_key" +
                " and hli.allocation_rule is not null" +
                " and hm.mapspec_sk = hmd.mapspec_sk" +
                " and hm.from_hierarchy_definition_sk = v.hierarchy_definition_sk" +
                " and v.entity_definition_sk <> ?" +
                " and v.li_key = from_li_key" +
                " and v.scenario_definition_sk = s.scenario_definition_sk" +
                filterSql +
                " ) as removedups" +
                " order by to_li_key, iteration_sk, scenario_definition_sk, entity_definition_sk, period_id, from_li_key";
        Object[] args;
        if (projectKey == 0) {
            args = new Object[]{toHierKey, rootEntityId};
        } else {
            args = new Object[]{toHierKey, rootEntityId, iterationKey, projectKey};
        }
        // The argument array comes before the extractor here, while the history query passes the
        // extractor first and the arguments as varargs.
        List<ScenarioRow> targetRows = jdbcTemplate.query(sql, args, new ScenarioRowResultSetExtractor());

        if (targetRows.size() > 0) {
            log.debug("Allocation rule for target hierarchy_definition " + toHierKey + " generated " + targetRows.size() + " rows");
            insertScenarioRows(targetRows, toHierKey, iterationKey);
        }
    }

    /**
     * Writes all rows in one JDBC batch whose size is the list size, with the target hierarchy key
     * set on every row.
     */
    private void insertScenarioRows(final List<ScenarioRow> targetRows, final int hierKey, final int iterationKey) {
        final String sql = "insert into line_item_scenario" +
                " (hierarchy_definition_sk,iteration_sk,scenario_definition_sk,entity_definition_sk,li_key,period_id,measure_val)" +
                " values(?,?,?,?,?,?,?)";
        jdbcTemplate.batchUpdate(sql,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int index)
                            throws SQLException {
                        ScenarioRow row = targetRows.get(index);
                        int i = 1;
                        ps.setInt(i++, hierKey);
                        // Every row gets the iteration passed in, or its source rows' iteration when
                        // no project was given.
                        ps.setInt(i++, iterationKey == 0 ? row.iterationSk : iterationKey);
                        ps.setInt(i++, row.scenarioSk);
                        ps.setInt(i++, row.entitySk);
                        // The row's name field is stored as the li_key column.
                        ps.setString(i++, row.name);
                        ps.setString(i++, row.periodId);
                        ps.setBigDecimal(i++, row.value);
                    }

                    @Override
                    public int getBatchSize() {
                        return targetRows.size();
                    }
                }
        );
    }

    /**
     * The history counterpart of insertScenarioRows, without iteration or scenario columns.
     */
    private void insertHistoryRows(final List<HistoryRow> targetRows, final int hierKey) {
        final String sql = "insert into line_item_history" +
                " (hierarchy_definition_sk,entity_definition_sk,li_key,period_id,measure_val)" +
                " values(?,?,?,?,?)";
        jdbcTemplate.batchUpdate(sql,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int index)
                            throws SQLException {
                        HistoryRow row = targetRows.get(index);
                        int i = 1;
                        ps.setInt(i++, hierKey);
                        ps.setInt(i++, row.entitySk);
                        ps.setString(i++, row.name);
                        ps.setString(i++, row.periodId);
                        ps.setBigDecimal(i++, row.value);
                    }

                    @Override
                    public int getBatchSize() {
                        return targetRows.size();
                    }
                }
        );
    }

    /**
     * create line_item_history rows from hierarchy_mapping
     *
     * @param toHierKey
     * @return number of inserted rows
     */
    private int mapHistoryDataToHierarchy(final int toHierKey) {
        log.debug("mapHistoryDataToHierarchy " + toHierKey);
        int rootEntityId = getRootEntityId();
        // For each target line item with neither an allocation rule nor a formula, inserts per
        // entity and period the sum of all source line items mapped to it by any mapping into this
        // target, skipping root-entity rows. Example: sources A=3 and B=4, both mapped to X for
        // entity 10 and period P, give X=7. Line items with a formula get rows from neither this
        // query nor the allocation step.
        String sql = "insert into line_item_history (hierarchy_definition_sk,entity_definition_sk,li_key,period_id,measure_val)" +
                " select ? as hierarchy_definition_sk, entity_definition_sk, to_li_key as li_key, period_id, sum(measure_val) as measure_val" +
                " from line_item_history v, hierarchy_mapping_detail hmd, hierarchy_mapping hm, hierarchy_line_item hli" +
                " where hm.to_hierarchy_definition_sk=? and hm.to_hierarchy_definition_sk = hli.hierarchy_definition_sk and to_li_key = hli.li_key" +
                " and hli.allocation_rule is null and hli.hierarchy_formula is null" +
                " and hm.mapspec_sk = hmd.mapspec_sk" +
                " and hm.from_hierarchy_definition_sk = v.hierarchy_definition_sk" +
                " and v.entity_definition_sk <> ?" +
                " and v.li_key = from_li_key" +
                " group by entity_definition_sk,to_li_key,period_id";
        int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                // The first placeholder is the constant hierarchy key in the select list, the
                // second filters the mappings to this target, and the third excludes the root
                // entity.
                int i = 1;
                preparedStatement.setInt(i++, toHierKey);
                preparedStatement.setInt(i++, toHierKey);
                preparedStatement.setInt(i++, rootEntityId);
            }
        });
        log.debug("Inserted " + count + " rows to line_item_history");
        return count;
    }

    /**
     * create line_item_scenario rows from hierarchy_mapping
     *
     * @param toHierKey
     * @param projectKey
     * @param iterationKey
     * @return number of inserted rows
     */
    private int mapScenarioDataToHierarchy(final int toHierKey, final int projectKey, final int iterationKey) {
        log.debug("mapScenarioDataToHierarchy " + toHierKey);
        final int rootEntityId = getRootEntityId();
        // Same filter and binding rule as in allocateScenarioDataToHierarchy. Grouping also by
        // iteration and scenario keeps their sums separate.
        String filterSql = (projectKey == 0) ? "" : " and v.iteration_sk=? and s.project_definition_sk=?";
        String sql = "insert into line_item_scenario (hierarchy_definition_sk,iteration_sk,scenario_definition_sk,entity_definition_sk,li_key,period_id,measure_val)" +
                " select ? as hierarchy_definition_sk, iteration_sk, v.scenario_definition_sk, entity_definition_sk, to_li_key as li_key, period_id, sum(measure_val) as measure_val" +
                " from line_item_scenario v, hierarchy_mapping_detail hmd, hierarchy_mapping hm, scenario_definition s, hierarchy_line_item hli" +
                " where hm.to_hierarchy_definition_sk=? and hm.to_hierarchy_definition_sk = hli.hierarchy_definition_sk and to_li_key = hli.li_key" +
                " and hli.allocation_rule is null and hli.hierarchy_formula is null" +
                " and hm.mapspec_sk = hmd.mapspec_sk" +
                " and hm.from_hierarchy_definition_sk = v.hierarchy_definition_sk" +
                " and v.entity_definition_sk <> ?" +
                " and v.li_key = from_li_key" +
                " and v.scenario_definition_sk = s.scenario_definition_sk" +
                filterSql +
                " group by iteration_sk,v.scenario_definition_sk,entity_definition_sk,to_li_key,period_id";
        int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                preparedStatement.setInt(i++, toHierKey);
                preparedStatement.setInt(i++, toHierKey);
                preparedStatement.setInt(i++, rootEntityId);
                // The optional iteration and project bindings come last, matching the order of the
                // placeholders in filterSql.
                if (projectKey != 0) {
                    preparedStatement.setInt(i++, iterationKey);
                    preparedStatement.setInt(i++, projectKey);
                }
            }
        });
        log.debug("Inserted " + count + " rows to line_item_scenario");
        return count;
    }

    /**
     * update hierarchies with history values rolled up from all entities to the root entity
     *
     * @param hierarchyKeys
     */
    @Override
    public void rollupEntitiesHistoryData(Collection<Integer> hierarchyKeys) {
        final int rootEntityId = getRootEntityId();
        // The keys become one parenthesised list that is pasted into both statements. The
        // line-item checks in the subqueries therefore look across all the listed hierarchies
        // together, not one hierarchy at a time.
        final String hierSql = JdbcUtil.toList(hierarchyKeys, JdbcUtil.VM.Parens);

        // Deletes only root rows carrying the rollup source code, and only for line items that
        // have non-root data. Root rows stored under any other source code are kept.
        String sql = "delete from line_item_history where hierarchy_definition_sk in " + hierSql +
                " and source_cd = ? and entity_definition_sk=? and li_key in" +
                " (select distinct li_key from line_item_history where hierarchy_definition_sk in " + hierSql + " and entity_definition_sk <> ?)";
        int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                preparedStatement.setInt(i++, DATA_SOURCE_TYPE_ROLLUP);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, rootEntityId);
            }
        });
        log.debug("Deleted " + count + " rows from line_item_history for hierarchy_definition in " + hierSql + " and entity " + rootEntityId);

        // Inserts the root totals: the sum over all non-root entities per hierarchy, line item and
        // period, tagged with the rollup source code. Line items that still have any root row,
        // such as one kept by the delete above, are skipped, so that value is not overwritten.
        // Example: entities 10 and 11 hold 5 and 7 for line A in period P, and A has no root row,
        // so the root gets 12.
        sql = "insert into line_item_history (entity_definition_sk,hierarchy_definition_sk,li_key,period_id,measure_val,source_cd)" +
                " select ? as entity_definition_sk,hierarchy_definition_sk,li_key,period_id,sum(measure_val) as measure_val,? as source_cd" +
                " from line_item_history where entity_definition_sk <> ? and hierarchy_definition_sk in " + hierSql +
                " and li_key not in (select distinct li_key from line_item_history where hierarchy_definition_sk in " + hierSql + " and entity_definition_sk=?)" +
                " group by hierarchy_definition_sk,li_key,period_id";
        count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                // Bindings in order: the root id in the select list, the rollup code, the excluded
                // root in the outer where clause, and the root in the not-in subquery.
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, DATA_SOURCE_TYPE_ROLLUP);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, rootEntityId);
            }
        });
        log.debug("Inserted " + count + " rows to line_item_history for hierarchy in + " + hierSql + ", entity=" + rootEntityId);
    }

    /**
     * rollup scenario values of the given iteration from all entities to the root entity
     *
     * @param hierarchyKeys
     * @param iterationKey
     */
    @Override
    public void rollupEntitiesScenarioData(Collection<Integer> hierarchyKeys, final int iterationKey) {
        final int rootEntityId = getRootEntityId();
        final String hierSql = JdbcUtil.toList(hierarchyKeys, JdbcUtil.VM.Parens);
        log.debug("rollupEntitiesScenarioData for root entity=" + rootEntityId + " hierarchy_definition in " + hierSql + " iteration=" + iterationKey);

        // Same rule as the history delete, but both the subquery and the outer delete are limited
        // to the given iteration, so rollup rows of other iterations are untouched.
        String sql = "delete from line_item_scenario where hierarchy_definition_sk in " + hierSql +
                " and source_cd = ? and entity_definition_sk=?" +
                " and li_key in (select distinct li_key from line_item_scenario where hierarchy_definition_sk in " + hierSql +
                " and entity_definition_sk <> ? and iteration_sk=?)" +
                " and iteration_sk=?";
        int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int i = 1;
                preparedStatement.setInt(i++, DATA_SOURCE_TYPE_ROLLUP);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, iterationKey);
                preparedStatement.setInt(i++, iterationKey);
            }
        });
        log.debug("Deleted " + count + " rows for root entity from line_item_scenario");

        // Sums per hierarchy, iteration, scenario, line item and period within the one iteration.
        // The not-in check looks only at root rows of that same iteration.
        sql = "insert into line_item_scenario" +
                " (entity_definition_sk,hierarchy_definition_sk,iteration_sk,scenario_definition_sk,li_key,period_id,measure_val,source_cd)" +
                " select ? as entity_definition_sk,hierarchy_definition_sk,iteration_sk,scenario_definition_sk,li_key,period_id,sum(measure_val) as measure_val,? as source_cd" +
                " from line_item_scenario where entity_definition_sk <> ? and hierarchy_definition_sk in " + hierSql +
                " and li_key not in (select distinct li_key from line_item_scenario where hierarchy_definition_sk in " + hierSql + " and entity_definition_sk=? and iteration_sk=?)" +
                " and iteration_sk=?" +
                " group by hierarchy_definition_sk,iteration_sk,scenario_definition_sk,li_key,period_id";
        count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                // Six bindings in placeholder order: root id, rollup code, excluded root, root in
                // the subquery, subquery iteration, outer iteration.
                int i = 1;
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, DATA_SOURCE_TYPE_ROLLUP);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, rootEntityId);
                preparedStatement.setInt(i++, iterationKey);
                preparedStatement.setInt(i++, iterationKey);
            }
        });
        log.debug("Inserted " + count + " rows for root entity into line_item_scenario");
    }

    /**
     * Fetched from the config service on every call rather than cached. A null entity would make
     * getId throw a NullPointerException.
     */
    private int getRootEntityId() {
        Entity entity = configService.getRootEntity();
        return entity.getId();
    }

}
