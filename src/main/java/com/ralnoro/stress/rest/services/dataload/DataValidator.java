/*
 * Checks a file's header once, in the constructor, and then each row as the caller moves through
 * the result set, building a data point for each good row. The header check sorts the columns into
 * required columns, optional columns and key columns. It then resolves each key column to a
 * hierarchy or dimension and loads the keys that column allows, throwing one validation exception
 * that carries every header problem found. The constructor also loads time periods, the project's
 * latest iteration and its property ids. Each row check gathers all of that row's problems and
 * routes them to errors or warnings. Duplicate data keys are tracked across all rows this instance
 * checks.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.TimePeriodMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.services.DataLoadService.DataFormat;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Checks the header and the rows of data to load, and turns each good row into a data point.
 * <p>
 * Every row has a measure_value, a measure_date and the period_type of that date; a project's
 * data may also name a scenario (scenario_name) and a project property (property_id). The other
 * columns hold the line item keys of the data point. For hierarchy-based data each of them is
 * named after a hierarchy, one of them the entity hierarchy; for dimension-based data (also what a
 * data load map makes of its input) they are named _dim followed by the dimension's key, and
 * open_dim_likey holds the key of the measure member.
 * <p>
 * A row with a problem gives no data point: the problem goes to the errors, or to the warnings
 * when row issues are warnings (or, for unknown line item keys, when those are to be ignored).
 */
public class DataValidator {
	private static final Log logger = LogFactory.getLog(DataValidator.class);

	/**
	 * Matched case-insensitively, so "_Dim12" is read the same as "_dim12".
	 */
	private static final String DIM_COLUMN_PREFIX = "_dim";

	/** Raised for a measure date that can't be read, when the load is to be retried with another date format. */
	public static class StressUnsupportedDateException extends StressException {
		private static final long serialVersionUID = 4519716046287512032L;

		/**
		 * Thrown from the row check instead of recording a row error, and only when
		 * errorOnBadDateFormat is set.
		 */
		public StressUnsupportedDateException() {
			super("services.dataload.import.validation.measure_date.invalid.fmt.txt", new Object[] { "" });
		}
	}

	/**
	 * These collect problems across every row checked; header problems are thrown instead of being
	 * added here.
	 */
	public final List<I18NMessage> errors = new ArrayList<I18NMessage>();
	public final List<I18NMessage> warnings = new ArrayList<I18NMessage>();

	private final Integer projectId;
	private final IFileResultSet rs;
	/**
	 * When true, a row with an unknown line item key reports all of its problems as warnings
	 * rather than errors.
	 */
	private final boolean ignoreInvalidKeys;
	private final DataPointValue.DataPointSource dpSource;
	/**
	 * 0 when the caller gives no source key.
	 */
	private final int dpSourceKey;
	/**
	 * When true, an unreadable measure date stops the whole check with
	 * StressUnsupportedDateException instead of failing only that row.
	 */
	private final boolean errorOnBadDateFormat;
	private final boolean rowIssuesAreWarnings;
	private final JdbcTemplate jdbcTemplate;

	/**
	 * Column n of the result set has its header at headers[n - 1]; that header is also the column
	 * name used when columns can't be read by index.
	 */
	private final String[] headers;
	/**
	 * Column numbers are 1-based; each stays null when the header lacks that column.
	 */
	private Integer measureDateCol;
	private Integer periodTypeCol;
	private Integer measureValueCol;
	private Integer scenarioCol;
	private Integer propertyIdCol;
	private Integer openDimLiKeyCol;
	/** The line item key columns, and the keys each allows (upper case). */
	private final Map<Integer, Set<String>> keyColToLiKeys = new LinkedHashMap<Integer, Set<String>>();
	/**
	 * A subset of the keys of keyColToLiKeys; a blank value in one of these columns is a row
	 * problem, while other key columns may be blank.
	 */
	private final Set<Integer> entityKeyCols = new HashSet<Integer>();
	/**
	 * Set only by readDimensionColumns, and only when open_dim_likey is in the header.
	 */
	private Set<String> measureLiKeys;

	/**
	 * Keys are upper-cased scenario names, so a row's scenario is matched regardless of case.
	 */
	private final Map<String, String> scenarioNameToLiKey = new HashMap<String, String>();
	/**
	 * Loaded only for a project load whose header has property_id.
	 */
	private Set<Integer> propertyIds;
	/**
	 * The project's highest iteration_sk, given to every data point; stays null for global data.
	 */
	private Integer iterationSk;
	private final TimePeriodFinder timePeriodFinder;
	/**
	 * Holds data key, separator and period id for each good row, so a second row with the same
	 * data key and period is rejected.
	 */
	private final Set<String> seenKeys = new HashSet<String>();
	private final String user;
	/**
	 * One timestamp, taken when the validator is built, is stamped on every data point.
	 */
	private final Timestamp loadTime = new Timestamp(System.currentTimeMillis());

	/**
	 * Counts every row checked, empty rows included.
	 */
	private int rowsRead;
	private long timeValidating;

	/**
	 * Reads the header and what its columns refer to.
	 *
	 * @param projectId the project, or null for global data
	 * @throws StressValidationException when the header is not valid
	 */
	public DataValidator(Integer projectId, IFileResultSet rs, boolean ignoreInvalidKeys,
			DataPointValue.DataPointSource dpSource, Integer dpSourceKey, DataFormat dataFormat,
			boolean errorOnBadDateFormat, boolean rowIssuesAreWarnings, List<Scenario> projectScenarios) {
		this.projectId = projectId;
		this.rs = rs;
		this.ignoreInvalidKeys = ignoreInvalidKeys;
		this.dpSource = dpSource;
		this.dpSourceKey = dpSourceKey == null ? 0 : dpSourceKey;
		this.errorOnBadDateFormat = errorOnBadDateFormat;
		this.rowIssuesAreWarnings = rowIssuesAreWarnings;
		// Queries go through the data source of the shared JdbcUtil instance.
		this.jdbcTemplate = new JdbcTemplate(JdbcUtil.jdbcUtil.getDataSource());
		RiskSession session = RiskSessionHolder.getSession();
		// With no session the data points carry a null user.
		this.user = session != null ? session.getUser().getName() : null;
		this.headers = rs.getHeaders();

		if (projectScenarios != null) {
			for (Scenario scenario : projectScenarios) {
				scenarioNameToLiKey.put(scenario.getName().toUpperCase(), scenario.getLiKey());
			}
		}
		// Runs before the time period and iteration queries, so a bad header throws before they
		// are made.
		readHeader(dataFormat);
		timePeriodFinder = new TimePeriodFinder(jdbcTemplate.query("select * from time_period", new TimePeriodMapper()));
		if (projectId != null) {
			// max() gives the latest iteration; it is null when the project has none.
			iterationSk = jdbcTemplate.queryForObject(
					"select max(iteration_sk) from project_iteration where project_definition_sk=?", Integer.class, projectId);
			if (propertyIdCol != null) {
				propertyIds = new HashSet<Integer>(jdbcTemplate.queryForList(
						"select property_def_sk from project_property_def where project_definition_sk=?", Integer.class, projectId));
			}
		}
	}

	private void readHeader(DataFormat dataFormat) {
		List<I18NMessage> headerErrors = new ArrayList<I18NMessage>();
		// Case-insensitive, so "Measure_Value" and "measure_value" count as the same column.
		CaseInsensitiveSet seen = new CaseInsensitiveSet();
		CaseInsensitiveSet knownColumns = new CaseInsensitiveSet();
		for (DataLoadColumn col : DataLoadColumn.values()) {
			knownColumns.add(col.getCode());
		}
		Map<Integer, String> keyColToName = new LinkedHashMap<Integer, String>();
		for (int i = 0; i < headers.length; i++) {
			// A null header is handled as an empty name, so two null headers are reported as
			// duplicates.
			String name = headers[i] == null ? "" : headers[i].trim();
			int col = i + 1;
			// The duplicate test comes first, so a repeated column never reaches the branches
			// below and does not overwrite the column number recorded the first time.
			if (!seen.add(name)) {
				headerErrors.add(new I18NMessage("services.dataload.import.validation.header.duplicate.fmt.txt", name));
			} else if (name.equalsIgnoreCase("li_key") || name.equalsIgnoreCase("entity_name")) {
				throw new StressValidationException("services.dataload.import.validation.generic.failure.txt",
						Collections.singletonList(new I18NMessage("services.dataload.import.validation.detected.old.format.txt")));
			} else if (!knownColumns.contains(name)) {
				keyColToName.put(col, name);
			} else if (name.equalsIgnoreCase(DataLoadColumn.MEASURE_DATE.getCode())) {
				measureDateCol = col;
			} else if (name.equalsIgnoreCase(DataLoadColumn.PERIOD_TYPE.getCode())) {
				periodTypeCol = col;
			} else if (name.equalsIgnoreCase(DataLoadColumn.MEASURE_VALUE.getCode())) {
				measureValueCol = col;
			} else if (name.equalsIgnoreCase(DataLoadColumn.SCENARIO_NAME.getCode())) {
				scenarioCol = col;
			} else if (name.equalsIgnoreCase(DataLoadColumn.PROPERTY_ID.getCode())) {
				propertyIdCol = col;
			} else if (name.equalsIgnoreCase(DataLoadColumn.OPEN_DIM_LIKEY.getCode())) {
				openDimLiKeyCol = col;
			}
		}
		// Scenario and property columns only mean something for project data, so a global load
		// rejects them.
		if (projectId == null && scenarioCol != null) {
			headerErrors.add(new I18NMessage("services.dataload.import.validation.scenario.not.allowed.global.txt"));
		}
		if (projectId == null && propertyIdCol != null) {
			headerErrors.add(new I18NMessage("services.dataload.import.validation.property.id.not.allowed.global.txt"));
		}
		// Needs the three measure columns and at least one key column; the message lists the
		// expected header, ending with "<hierarchy>..." or "_dim<key>..." according to the format.
		if (measureDateCol == null || periodTypeCol == null || measureValueCol == null || keyColToName.isEmpty()) {
			headerErrors.add(new I18NMessage("services.dataload.import.validation.headers.wrong.fmt.txt",
					DataLoadColumn.PERIOD_TYPE.getCode() + ", " + DataLoadColumn.MEASURE_DATE.getCode() + ", "
							+ DataLoadColumn.MEASURE_VALUE.getCode() + (dataFormat == DataFormat.HierarchyBased ? ", <hierarchy>..." : ", _dim<key>...")));
		}
		// Key columns are resolved against the database only when the header is otherwise valid.
		if (headerErrors.isEmpty()) {
			if (dataFormat == DataFormat.HierarchyBased) {
				readHierarchyColumns(keyColToName, headerErrors);
			} else {
				readDimensionColumns(keyColToName, headerErrors);
			}
		}
		if (!headerErrors.isEmpty()) {
			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", headerErrors);
		}
	}

	/**
	 * Each key column names a hierarchy; one of them must be the entity hierarchy.
	 */
	private void readHierarchyColumns(Map<Integer, String> keyColToName, List<I18NMessage> headerErrors) {
		String entityHierName = null;
		for (Map.Entry<Integer, String> keyCol : keyColToName.entrySet()) {
			// Hierarchy names are matched case-insensitively; if several match, the first row
			// returned is used.
			List<Map<String, Object>> hiers = jdbcTemplate.queryForList(
					"select hd.hierarchy_definition_sk, hc.hierarchy_category_cd from hierarchy_definition hd"
							+ " join hierarchy_category hc on hc.hierarchy_category_sk = hd.hierarchy_category_sk"
							+ " where upper(hd.hierarchy_nm) = upper(?)", keyCol.getValue());
			if (hiers.isEmpty()) {
				headerErrors.add(new I18NMessage("services.dataload.import.validation.header.hierarchy.not.found.fmt.txt", keyCol.getValue()));
				continue;
			}
			Number hierKey = (Number) hiers.get(0).get("hierarchy_definition_sk");
			// A column whose hierarchy is in the entity category counts as an entity column.
			if (((Number) hiers.get(0).get("hierarchy_category_cd")).intValue() == HierarchyCategoryCode.ENTITY.getCode()) {
				entityKeyCols.add(keyCol.getKey());
			}
			// The allowed keys are upper-cased so that row values can be compared regardless of
			// case.
			keyColToLiKeys.put(keyCol.getKey(), upperCase(jdbcTemplate.queryForList(
					"select li_key from hierarchy_line_item where hierarchy_definition_sk = ?", String.class, hierKey)));
		}
		// A missing entity column is reported only when every key column resolved, so it is not
		// piled on top of unknown hierarchy errors.
		if (headerErrors.isEmpty() && entityKeyCols.isEmpty()) {
			List<String> entityHierNames = jdbcTemplate.queryForList(
					"select hd.hierarchy_nm from hierarchy_definition hd join hierarchy_category hc on hc.hierarchy_category_sk = hd.hierarchy_category_sk"
							+ " where hc.hierarchy_category_cd = ? order by hd.hierarchy_definition_sk", String.class, HierarchyCategoryCode.ENTITY.getCode());
			// The message names the entity hierarchy with the lowest key, or an empty name when
			// none exists.
			entityHierName = entityHierNames.isEmpty() ? "" : entityHierNames.get(0);
			headerErrors.add(new I18NMessage("services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt", entityHierName));
		}
	}

	/**
	 * Each key column is _dim followed by the key of a dimension; open_dim_likey holds keys of
	 * the members of any dimension.
	 */
	private void readDimensionColumns(Map<Integer, String> keyColToName, List<I18NMessage> headerErrors) {
		// Selects the keys of dimension members; a where clause is appended per dimension, while
		// the plain query lists members of every dimension.
		String memberKeysSql = "select dmd.li_key from dimension_member_detail dmd"
				+ " join dimension_member dm on dm.dimension_member_sk = dmd.dimension_member_sk";
		for (Map.Entry<Integer, String> keyCol : keyColToName.entrySet()) {
			String name = keyCol.getValue();
			List<Integer> dimCodes = null;
			// For example "_dim12" gives the digits "12" and looks up dimension 12; "_dimX" or
			// "Region" leaves dimCodes null and is reported as unrecognized.
			if (name.toLowerCase().startsWith(DIM_COLUMN_PREFIX) && name.substring(DIM_COLUMN_PREFIX.length()).matches("[0-9]+")) {
				dimCodes = jdbcTemplate.queryForList("select dimension_cd from dimension_definition where dimension_definition_sk = ?",
						Integer.class, Integer.valueOf(name.substring(DIM_COLUMN_PREFIX.length())));
			}
			if (dimCodes == null || dimCodes.isEmpty()) {
				headerErrors.add(new I18NMessage("services.dataload.unrecognized.column.names.fmt.txt", name));
				continue;
			}
			// Only the first matching definition's code is checked for the entity dimension type.
			if (dimCodes.get(0) == Dimension.DimensionType.ENTITY.getCode().intValue()) {
				entityKeyCols.add(keyCol.getKey());
			}
			keyColToLiKeys.put(keyCol.getKey(), upperCase(jdbcTemplate.queryForList(memberKeysSql + " where dm.dimension_definition_sk = ?",
					String.class, Integer.valueOf(name.substring(DIM_COLUMN_PREFIX.length())))));
		}
		if (openDimLiKeyCol != null) {
			// No dimension filter, so open_dim_likey may hold the key of a member of any
			// dimension.
			measureLiKeys = upperCase(jdbcTemplate.queryForList(memberKeysSql, String.class));
		}
	}

	/**
	 * Builds a set, so duplicate keys collapse and look-ups are by exact upper-case match.
	 */
	private static Set<String> upperCase(List<String> values) {
		Set<String> out = new HashSet<String>();
		for (String value : values) {
			out.add(value.toUpperCase());
		}
		return out;
	}

	/**
	 * Checks the current row.
	 *
	 * @return its data point, or null when the row is empty or has a problem
	 */
	public DataPointValue readCurrentRowAndValidateDpv() throws SQLException {
		// Time is added in finally, so it is counted even when the check throws.
		long start = System.currentTimeMillis();
		try {
			rowsRead++;
			return validateCurrentRow();
		} finally {
			timeValidating += System.currentTimeMillis() - start;
		}
	}

	private DataPointValue validateCurrentRow() throws SQLException {
		// An empty row gives no data point and records no problem.
		if (rs.isEmptyOrNull()) {
			return null;
		}
		int row = rs.getCurrentLineNumber();
		List<I18NMessage> problems = new ArrayList<I18NMessage>();

		Date measureDate = readDate(measureDateCol);
		// Checked right after the date is read, before any other column is read.
		if (rs.wasError()) {
			if (errorOnBadDateFormat) {
				throw new StressUnsupportedDateException();
			}
			problems.add(new I18NMessage("services.dataload.import.validation.measure_date.invalid.fmt.txt", row));
		} else if (measureDate == null) {
			problems.add(new I18NMessage("services.dataload.import.validation.measure_date.required.fmt.txt", row));
		}
		String periodType = trimmed(periodTypeCol);
		TimePeriod period = null;
		if (periodType == null) {
			problems.add(new I18NMessage("services.dataload.import.validation.period.required.fmt.txt", row));
		} else if (measureDate != null) {
			periodType = periodType.toUpperCase();
			// A period is looked up only when the date was read; an unsupported type, or no period
			// of that type covering the date, makes the period invalid.
			period = TimePeriod.isSupportedPeriodType(periodType) ? timePeriodFinder.findTimePeriod(periodType, measureDate) : null;
			if (period == null) {
				problems.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt", row, periodType));
			}
		}
		// The value is kept as text; it is not parsed as a number here.
		String value = trimmed(measureValueCol);
		if (value == null) {
			problems.add(new I18NMessage("services.dataload.import.validation.measure_val.required.fmt.txt", row));
		}

		List<String> liKeys = new ArrayList<String>();
		boolean invalidKey = false;
		for (Map.Entry<Integer, Set<String>> keyCol : keyColToLiKeys.entrySet()) {
			String liKey = trimmed(keyCol.getKey());
			if (liKey == null) {
				if (entityKeyCols.contains(keyCol.getKey())) {
					problems.add(new I18NMessage("services.dataload.import.validation.entity.required.fmt.txt", row));
				}
			} else if (keyCol.getValue().contains(liKey.toUpperCase())) {
				liKeys.add(liKey.toUpperCase());
			} else {
				invalidKey = true;
				problems.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.fmt.txt", row, liKey));
			}
		}
		if (openDimLiKeyCol != null) {
			String liKey = trimmed(openDimLiKeyCol);
			// A blank open_dim_likey is allowed and adds no key.
			if (liKey != null && measureLiKeys.contains(liKey.toUpperCase())) {
				liKeys.add(liKey.toUpperCase());
			} else if (liKey != null) {
				invalidKey = true;
				problems.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.fmt.txt", row, liKey));
			}
		}
		if (scenarioCol != null) {
			String scenarioName = trimmed(scenarioCol);
			if (scenarioName != null) {
				String scenarioLiKey = scenarioNameToLiKey.get(scenarioName.toUpperCase());
				if (scenarioLiKey == null) {
					problems.add(new I18NMessage("services.dataload.import.validation.scenario.invalid.fmt.txt", row, scenarioName, projectId));
				} else {
					// The scenario's line item key joins the other keys, so the scenario becomes
					// part of the data key.
					liKeys.add(scenarioLiKey.toUpperCase());
				}
			}
		}
		Integer propertyId = null;
		if (propertyIdCol != null) {
			String text = trimmed(propertyIdCol);
			if (text != null) {
				try {
					propertyId = Integer.valueOf(text);
					// propertyIds is loaded whenever this column is present, because the header
					// check rejects property_id for global data.
					if (!propertyIds.contains(propertyId)) {
						problems.add(new I18NMessage("services.dataload.import.validation.property_id.not.found.fmt.txt", row, text));
					}
				} catch (NumberFormatException e) {
					problems.add(new I18NMessage("services.dataload.import.validation.property_id.not.an.int.fmt.txt", row, text));
				}
			}
		}

		// Sorting makes the data key independent of column order: keys "ENT1" and "ACC2" become
		// "ACC2", "ENT1" whichever column came first.
		Collections.sort(liKeys);
		DataPointValue dpv = null;
		// With no problems the date was read and a period found, so period is non-null here.
		if (problems.isEmpty()) {
			dpv = new DataPointValue(dpSource, dpSourceKey, DataPointValue.DataPointType.numeric, liKeys, period.getId(), value,
					projectId, iterationSk, projectId != null ? DataPointValue.DataPointScope.project : DataPointValue.DataPointScope.global,
					user, loadTime, propertyId);
			// The first row with a given data key and period wins; a later one is reported as a
			// duplicate and gives no data point.
			if (!seenKeys.add(dpv.getDataKey() + DataKeyBuilder.DATA_KEY_SEPARATOR + dpv.getTimePeriodId())) {
				problems.add(new I18NMessage("services.dataload.import.validation.duplicate.fmt.txt", row));
				dpv = null;
			}
		}
		// When an unknown key is being ignored, every problem of that row goes to the warnings,
		// including problems that have nothing to do with keys.
		if (invalidKey && ignoreInvalidKeys) {
			warnings.addAll(problems);
		} else if (rowIssuesAreWarnings) {
			warnings.addAll(problems);
		} else {
			errors.addAll(problems);
		}
		// Null whenever the row had any problem, whether it was recorded as an error or as a
		// warning.
		return dpv;
	}

	/**
	 * A value that is blank after trimming is treated as missing.
	 */
	private String trimmed(Integer col) {
		String value = readString(col);
		if (value != null) {
			value = value.trim();
			if (value.isEmpty()) {
				value = null;
			}
		}
		return value;
	}

	/**
	 * Reads by position where the result set can, else by column name.
	 */
	private String readString(Integer col) {
		// When columns can't be read by index, rs must also be a ResultSet, and the column is read
		// by its header name.
		if (rs.supportsReadingColumnsByIndex()) {
			return rs.getString(col);
		}
		try {
			return ((ResultSet) rs).getString(headers[col - 1]);
		} catch (SQLException e) {
			// Wrapped as unchecked, so a failed read by name ends the whole check.
			throw new IllegalStateException(e);
		}
	}

	private Date readDate(Integer col) {
		if (rs.supportsReadingColumnsByIndex()) {
			return rs.getDate(col);
		}
		try {
			return ((ResultSet) rs).getDate(headers[col - 1]);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Logged at debug level; the counts cover every row checked so far.
	 */
	public void logTimings() {
		logger.debug("Validated " + rowsRead + " rows in " + timeValidating + "ms: " + errors.size() + " errors, "
				+ warnings.size() + " warnings");
	}
}
