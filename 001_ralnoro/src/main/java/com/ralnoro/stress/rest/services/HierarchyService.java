/*
 * Stores and serves hierarchy definitions, their categories, line items, formulas,
 * hierarchy-to-hierarchy mappings and uploaded line item data, using Spring JDBC over one data
 * source. Uploads share one path: FileLoader parses the stream, a validate method gathers each
 * problem as an I18NMessage and throws one StressValidationException, and only after that do the
 * delete, insert and update batches run, followed by mapping rebuilds or data engine rollups.
 * Parent rollup formulas are not written by this code; they are built on request from config sheet
 * rows or sheet header nodes. Write methods stamp rows with the acting user's display name from
 * the RiskSessionHolder session, and the instance last constructed is published in a static field.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionLevel;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyFormula;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyItemMapDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyLineItemData;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.config.bean.ModelHierItemMap;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.engine.ExpressionCalculator;
import com.ralnoro.stress.engine.IDataEngine;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyFormulaMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyItemMapPairMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyLineItemMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyMapper;
import com.ralnoro.stress.jdbc.mapper.HierarchyMappingMapper;
import com.ralnoro.stress.jdbc.mapper.ModelHierItemMapper;
import com.ralnoro.stress.jdbc.mapper.SheetRowMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeComparator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class for working with hierarchies.
 */
public class HierarchyService extends BaseService implements IHierarchyService {
    private static final Log log = LogFactory.getLog(HierarchyService.class);
    /**
     * Number of level_N columns on hierarchy_line_item. The SQL built in getMaxHierarchyLevel,
     * createHierarchyLineItems and updateHierarchyLineItems names level_1 through level_30 from
     * this value, so it has to match the table.
     */
    private static final int MAX_HIERARCHY_LEVELS = 30;
    /**
     * Longest li_key an upload accepts; validateHierarchyLineItemCreation reports an error for a
     * longer key, for example one of 33 characters.
     */
    private static final int MAX_LIKEY_LENGTH = 32;

    /**
     * Positional-parameter template; the named-parameter template below wraps the same data source
     * and is used where SQL binds bean properties or expands collections by name.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * configService supplies sheet rows, entities, time periods, projects and iterations;
     * scenarioService supplies a project's scenarios; dataEngine runs the rollups after data
     * uploads.
     */
    private IConfigService configService;
    private IScenarioService scenarioService;
    private IDataEngine dataEngine;

    /**
     * For example Rev_2 matches, while 2Rev, _rev and rev-x do not; because of the anchors, find()
     * in the upload check must match the whole key.
     */
    private static String liKeyNameRegex = "^[A-Za-z][A-Za-z0-9_]*$"; // Starts with letter, then alphanumeric _
                                                                      // allowed
    private static Pattern liKeyNamePattern = Pattern.compile(liKeyNameRegex);

    /**
     * The HierarchyService last built, for components that are not given one (SlamService).
     */
    public static HierarchyService hierarchyService;

    @Autowired
    public HierarchyService(AtomikosNonXADataSourceBean dataSource, IConfigService configService, IScenarioService scenarioService,
            IDataEngine dataEngine) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.configService = configService;
        this.scenarioService = scenarioService;
        this.dataEngine = dataEngine;
        hierarchyService = this;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyCategory> listHierarchyCategories() {
        log.debug("listHierarchyCategories");
        // Reads every category without a filter or order; getSystemHierarchyCategory and
        // getScenarioHierarchyKey scan this list in the order the database returns it.
        String sql = "select * from hierarchy_category c";
        List<HierarchyCategory> list = jdbcTemplate.query(sql, new HierarchyCategoryMapper());
        return list;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategory(int categoryKey) {
        String sql = "select * from hierarchy_category where hierarchy_category_sk=?";
        // queryForObject throws EmptyResultDataAccessException when no row has the key, whereas
        // the by-name lookup below returns null.
        HierarchyCategory category = jdbcTemplate.queryForObject(sql, new Object[] { categoryKey }, new HierarchyCategoryMapper());
        return category;
    }

    /**
     * Creates a hierarchy category in the DB.
     * 
     * @param category HierarchyCategory object from the client
     * @return HierarchyCategory new hierarchy category
     */
    @Override
    @Transactional
    public HierarchyCategory createHierarchyCategory(HierarchyCategory category) {
        // The code sent by the client is discarded, so every category created through this method
        // is stored with code 0.
        category.setCategoryCode(0);
        String sql =
                "INSERT INTO hierarchy_category (hierarchy_category_nm, hierarchy_category_cd) " + "VALUES (:name, :categoryCode)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
        // The key holder hands back the inserted row's columns by name, so the generated surrogate
        // key is read from hierarchy_category_sk; the cast expects the driver to return it as an
        // Integer.
        int key = (Integer) keyHolder.getKeys().get("hierarchy_category_sk");
        category.setCategoryKey(key);

        return category;
    }

    /**
     * Updates a hierarchy category in the DB.
     * 
     * @param category HierarchyCategory object from the client
     */
    @Override
    @Transactional
    public void updateHierarchyCategory(HierarchyCategory category) {
        // Only the name is written, so this method cannot change a category's code. An unknown key
        // updates nothing and raises no error.
        String sql = "UPDATE hierarchy_category set hierarchy_category_nm=:name " + "where hierarchy_category_sk=:categoryKey";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        namedParameterJdbcTemplate.update(sql, fileParameters);
    }


    /**
     * Deletes a hierarchy category.
     * 
     * @param categoryKey Hierarchy category id to delete
     */
    @Override
    @Transactional
    public void deleteHierarchyCategory(int categoryKey) {
        // Unlike deleteHierarchy, the row count is not checked, so deleting an absent key goes
        // unnoticed.
        String sql = "delete from hierarchy_category where hierarchy_category_sk=?";
        jdbcTemplate.update(sql, new Object[] { categoryKey });
    }

    /**
     * Returns the hierarchy category whose name equals the given one ignoring case, or null when there is none.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getHierarchyCategoryByNameCaseInsensitive(String name) {
        // Both sides are upper-cased in SQL, so time finds a category stored as Time; when several
        // match, the first row returned is used.
        String sql = "select * from hierarchy_category where upper(hierarchy_category_nm) = upper(?)";
        List<HierarchyCategory> categories = jdbcTemplate.query(sql, new Object[] { name }, new HierarchyCategoryMapper());
        return categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getTimeHierarchyCategory() {
        // Throws EmptyResultDataAccessException when no category carries the time code.
        return getSystemHierarchyCategory(HierarchyCategoryCode.TIME);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyCategory getEntityHierarchyCategory() {
        return getSystemHierarchyCategory(HierarchyCategoryCode.ENTITY);
    }

    /**
     * The category holding the given system code; each code other than CUSTOM has one category.
     */
    private HierarchyCategory getSystemHierarchyCategory(HierarchyCategoryCode code) {
        // Scans all categories on each call. The first category whose code matches wins; the
        // exception, with expected size 1, signals that none has the code.
        for (HierarchyCategory category : listHierarchyCategories()) {
            if (category.getCategoryCode() == code.getCode()) {
                return category;
            }
        }
        throw new EmptyResultDataAccessException(1);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public int getScenarioHierarchyKey() {
        // Finds the category with the scenario code, then the first hierarchy of that category in
        // listHierarchies order. A result of 0 means there is no such category or hierarchy.
        for (HierarchyCategory category : listHierarchyCategories()) {
            if (category.getCategoryCode() == HierarchyCategoryCode.SCENARIO.getCode()) {
                for (Hierarchy hier : listHierarchies()) {
                    if (hier.getCategoryKey() == category.getCategoryKey()) {
                        return hier.getHierarchyKey();
                    }
                }
            }
        }
        return 0;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listPeriodIds() {
        // The sort is on the period_id strings, so the order is lexical, not chronological.
        return jdbcTemplate.queryForList("select period_id from time_period order by period_id", String.class);
    }

    /**
     * Returns the period id of a line item of a time hierarchy on the project's sheets, or null if there is none.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public String getTimePeriodId(int projectKey, String liKey) {
        // The joins keep only line items of time-category hierarchies that sit on an axis of a
        // sheet template used by one of the project's sheets; distinct folds repeats from several
        // sheets. If several period ids remain, the first returned is used, and the SQL sets no
        // order.
        List<String> periodIds = jdbcTemplate.queryForList("select distinct hli.period_id from hierarchy_line_item hli"
                + " join hierarchy_definition h on h.hierarchy_definition_sk = hli.hierarchy_definition_sk"
                + " join hierarchy_category hc on hc.hierarchy_category_sk = h.hierarchy_category_sk and hc.hierarchy_category_cd = ?"
                + " join sheet_template_axis sta on sta.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk"
                + " where sd.project_definition_sk = ? and hli.li_key = ?", String.class,
                HierarchyCategoryCode.TIME.getCode(), projectKey, liKey);
        return periodIds.isEmpty() ? null : periodIds.get(0);
    }

    /**
     * Returns the hierarchies of the given keys.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(Collection<Integer> hierarchyKeys) {
        // Returns early because an empty collection would expand in (:keys) to an empty list,
        // which is not valid SQL.
        if (hierarchyKeys.isEmpty())
            return new ArrayList<Hierarchy>();
        String sql = "select * from hierarchy_definition h, hierarchy_category hc where h.hierarchy_category_sk = hc.hierarchy_category_sk"
                + " and h.hierarchy_definition_sk in (:keys) order by h.hierarchy_definition_sk";
        // The named template expands the collection into one placeholder per key.
        return namedParameterJdbcTemplate.query(sql, Collections.singletonMap("keys", hierarchyKeys), new HierarchyMapper());
    }

    /**
     * Returns the formulas of the line items of the row hierarchies, one for each row node of the line item
     * (liKeyMap holds the nodes of each line item key), under that node's axis data key.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listHierarchyFormulas(List<SheetHeaderNode> rows, Map<String, List<SheetHeaderNode>> liKeyMap) {
        // rowNodes holds every node of the row tree, so a node listed in liKeyMap that does not
        // lie under rows is skipped below.
        Set<SheetHeaderNode> rowNodes = new HashSet<SheetHeaderNode>();
        Set<Integer> hierarchyKeys = new HashSet<Integer>();
        collectNodes(rows, rowNodes, hierarchyKeys);
        // Runs once for each distinct hierarchy key of the row tree. updated_dttm is aliased to
        // created_dttm, the column name under which the other formula query also feeds
        // HierarchyFormulaMapper its timestamp.
        String sql = "select hli.li_key,hli.hierarchy_definition_sk,hli.formula_cd,hli.hierarchy_formula,hli.updated_dttm as created_dttm,hli.updated_user "
                + "from hierarchy_line_item hli where hli.hierarchy_definition_sk=? and not hli.hierarchy_formula is null order by hli.li_key";
        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        for (int hierarchyKey : hierarchyKeys) {
            for (HierarchyFormula formula : jdbcTemplate.query(sql, new HierarchyFormulaMapper(), hierarchyKey)) {
                List<SheetHeaderNode> nodes = liKeyMap.get(formula.getLiKey());
                // A stored formula whose li_key has no node is dropped. One whose key has several
                // row nodes in this hierarchy is copied once per node, each copy carrying that
                // node's axis data key: li_key NET shown on two rows gives two formulas with the
                // same text and different axis data keys.
                for (SheetHeaderNode node : nodes == null ? new ArrayList<SheetHeaderNode>() : nodes) {
                    // The hierarchy test stops a formula of hierarchy 5 from attaching to a node
                    // that has the same li_key under hierarchy 7.
                    if (rowNodes.contains(node) && node.getHierarchyKey() == hierarchyKey) {
                        HierarchyFormula nodeFormula = new HierarchyFormula();
                        nodeFormula.setHierarchyKey(hierarchyKey);
                        nodeFormula.setRowId(formula.getRowId());
                        nodeFormula.setFormula(formula.getFormula());
                        nodeFormula.setFormulaCode(formula.getFormulaCode());
                        nodeFormula.setUser(formula.getUser());
                        nodeFormula.setTimestamp(formula.getTimestamp());
                        nodeFormula.setAxisDataKey(node.getAxisDataKey());
                        formulas.add(nodeFormula);
                    }
                }
            }
        }
        return formulas;
    }

    /**
     * Depth-first walk over the whole tree that fills both sets; it recurses into getChildren() of
     * every node, leaves included.
     */
    private void collectNodes(List<SheetHeaderNode> nodes, Set<SheetHeaderNode> allNodes, Set<Integer> hierarchyKeys) {
        for (SheetHeaderNode node : nodes) {
            allNodes.add(node);
            hierarchyKeys.add(node.getHierarchyKey());
            collectNodes(node.getChildren(), allNodes, hierarchyKeys);
        }
    }

    /**
     * Returns the rollup formulas of the row nodes without a formula of their own: the sum of their children
     * of the same hierarchy that aggregate, as $axisDataKey references, a contra child subtracted. Like the
     * implicit rollup formulas, a parent none of whose children aggregate gets none.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listAggregationFormulas(List<SheetHeaderNode> rows) {
        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        // The user shown on these formulas is a localized label from the resource bundle, read in
        // the session locale, not a person's name.
        String user = I18NResolver.getText("services.hierarchy.rollup.formula.user", RiskSessionHolder.getSession().getLocale());
        // The map is a per-call cache, so getHierarchy runs once per hierarchy key however many
        // parents need a formula.
        addAggregationFormulas(rows, formulas, user, new HashMap<Integer, Timestamp>());
        return formulas;
    }

    private void addAggregationFormulas(List<SheetHeaderNode> nodes, List<HierarchyFormula> formulas, String user,
            Map<Integer, Timestamp> timestamps) {
        for (SheetHeaderNode node : nodes) {
            // Children are handled before their parent, so formulas of deeper rows come first in
            // the list.
            addAggregationFormulas(node.getChildren(), formulas, user, timestamps);
            // Title nodes without an li_key, and nodes that already show a formula, get no rollup.
            if (node.getLiKey() == null || node.getFormula() != null)
                continue;
            StringBuilder terms = new StringBuilder();
            for (SheetHeaderNode child : node.getChildren()) {
                // A child becomes a term only if it is in the parent's hierarchy, aggregates and
                // has an li_key; a contra child is negated. Children with axis data keys a, b
                // (contra) and c (aggregation 0) give the terms $a,-$b and the formula
                // =SUM($a,-$b).
                if (child.getHierarchyKey() == node.getHierarchyKey() && child.getAggregation() == 1 && child.getLiKey() != null)
                    terms.append(terms.length() > 0 ? "," : "").append(child.getContra() == 1 ? "-$" : "$").append(child.getAxisDataKey());
            }
            // A parent with no qualifying child gets no formula, the same rule depthFirstAggregate
            // applies.
            if (terms.length() == 0)
                continue;
            if (!timestamps.containsKey(node.getHierarchyKey()))
                timestamps.put(node.getHierarchyKey(), getHierarchy(node.getHierarchyKey()).getCreatedTimestamp());
            HierarchyFormula formula = new HierarchyFormula();
            formula.setHierarchyKey(node.getHierarchyKey());
            formula.setRowId(node.getLiKey());
            formula.setFormula("=SUM(" + terms + ")");
            formula.setUser(user);
            formula.setTimestamp(timestamps.get(node.getHierarchyKey()));
            // The row id is the li_key; the axis data key ties the formula to this one node on the
            // sheet.
            formula.setAxisDataKey(node.getAxisDataKey());
            formulas.add(formula);
        }
    }

    /**
     * Creates a hierarchy in the DB.
     * 
     * @param hierarchy Hierarchy object from the client
     * @return Hierarchy new hierarchy object
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy createHierarchy(Hierarchy hierarchy) {
        // On a new row the creator and the updater are the same user, and both timestamps are the
        // same instant.
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        hierarchy.setCreatedByUser(user);
        hierarchy.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setCreatedTimestamp(timestamp);
        hierarchy.setUpdatedTimestamp(timestamp);

        String sql = "INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_category_sk, "
                + "hierarchy_desc, created_user, updated_user, created_dttm, updated_dttm)"
                + " VALUES (:name, :categoryKey, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(hierarchy);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
        // As in createHierarchyCategory, the generated key is read by column name from the
        // returned row.
        int hierKey = (Integer) keyHolder.getKeys().get("hierarchy_definition_sk");
        hierarchy.setHierarchyKey(hierKey);

        return hierarchy;
    }

    /**
     * Updates a hierarchy in the DB.
     * 
     * @param hierarchy Hierarchy object from the client
     * @return Hierarchy updated hierarchy object
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Hierarchy updateHierarchy(Hierarchy hierarchy) {
        // Created user and time are not in the UPDATE, so values the client sends for them are
        // ignored; only name, category, description and the update stamp change.
        hierarchy.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getDisplayName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        hierarchy.setUpdatedTimestamp(timestamp);

        String sql = "UPDATE hierarchy_definition set hierarchy_nm=:name, hierarchy_category_sk=:categoryKey,"
                + " hierarchy_desc=:description, updated_user=:updatedByUser, updated_dttm=:updatedTimestamp "
                + "where hierarchy_definition_sk=:hierarchyKey";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(hierarchy);
        namedParameterJdbcTemplate.update(sql, fileParameters);

        return hierarchy;
    }

    /**
     * Deletes a hierarchy.
     * 
     * @param hierarchyKey Hierarchy id to delete
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchy(int hierarchyKey) {
        // Only the definition row is deleted here; line items are removed by the separate
        // deleteHierarchyLineItems call.
        String sql = "delete from hierarchy_definition where hierarchy_definition_sk=?";
        int count = jdbcTemplate.update(sql, new Object[] { hierarchyKey });
        // Did they delete a non-existent hierarchy?
        if (count != 1) {
            // A count other than one, such as zero for an unknown key, raises the error with the
            // key as its message argument.
            throw new StressException("services.hierarchy.delete.id.not.exist.fmt.txt", new Object[] { hierarchyKey });
        }
    }

    /**
     * Deletes all hierarchy line items for a hierarchy.
     * 
     * @param hierarchyKey Hierarchy line items for this id to delete
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyLineItems(int hierarchyKey) {
        // Removes every line item of the hierarchy without checking the count;
        // handleRegularHierLineItems calls it before inserting the whole set again.
        String sql = "delete from hierarchy_line_item where hierarchy_definition_sk=?";
        jdbcTemplate.update(sql, new Object[] { hierarchyKey });
    }

    /**
     * Rows are matched by li_key only, not by hierarchy. In the upload path the keys passed in are
     * taken from the target hierarchy's own stored line items.
     */
    private void deleteHierarchyLineItemsByLiKey(Set<String> liKeys) {
        // Copied into a list so the batch setter can reach the keys by index.
        final List<String> deleteLiKeys = new ArrayList<String>(liKeys);
        String sql = "delete from hierarchy_line_item where li_key=?";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                ps.setString(1, deleteLiKeys.get(index));
            }

            public int getBatchSize() {
                return deleteLiKeys.size();
            }
        });
        int deletedCount = 0;
        for (int i : counts) {
            deletedCount += i;
        }
        log.debug("deleteHierarchyLineItemsByLiKey:  deleted rows from hierarchy_line_item: " + deletedCount);
    }

    /**
     * Clears the detail rows of every mapping whose target is this hierarchy. The mapping rows
     * stay, so detail rows inserted later can reuse their mapspec keys.
     */
    private void deleteHierarchyMappingDetailsForToHierarchy(int hierarchyKey) {
        String sql = "delete from hierarchy_mapping_detail where mapspec_sk in ("
                + "select mapspec_sk from hierarchy_mapping hm where to_hierarchy_definition_sk=?)";
        jdbcTemplate.update(sql, new Object[] { hierarchyKey });
    }

    private void createHierarchyMappingDetails(final List<HierarchyItemMapDetail> detailedMappings) {
        // Inserts each detail as mapspec key, source key and target key in one batch, using each
        // detail's own mapping key.
        String sql = "insert into hierarchy_mapping_detail (mapspec_sk, from_li_key, to_li_key) values (?,?,?)";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyItemMapDetail mappingDetail = detailedMappings.get(index);
                int i = 1;
                ps.setInt(i++, mappingDetail.getHierarchyMapKey());
                ps.setString(i++, mappingDetail.getFromLiKey());
                ps.setString(i++, mappingDetail.getToLiKey());
            }

            public int getBatchSize() {
                return detailedMappings.size();
            }
        });
    }

    /**
     * Gets the maximum number of hierarchy levels - that is, the maximum number of levels any hierarchy uses
     * 
     * @return max hierarchy levels
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public int getMaxHierarchyLevel() {
        // Count the non-NULL values in each of level_1 thru level_30
        // Returns a single row with a column for each level
        // Counting stops at the first NULL or zero column
        String sql = "select ";
        // Builds one sum column per level, such as sum(case when level_1 is not null then 1 else 0
        // end) count_1, with commas between columns but none after the last.
        for (int i = 1; i <= MAX_HIERARCHY_LEVELS; i++) {
            sql += "sum(case when level_" + i + " is not null then 1 else 0 end) count_" + i;
            if (i < MAX_HIERARCHY_LEVELS)
                sql = sql + ",";
        }
        sql += " from hierarchy_line_item";
        int maxLevel = jdbcTemplate.query(sql, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                int count = 0;
                // An aggregate query without grouping returns one row. With no line items at all,
                // each sum is NULL, getInt reads it as 0, and the result is 0.
                if (resultSet.next()) {
                    for (int i = 1; i <= MAX_HIERARCHY_LEVELS; i++) {
                        // The loop stops at the first column whose count is NULL or 0, so the
                        // result is the deepest level that any line item uses.
                        if (resultSet.getInt("count_" + i) > 0) {
                            // Counts of 12, 9, 0 and 4 for levels 1 to 4 give 2; a level used
                            // after a gap is not counted.
                            count++;
                        } else {
                            break;
                        }
                    }
                }
                return count;
            }
        });

        return maxLevel;
    }

    /**
     * Returns a list containing information for all hierarchies.
     * 
     * @return List<Hierarchy> list of all hierarchies
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies() {
        log.debug("listHierarchies");
        // Inner join with the category table so that HierarchyMapper can fill the category fields;
        // no order is set.
        String sql =
                "select * from hierarchy_definition h, hierarchy_category hc where h.hierarchy_category_sk = hc.hierarchy_category_sk";

        List<Hierarchy> hiers = jdbcTemplate.query(sql, new HierarchyMapper());
        return hiers;
    }

    /**
     * Returns the hierarchies of a category.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Hierarchy> listHierarchies(HierarchyCategory category) {
        String sql = "select * from hierarchy_definition h, hierarchy_category hc where h.hierarchy_category_sk = hc.hierarchy_category_sk"
                + " and h.hierarchy_category_sk = ?";
        // Only the category key is used for the match.
        return jdbcTemplate.query(sql, new Object[] { category.getCategoryKey() }, new HierarchyMapper());
    }

    /**
     * Returns a list of hierarchies, along with their line items
     * 
     * @return List of HierarchyDetail objects
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyDetail> listHierarchyDetails() {
        log.debug("listHierarchyDetails");

        // Issues one line item query per hierarchy, so the number of queries grows with the number
        // of hierarchies.
        List<Hierarchy> hiers = listHierarchies();
        List<HierarchyDetail> infos = new ArrayList<HierarchyDetail>();
        for (Hierarchy hier : hiers) {
            HierarchyDetail info = new HierarchyDetail();
            info.setHierarchy(hier);
            List<HierarchyLineItem> items = listHierarchyLineItems(hier.getHierarchyKey());
            info.setLineItems(items);
            infos.add(info);
        }
        return infos;
    }


    /**
     * Returns information about the requested hierarchy.
     * 
     * @param hierarchyKey Unique identifier for the hierarchy
     * @return Hierarchy requested hierarchy
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchy(int hierarchyKey) {
        log.debug("getHierarchy for hierarchyKey=" + hierarchyKey);
        String sql =
                "select * from hierarchy_definition h, hierarchy_category hc where h.hierarchy_category_sk = hc.hierarchy_category_sk and hierarchy_definition_sk=?";

        // Throws EmptyResultDataAccessException for an unknown key; getHierarchyMaps,
        // listImplicitRollupFormulas and the formula mapping code call it and let that exception
        // pass.
        Hierarchy hier = jdbcTemplate.queryForObject(sql, new Object[] { hierarchyKey }, new HierarchyMapper());
        return hier;
    }

    /**
     * Returns the hierarchy of the given name in the hierarchy category (dimension) of the given name, or null
     * if there is none. Hierarchies are stored without a version, so none is found when a version is given.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchy(String dimensionName, String hierarchyName, String hierarchyVersion) {
        String sql =
                "select * from hierarchy_definition h, hierarchy_category hc where h.hierarchy_category_sk = hc.hierarchy_category_sk"
                        + " and hc.hierarchy_category_nm=? and h.hierarchy_nm=?";

        for (Hierarchy hier : jdbcTemplate.query(sql, new Object[] { dimensionName, hierarchyName }, new HierarchyMapper())) {
            // A null version is compared as the empty string, so only a hierarchy whose
            // getVersion() is empty can match; getVersion() has to return a non-null value for
            // this comparison.
            if (hier.getVersion().equals(hierarchyVersion == null ? "" : hierarchyVersion)) {
                return hier;
            }
        }
        return null;
    }

    /**
     * Returns a list of the formulas in a hierarchy.
     * 
     * @param hierarchyKey Requested hierarchy
     * @return List<HierarchyFormula> list of formulas for the hierarchy
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyFormula> listHierarchyFormulas(int hierarchyKey) {
        log.debug("listHierarchyFormulas hierarchyKey=" + hierarchyKey);
        // The int key is concatenated into the SQL text. The join supplies the hierarchy's
        // created_dttm as each formula's timestamp, and line items without a stored formula are
        // left out.
        String sql = "select hli.li_key,hli.hierarchy_definition_sk,hli.formula_cd,hli.hierarchy_formula,h.created_dttm,hli.updated_user "
                + "from hierarchy_line_item hli, hierarchy_definition h " + "where hli.hierarchy_definition_sk=h.hierarchy_definition_sk "
                + "and hli.hierarchy_definition_sk=" + hierarchyKey + " and not hli.hierarchy_formula is null order by hli.li_key";

        List<HierarchyFormula> formulas = jdbcTemplate.query(sql, new HierarchyFormulaMapper());

        // Also now include other implicit formulas that automatically
        // roll up to parent rows
        formulas.addAll(listImplicitRollupFormulas(hierarchyKey));

        return formulas;
    }

    /**
     * Returns a list of the implicit rollup formulas in a hierarchy.
     * 
     * @param hierarchyKey Requested hierarchy
     * @return List<HierarchyFormula> list of implicit formulas for the hierarchy
     */

    @Override
    public List<HierarchyFormula> listImplicitRollupFormulas(int hierarchyKey) {
        List<HierarchyFormula> formulas = new ArrayList<HierarchyFormula>();
        // Throws if the hierarchy does not exist, before any sheet rows are read.
        Hierarchy h = getHierarchy(hierarchyKey);
        Timestamp timestamp = h.getCreatedTimestamp();
        String user = I18NResolver.getText("services.hierarchy.rollup.formula.user", RiskSessionHolder.getSession().getLocale());
        // configService supplies the hierarchy's config sheet rows as a tree. The top-level list
        // is passed with a null parent, so no formula is made for a virtual root.
        SheetRowMapper mapper = configService.getSheetRows(hierarchyKey);
        List<SheetRow> rows = mapper.getRows();

        depthFirstAggregate(hierarchyKey, formulas, null, rows, user, timestamp);

        return formulas;
    }

    /**
     * Recursively traverse the config sheet rows, building aggregation formula along the way.
     */
    private void depthFirstAggregate(int hierarchyKey, List<HierarchyFormula> formulas, SheetRow parent, List<SheetRow> children,
            String user, Timestamp timestamp) {
        // For each non-leaf row of config, build aggregation formula from immediate children
        for (SheetRow row : children) {
            // Subtrees are finished first, so for a chain A > B > C the formula for B is added
            // before the one for A.
            if (row.getChildren() != null) {
                depthFirstAggregate(hierarchyKey, formulas, row, row.getChildren(), user, timestamp);
            }
        }
        // Cannot add formula for dummy top-level row as it has no li_key, nor if it already has a formula, nor if no children
        if (parent == null || parent.getLiKey() == null || parent.getFormula() != null || children.size() <= 0)
            return;

        // If there is no aggregation row in there, then they don't want us to add an aggregation formula
        boolean shouldCreateAggregationFormula = false;
        for (SheetRow row : children) {
            if (row.getAggregation() == 1) {
                shouldCreateAggregationFormula = true;
                break;
            }
        }
        // If we shouldn't create the formula, then exit now
        if (!shouldCreateAggregationFormula)
            return;
        // Build the aggregation formula
        String autoFormula = "=SUM(";
        // Counts children that have an li_key, aggregate, are not contra, and are leaves or the
        // last child. Only when every child is counted, so no title, contra, non-aggregating or
        // mid-list subtotal child is present, is the range form used.
        int contiguousRowCount = 0;
        for (int i = 0; i < children.size(); i++) {
            SheetRow row = children.get(i);
            if (row.getLiKey() == null)
                continue; // Could be a title row in config sheet; skip
            if (row.getAggregation() != 1)
                continue; // Row with information only; skip formula
            if (row.getContra() == 1) {
                autoFormula = autoFormula + "-";
            } else {
                if (row.getChildren() == null || row.getChildren().size() == 0 || i == children.size() - 1)
                    contiguousRowCount++;
            }
            // Each kept child adds $key and a comma; a contra child adds -$key and a comma.
            autoFormula = autoFormula + "$" + row.getLiKey() + ",";
        }
        // If all rows are contiguous, make shorter formula using ':'
        if (contiguousRowCount == children.size()) {
            // With leaf children A, B and C all aggregating, the count of 3 equals the child count
            // and the formula is =SUM($A:$C); a single leaf child X gives =$X. The range form
            // depends on the children being adjacent in sheet order.
            if (contiguousRowCount == 1) {
                autoFormula = "=$" + children.get(0).getLiKey();
            } else {
                autoFormula = "=SUM($" + children.get(0).getLiKey() + ":$" + children.get(contiguousRowCount - 1).getLiKey() + ")";
            }
        } else {
            // Otherwise the list form is kept. Children A, B (contra) and C reach only a count of
            // 2 out of 3 and give =SUM($A,-$B,$C) once the trailing comma is dropped.
            if (autoFormula.endsWith(",")) {
                autoFormula = autoFormula.substring(0, autoFormula.length() - 1);
            }
            autoFormula = autoFormula + ")";
        }

        // Create the formula
        HierarchyFormula formula = new HierarchyFormula();
        // Unlike listAggregationFormulas, no axis data key is set; these formulas are keyed by
        // li_key alone.
        formula.setRowId(parent.getLiKey());
        formula.setHierarchyKey(hierarchyKey);
        formula.setFormula(autoFormula);
        formula.setUser(user);
        formula.setTimestamp(timestamp);
        log.debug("Created implicit rollup formula for " + formula.getRowId() + ": " + formula.getFormula());
        formulas.add(formula);
    }

    /**
     * Returns the hierarchy mappings whose target is the specified hierarchy.
     * 
     * @param targetHierarchyKey Unique identifier for the target hierarchy
     * @return List<HierarchyMapping> list of mappings to the target hierarchy
     */
    private List<HierarchyMapping> getHierarchyMappingsForTarget(int targetHierarchyKey) {
        // Once validateHierarchyMapping has run, a target has at most one mapping from each
        // source, since a repeated source and target pair is rejected.
        String sql = "select * from hierarchy_mapping where to_hierarchy_definition_sk = ?";
        return jdbcTemplate.query(sql, new Object[] { targetHierarchyKey }, new HierarchyMappingMapper());
    }

    /**
     * Returns a hierarchy mapping.
     * 
     * @param hierarchyMappingKey Unique identifier for the hierarchy mapping
     * @return HierarchyMapping HierarchyMapping object
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMapping getHierarchyMapping(int hierarchyMappingKey) {
        String sql = "select * from hierarchy_mapping where mapspec_sk=?";
        // Throws EmptyResultDataAccessException for an unknown key.
        return jdbcTemplate.queryForObject(sql, new Object[] { hierarchyMappingKey }, new HierarchyMappingMapper());
    }

    /**
     * Returns all hierarchy mappings.
     * 
     * @return List List of hierarchy mappings
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyMapping> listHierarchyMappings() {
        log.debug("listHierarchyMappings");
        String sql = "select * from hierarchy_mapping order by mapspec_sk";
        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new HierarchyMappingMapper());
        return mapList;
    }

    /**
     * Creates a map of one hierarchy specified by the target hierarchy.
     * 
     * @return HierarchyMapping object that was created
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public HierarchyMapping createHierarchyMapping(HierarchyMapping mapping) throws StressValidationException {
        log.debug("createHierarchyMapping");

        // Wrapped in a one-element list so the shared validator checks it against the stored
        // mappings and hierarchy keys.
        List<HierarchyMapping> mappings = new ArrayList<HierarchyMapping>();
        mappings.add(mapping);
        validateHierarchyMapping(mappings);

        String sql = "INSERT INTO hierarchy_mapping (mapspec_nm, from_hierarchy_definition_sk, to_hierarchy_definition_sk)"
                + " VALUES (:name, :fromHierKey, :toHierKey)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(mapping);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
        // The generated mapspec_sk becomes the mapping's id, which detail rows then reference.
        mapping.setId((Integer) keyHolder.getKeys().get("mapspec_sk"));
        return mapping;
    }


    /**
     * Creates mappings for one hierarchy specified by the target hierarchy.
     * 
     * @return List of HierarchyMapping objects that were created
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyMapping> createHierarchyMappings(List<HierarchyMapping> mappings) throws StressValidationException {
        log.debug("createHierarchyMappings");
        // The whole list is checked against the stored mappings first. Each createHierarchyMapping
        // call then checks its own item against what is stored by that point, so when two
        // identical pairs come in one list, both pass here and the second fails when it is
        // created, after the first has been inserted.
        validateHierarchyMapping(mappings);
        List<HierarchyMapping> newMappings = new ArrayList<HierarchyMapping>();
        for (HierarchyMapping map : mappings) {
            HierarchyMapping newMapping = createHierarchyMapping(map);
            newMappings.add(newMapping);
        }
        return newMappings;
    }

    /**
     * Deletes a hierarchy mapping.
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMapping(int hierarchyMapKey) {
        log.debug("deleteHierarchyMapping for hierarchyMapKey=" + hierarchyMapKey);
        String sql = "delete from hierarchy_mapping where mapspec_sk=?";
        int count = jdbcTemplate.update(sql, new Object[] { hierarchyMapKey });
        // Did they delete a non-existent hierarchy map spec?
        if (count != 1) {
            throw new StressException("services.hierarchy.mapping.delete.id.not.exist.fmt.txt", new Object[] { hierarchyMapKey });
        }
    }

    /**
     * Deletes multiple hierarchy mappings.
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteHierarchyMappings(final List<Integer> hierarchyMappingKeys) {
        log.debug("deleteHierarchyMappings for hierarchyMappingKeys=" + hierarchyMappingKeys);
        String deleteSql = "delete from hierarchy_mapping where mapspec_sk = ?";
        // Runs one delete per key as a batch; the counts array has one entry per key, in list
        // order.
        int[] counts = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                pstmt.setInt(1, hierarchyMappingKeys.get(i));
            }

            @Override
            public int getBatchSize() {
                return hierarchyMappingKeys.size();
            }
        });
        int count = 0;
        for (int numUpdated : counts) {
            // A key that deleted nothing fails the whole call with one generic message that does
            // not name the key.
            if (numUpdated == 0) {
                throw new StressException("services.hierarchy.mapping.delete.id.not.exist.multiple.txt");
            }
            count += numUpdated;
        }
        log.debug("Deleted " + count + " mappings.");
    }

    /**
     * Gets the set of mappings between a 'to' hierarchy and a 'from' hierarchy.
     * 
     * @param hierarchyMappingKey A hierarchyMappingKey.
     * @return The ordered list of mappings.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyItemMap getHierarchyLineItemMappings(int hierarchyMappingKey) {
        log.debug("getHierarchyLineItemMappings for mapspecKey=" + hierarchyMappingKey);
        // Pairs come back sorted by source key, then target key.
        String sql = "select * from hierarchy_mapping_detail "
                + "where mapspec_sk=? " + "order by from_li_key, to_li_key";
        List<HierarchyItemMapDetail> mapList = jdbcTemplate.query(sql, new Object[] { hierarchyMappingKey }, new HierarchyItemMapPairMapper());
        // The result carries the mapping key, the same field updateHierarchyLineItemMappings reads
        // to replace the pairs.
        HierarchyItemMap itemMap = new HierarchyItemMap();
        itemMap.setHierarchyMapKey(hierarchyMappingKey);
        itemMap.setItemMapPairs(mapList);
        return itemMap;
    }

    /**
     * Creates a hierarchy item mapping detail.
     * 
     * @param detail A HierarchyItemMapDetail.
     */
    private void createHierarchyItemMapDetail(HierarchyItemMapDetail detail) {
        log.debug("createHierarchyItemMapDetail");
        // Single-row insert from the bean's properties; createHierarchyMappingDetails writes the
        // same columns as a batch.
        String sql = "insert into hierarchy_mapping_detail (mapspec_sk,from_li_key,to_li_key)"
                + " values (:hierarchyMapKey,:fromLiKey,:toLiKey)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(detail);
        namedParameterJdbcTemplate.update(sql, fileParameters);
    }

    /**
     * Returns the hierarchies that are mapped to the specified target hierarchy.
     * 
     * @param targetHierKey a hierarchyKey
     * @return List<Hierarchy> The hierarchies that are involved in mappings
     */
    public List<Hierarchy> getHierarchiesMappedToTarget(int targetHierKey) {
        log.debug("getHierarchiesMappedToTarget for " + targetHierKey);

        // Joins through hierarchy_mapping to the source side, so each mapping into the target
        // yields its source hierarchy once.
        String sql = "select h.*, hc.* from hierarchy_definition h, hierarchy_category hc, hierarchy_mapping hm where "
                + "hm.from_hierarchy_definition_sk = h.hierarchy_definition_sk and h.hierarchy_category_sk = hc.hierarchy_category_sk"
                + " and hm.to_hierarchy_definition_sk = ?";
        List<Hierarchy> hierList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMapper());
        return hierList;
    }

    /**
     * Returns hierarchy item mappings and hierarchies involved in mappings.
     * 
     * @param targetHierKey A target hierarchy key.
     * @return HierarchyMaps mappings
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyMaps getHierarchyMaps(int targetHierKey) {
        log.debug("getHierarchyMaps for targetHierKey=" + targetHierKey);
        HierarchyMaps maps = new HierarchyMaps();
        List<HierarchyItemMap> itemMaps = new ArrayList<HierarchyItemMap>();
        List<HierarchyDetail> mapInfos = new ArrayList<HierarchyDetail>();
        // mapInfos begins with the target hierarchy and then holds one entry per mapping in
        // mapspec order. itemMaps follows the same mapping order, so itemMaps[i] belongs to
        // mapInfos[i + 1].
        HierarchyDetail mapInfo = new HierarchyDetail();
        // Get hierarchy and line items for target hierarchy
        Hierarchy targetHier = getHierarchy(targetHierKey);
        mapInfo.setHierarchy(targetHier);
        List<HierarchyLineItem> lineItems = listHierarchyLineItems(targetHierKey);
        mapInfo.setLineItems(lineItems);
        mapInfos.add(mapInfo);

        String sql = "select * from hierarchy_mapping "
                + "where to_hierarchy_definition_sk=? order by mapspec_sk";
        List<HierarchyMapping> mapList = jdbcTemplate.query(sql, new Object[] { targetHierKey }, new HierarchyMappingMapper());
        maps.setHierarchyMapPairs(mapList);
        // Per mapping, this loads the source hierarchy, its line items and the detail pairs, which
        // is three queries for each mapping.
        for (HierarchyMapping mapPair : mapList) {
            // Now bring back hierarchy and line items
            mapInfo = new HierarchyDetail();
            int fromHierKey = mapPair.getFromHierKey();
            Hierarchy fromHier = getHierarchy(fromHierKey);
            mapInfo.setHierarchy(fromHier);
            lineItems = listHierarchyLineItems(fromHierKey);
            mapInfo.setLineItems(lineItems);
            mapInfos.add(mapInfo);
            // Now get the mappings
            int mapspecKey = mapPair.getId();
            HierarchyItemMap itemMap = getHierarchyLineItemMappings(mapspecKey);
            itemMaps.add(itemMap);
        }
        maps.setHierarchyItemMaps(itemMaps);
        maps.setHierarchyMapInfos(mapInfos);

        // The target hierarchy's model-to-line-item links are returned in the same response.
        List<ModelHierItemMap> modelHierarchyItemMaps = getModelHierarchyItemMappings(targetHierKey);
        maps.setModelHierItemMaps(modelHierarchyItemMaps);

        return maps;
    }

    /**
     * Returns a list containing information for all line items in a hierarchy.
     * 
     * @return List<HierarchyLineItem> list of line items
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey) {
        log.debug("listHierarchyItems for hierarchyKey=" + hierarchyKey);
        // li_order is the row position assigned at upload, so items come back in file order.
        String sql = "select * from hierarchy_line_item where hierarchy_definition_sk=? order by li_order";

        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { hierarchyKey }, new HierarchyLineItemMapper());
        return items;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listHierarchyLineItems(int hierarchyKey, String liKey) {
        String sql = "select * from hierarchy_line_item where hierarchy_definition_sk=? and li_key=? order by li_order";
        return jdbcTemplate.query(sql, new Object[] { hierarchyKey, liKey }, new HierarchyLineItemMapper());
    }

    /**
     * Returns the line item of the given key in a hierarchy.
     *
     * @throws EmptyResultDataAccessException when the hierarchy has no such line item
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForHierarchy(int hierarchyKey, String liKey) {
        String sql = "select * from hierarchy_line_item where hierarchy_definition_sk=? and li_key=?";

        return jdbcTemplate.queryForObject(sql, new Object[] { hierarchyKey, liKey }, new HierarchyLineItemMapper());
    }

    /**
     * Returns the line item of the given key in a hierarchy laid out on the sheets of a project, or null when
     * none of them has one.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public HierarchyLineItem getHierarchyLineItemForProject(int projectKey, String liKey) {
        // The subquery collects the hierarchies on any axis of any sheet template the project
        // uses. When several line items match, the first row returned is used, and no order is
        // set.
        String sql = "select * from hierarchy_line_item where li_key = ? and hierarchy_definition_sk in"
                + " (select sta.hierarchy_definition_sk from sheet_template_axis sta"
                + " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk and sd.project_definition_sk = ?)";
        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { liKey, projectKey }, new HierarchyLineItemMapper());
        return items.isEmpty() ? null : items.get(0);
    }

    public List<String> listHierarchyLineItemKeys(int hierarchyKey) {
        log.debug("listHierarchyItemKeys for hierarchyKey=" + hierarchyKey);
        // Keys in stored case, unsorted.
        String sql = "select li_key from hierarchy_line_item where hierarchy_definition_sk = ?";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeys;
    }

    private List<String> listHierarchyLineItemKeys() {
        log.debug("listHierarchyItemKeys");
        // Keys of every hierarchy; validateHierarchyLineItemsForUpdate uses them to check that
        // formula references exist anywhere in the system.
        String sql = "select li_key from hierarchy_line_item";

        List<String> liKeys = jdbcTemplate.queryForList(sql, String.class);
        return liKeys;
    }

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> listHierarchyLineItemKeysUpperNotInHierarchy(int hierarchyKey) {
        log.debug("listHierarchyLineItemKeys");
        // Upper-cased in SQL so that callers can test existence ignoring case with contains(); rev
        // and REV collide.
        String sql = "select upper(li_key) from hierarchy_line_item where hierarchy_definition_sk != ?";

        List<String> liKeysUpper = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeysUpper;
    }

    private List<String> listHierarchyLineItemKeysNotInHierarchy(int hierarchyKey) {
        log.debug("listHierarchyLineItemKeys");
        // Stored-case counterpart of the list above, used to recover the real casing of a key
        // found ignoring case.
        String sql = "select li_key from hierarchy_line_item where hierarchy_definition_sk != ?";

        List<String> liKeys = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return liKeys;
    }

    /**
     * Returns a list containing information for leaf line items in a hierarchy.
     * 
     * @return List<HierarchyLineItem> list of leaf line items
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> listLeafHierarchyLineItems(int hierarchyKey) {
        log.debug("listLeafHierarchyItems for hierarchyKey=" + hierarchyKey);
        String sql = "select * from hierarchy_line_item "
                + "where hierarchy_definition_sk=? and leaf_flg=1 order by li_order";

        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { hierarchyKey }, new HierarchyLineItemMapper());
        return items;
    }

    /**
     * Returns the line items of the hierarchies mapped to the target hierarchy.
     * 
     * @param hierarchyKey the target hierarchy identifier.
     * @return List<HierarchyLineItem> list of line items of the mapped hierarchies
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<HierarchyLineItem> getHierarchyLineItemsForTargetHierarchy(int hierarchyKey) {
        log.debug("getHierarchyLineItemsForTargetHierarchy for hierarchyKey=" + hierarchyKey);
        // Sorted by source hierarchy key only, so items of one source come together, but their
        // order within a source is not set.
        String sql = "select hli.* from hierarchy_line_item hli, hierarchy_mapping hm"
                + " where hm.from_hierarchy_definition_sk = hli.hierarchy_definition_sk"
                + " and hm.to_hierarchy_definition_sk = ?" + " order by hli.hierarchy_definition_sk";

        List<HierarchyLineItem> items = jdbcTemplate.query(sql, new Object[] { hierarchyKey }, new HierarchyLineItemMapper());
        return items;
    }

    /**
     * Returns the line item keys of the hierarchies mapped to the target hierarchy.
     * 
     * @param hierarchyKey The target hierarchy identifier.
     * @return List<String> List of line item keys of the mapped hierarchies
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<String> getHierarchyLineItemKeysExceptForTargetHierarchy(int hierarchyKey) {
        log.debug("getHierarchyLineItemKeysForTargetHierarchy for hierarchyKey=" + hierarchyKey);
        // Returns the keys of the source hierarchies of every mapping into the given hierarchy.
        // The target's own keys are absent, since validateHierarchyMapping rejects a mapping from
        // a hierarchy to itself.
        String sql = "select hli.li_key from hierarchy_line_item hli, hierarchy_mapping hm"
                + " where hm.from_hierarchy_definition_sk = hli.hierarchy_definition_sk"
                + " and hm.to_hierarchy_definition_sk = ?" + " order by hli.hierarchy_definition_sk";

        List<String> items = jdbcTemplate.queryForList(sql, new Object[] { hierarchyKey }, String.class);
        return items;
    }

    /**
     * Creates hierarchy line items using the supplied information
     * 
     * @param hierKey Unique identifier of hierarchy to create line items in
     * @param lineItems Line items to create
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void createHierarchyLineItems(final int hierKey, final List<HierarchyLineItem> lineItems) {
        // The hierKey argument is not bound; each row takes its hierarchy from
        // item.getHierarchyKey().
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        String sql =
                "INSERT INTO hierarchy_line_item (li_key,hierarchy_definition_sk,li_order,contra_flg,aggregation_cd,"
                        + "format_cd,hierarchy_formula,formula_cd,allocation_rule,leaf_flg,updated_user,updated_dttm";
        // Eleven placeholders for the fixed columns, then the database's CURRENT_TIMESTAMP for
        // updated_dttm; the loop below appends one column and one placeholder per level.
        String qs = "?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP";
        for (int i = 1; i <= MAX_HIERARCHY_LEVELS; i++) {
            sql = sql + ",level_" + i;
            qs += ",?";
        }
        sql = sql + ") values(" + qs + ")";
        final String fuser = user;
        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyLineItem item = lineItems.get(index);
                int i = 1;
                // Positions 1 to 11 are the fixed columns, so i is 12 when the levels start: level
                // k (counting from 0) goes to 12 + k, up to 41 for level_30.
                ps.setString(i++, item.getLiKey());
                ps.setInt(i++, item.getHierarchyKey());
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getContra());
                ps.setInt(i++, item.getAggregation());
                ps.setString(i++, item.getFormat());
                ps.setString(i++, item.getFormula());
                ps.setInt(i++, item.getFormulaCode());
                ps.setString(i++, item.getAllocationRule());
                ps.setInt(i++, item.getLeaf());
                ps.setString(i++, fuser);
                List<String> levels = item.getLevelNames();
                for (int iCol = 0; iCol < MAX_HIERARCHY_LEVELS; iCol++) {
                    // Levels are trimmed, and blank entries or positions past the item's level
                    // list are stored as NULL. Levels [ Assets , Cash] store Assets in level_1,
                    // Cash in level_2 and NULL in level_3 to level_30.
                    if (iCol < levels.size()) {
                        String level = levels.get(iCol);
                        if (level == null || level.trim().isEmpty()) {
                            ps.setString(i + iCol, null);
                        } else {
                            ps.setString(i + iCol, level.trim());
                        }
                    } else {
                        ps.setString(i + iCol, null);
                    }
                }
            }

            public int getBatchSize() {
                return lineItems.size();
            }
        });
        int insertedCount = 0;
        for (int c : counts) {
            insertedCount += c;
        }
        log.debug("createHierarchyLineItems: inserted rows in hierarchy_line_item: " + insertedCount);
    }

    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateHierarchyLineItemMappings(final HierarchyItemMap itemMap) {
        // Replaces all detail rows of one mapping: delete first, then insert the given pairs. Each
        // pair is bound to the map's key, and any key the pair carries is ignored.
        final int mapspecKey = itemMap.getHierarchyMapKey();
        log.debug("updateHierarchyLineItemMappings mapspecKey=" + mapspecKey);
        String sql = "delete from hierarchy_mapping_detail where mapspec_sk=?";
        jdbcTemplate.update(sql, new Object[] { mapspecKey });
        final List<HierarchyItemMapDetail> itemMapPairs = itemMap.getItemMapPairs();
        // With an empty pair list, the mapping is left with no details.
        if (itemMapPairs.size() > 0) {
            sql = "insert into hierarchy_mapping_detail (mapspec_sk,from_li_key,to_li_key) values(?,?,?)";
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                public void setValues(PreparedStatement ps, int row) throws SQLException {
                    HierarchyItemMapDetail pair = itemMapPairs.get(row);
                    int index = 1;
                    ps.setInt(index++, mapspecKey);
                    ps.setString(index++, pair.getFromLiKey());
                    ps.setString(index++, pair.getToLiKey());
                }

                public int getBatchSize() {
                    return itemMapPairs.size();
                }
            });
        }
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<ModelHierItemMap> getModelHierarchyItemMappings(int hierKey) {
        log.debug("getModelHierarchyItemMappings");
        String sql = "select * from model_hierarchy_mapping where hierarchy_definition_sk = ?";
        List<ModelHierItemMap> maps = jdbcTemplate.query(sql, new ModelHierItemMapper(), hierKey);
        log.debug("Got " + maps.size() + " model hierarchy item maps back");
        return maps;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateModelHierarchyItemMappings(int hierKey, List<ModelHierItemMap> modelHierMaps) {
        // Full replacement: every model link of the hierarchy is deleted first.
        String sql = "delete from model_hierarchy_mapping where hierarchy_definition_sk = ?";
        jdbcTemplate.update(sql, new Object[] { hierKey });
        
        sql =
                "INSERT INTO model_hierarchy_mapping (model_fk, hierarchy_definition_sk, li_key)"
                + " VALUES (:modelKey, :hierarchyKey, :liKey)";
        
        // Inserted one statement per link. The hierarchy column comes from each bean's
        // hierarchyKey property, not from hierKey.
        for(ModelHierItemMap map : modelHierMaps) {
            SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(map);
            namedParameterJdbcTemplate.update(sql, fileParameters);    
        }
    }
    
    
    /**
     * Handles a file upload request to import hierarchy line items into an existing hierarchy.
     * 
     * @param hierarchyId Unique identifier of the hierarchy that we will import into
     * @param in InputStream containing the data
     * @throws StressValidationException
     * @throws IOException
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyLineItem> handleHierarchyLineItemsAsInputStream(int hierarchyId, InputStream in)
            throws StressValidationException, IOException {
        // Validation reads the whole stream and throws before any write, so a rejected file
        // changes nothing.
        FileLoader.FileResultSet rs = FileLoader.getResultSet(in);
        List<HierarchyLineItem> incomingItems = new ArrayList<HierarchyLineItem>();
        incomingItems = validateHierarchyLineItemCreation(hierarchyId, rs);

        Map<String, HierarchyLineItem> incomingLiKeyToItem = new HashMap<String, HierarchyLineItem>();
        HashSet<String> incomingLiKeys = new HashSet<String>();
        // From here on li_keys are compared with exact case. With stored {A, B} and file {B, C}, A
        // is deleted, C inserted and B updated. A stored key a and a file key A count as
        // different, so a is deleted and A inserted.
        for (HierarchyLineItem item : incomingItems) {
            incomingLiKeys.add(item.getLiKey());
            incomingLiKeyToItem.put(item.getLiKey(), item);
        }

        List<HierarchyLineItem> existingItems = listHierarchyLineItems(hierarchyId);
        HashSet<String> existingLiKeys = new HashSet<String>();
        Map<String, HierarchyLineItem> existingLiKeyToItem = new HashMap<String, HierarchyLineItem>();
        for (HierarchyLineItem item : existingItems) {
            existingLiKeys.add(item.getLiKey());
            existingLiKeyToItem.put(item.getLiKey(), item);
        }

        HashSet<String> liKeysToDelete = new HashSet<String>();
        liKeysToDelete = new HashSet<String>(existingLiKeys);
        // Stored keys missing from the file lose their rows.
        liKeysToDelete.removeAll(incomingLiKeys);
        if (liKeysToDelete.size() > 0) {
            deleteHierarchyLineItemsByLiKey(liKeysToDelete);
        }

        List<HierarchyLineItem> lineItemsToCreate = new ArrayList<HierarchyLineItem>();
        for (String liKey : incomingLiKeys) {
            if (!existingLiKeys.contains(liKey)) {
                // remove() takes each new item out of the map, so what remains in the map
                // afterwards is exactly the set of items to update.
                lineItemsToCreate.add(incomingLiKeyToItem.remove(liKey));
            }
        }

        if (lineItemsToCreate.size() > 0) {
            createHierarchyLineItems(hierarchyId, lineItemsToCreate);
        }
        // Update the line items that already exist
        if (incomingLiKeyToItem.size() > 0) {
            updateHierarchyLineItems(hierarchyId, incomingLiKeyToItem.values());
        }

        // Delete and re-create mappings for this target hierarchy based on hierarchy formulas
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        // Mapping details are rebuilt only after the line items are written, because
        // getHierarchyWithLiKey queries the store and must see the new keys.
        createMappingsBasedOnHierarchyFormulas(hierarchyId, incomingItems);

        // Read back from the store, so the result is in li_order and holds the stored formulas.
        return listHierarchyLineItems(hierarchyId);
    }
    
    /**
     * Replaces the line items of a generated hierarchy with the rows of a result set laid out as a line item
     * upload (li_key, contra, aggregation, format, formula, formula_cd, level_1, level_2, ...). The rows are
     * taken in their order, parents before children, without the checks of an upload: the aggregation may be any
     * AggregationType, and a row has only as many level columns as its depth. A line item is a leaf unless a
     * later row lies under it.
     */
    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public List<HierarchyLineItem> handleRegularHierLineItems(Hierarchy hierarchy, FileLoader.FileResultSet rs) {
        // Rows are taken as they are, with no header or value checks; the aggregation and contra
        // values go straight into the items.
        int hierarchyKey = hierarchy.getHierarchyKey();
        List<HierarchyLineItem> items = new ArrayList<HierarchyLineItem>();
        while (rs.next()) {
            List<String> levels = new ArrayList<String>();
            // Levels are read up to the first column that returns null, so a row with level_1 and
            // level_2 set and a null level_3 has depth 2.
            for (int i = 1; i <= MAX_HIERARCHY_LEVELS && rs.getString("level_" + i) != null; i++) {
                levels.add(rs.getString("level_" + i));
            }
            // The order is the row's position starting at 1, and the allocation rule is left null.
            HierarchyLineItem item = new HierarchyLineItem(hierarchyKey, rs.getString("li_key"), items.size() + 1,
                    rs.getInt("contra"), rs.getInt("aggregation"), rs.getString("format"), rs.getString("formula"),
                    rs.getInt("formula_cd"), null, levels);
            // Every earlier item whose level path is a prefix of this row's path is marked
            // non-leaf. Rows [A], [A,B], [A,B,C] leave only [A,B,C] as a leaf. A child row placed
            // before its parent does not clear the parent's flag.
            for (HierarchyLineItem existing : items) {
                if (isDescendantOf(levels, existing.getLevelNames())) {
                    existing.setLeaf(0);
                }
            }
            items.add(item);
        }
        // Everything is replaced: all stored line items of the hierarchy are deleted, then the
        // parsed items are inserted; no formula mappings are rebuilt on this path.
        deleteHierarchyLineItems(hierarchyKey);
        createHierarchyLineItems(hierarchyKey, items);
        return listHierarchyLineItems(hierarchyKey);
    }

    /**
     * For each item with an allocation rule, finds the hierarchy that defines each referenced key.
     * It creates a system-generated mapping from that hierarchy to this one when none is known,
     * then writes one detail row per reference using the first matching mapping.
     */
    private void createMappingsBasedOnAllocationRules(int hierarchyId, List<HierarchyLineItem> items) {
        ExpressionCalculator calculator = new ExpressionCalculator();
        List<String> liKeys = new ArrayList<String>();
        for (HierarchyLineItem item : items) {
            liKeys.add(item.getLiKey());
        }
        Hierarchy hierarchy = getHierarchy(hierarchyId);

        List<HierarchyMapping> hierarchyMappings = getHierarchyMappingsForTarget(hierarchyId);
        List<Hierarchy> sourceHierarchies = getHierarchiesMappedToTarget(hierarchyId);

        for (HierarchyLineItem item : items) {
            String allocationRule = item.getAllocationRule();
            if (allocationRule == null || allocationRule.trim().isEmpty())
                continue;
            String targetLiKey = item.getLiKey();
            List<String> liKeysInRule = calculator.extractLiKeysFromAllocationRule(allocationRule);
            for (String srcLiKey : liKeysInRule) {
                // Keys that no hierarchy defines are skipped.
                Hierarchy hierarchyWithLiKey = getHierarchyWithLiKey(srcLiKey);
                if (hierarchyWithLiKey == null)
                    continue;
                int sourceHierarchyKey = hierarchyWithLiKey.getHierarchyKey();
                // Do we need to create a mapping between the hierarchies that this code references?
                // TODO should only create one map between two hierarchies, but as we process each allocation rule,
                // may have multiple source hiers in same rule
                if (!sourceHierarchies.contains(hierarchyWithLiKey)) {
                    // The new mapping goes into both local lists, so later references to the same
                    // source reuse it instead of creating another.
                    HierarchyMapping newMapping = new HierarchyMapping(sourceHierarchyKey,
                            hierarchyId,
                            "System Generated: from " + hierarchyWithLiKey.getName() + " to " + hierarchy.getName() + " from allocation rule");
                    HierarchyMapping newHierarchyMapping = createHierarchyMapping(newMapping);
                    hierarchyMappings.add(newHierarchyMapping);
                    sourceHierarchies.add(hierarchyWithLiKey);
                }
                int mapSpecToUse = -1;
                // The first mapping from the source wins, and each reference is inserted at once
                // as its own detail row.
                for (HierarchyMapping mapping : hierarchyMappings) {
                    if (mapping.getFromHierKey() == sourceHierarchyKey) {
                        mapSpecToUse = mapping.getId();
                        createHierarchyItemMapDetail(new HierarchyItemMapDetail(mapSpecToUse, srcLiKey, targetLiKey));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the formula-derived mapping details for a target hierarchy. Each formula reference
     * to a key defined in another hierarchy yields one detail row from that key to the referencing
     * item, and a system-generated mapping is created first when the source hierarchy has no
     * mapping into this one.
     */
    private void createMappingsBasedOnHierarchyFormulas(int hierarchyId, List<HierarchyLineItem> items) {
        ExpressionCalculator calculator = new ExpressionCalculator();
        List<String> liKeys = new ArrayList<String>();
        List<HierarchyItemMapDetail> detailedMappings = new ArrayList<HierarchyItemMapDetail>();
        
        for (HierarchyLineItem item : items) {
            liKeys.add(item.getLiKey());
        }

        Hierarchy hierarchy = getHierarchy(hierarchyId);

        List<HierarchyMapping> hierarchyMappings = getHierarchyMappingsForTarget(hierarchyId);
        List<Hierarchy> sourceHierarchies = getHierarchiesMappedToTarget(hierarchyId);
        // Source hierarchies are tracked by key, so a mapping created for one reference is reused
        // by later ones in the same run.
        List<Integer> sourceHierarchyIds = new ArrayList<Integer>();
        for(Hierarchy h : sourceHierarchies) {
            sourceHierarchyIds.add(h.getHierarchyKey());
        }

        for (HierarchyLineItem item : items) {
            String formula = item.getFormula();
            String targetLiKey = item.getLiKey();
            if (formula == null || formula.trim().isEmpty())
                continue;
            List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
            Map<String, String> liKeysInFormulaUpperToActual = new HashMap<String, String>();
            // Each referenced key is kept once under its upper-case form. If a formula writes both
            // $rev and $REV, the spelling seen last is the one stored in the detail.
            for (String likey : liKeysInFormula) {
                liKeysInFormulaUpperToActual.put(likey.toUpperCase(), likey);
            }
            for (String srcLiKey : liKeysInFormulaUpperToActual.keySet()) {
                // srcLiKey is already upper case here, which is the form the upper(li_key) = ?
                // lookup compares against.
                Hierarchy hierarchyWithLiKey = getHierarchyWithLiKey(srcLiKey);
                int sourceHierarchyKey = -1;
                if(hierarchyWithLiKey != null) {
                    sourceHierarchyKey = hierarchyWithLiKey.getHierarchyKey();
                    // Do we need to create a mapping between the hierarchies that this code references?
                    // TODO should only create one map between two hierarchies, but as we process each allocation rule,
                    // TODO may have multiple source hiers in same rule
                    if (sourceHierarchyKey != hierarchyId &&
                            !sourceHierarchyIds.contains(hierarchyWithLiKey.getHierarchyKey())) {
                        // Never map a hierarchy to itself
                        HierarchyMapping newMapping = new HierarchyMapping(sourceHierarchyKey,hierarchyId,
                            "System Generated: from " + hierarchyWithLiKey.getName() + " to " +
                            hierarchy.getName() + " from hierarchy formula");
                        // Item NET of hierarchy P referencing $rev, which hierarchy G defines:
                        // with no mapping from G to P, one is created here, and a detail from rev
                        // to NET on the new mapping key follows.
                        HierarchyMapping newHierarchyMapping = createHierarchyMapping(newMapping);
                        hierarchyMappings.add(newHierarchyMapping);
                        sourceHierarchyIds.add(hierarchyWithLiKey.getHierarchyKey());
                    }
                    int mapSpecToUse = -1;
                    // A reference inside the same hierarchy finds no mapping from itself, so it
                    // adds no detail.
                    for (HierarchyMapping mapping : hierarchyMappings) {
                        if (mapping.getFromHierKey() == sourceHierarchyKey) {
                            mapSpecToUse = mapping.getId();
                            detailedMappings.add(
                                    new HierarchyItemMapDetail(mapSpecToUse, liKeysInFormulaUpperToActual.get(srcLiKey), targetLiKey));
                            break;
                        }
                    }
                }
            }
        }
        // Detail rows are rebuilt from the formulas of the given items, which are all the hierarchy's items.
        deleteHierarchyMappingDetailsForToHierarchy(hierarchyId);
        // Written as one batch only after every formula is processed, so the mapping rows created
        // above already exist.
        createHierarchyMappingDetails(detailedMappings);
    }
    

    /**
     * Takes a collection of one or more line items and updates all provided fields in the existing line item that matches that li_key for the
     * given hierarchy.
     * 
     * @param hierarchyKey Unique identifier of the hierarchy in which to update line items.
     * @param items List of the line items to update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void handleUpdateHierarchyLineItems(int hierarchyKey, List<HierarchyLineItem> items) throws Exception {
        // Validation may rewrite each item's formula, adding a leading = and fixing key casing,
        // and it throws before any write if anything is wrong.
        items = validateHierarchyLineItemsForUpdate(hierarchyKey, items);
        updateHierarchyLineItems(hierarchyKey, items);
        // Runs after the update, so it works from the formulas of all the hierarchy's items as they are stored.
        createMappingsBasedOnHierarchyFormulas(hierarchyKey, listHierarchyLineItems(hierarchyKey));
    }

    private List<HierarchyLineItem> validateHierarchyLineItemsForUpdate(int hierarchyKey, List<HierarchyLineItem> items)
            throws StressValidationException {
        // Messages are gathered instead of thrown at once, so the client gets every problem in a
        // single exception.
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();

        List<HierarchyLineItem> validatedLineItems = new ArrayList<HierarchyLineItem>();
        List<String> existingLineItemKeysInThisHier = listHierarchyLineItemKeys(hierarchyKey); // this is used to determine whether attempted
                                                                                              // update items are in this hierarchy or not
        List<String> existingLineItemKeysTotal = listHierarchyLineItemKeys(); // this is used for determining whether referenced li_keys
                                                                              // exist in the system
        // Also create a set that is all UPPERCASE
        HashSet<String> existingLineItemKeysTotalUpper = new HashSet<String>();
        // Upper-case copy for existence checks that ignore case.
        for (String likey : existingLineItemKeysTotal) {
            existingLineItemKeysTotalUpper.add(likey.toUpperCase());
        }

        ExpressionCalculator calculator = new ExpressionCalculator();

        // Validate that there are no duplicate line item keys in the hierarchy being modified
        List<HierarchyLineItem> existingLineItems = listHierarchyLineItems(hierarchyKey);
        // Duplicate keys among the stored items are reported; the first occurrence stays in the
        // map and later ones are skipped.
        Map<String, HierarchyLineItem> lineItemsByLiKey = new HashMap<String, HierarchyLineItem>();
        
        for (HierarchyLineItem item : existingLineItems) {
            if (lineItemsByLiKey.keySet().contains(item.getLiKey())) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt",
                                new Object[] { item.getLiKey() }));
                continue;
            } else {
                lineItemsByLiKey.put(item.getLiKey(), item);
            }
        }

        // Validate each line item for valid formula syntax and its li_keys refer to line items that exist in the system
        for (HierarchyLineItem item : items) {
            String liKey = item.getLiKey();
            // Each item must already belong to this hierarchy by key, and its own hierarchy key
            // must equal the target; one item can raise both errors.
            if (!existingLineItemKeysInThisHier.contains(liKey)) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt", new Object[] { liKey }));
            }
            if (hierarchyKey != item.getHierarchyKey()) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt",
                                new Object[] { liKey, item.getHierarchyKey() }));
            }

            String formula = item.getFormula();
            // Blank becomes null and a missing = is added, so $A+$B becomes =$A+$B. A null formula
            // skips all checks and leaves the item's formula as it was; updateHierarchyLineItems
            // normalizes it again when writing.
            if (formula == null || formula.trim().length() == 0) {
                formula = null; // force null (in case they specified as empty string)
            } else if (!formula.startsWith("=")) {
                formula = "=" + formula;
            }
            if (formula != null) { // If formula is null, then no need to validate anything - can always set to null!
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
                HashSet<String> liKeysInFormulaUpper = new HashSet<String>();// Same as above list of liKeysInFormula, but UPPERCASE
                Map<String, String> liKeysInFormulaLiteralToPersisted = new HashMap<String, String>(); // For each key referenced in formula:
                                                                                                      // literal -> one that exists in
                                                                                                      // system, if >=1 does
                // Map of mixed-case key in formula (literally) to an actual system key that has same case-insensitive li_key value
                for (String likeyInFormula : liKeysInFormula) {
                    liKeysInFormulaUpper.add(likeyInFormula.toUpperCase());
                    // Falls back to the literal spelling when no stored key matches ignoring case;
                    // the scan stops at the first match.
                    String liKeyRightCase = likeyInFormula;
                    for (int i = 0; i < existingLineItemKeysTotal.size(); i++) {
                        String key = existingLineItemKeysTotal.get(i);
                        if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) { // finds ignoring case
                            liKeyRightCase = key;
                            break;
                        }
                    }

                    if (existingLineItemKeysTotalUpper.contains(liKey.toUpperCase())) { // confirm existing li_key
                        liKeysInFormulaLiteralToPersisted.put(likeyInFormula, liKeyRightCase); // save actual casing
                    }
                }

                try {
                    // Syntax is checked before references. Any exception from the calculator in
                    // this block, including one from convertLiKeysToProperCase, is reported as a
                    // syntax error for the item.
                    calculator.validateFormulaSyntax(formula);
                    for (String key : liKeysInFormulaUpper) {
                        // For =$rev+$tax with only REV stored, TAX is reported as missing; the
                        // message shows the upper-case form.
                        if (!existingLineItemKeysTotalUpper.contains(key)) {
                            errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt",
                                    new Object[] { liKey, key }));
                        }
                    }
                    // Rewrites references to the stored casing, such as $rev to $Rev when Rev is
                    // the stored key, and puts the normalized formula back on the item.
                    formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);
                    item.setFormula(formula);
                } catch (Exception e) {
                    log.debug("formula: " + formula + " for likey: " + liKey + " failed validation.", e);
                    errors.add(new I18NMessage("services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt",
                            new Object[] { liKey }));
                }
            }
            // Every item is returned whether valid or not; the throw below decides whether any of
            // them is used.
            validatedLineItems.add(item);
        }

        if (errors.size() > 0) {
            throw new StressValidationException("services.hierarchy.lineitem.update.validation.generic.failure.txt", errors);
        }
        return validatedLineItems;
    }

    private void updateHierarchyLineItems(final int hierarchyId, Collection<HierarchyLineItem> lineItems) {
        final List<HierarchyLineItem> toUpdateList = new ArrayList<HierarchyLineItem>(lineItems); // Need this for anonymous inner
                                                                                                  // class below
        final String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        // Nine fixed assignments, then the level columns, then the two WHERE keys; updated_dttm
        // takes the database clock.
        String sql =
                "update hierarchy_line_item set li_order=?, contra_flg=?, aggregation_cd=?, format_cd=?,"
                        + " hierarchy_formula=?, formula_cd=?, allocation_rule=?, updated_dttm=CURRENT_TIMESTAMP, updated_user=?"
                        + ", leaf_flg=?";
        for (int i = 1; i <= MAX_HIERARCHY_LEVELS; i++) {
            sql = sql + ",level_" + i + "=?";
        }
        sql = sql + " where hierarchy_definition_sk=? and li_key=?";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                HierarchyLineItem item = toUpdateList.get(index);
                // Positions 1 to 9 hold the fixed columns, so i is 10 when the levels start.
                // Levels fill 10 to 39, i is then advanced by 30 to 40, and positions 40 and 41
                // take the hierarchy key and li_key.
                int i = 1;
                ps.setInt(i++, item.getLiOrder());
                ps.setInt(i++, item.getContra());
                ps.setInt(i++, item.getAggregation());
                ps.setString(i++, item.getFormat());

                // Normalized again at write time: an empty formula that validation left alone is
                // stored as NULL, and one without = gains it.
                String formula = item.getFormula();
                if (formula == null || formula.trim().length() == 0) {
                    formula = null;
                } else if (!formula.startsWith("=")) {
                    formula = "=" + formula;
                }

                ps.setString(i++, formula);
                ps.setInt(i++, item.getFormulaCode());
                ps.setString(i++, item.getAllocationRule());

                ps.setString(i++, user);
                ps.setInt(i++, item.getLeaf());
                List<String> levels = item.getLevelNames();
                for (int iCol = 0; iCol < MAX_HIERARCHY_LEVELS; iCol++) {
                    // Same level rule as in createHierarchyLineItems: values are trimmed, and
                    // blank or missing entries become NULL.
                    if (iCol < levels.size()) {
                        String level = levels.get(iCol);
                        if (level == null || level.trim().isEmpty()) {
                            ps.setString(i + iCol, null);
                        } else {
                            ps.setString(i + iCol, level.trim());
                        }
                    } else {
                        ps.setString(i + iCol, null);
                    }
                }
                i += MAX_HIERARCHY_LEVELS;
                ps.setInt(i++, hierarchyId);
                ps.setString(i++, item.getLiKey());
            }

            public int getBatchSize() {
                return toUpdateList.size();
            }
        });
        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("updateHierarchyLineItems updated rows in hierarchy_line_item: " + count);
        // Changed levels may move a line item under another parent.
        jdbcTemplate.update("update hierarchy_line_item c set parent_li_key = line_item_parent(c) where hierarchy_definition_sk = ?", hierarchyId);
    }

    /**
     * Data must be in this order column order (with headers): entity_name,li_key,period_type,measure_date,measure_value
     * 
     * @throws StressValidationException, Exception
     **/
    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void handleHierarchyLineItemHistoricalDataAsInputStream(int hierarchyId, String fileName, InputStream in, boolean deleteAll)
            throws StressValidationException, Exception {
        // Time and user are captured before parsing, so the audit row records when the request
        // began.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        FileLoader.FileResultSet rs = FileLoader.getResultSet(in);
        // Historical rows are checked without a project (null id, future flag false), and one bad
        // row rejects the whole file.
        List<HierarchyLineItemData> data = validateHierarchyLineItemDataInput((Integer) null, hierarchyId, rs, false);
        log.debug("value of deleteAll parameter: " + deleteAll);
        // deleteAll clears the hierarchy's history except the rows of the entity with no parent.
        // Otherwise only the rows of entities that appear in the file are removed, including all
        // of their line items and periods.
        if (deleteAll) {
            deleteHierarchyLineItemHistoricalData(hierarchyId);
        } else {
            deleteProvidedHierarchyLineItemHistoricalData(hierarchyId, data);
        }
        // Rows are inserted before the rollup so that the data engine's rollup sees them.
        createHierarchyLineItemHistoricalData(data);
        List<Integer> hierarchyIds = new ArrayList<Integer>();
        hierarchyIds.add(hierarchyId);
        dataEngine.rollupEntitiesHistoryData(hierarchyIds);

        // Logged only after the writes and the rollup succeed, with type 0 here as opposed to 1
        // for future loads.
        DataLoadHistoryItem auditRecord = new DataLoadHistoryItem(0, hierarchyId, null, null, user, timestamp, fileName);
        auditDataLoad(auditRecord);
    }

    /**
     * Data must be in this order column order (with headers): scenario_name,entity_name,li_key,period_type,measure_date,measure_value
     * 
     * @throws StressValidationException, Exception
     **/
    @Override
    @Transactional(rollbackFor = Exception.class)
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void handleHierarchyLineItemFutureDataAsInputStream(int hierarchyId, int projectId, String fileName, InputStream in,
            boolean deleteAll) throws StressValidationException, Exception {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        // The current iteration is read first; its key drives the rollup and its number goes into
        // the audit row.
        ProjectIteration iteration = configService.getCurrentProjectIteration(projectId);

        FileLoader.FileResultSet rs = FileLoader.getResultSet(in);
        List<HierarchyLineItemData> data;

        // Future validation also matches scenario names against the project and requires measure
        // dates after the project's as-of date.
        data = validateHierarchyLineItemDataInput(projectId, hierarchyId, rs, true);
        log.debug("value of deleteAll parameter: " + deleteAll);
        // deleteAll clears the hierarchy's rows in the project's highest iteration. Otherwise each
        // distinct hierarchy, iteration, entity and scenario combination in the file loses its
        // scenario rows, along with the sheet value and comment overrides for that scenario,
        // entity and iteration.
        if (deleteAll) {
            deleteMostRecentProjectIterationHierarchyLineItemFutureData(hierarchyId, projectId);
        } else {
            deleteProvidedHierarchyLineItemFutureData(data);
        }

        createHierarchyLineItemFutureData(data);

        List<Integer> hierarchyIds = new ArrayList<Integer>();
        hierarchyIds.add(hierarchyId);
        dataEngine.rollupEntitiesScenarioData(hierarchyIds, iteration.getIterationKey());

        // Keep iteration 0 current with last iteration if iteration 0 exists
        copyHierarchyLineItemFutureDataToIterationZeroIfNeeded(hierarchyId, projectId, data);

        DataLoadHistoryItem auditRecord =
                new DataLoadHistoryItem(1, hierarchyId, projectId, iteration.getIterationNum(), user, timestamp, fileName);
        auditDataLoad(auditRecord);
    }

    // Keeps iteration 0 current with last iteration if iteration 0 exists
    private void copyHierarchyLineItemFutureDataToIterationZeroIfNeeded(int hierarchyKey, int projectKey, List<HierarchyLineItemData> data) {
        // Acts only when the current iteration is number 1 and the previous one is number 0. In
        // that case iteration 0's rows for this hierarchy are replaced by a copy of the current
        // iteration's rows; any other layout leaves the data alone.
        log.debug("cleanupHierarchyLineItemFutureDataForIterationZero for hierarchyKey: " + hierarchyKey + ", projectKey: " + projectKey);
        ProjectIteration it = configService.getCurrentProjectIterationNoTX(projectKey);
        int iterationKey = -1;
        if (it != null) {
            int iteration_num = it.getIterationNum();
            iterationKey = it.getIterationKey();
            if(iteration_num == 1) {
                ProjectIteration prevProjectIteration = configService.getPreviousProjectIteration(projectKey);
                int prevProjectIterationKey = -1;
                if(prevProjectIteration != null && prevProjectIteration.getIterationNum() == 0) {
                    prevProjectIterationKey = prevProjectIteration.getIterationKey();
                    // Delete followed by insert-select, both limited to this hierarchy, so other
                    // hierarchies' rows in iteration 0 stay.
                    String sql = "delete from line_item_scenario where hierarchy_definition_sk=? and iteration_sk=?";
                    int count = jdbcTemplate.update(sql, new Object[] { hierarchyKey, prevProjectIterationKey });
                    log.debug("deleted from line_item_scenario iterationKey=" + prevProjectIterationKey + ": " + count);
                    sql = "insert into line_item_scenario (iteration_sk, entity_definition_sk, hierarchy_definition_sk,"
                            + " scenario_definition_sk, li_key, period_id, measure_val, source_cd)"
                            + " select ?, entity_definition_sk, hierarchy_definition_sk,"
                            + " scenario_definition_sk, li_key, period_id, measure_val, source_cd from line_item_scenario"
                            + " where hierarchy_definition_sk=? and iteration_sk=?";
                    // Binding order: the target iteration key fills the first value of the select
                    // list, and the hierarchy and the source iteration fill the WHERE clause.
                    count = jdbcTemplate.update(sql, new Object[] { prevProjectIterationKey, hierarchyKey, iterationKey });
                    log.debug("Inserted to line_item_scenario iteration_sk=" + prevProjectIterationKey + ": " + count);
                }
            }
        }
    }

    private void auditDataLoad(DataLoadHistoryItem auditRecord) {
        // Each :name is read from a DataLoadHistoryItem bean property, so every name needs a
        // matching getter.
        String sql =
                "INSERT INTO data_load_log (project_definition_sk,data_type_cd,file_name,created_dttm,"
                        + "created_user,hierarchy_definition_sk,project_iteration_num) " + "VALUES "
                        + "(:projectId,:dataLoadTypeCode,:fileName,:uploadDate,:userName,:hierarchyId," + ":projectIteration)";

        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(auditRecord);
        namedParameterJdbcTemplate.update(sql, fileParameters);
    }

    private void deleteHierarchyLineItemHistoricalData(int hierarchyKey) {
        // The scalar subquery picks the entity with no parent, whose rows survive; the <>
        // comparison needs that subquery to return exactly one row.
        String sql =
                "delete from line_item_history where hierarchy_definition_sk=?"
                        + " and entity_definition_sk <> (select entity_definition_sk from entity_definition where parent_entity_definition_sk is null)";
        int numDeleted = jdbcTemplate.update(sql, new Object[] { hierarchyKey });
        log.debug("Deleted " + numDeleted + " rows from line_item_history where hierarchy_definition_sk: " + hierarchyKey);
    }

    private void deleteProvidedHierarchyLineItemHistoricalData(int hierarchyKey, List<HierarchyLineItemData> history) {
        // Collects the distinct entities of the upload. Rows for entities 4 and 9 delete every
        // history row of the hierarchy for 4 and 9, including line items and periods the file does
        // not mention.
        Set<Integer> entities = new HashSet<Integer>();
        for (HierarchyLineItemData data : history) {
            entities.add(data.getentity_definition_sk());
        }
        String sql = "delete from line_item_history where hierarchy_definition_sk=:hierarchyKey and entity_definition_sk in (:entities)";
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("hierarchyKey", hierarchyKey);
        // Passed as a named collection so the template expands in (:entities) to one placeholder
        // per entity.
        namedParameters.putAll(Collections.singletonMap("entities", entities));
        int numDeleted = namedParameterJdbcTemplate.update(sql, namedParameters);
        log.debug("Deleted " + numDeleted + " rows from line_item_history for hierarchy_definition_sk: " + hierarchyKey
                + ", entity_definition_sk in: " + entities);
    }

    private void createHierarchyLineItemHistoricalData(final List<HierarchyLineItemData> history) {
        String sql =
                "INSERT INTO line_item_history (entity_definition_sk,hierarchy_definition_sk,li_key,period_id,"
                        + "measure_val,source_cd) " + "values (?,?,?,?,?,?)";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                HierarchyLineItemData item = history.get(i);
                int index = 1;
                ps.setInt(index++, item.getentity_definition_sk());
                ps.setInt(index++, item.gethierarchy_definition_sk());
                ps.setString(index++, item.getLi_key());
                ps.setString(index++, item.getPeriod_id());
                ps.setBigDecimal(index++, item.getMeasure_val());
                // source_cd is set to 1 for every row this upload inserts.
                ps.setInt(index++, 1);
            }

            public int getBatchSize() {
                return history.size();
            }
        });
        // counts.length is the number of statements in the batch, which is the number of rows
        // sent, not a count reported by the database.
        log.debug("createHierarchyLineItemHistoricalData inserted to line_item_history: " + counts.length);
    }

    private void deleteProvidedHierarchyLineItemFutureData(List<HierarchyLineItemData> data) {
        // Many rows share the same hierarchy, iteration, entity and scenario. The string key keeps
        // the first row of each combination, so each delete runs once per combination: 40 rows
        // over 2 entities and 1 scenario become 2 parameter sets.
        Set<String> distinctTuples = new HashSet<String>();
        List<HierarchyLineItemData> distinctData = new ArrayList<HierarchyLineItemData>();
        for (HierarchyLineItemData d : data) {
            String distinctTuple = "hierarchyKey=" + d.gethierarchy_definition_sk() + " iterationKey=" + d.getIteration_sk() + " entityKey="
                    + d.getentity_definition_sk() + " scenarioKey=" + d.getscenario_definition_sk();
            if (!distinctTuples.contains(distinctTuple)) {
                distinctTuples.add(distinctTuple);
                distinctData.add(d);
            }
        }

        deleteLineItemScenarioData(distinctData);
        // The override deletes filter only by scenario, entity and iteration, so they are not
        // limited to this hierarchy.
        deleteSheetValueOverrides(distinctData);
        deleteSheetCommentOverrides(distinctData);
    }

    private void deleteLineItemScenarioData(final List<HierarchyLineItemData> data) {
        String sql =
                "delete from line_item_scenario where hierarchy_definition_sk=? and iteration_sk=? and entity_definition_sk=? and scenario_definition_sk=?";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                int index = 1;
                HierarchyLineItemData d = data.get(i);
                ps.setInt(index++, d.gethierarchy_definition_sk());
                ps.setInt(index++, d.getIteration_sk());
                ps.setInt(index++, d.getentity_definition_sk());
                ps.setInt(index++, d.getscenario_definition_sk());
                String distinctTuple = "hierarchyKey=" + d.gethierarchy_definition_sk() + " iterationKey=" + d.getIteration_sk()
                        + " entityKey=" + d.getentity_definition_sk() + " scenarioKey=" + d.getscenario_definition_sk();
                log.debug("Deleting from line_item_scenario where " + distinctTuple);
            }

            public int getBatchSize() {
                return data.size();
            }
        });

        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("deleteLineItemFutureData deleted from line_item_scenario: " + count);
    }

    private void deleteSheetValueOverrides(final List<HierarchyLineItemData> data) {
        String deleteSheetValueSql =
                "delete from sheet_cell_value where scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?";
        int[] counts = jdbcTemplate.batchUpdate(deleteSheetValueSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                int index = 1;
                HierarchyLineItemData d = data.get(i);
                int scenario_definition_sk = d.getscenario_definition_sk();
                int entity_definition_sk = d.getentity_definition_sk();
                int iteration_sk = d.getIteration_sk();
                ps.setInt(index++, scenario_definition_sk);
                ps.setInt(index++, entity_definition_sk);
                ps.setInt(index++, iteration_sk);
                String distinctTuple = "scenario_definition_sk=" + scenario_definition_sk + " entity_definition_sk" + entity_definition_sk
                        + " iteration_sk=" + iteration_sk;
                log.debug("Deleting from sheet_cell_value where " + distinctTuple);
            }

            public int getBatchSize() {
                return data.size();
            }
        });
        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("deleteOverridesForFutureData deleted from sheet_cell_value: " + count);
    }

    private void deleteSheetCommentOverrides(final List<HierarchyLineItemData> data) {
        String deleteSheetCommentSql =
                "delete from sheet_comment where scenario_definition_sk=? and entity_definition_sk=? and iteration_sk=?";
        int[] counts = jdbcTemplate.batchUpdate(deleteSheetCommentSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                int index = 1;
                HierarchyLineItemData d = data.get(i);
                int scenario_definition_sk = d.getscenario_definition_sk();
                int entity_definition_sk = d.getentity_definition_sk();
                int iteration_sk = d.getIteration_sk();
                ps.setInt(index++, scenario_definition_sk);
                ps.setInt(index++, entity_definition_sk);
                ps.setInt(index++, iteration_sk);
                String distinctTuple = "scenario_definition_sk=" + scenario_definition_sk + " entity_definition_sk" + entity_definition_sk
                        + " iteration_sk=" + iteration_sk;
                log.debug("Deleting from sheet_comment where " + distinctTuple);
            }

            public int getBatchSize() {
                return data.size();
            }
        });
        int count = 0;
        for (int c : counts) {
            count += c;
        }
        log.debug("deleteOverridesForFutureData deleted from sheet_cell_comment: " + count);
    }

    private void deleteMostRecentProjectIterationHierarchyLineItemFutureData(int hierarchyKey, int projectKey) {
        // Takes the project's largest iteration_sk as the iteration to clear; scenario rows of
        // other iterations stay.
        String sql =
                "delete from line_item_scenario " + "where hierarchy_definition_sk=? "
                        + "and iteration_sk= (select max(iteration_sk) from project_iteration where project_definition_sk=?)";
        int count = jdbcTemplate.update(sql, new Object[] { hierarchyKey, projectKey });
        log.debug("deleteMostRecentProjectIterationHierarchyLineItemFutureData deleted from line_item_scenario: " + count);
    }

    private void createHierarchyLineItemFutureData(final List<HierarchyLineItemData> data) {
        String sql =
                "INSERT INTO line_item_scenario (entity_definition_sk,hierarchy_definition_sk,li_key,period_id,"
                        + "measure_val,iteration_sk,scenario_definition_sk,source_cd) " + "values (?,?,?,?,?,?,?,?)";

        int[] counts = jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                HierarchyLineItemData item = data.get(i);
                int index = 1;
                ps.setInt(index++, item.getentity_definition_sk());
                ps.setInt(index++, item.gethierarchy_definition_sk());
                ps.setString(index++, item.getLi_key());
                ps.setString(index++, item.getPeriod_id());
                ps.setBigDecimal(index++, item.getMeasure_val());
                ps.setInt(index++, item.getIteration_sk());
                ps.setInt(index++, item.getscenario_definition_sk());
                // Same source_cd of 1 as in the historical insert.
                ps.setInt(index++, 1);
            }

            public int getBatchSize() {
                return data.size();
            }
        });
        log.debug("createHierarchyLineItemFutureData inserted to line_item_scenario: " + counts.length);
    }

    private List<Integer> listHierarchyKeys() {
        log.debug("listHierarchyKeys");
        String sql = "select hierarchy_definition_sk from hierarchy_definition";

        List<Integer> keys = jdbcTemplate.queryForList(sql, Integer.class);
        return keys;
    }

    private void validateHierarchyMapping(List<HierarchyMapping> mappings) throws StressValidationException {
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
        // Loaded once per call. Each new mapping is checked against the stored mappings only, not
        // against other entries of the same list.
        List<Integer> existingHierarchyKeys = listHierarchyKeys();
        List<HierarchyMapping> existingMappings = listHierarchyMappings();
        for (HierarchyMapping hierarchyMapping : mappings) {
            for (HierarchyMapping existingMapping : existingMappings) {
                // A stored mapping with the same source and target is an error; the inner loop
                // stops at the first match, so each pair is reported once.
                if (existingMapping.getFromHierKey() == hierarchyMapping.getFromHierKey()
                        && existingMapping.getToHierKey() == hierarchyMapping.getToHierKey()) {
                    errors.add(new I18NMessage("services.hierarchy.mapping.already.exists.fmt.txt",
                            new Object[] { hierarchyMapping.getFromHierKey(), hierarchyMapping.getToHierKey() }));
                    break;
                }
            }
            if (!existingHierarchyKeys.contains(hierarchyMapping.getFromHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.from.key.not.exist.fmt.txt",
                        new Object[] { hierarchyMapping.getFromHierKey() }));
            }
            if (!existingHierarchyKeys.contains(hierarchyMapping.getToHierKey())) {
                errors.add(new I18NMessage("services.hierarchy.mapping.to.key.not.exist.fmt.txt",
                        new Object[] { hierarchyMapping.getToHierKey() }));
            }
            if (hierarchyMapping.getFromHierKey() == hierarchyMapping.getToHierKey()) {
                errors.add(new I18NMessage("services.hierarchy.mapping.self.mapping.fmt.txt",
                        new Object[] { hierarchyMapping.getFromHierKey() }));
            }
        }
        if (!errors.isEmpty()) {
            // All collected messages are thrown together once every mapping has been checked.
            throw new StressValidationException("services.hierarchy.mapping.self.mapping.validation.generic.fmt.txt", errors);
        }
    }

    // TODO add import errors to log util
    private List<HierarchyLineItem> validateHierarchyLineItemCreation(int hierarchyId, FileLoader.FileResultSet rs)
            throws StressValidationException {
        final String LI_KEY = "li_key";
        final String CONTRA = "contra";
        final String AGGREGATION = "aggregation";
        final String FORMAT = "format";
        final String FORMULA = "formula";
        final String FORMULA_CD = "formula_cd";

        // The expected header is these six fixed names followed by level_1 to level_30, 36 columns
        // in all.
        final String[] FIXED_HEADERS = { LI_KEY, CONTRA, AGGREGATION, FORMAT, FORMULA, FORMULA_CD };
        final int FIRST_LEVEL_IDX = FIXED_HEADERS.length;
        final int NUM_LEVELS = 30; // TODO need to move to InputParms
        final String[] EXPECTED_HEADERS = new String[FIXED_HEADERS.length + 30];


        // Indexes 0 to 5 take the fixed names; index 6 becomes level_1 and index 35 becomes
        // level_30.
        for (int i = 0; i < EXPECTED_HEADERS.length; i++) {
            EXPECTED_HEADERS[i] = (i < FIRST_LEVEL_IDX) ? FIXED_HEADERS[i] : "level_" + (i - FIRST_LEVEL_IDX + 1);
        }

        List<HierarchyLineItem> items = new ArrayList<HierarchyLineItem>();
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();

        // Header size and order errors are recorded, but unlike the data uploads they do not stop
        // the row checks.
        if (rs.getHeaders().length != EXPECTED_HEADERS.length) {
            errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.size.fmt.txt",
                    new Object[] { EXPECTED_HEADERS.length, rs.getHeaders().length }));
        }
        // The joined header lists are compared ignoring case, so LI_KEY matches li_key.
        String EXPECTED_HEADER_ROW_CONTENT = JdbcUtil.toList(EXPECTED_HEADERS);
        String headerRow = JdbcUtil.toList(rs.getHeaders());
        if (!EXPECTED_HEADER_ROW_CONTENT.equalsIgnoreCase(headerRow)) {
            errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.order.fmt.txt",
                    new Object[] { EXPECTED_HEADER_ROW_CONTENT }));
        }

        List<String> liKeysInThisHierarchy = new ArrayList<String>(); // li_keys in this import file
        List<String> liKeysInThisHierarchyUpper = new ArrayList<String>(); // Same as above list of liKeysInThisHierarchy, but UPPERCASE
        // Keys of every other hierarchy: upper-cased for the duplicate test, and in stored case
        // for fixing formula references. This hierarchy's current keys are left out, so a
        // re-upload can keep them.
        List<String> liKeysInSystemUpper = listHierarchyLineItemKeysUpperNotInHierarchy(hierarchyId); // Used to check for existing/duplicate
        List<String> liKeysInSystem = listHierarchyLineItemKeysNotInHierarchy(hierarchyId); // Used to check for existing/duplicate
        // Keyed by formula text, so rows with identical formulas share one entry. References are
        // checked only after the whole file is read, since a formula may name a key defined on a
        // later row.
        Map<String, List<String>> formulaToReferencedLiKeys = new HashMap<String, List<String>>();
        ExpressionCalculator calculator = new ExpressionCalculator();
        List<List<String>> existingLevelList = new ArrayList<List<String>>();
        List<String> existingLevelsAsStrings = new ArrayList<String>(); // Makes lookups easier

        // An empty file fails at once with a single message.
        if (rs.getNumDataRows() == 0) {
            errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt", null));
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors);
        }

        // Order given to accepted rows, starting at 1; it advances only when an item is built.
        int lineItemOrder = 1;
        while (rs.next()) {
            // Skip lines without anything on them
            if (rs.isEmptyOrNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
                continue;
            }

            // Fewer than six columns, or more than 36, ends the scan with one error, and the
            // remaining rows are not checked.
            if (rs.getColumnCount() < FIRST_LEVEL_IDX) {
                errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
                break; // Could be a real mess on this line: if the columns don't pass these, more bad things can happen
            }

            if (rs.getColumnCount() > EXPECTED_HEADERS.length) {
                errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
                break; // Could be a real mess on this line: if the columns don't pass these, more bad things can happen
            }

            // Must have at least level_1 filled in
            String level1 = rs.getString(EXPECTED_HEADERS[FIRST_LEVEL_IDX]);
            if (level1 == null || level1.trim().equals("")) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber() }));
            }

            // Validation of contra column
            int contra = rs.getInt(CONTRA);
            // A blank contra defaults to 0 and a blank aggregation to 1. Any value other than 0 or
            // 1, or one that cannot be parsed, is an error.
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + CONTRA + ", assuming value of 0");
                contra = 0; // wasNull()
            } else if (rs.wasError() || (contra != 0 && contra != 1)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber(), contra }));
            }

            // Validation of aggregation column
            int aggregation = rs.getInt(AGGREGATION);
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + AGGREGATION + ", assuming value of 1");
                aggregation = 1; // wasNull()
            } else if (rs.wasError() || (aggregation != 0 && aggregation != 1)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber(), aggregation }));
            }

            // Must have an li_key
            // And it must be unique as UPPERCASE in this import
            // And not already exists UPPERCASE in anything in the system
            boolean isLiKeyError = false;
            String liKey = rs.getString(LI_KEY);
            if (liKey == null || liKey.isEmpty()) { // Must supply, can't be empty
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber() }));
                isLiKeyError = true;
            } else { // Unique in system, unique in this import, no more than max characters, and proper name form
                // Duplicates are checked ignoring case against other hierarchies and against
                // earlier rows of this file, so Rev after REV is rejected.
                if (liKeysInSystemUpper.contains(liKey.toUpperCase()) || liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), liKey }));
                    isLiKeyError = true;
                }
                if (liKey.length() > MAX_LIKEY_LENGTH) {
                    errors.add(
                            new I18NMessage("services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt",
                                    new Object[] { rs.getCurrentLineNumber(), liKey }));
                    isLiKeyError = true;
                }
                Matcher matcher = liKeyNamePattern.matcher(liKey);
                if (!matcher.find()) {
                    errors.add(
                            new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt",
                                    new Object[] { rs.getCurrentLineNumber(), liKey }));
                    isLiKeyError = true;
                }
            }
            // Only keys without errors join these lists, so a rejected key does not count as
            // defined for formula references and does not make later rows look duplicated.
            if (!isLiKeyError) { // If no error with li-key, then can use it in references
                liKeysInThisHierarchyUpper.add(liKey.toUpperCase());
                liKeysInThisHierarchy.add(liKey);
            }

            // Format, if given, must be numeric (optionally ending in %) and scale by thousands
            String formatVal = rs.getString(FORMAT);
            // A format is a number, optionally ending in %, whose integer part reduces to exactly
            // 1 by repeated integer division by 1000. 1, 1000, 1000000% and 1500 pass (1500 / 1000
            // is 1); 2000 ends at 0, 0.5 and 100% end at 0, and text that does not parse as a
            // number fails.
            if (formatVal != null && !formatVal.isEmpty()) {
                boolean addErr = false;
                String format = formatVal.trim();
                int len = format.length() - 1;
                if (format.charAt(len) == '%') {
                    format = format.substring(0, len);
                }
                // val stays 1.0 when parsing fails, so the loop below passes, but addErr is
                // already set.
                double val = 1.0;
                try {

                    val = Double.parseDouble(format); // ONLY value now is some numeric form
                } catch (NumberFormatException e) {
                    addErr = true;
                }
                long iPart = (long) val;
                while (iPart > 1)
                    iPart /= 1000;
                if (iPart != 1)
                    addErr = true;
                if (addErr)
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), formatVal }));
            }

            // if level_n + 1 is not empty, then level_n cannot be empty

            List<String> levels = new ArrayList<String>();
            // The non-empty starting value lets a blank first level pass this check, since the
            // level_1 check above covers that case. Only as many level columns as the row has are
            // read. A filled level after a blank one is an error: A, blank, C reports C, and the
            // collected path is [A, C].
            String prevLevel = "startingDummyData";
            for (int level = FIRST_LEVEL_IDX; level < rs.getColumnCount(); level++) {
                String levelStr = rs.getString(EXPECTED_HEADERS[level]);
                if (levelStr == null || levelStr.trim().isEmpty()) {
                    // Do nothing, this is OK we have truly reached the end of the level list
                } else {
                    if (prevLevel == null || prevLevel.trim().isEmpty()) { // buried or skipped a NULL in middle - error
                        errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.skip.level.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber(), levelStr }));
                    }
                    levels.add(levelStr);
                }
                prevLevel = levelStr;
            }

            // Validate formula, and add it to validation set if it passed
            String formula = rs.getString(FORMULA);
            // Normalized as in the update path. A formula that fails syntax is reported with its
            // row number and left out of the later reference check.
            if (formula == null || formula.trim().length() == 0) {
                formula = null; // force null (in case they specified as empty string)
            } else if (!formula.startsWith("=")) {
                formula = "=" + formula;
            }
            if (formula != null) {
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
                try {
                    calculator.validateFormulaSyntax(formula);
                    formulaToReferencedLiKeys.put(formula, liKeysInFormula);
                } catch (Exception e) { // No good
                    log.debug("formula: " + formula + " failed validation.", e);
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), formula }));
                }
            }

            // Validaton of formula_cd column
            int formula_cd = rs.getInt(FORMULA_CD);
            if (rs.wasNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " has empty field for " + FORMULA_CD + ", assuming value of 0");
                formula_cd = 0; // wasNull()
            } else if (rs.wasError() || (formula_cd != 0 && formula_cd != 1)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber(), formula_cd }));
            }

            // Make sure they haven't reproduced the same level hierarchy that already exists
            if (existingLevelList.contains(levels)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else {
                existingLevelList.add(levels);
            }

            // Must have parent at each level above bottom level
            String levelsStr = "";
            // Paths are joined with a |||| prefix per level: [A, B] gives ||||A||||B and its
            // parent ||||A. The parent path must already have been recorded by an earlier accepted
            // row, so parents have to come before children; a top-level row has an empty parent
            // string and passes. A level path used twice is a duplicate even under different
            // li_keys.
            for (int i = 0; i < levels.size(); i++) {
                String lev = levels.get(i);
                levelsStr += "||||" + lev;
            }
            String oneLevelUpStr = "";
            for (int i = 0; i < levels.size() - 1; i++) {
                String lev = levels.get(i);
                oneLevelUpStr += "||||" + lev;
            }
            if (!oneLevelUpStr.isEmpty() && !existingLevelsAsStrings.contains(oneLevelUpStr)) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else {
                existingLevelsAsStrings.add(levelsStr);
            }

            // Items are built only while no error has been seen; after the first error the
            // remaining rows are still checked, but no more items are created.
            if (errors.isEmpty()) {
                HierarchyLineItem currentLineItem =
                        new HierarchyLineItem(hierarchyId, liKey, lineItemOrder, contra, aggregation, formatVal, formula, formula_cd,
                                null, levels);

                // Compared only with earlier items still marked as leaves. When [A,B] follows a
                // leaf [A], [A]'s flag is cleared and [A,B] is marked a leaf; a row that is an
                // ancestor of an earlier leaf becomes non-leaf itself.
                List<String> currentLevelNames = currentLineItem.getLevelNames(); // Current line level names
                // Update leaf flags against the items read so far
                for (HierarchyLineItem existingItem : items) {
                    if (existingItem.getLeaf() == 1) {
                        List<String> existingItemLevelNames = existingItem.getLevelNames();

                        if (isDescendantOf(currentLevelNames, existingItemLevelNames)) {
                            existingItem.setLeaf(0);
                            currentLineItem.setLeaf(1);
                        } else if (isAncestorOf(currentLevelNames, existingItemLevelNames)) {
                            currentLineItem.setLeaf(0);
                        }
                    }
                }
                items.add(currentLineItem);
                lineItemOrder++;
            }
        }

        // Verify that all formulas reference only fields that exist in hierarchy or system
        for (Map.Entry<String, List<String>> entry : formulaToReferencedLiKeys.entrySet()) {
            // A referenced key must exist, ignoring case, either in this file or in another
            // hierarchy.
            for (String liKey : entry.getValue()) {
                if (!liKeysInSystemUpper.contains(liKey.toUpperCase()) && !liKeysInThisHierarchyUpper.contains(liKey.toUpperCase())) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt",
                            new Object[] { entry.getKey(), liKey }));
                }
            }
        }

        // Wait until we are convinced the line items upload will be successful, before converting to "persisted form"
        // Set all formulas to persisted form in upload
        if (errors.isEmpty()) {
            // Case fixing runs only on a clean file. Each reference takes the casing of the
            // matching key in this file first, then of another hierarchy, and otherwise keeps its
            // literal spelling; $cash becomes $Cash when the file defines Cash.
            for (HierarchyLineItem li : items) {
                String formula = li.getFormula();
                if (formula == null || formula.isEmpty())
                    continue;
                List<String> liKeysInFormula = calculator.extractLiKeysFromDollarWordExpression(formula);
                // Same as above list of liKeysInFormula, but UPPERCASE
                List<String> liKeysInFormulaUpper = new ArrayList<String>();
                // For each key referenced in formula: mixed case in formula -> one that exists in this import or the system
                // with the same case-insensitive li_key value, if >=1 does
                Map<String, String> liKeysInFormulaLiteralToPersisted = new HashMap<String, String>();
                for (String likeyInFormula : liKeysInFormula) {
                    liKeysInFormulaUpper.add(likeyInFormula.toUpperCase());
                    String liKeyRightCase = null;
                    for (int i = 0; i < liKeysInThisHierarchy.size(); i++) {
                        String key = liKeysInThisHierarchy.get(i);
                        if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) { // finds ignoring case
                            liKeyRightCase = key;
                            break;
                        }
                    }
                    if (liKeyRightCase == null) {
                        for (int i = 0; i < liKeysInSystem.size(); i++) {
                            String key = liKeysInSystem.get(i);
                            if (key.toUpperCase().equals(likeyInFormula.toUpperCase())) {
                                liKeyRightCase = key;
                                break;
                            }
                        }
                    }
                    if (liKeyRightCase == null) {
                        log.debug("Couldn't find the referenced li_key.  Using case as supplied: " + likeyInFormula + " in formula: " + formula);
                        liKeyRightCase = likeyInFormula;
                    }

                    if (liKeysInSystemUpper.contains(likeyInFormula.toUpperCase())
                            || liKeysInThisHierarchyUpper.contains(likeyInFormula.toUpperCase())) { // confirm existing li_key
                        liKeysInFormulaLiteralToPersisted.put(likeyInFormula, liKeyRightCase); // save actual casing
                    }
                }
                formula = calculator.convertLiKeysToProperCase(formula, liKeysInFormulaLiteralToPersisted);
                li.setFormula(formula); // set back into LI
            }
        } else {
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors);
        }
        return items;
    }

    /**
     * True when current is longer than existing and existing is a prefix of it. [A,B,C] against
     * [A,B] is true, [A,C] against [A,B] is false, and any path against an empty one is false
     * because the loop never runs.
     */
    private boolean isDescendantOf(List<String> current, List<String> existing) {
        boolean result = false;
        if (current.size() > existing.size()) {
            for (int i = 0; i < existing.size(); i++) {
                if (current.get(i).equals(existing.get(i))) {
                    result = true;
                } else {
                    result = false; // End comparison
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Mirror of isDescendantOf: true when current is shorter and a prefix of existing, as with [A]
     * against [A,B]; an empty current path is never an ancestor.
     */
    private boolean isAncestorOf(List<String> current, List<String> existing) {
        boolean result = false;
        if (current.size() < existing.size()) {
            for (int i = 0; i < current.size(); i++) {
                if (current.get(i).equals(existing.get(i))) {
                    result = true;
                } else {
                    result = false; // End comparison
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Takes a line item key and returns the Hierarchy in which it gets defined, or null if it is not found.
     * 
     * @param liKey line item key to find in a hierarchy
     * @return Hierarchy Hierarchy that has the provided line item key defined in it
     */
    private Hierarchy getHierarchyWithLiKey(String liKey) {
        // The argument is compared with upper(li_key) without being upper-cased, so it has to be
        // passed in upper case to match. An empty result gives null, while more than one matching
        // line item makes queryForObject throw.
        String sql =
                "select h.*,hc.* from hierarchy_definition h, hierarchy_category hc,"
                        + " hierarchy_line_item hli where h.hierarchy_definition_sk = hli.hierarchy_definition_sk "
                        + "and h.hierarchy_category_sk = hc.hierarchy_category_sk and upper(li_key) = ?";

        Hierarchy hier = null;
        try {
            hier = jdbcTemplate.queryForObject(sql, new Object[] { liKey }, new HierarchyMapper());
        } catch (EmptyResultDataAccessException e) {
            hier = null;
        }
        return hier;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Hierarchy getHierarchyWithLiKeyCaseInsensitive(int projectKey, String liKey) {
        // Limited to hierarchies on the project's sheet axes; distinct removes repeats from
        // several sheets, and the first hierarchy returned is used when keys collide ignoring
        // case.
        String sql = "select distinct h.*, hc.* from hierarchy_definition h"
                + " join hierarchy_category hc on h.hierarchy_category_sk = hc.hierarchy_category_sk"
                + " join hierarchy_line_item hli on hli.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + " join sheet_template_axis sta on sta.hierarchy_definition_sk = h.hierarchy_definition_sk"
                + " join sheet_definition sd on sd.sheet_template_sk = sta.sheet_template_sk"
                + " where sd.project_definition_sk = ? and upper(hli.li_key) = upper(?)";
        List<Hierarchy> hiers = jdbcTemplate.query(sql, new HierarchyMapper(), projectKey, liKey);
        return hiers.isEmpty() ? null : hiers.get(0);
    }

    /**
     * Rows count as duplicates when equalsOtherThanMeasureValue holds, so two rows that differ
     * only in value clash.
     */
    private boolean containsDuplicateMinusMeasureValue(List<HierarchyLineItemData> dataList, HierarchyLineItemData otherData) {
        if (dataList == null)
            return false;
        for (HierarchyLineItemData detail : dataList) {
            if (detail.equalsOtherThanMeasureValue(otherData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates historical or future data for a given hierarchy (and project, for future data), and returns the parsed rows.
     */
    private List<HierarchyLineItemData> validateHierarchyLineItemDataInput(Integer projectId, Integer hierarchyId,
            FileLoader.FileResultSet rs, boolean future) throws StressValidationException {
        final String SCENARIO_NAME = "scenario_name";
        final String ENTITY_NAME = "entity_name";
        final String LI_KEY = "li_key";
        final String PERIOD_TYPE = "period_type";
        final String MEASURE_DATE = "measure_date";
        final String MEASURE_VAL = "measure_value";

        // Historical files have five columns; future files add scenario_name in front.
        final String[] EXPECTED_HEADERS_HISTORICAL = { ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VAL };
        final String[] EXPECTED_HEADERS_FUTURE = { SCENARIO_NAME, ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VAL };
        final String[] EXPECTED_HEADERS;
        if (future) {
            EXPECTED_HEADERS = EXPECTED_HEADERS_FUTURE;
        } else {
            EXPECTED_HEADERS = EXPECTED_HEADERS_HISTORICAL;
        }

        List<HierarchyLineItemData> items = new ArrayList<HierarchyLineItemData>();
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();

        if (rs.getHeaders().length != EXPECTED_HEADERS.length) {
            errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.size.fmt.txt",
                    new Object[] { EXPECTED_HEADERS.length, rs.getHeaders().length }));
        }
        String EXPECTED_HEADER_ROW_CONTENT = JdbcUtil.toList(EXPECTED_HEADERS);
        String headerRow = JdbcUtil.toList(rs.getHeaders());
        if (!EXPECTED_HEADER_ROW_CONTENT.equalsIgnoreCase(headerRow)) {
            errors.add(new I18NMessage("services.general.import.validation.header.row.wrong.order.fmt.txt",
                    new Object[] { EXPECTED_HEADER_ROW_CONTENT }));
        }
        // Header problems stop validation at once, before any row is read.
        if (!errors.isEmpty()) {
            throw new StressValidationException("services.hierarchy.lineitem.data.import.validation.generic.failure.txt", errors);
        }

        if (rs.getNumDataRows() == 0) {
            errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt", null));
            throw new StressValidationException("services.hierarchy.lineitem.import.validation.generic.failure.txt", errors);
        }

        List<Entity> existingEntities = configService.listEntities();
        HashMap<String, Entity> existingEntityMap = new HashMap<String, Entity>();
        for (Entity ent : existingEntities) {
            // Entities are looked up by exact name; a later entity with the same name replaces an
            // earlier one in the map.
            existingEntityMap.put(ent.getName(), ent);
        }
        existingEntities = null; // Don't hold onto this entire list of entities anymore - only needed the names

        HashSet<String> existingLiKeys = new HashSet<String>();
        // Only the target hierarchy's keys are accepted, compared with exact case.
        List<HierarchyLineItem> existingLineItems = listHierarchyLineItems(hierarchyId);
        for (HierarchyLineItem hierarchyItem : existingLineItems) {
            existingLiKeys.add(hierarchyItem.getLiKey());
        }
        existingLineItems = null; // Don't need these line item details anymore, just the keys which are set

        HashSet<String> validTimePeriodTypes = new HashSet<String>();
        // Period types must be one of TimePeriod.TYPES, compared exactly.
        for (String type : TimePeriod.TYPES) {
            validTimePeriodTypes.add(type);
        }
        TimePeriodFinder periods = new TimePeriodFinder(configService.listTimePeriods());

        Project project = null;
        Integer projectCurrentIterationId = null;
        Date projectAsOfDate = null;
        List<Scenario> validScenarioListForProject = new ArrayList<Scenario>();
        if (future) {
            // Future uploads need the project, its current iteration key, its as-of date and its
            // scenarios; historical uploads skip these and leave them null.
            project = configService.getProject(projectId);
            projectCurrentIterationId = (configService.getCurrentProjectIterationNoTX(projectId)).getIterationKey();
            projectAsOfDate = project.getAsOfDate();
            // Get a list of the valid Scenarios for this project
            validScenarioListForProject.addAll(scenarioService.getScenarios(projectId.intValue()));
        }

        while (rs.next()) {
            // Skip lines without anything on them
            if (rs.isEmptyOrNull()) {
                log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
                continue;
            }

            // The column count must equal the header count exactly; a mismatch ends the scan with
            // one error.
            if (rs.getColumnCount() < EXPECTED_HEADERS.length) {
                errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
                break;
            }

            if (rs.getColumnCount() > EXPECTED_HEADERS.length) {
                errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
                break;
            }

            String entityName = rs.getString(ENTITY_NAME);
            // entityId stays 0 when the name is missing or unknown. The row is still processed so
            // that more errors are found, and the final throw keeps the 0 from being stored.
            int entityId = 0;
            if (entityName == null || entityName.isEmpty()) {
                // The entity name is required
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.entity.required.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else {
                if (!existingEntityMap.keySet().contains(entityName)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.entity.invalid.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), entityName }));
                } else {
                    entityId = existingEntityMap.get(entityName).getId();
                }
            }

            // Validate the line item key - must exist in the hierarchy
            String liKey = rs.getString(LI_KEY);
            if (liKey == null || liKey.isEmpty()) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.data.import.validation.li_key.required.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber() }));
            } else {
                if (!existingLiKeys.contains(liKey)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.li_key.invalid.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), liKey }));
                }
            }

            // Stays -1 for historical rows and for scenario names that do not resolve.
            int scenarioId = -1;
            if (future) {
                String scenarioName = rs.getString(SCENARIO_NAME);
                if (scenarioName == null || scenarioName.isEmpty()) {
                    // We have to reference a valid scenario from the current project
                    errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.scenario.required.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber() }));
                } else {
                    boolean found = false;
                    for (Scenario scenario : validScenarioListForProject) {
                        // Names match exactly, and the first scenario of the project with that
                        // name is used.
                        if (scenario.getName().equals(scenarioName)) {
                            scenarioId = scenario.getScenarioKey();
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.scenario.invalid.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber(), scenarioName, project.getProjectName() }));
                    }
                }
            }

            // The measure date is required and must be a valid date; future dates must be after the project as-of date
            Date measureDate = rs.getDate(MEASURE_DATE);
            // A date that cannot be parsed is reported as invalid, and a blank one as required.
            if (rs.wasError()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.measure_date.invalid.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else if (measureDate == null) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.measure_date.required.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else if (future) {
                // Compared by calendar day only: a measure date on or before the as-of day is
                // rejected, and the day after is accepted.
                int projectAsOfDateComparison = DateTimeComparator.getDateOnlyInstance().compare(projectAsOfDate.getTime(), measureDate.getTime());
                if (projectAsOfDateComparison >= 0) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.measure_date.invalid.too.old.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber() }));
                }
            }

            // The period_type must be a valid period type and match something in the defined TimePeriod list
            String periodId = "";
            String periodType = rs.getString(PERIOD_TYPE);
            if (periodType == null || periodType.isEmpty()) {
                errors.add(
                        new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber() }));
            } else {
                if (!validTimePeriodTypes.contains(periodType)) {
                    errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt",
                            new Object[] { rs.getCurrentLineNumber(), periodType }));
                } else {
                    try {
                        if (measureDate != null) {
                            // The finder returns the period of this type that covers the date.
                            // When none is defined, the message shows the date in the session
                            // locale's medium format.
                            TimePeriod tp = periods.findTimePeriod(periodType, measureDate);
                            if (tp == null) {
                                DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
                                        RiskSessionHolder.getSession().getLocale());
                                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.not.defined.fmt.txt",
                                        new Object[] { rs.getCurrentLineNumber(), periodType, formatter.format(measureDate) }));
                            } else {
                                periodId = tp.getId(); // If found, then we can store its id below
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // This should never happen, as should have been trapped above with invalid period type
                        errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber(), periodType }));
                    }
                }
            }

            // The measure value is required and must be numeric
            BigDecimal measureValue = rs.getBigDecimal(MEASURE_VAL);
            // A blank value is reported as required, and one that cannot be parsed as invalid,
            // with its raw text.
            if (rs.wasNull()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.measure_val.required.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber() }));
            } else if (rs.wasError()) {
                errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.measure_val.invalid.fmt.txt",
                        new Object[] { rs.getCurrentLineNumber(), rs.getString(MEASURE_VAL) }));
            }

            // Only add rows with a resolved period to the input data for the rollup calls
            if (periodId.length() > 0) {
                // Rows with another error but a resolved period are still added here; the final
                // throw then discards the whole list.
                if (future) {
                    HierarchyLineItemData toBeAdded = new HierarchyLineItemData(hierarchyId, entityId, liKey, periodId, measureValue,
                            projectId, projectCurrentIterationId, scenarioId);
                    // A second row with the same fields other than the value, as compared by
                    // equalsOtherThanMeasureValue, is an error even if its value differs.
                    if (containsDuplicateMinusMeasureValue(items, toBeAdded)) {
                        errors.add(
                                new I18NMessage("services.hierarchy.lineitem.data.import.validation.duplicate.future.fmt.txt",
                                        new Object[] { rs.getCurrentLineNumber() }));
                    } else {
                        items.add(toBeAdded);
                    }
                } else { // historical
                    HierarchyLineItemData toBeAdded = new HierarchyLineItemData(hierarchyId, entityId, liKey, periodId, measureValue);
                    if (containsDuplicateMinusMeasureValue(items, toBeAdded)) {
                        errors.add(new I18NMessage("services.hierarchy.lineitem.data.import.validation.duplicate.fmt.txt",
                                new Object[] { rs.getCurrentLineNumber() }));
                    } else {
                        items.add(toBeAdded);
                    }
                }
            }
        }

        if (errors.isEmpty()) {
            return items;
        } else {
            throw new StressValidationException("services.hierarchy.lineitem.data.import.validation.generic.failure.txt", errors);
        }
    }

    /**
     * A dimension with its members, each in its version current now, by level; the members the
     * user may not see are left out.
     */
    public Dimension getDimension(int dimensionKey) {
        // Loads members and applies visibility.
        return getDimension(dimensionKey, true, true);
    }

    /**
     * A dimension, with or without its members; visibility tells whether the members the user may
     * not see are left out. A member's level is its lowest level number in the hierarchies that
     * hold it, 1 when none does.
     */
    public Dimension getDimension(int dimensionKey, boolean withMembers, boolean visibility) {
        // Throws EmptyResultDataAccessException for an unknown dimension key.
        Dimension dim = jdbcTemplate.queryForObject("select * from dimension_definition where dimension_definition_sk = ?",
                new DimensionMapper(), dimensionKey);
        if (withMembers) {
            // Members come from the resolved-member SQL built for this one dimension. Rows are
            // sorted by level and then li_key, so the grouping below sees each level as one run.
            String sql = DimensionMemberMapper.withDimensionMemberResolved(Collections.singletonList(dim))
                    + " select dmr.*, coalesce((select min(hli.level_no) from hierarchy_line_item hli"
                    + " where hli.dimension_member_sk = dmr.dimension_member_sk), 1) as level_no from dimension_member_resolved dmr"
                    + (visibility ? " where " + AccessControlService.accessControlService.getVisibilityWhereClause(
                            "dmr.dimension_member_sk", ObjectType.DimensionMember) : "")
                    + " order by level_no, dmr.li_key";
            DimensionLevel level = null;
            // The current time is the only bind value.
            for (DimensionMember member : jdbcTemplate.query(sql, new DimensionMemberMapper(), new Timestamp(System.currentTimeMillis()))) {
                // A new DimensionLevel starts whenever the level number changes. Members at levels
                // 1, 1 and 2 give two levels holding two members and one; empty levels are not
                // created, so members at levels 1 and 3 give two levels.
                if (level == null || level.getLevelNum() != member.getLevelNum()) {
                    level = new DimensionLevel();
                    level.setLevelNum(member.getLevelNum());
                    dim.getLevels().add(level);
                }
                level.getMembers().add(member);
            }
        }
        return dim;
    }

    /**
     * The dimension of this name, ignoring case, with or without its members; null when there is
     * none.
     */
    public Dimension getDimensionByNameCaseInsensitive(String name, boolean withMembers) {
        // When several dimensions share the name ignoring case, the first key returned is used,
        // and visibility filtering is always applied.
        List<Integer> keys = jdbcTemplate.queryForList(
                "select dimension_definition_sk from dimension_definition where upper(dimension_nm) = upper(?)", Integer.class, name);
        return keys.isEmpty() ? null : getDimension(keys.get(0), withMembers, true);
    }

    /**
     * Maps the three dimension_definition columns, turning the type code into the enum with
     * valueOfCode.
     */
    private static class DimensionMapper implements RowMapper<Dimension> {
        @Override
        public Dimension mapRow(ResultSet rs, int rowNum) throws SQLException {
            Dimension dim = new Dimension();
            dim.setId(rs.getInt("dimension_definition_sk"));
            dim.setName(rs.getString("dimension_nm"));
            dim.setType(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
            return dim;
        }
    }
}
