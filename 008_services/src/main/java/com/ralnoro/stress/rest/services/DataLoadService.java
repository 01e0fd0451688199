/*
 * Loads data point values from files into a project's data or the global data, records each load
 * as an audit event, and reads loaded data back. A load enters through loadDataFromServerFile or
 * the public loadDataFromResultSet, which check the UpdateData capability and resolve a named data
 * load map for the Mapped format. The inner loadDataFromResultSet checks the project lock and
 * hands the result set to a DataProcessor, whose counts feed auditDataLoad. A .sas7bdat server
 * file is exported by SAS code to a gzipped CSV in the SAS work directory, copied to the mid tier
 * and read as CSV; the export is retried once with the date column reformatted if the first load
 * throws an unsupported-date error. The constructor publishes the instance in the static
 * dataLoadService field, and the read methods return events, tagged project data filtered by the
 * caller's li-key permissions, and a change summary.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.CSVResultSet;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.extractor.TaggedProjectDataExtractor;
import com.ralnoro.stress.jdbc.mapper.DataPointValueMapper;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.services.dataload.AggregateInputStream;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.dataload.DataLoadResults;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.rest.services.dataload.DataProcessor;
import com.ralnoro.stress.rest.services.dataload.DataSetTransferMethod;
import com.ralnoro.stress.rest.services.dataload.DataValidator;
import com.ralnoro.stress.rest.services.dataload.JdbcBatchLoader;
import com.ralnoro.stress.rest.services.dataload.PostgresBulkClientFileLoader;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class DataLoadService extends BaseService implements IDataLoadService {
	private static final Log logger = LogFactory.getLog(DataLoadService.class);

	/**
	 * Assigned by the constructor, so it holds the most recently built instance and stays null
	 * until one is built.
	 */
	public static IDataLoadService dataLoadService;

	/**
	 * Standard column headers a load recognizes; each code is the header text in lowercase, and
	 * only OPEN_DIM_LIKEY is flagged as a column for dimension-based loading alone.
	 */
	public static enum DataLoadColumn implements EnumWithCode<DataLoadColumn, String> {
		SCENARIO_NAME("scenario_name"),
		PERIOD_TYPE("period_type"),
		MEASURE_DATE("measure_date"),
		MEASURE_VALUE("measure_value"),
		PROPERTY_ID("property_id"),
		SHOCK_NAME("shock_name"),
		OPEN_DIM_LIKEY("open_dim_likey", true);

		private final String code;
		private boolean isDimBasedLoadingOnlyColumn = false;

		private DataLoadColumn(String code) {
			this.code = code;
			this.isDimBasedLoadingOnlyColumn = false;
		}
		private DataLoadColumn(String code, boolean isDimBasedLoadingOnlyColumn) {
			this.code = code;
			this.isDimBasedLoadingOnlyColumn = isDimBasedLoadingOnlyColumn;
		}
		@Override
		public String getCode() {
			return code;
		}
		public boolean isDimBasedLoadingOnlyColumn() {
			return this.isDimBasedLoadingOnlyColumn;
		}
		/**
		 * SCENARIO_NAME is passed to Utils.valueOfCode as the default value for this lookup.
		 */
		public static DataLoadColumn valueOfCode(String code) {
			return Utils.valueOfCode(code, values(), SCENARIO_NAME);
		}
	}

	private JdbcTemplate jdbcTemplate;

	/**
	 * The JdbcTemplate built here serves the loaders made by createLoader and every read query in
	 * this class.
	 */
	@Autowired
	public DataLoadService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		dataLoadService = this;
	}

	/**
	 * Result of resolveMapWithDataColumns; every map keyed by dimension id covers each dimension
	 * referenced by a matched map variable, including measure and date dimensions, not only
	 * classification ones.
	 */
	public static class MappedInfo {
		/**
		 * Declared as HashMap but built as a LinkedHashMap, so entries keep the order in which
		 * dimIdToDim lists the dimensions.
		 */
		public HashMap<Integer, DataLoadMapVariable> dimIdToClassVar = new LinkedHashMap<>();
		public List<DataLoadMapVariable> measureVarsInData = new ArrayList<>();
		public DataLoadMapVariable dateVar;
		public Map<Integer, Dimension> dimIdToDim = new LinkedHashMap<>();
		/**
		 * For each dimension, member name to li-key, holding only the names that occur exactly
		 * once among the dimension's members, so a name resolves to a single li-key.
		 */
		public Map<Integer, Map<String, String>> dimIdToLoadableMemberNameToLiKey = new HashMap<>();
		/**
		 * Names of members in the first dimension fetch that can't be loaded because their name is
		 * not unique.
		 */
		public Map<Integer, Set<String>> dimIdToVisibleNonloadableMemberNames = new HashMap<>();
		public Map<Integer, Set<String>> dimIdToNonUniqueMemberNames = new HashMap<>();

		/**
		 * The classification variable bound to a SCENARIO dimension, or null when the data maps no
		 * such column.
		 */
		public DataLoadMapVariable scenClassVar;
	}

	/**
	 * Resolves the supplied map, which binds the column headers of the data to
	 * the Stress concepts of dimension, member, scenario etc.
	 * @param dataColNames CaseInsensitiveSet so we can do case-insensitive searches avoiding .lower() and .upper() 
	 * 		calls all over the place
	 */
	public static MappedInfo resolveMapWithDataColumns(DataLoadMap map, CaseInsensitiveSet dataColNames,
			List<Scenario> projectScenarios) {
		// To validate that a DataLoadMapVariable binds to a column, we remove
		// the map var name from this copy.
		CaseInsensitiveSet remainingDataCols = new CaseInsensitiveSet(dataColNames);
		MappedInfo info = new MappedInfo();

		// Keep track of how many class variables map to a dim.  More than one
		// is an error.
		HashMap<Integer, List<DataLoadMapVariable>> dimIdToClassVars = new HashMap<>();

		// Used to detect obvious problems with the mappings.
		List<DataLoadMapVariable> classVarsInData = new ArrayList<>();
		List<DataLoadMapVariable> dateVarsInData = new ArrayList<>();

		// Only map variables whose source name is among the data's headers are processed; map
		// variables with no matching column are skipped without error.
		for (DataLoadMapVariable var : map.getVariables()) {
			String varName = var.getSourceVariableName();
			if (dataColNames.contains(varName)) {
				remainingDataCols.remove(varName);
				Integer dimId = var.getDimId();
				Dimension dim = null;

				// Each dimension is fetched once per id and cached in info.dimIdToDim; a variable
				// with a null dim id leaves dim null.
				if (dimId != null) {
					if (!info.dimIdToDim.containsKey(dimId)) {
						dim = HierarchyService.hierarchyService.getDimension(dimId);
						info.dimIdToDim.put(dimId, dim);
					} else {
						dim = info.dimIdToDim.get(dimId);
					}
				}

				switch (var.getDataType()) {
				case Classification:
					classVarsInData.add(var);

					List<DataLoadMapVariable> vars = dimIdToClassVars.get(dimId);
					if (vars == null) {
						vars = new ArrayList<>();
						dimIdToClassVars.put(dimId, vars);
					}
					vars.add(var);
					break;
				case Measure:
					info.measureVarsInData.add(var);
					// Resolve the LiKey of the measure member.
					for (DimensionMember member : getMembers(dim, null)) {
						if (var.getMeasureMemberId() == member.getId()) {
							var.measureLiKey = member.getLiKey();
							break;
						}
					}
					break;
				case Date:
					// Every matched date column is counted, but only the last one is kept in
					// dateVar; the count check below rejects more than one.
					dateVarsInData.add(var);
					info.dateVar = var;
					break;
				}
			}
		}

		// Check requirement that there is exactly 1 date and >=1
		// classification variable.
		if (classVarsInData.isEmpty() || dateVarsInData.size() != 1) {
			throw new StressException("services.dataload.mapping.has.bad.column.counts.fmt.txt",
					new Object[]{map.getName(), classVarsInData.size(), info.measureVarsInData.size(),
					dateVarsInData.size()});
		}

		// With no mapped measure columns the data must carry the generic measure_value column,
		// which is then treated as consumed.
		if (info.measureVarsInData.size() == 0) {
			// See if measure_value is present.
			if (dataColNames.contains(DataLoadColumn.MEASURE_VALUE.getCode())) {
				remainingDataCols.remove(DataLoadColumn.MEASURE_VALUE.getCode());
			} else {
				throw new StressException("services.dataload.no.measures.from.dataloadmap.in.data.measure.value.required.fmt.txt",
						new Object[]{map.getName()});
			}
		}

		// property_id is always accepted as an extra column; removing it is harmless when it is
		// absent.
		remainingDataCols.remove(DataLoadColumn.PROPERTY_ID.code);

		// Any header left here matched neither a map variable nor a standard column; the first and
		// last characters of the set's string form are dropped before it goes into the message.
		if (remainingDataCols.size() > 0) {
			String s = remainingDataCols.toString();
			throw new StressException("services.dataload.unrecognized.column.names.fmt.txt",
					new Object[]{s.substring(1, s.length() - 1)});
		}

		// Check requirement that there is at most one classification variable
		// per dimension.
		for (int dimId : info.dimIdToDim.keySet()) {
			Dimension dim = info.dimIdToDim.get(dimId);
			List<DataLoadMapVariable> vars = dimIdToClassVars.get(dimId);

			if (vars != null) {
				if (vars.size() > 1) {
					String varNames = "";
					for (DataLoadMapVariable var : vars) {
						if (varNames.length() != 0) varNames += ", ";
						varNames += var.getSourceVariableName();
					}
					throw new StressException("services.dataload.mapping.multiple.class.vars.for.dim.not.allowed.fmt.txt",
							new Object[]{varNames, dim.getName()});
				}

				// Exactly one classification variable remains for this dimension at this point.
				DataLoadMapVariable var = vars.get(0);
				info.dimIdToClassVar.put(dimId, var);
				if (dim.getType() == Dimension.DimensionType.SCENARIO) {
					info.scenClassVar = var;
				}
			}

			// Name uniqueness is judged on a second fetch of the dimension with flags (true,
			// false), while loadable members come from the first fetch; a name repeated only in
			// the second fetch still blocks loading by that name.
			Dimension dimWithVisibilityNotApplied = HierarchyService.hierarchyService.getDimension(dimId, true, false);
			LinkedHashSet<String> uniqueMemberNames = new LinkedHashSet<>();
			LinkedHashSet<String> nonUniqueMemberNames = new LinkedHashSet<>();
			// Example: member names A, B, A give uniqueMemberNames {A, B} and nonUniqueMemberNames
			// {A}; after removeAll only B is loadable.
			for (DimensionMember dm : getMembers(dimWithVisibilityNotApplied, projectScenarios)) {
				String name = dm.getName();
				boolean alreadySeen = !uniqueMemberNames.add(name);
				if (alreadySeen) {
					nonUniqueMemberNames.add(name);
				}
			}
			uniqueMemberNames.removeAll(nonUniqueMemberNames);

			List<DimensionMember> loadableMembers = new ArrayList<>();
			Set<String> visibleNonloadableMemberNames = new LinkedHashSet<>();
			// For a SCENARIO dimension these are the project scenarios, or none when
			// projectScenarios is null.
			List<DimensionMember> members = getMembers(dim, projectScenarios);
			// A member whose name is missing from uniqueMemberNames, whether repeated or absent
			// from the second fetch, is recorded as visible but not loadable.
			for (DimensionMember dm : members) {
				if (uniqueMemberNames.contains(dm.getName())) {
					loadableMembers.add(dm);
				} else {
					// A non-unique name can't be loaded.
					visibleNonloadableMemberNames.add(dm.getName());
				}
			}

			Map<String, String> loadableMemberToLikey = new HashMap<>();
			for (DimensionMember member : loadableMembers) {
				loadableMemberToLikey.put(member.getName(), member.getLiKey());
			}
			info.dimIdToLoadableMemberNameToLiKey.put(dimId, loadableMemberToLikey);
			info.dimIdToVisibleNonloadableMemberNames.put(dimId, visibleNonloadableMemberNames);
			info.dimIdToNonUniqueMemberNames.put(dimId, nonUniqueMemberNames);
		}
		return info;
	}

	/**
	 * Lets a project scenario pass through the same member lookups as ordinary dimension members;
	 * fields other than name and li-key are left zero or null.
	 */
	public static class ScenarioMember extends DimensionMember {
		public ScenarioMember(String memberName, String liKey) {
			super(liKey, 0, null, null, null, 0, memberName);
		}
	}

	/**
	 * Non-scenario dimensions return the dimension's own member list; scenario dimensions get a
	 * new list built from projectScenarios.
	 */
	private static List<DimensionMember> getMembers(Dimension dim,
			List<Scenario> projectScenarios) {
		List<DimensionMember> members;

		if (dim.getType() != Dimension.DimensionType.SCENARIO) {
			members = dim.getMembers();
		} else {
			members = new ArrayList<>();
			if (projectScenarios != null) {
				for (Scenario scen : projectScenarios) {
					// The scenario name serves as both member name and li-key, so loadable
					// scenario names map to themselves.
					members.add(new ScenarioMember(scen.getName(), scen.getName()));
				}
			}
		}

		return members;
	}

	/**
	 * Wraps a value in single quotes and doubles embedded single quotes, so a'b becomes 'a''b'.
	 */
	private static String sasQuoted(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Example: suffix ".gz" gives rfw_dataload_ followed by the current time in milliseconds and
	 * ".gz"; the name carries no other distinguishing part.
	 */
	private static String getTempFilename(String suffix) throws IOException {
		return "rfw_dataload_" + System.currentTimeMillis() + suffix;
	}

	/**
	 * The macro deletes the file only if it exists, so calling it when the export wrote nothing
	 * does not raise a missing-file error.
	 */
	private void deleteServerFile(SASCodeExecutorCapture exec, String serverTempFilePath) throws Exception {
		String deleteCode = "%macro do_delete(file);" +
				"%if %sysfunc(fileexist(&file)) ge 1 %then %do;\n" +
				"    %let rc=%sysfunc(filename(temp,&file)); \n" +
				"    %let rc=%sysfunc(fdelete(&temp)); \n" +
				"%end; \n" +
				"%mend; \n" +
				"%do_delete(" + serverTempFilePath + "); \n";

		exec.executeReportingErrors(deleteCode, "services.dataload.error.seen.executing.sas.code.while.loading.data.fmt.txt");
	}

	/**
	 * Finds the SAS session's work directory once, then runs the export-and-load attempt, retrying
	 * it once with a forced date format.
	 */
	private DataLoadResults loadDatasetFromServer_gzippedCsvViaIOM(Integer projectId, Integer batchSize,
			ServerFile serverFile, String fqds, SASCodeExecutorCapture exec, DataFormat dataFormat, String dateColName,
			String dataLoadMapName)
					throws Exception {
		logger.debug("Starting running SAS code to convert data set to .csv.gz ...");

		// First: extract the work directory that we'll use.
		JdbcTemplate sasJdbcTemplate = exec.getJdbcTemplate();
		// The macro call inside the string is resolved by SAS, and selecting distinct values from
		// dictionary.dictionaries yields one row, as queryForObject requires.
		String workDir = sasJdbcTemplate.queryForObject(
				"select distinct \"%sysfunc(pathname(work))\" as mycol from dictionary.dictionaries ",
				String.class);

		// Remove a trailing slash or backslash.
		if (workDir.endsWith("/") || workDir.endsWith("\\")) workDir = workDir.substring(0, workDir.length() - 1);

		// The first attempt runs with errorOnBadDateFormat true, so an unusable date format
		// surfaces as StressUnsupportedDateException; the retry passes false and its exceptions
		// propagate.
		try {
			return try_loadDatasetFromServer_gzippedCsvViaIOM(projectId, batchSize, serverFile, fqds,
					exec, dataFormat, workDir, false, dateColName, dataLoadMapName);
		} catch (DataValidator.StressUnsupportedDateException e) {
			// Retry with the date column forced to a usable format.
			return try_loadDatasetFromServer_gzippedCsvViaIOM(projectId, batchSize, serverFile, fqds,
					exec, dataFormat, workDir, true, dateColName, dataLoadMapName);
		}
	}

	/**
	 * Builds and runs the SAS export, copies the gzipped CSV to the mid tier, streams it through
	 * CSVResultSet into the load, and deletes the server file afterwards.
	 */
	private DataLoadResults try_loadDatasetFromServer_gzippedCsvViaIOM(Integer projectId, Integer batchSize,
			ServerFile serverFile, String fqds, SASCodeExecutorCapture exec, DataFormat dataFormat,
			String workDir, boolean forceUsableDateFormat, String dateColName, String dataLoadMapName)
					throws Exception {
		String code = "";

		// On the retry, the data set is first copied into work.input_data with the date column
		// given the yymmdd10. format, and fqds is redirected so the export reads that copy.
		if (forceUsableDateFormat) {
			// create work.input_data; set fqds; format date_var yymmdd10.; run;
			code += ("data work.input_data; \n" +
					"  set " + fqds + "; \n" +
					"  format " + dateColName + " yymmdd10.; \n" +
					"run;\n\n");
			fqds = "work.input_data";
		}

		String tempFilename = getTempFilename(".gz");

		String serverTempFilePath = workDir + "/" + tempFilename;

		// Export the data set as a gzipped CSV into the work directory.
		code += ("filename csvgz zip " + sasQuoted(serverTempFilePath) + " gzip; \n" +
			"proc export data=" + fqds + " file=csvgz dbms=CSV replace;\n" +
			"run;\n");

		exec.executeReportingErrors(code, "services.dataload.error.seen.executing.sas.code.while.loading.data.fmt.txt");

		logger.debug("Done running SAS code to convert data set to .csv.gz .   Start of copying server-tier file to mid-tier");

		File tempFile = ServerFileService.serverFileService.copyServerTierFileToMidTier(workDir, tempFilename);

		logger.debug("Done copying server-tier file to mid-tier");

		// Now open it as if it were a .csv.gz .
		GzipCompressorInputStream gzipIs = new GzipCompressorInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
		InputStream is = new AggregateInputStream(gzipIs, null, tempFile);
		CSVResultSet rs = new CSVResultSet(new BufferedInputStream(is));

		// The finally block closes the stream and deletes the server-tier file whether the load
		// returns or throws.
		try {
			logger.debug("Starting the actual load.");
			// Now do the load.
			return loadDataFromResultSet(projectId, batchSize, serverFile.getName(), rs, serverFile.getSize(), DataLoadEventDetail.DataLoadFileLocationType.server,
					false, DataPointValue.DataPointSource.dataLoad, null, dataLoadMapName, dataFormat, !forceUsableDateFormat);
		} finally {
			logger.debug("Done with the load.");
			// Cleanup.
			is.close();
			deleteServerFile(exec, serverTempFilePath);
		}
	}

	/**
	 * Chooses the load path by extension: .sas7bdat files go through SAS export, all others are
	 * copied locally and parsed by FileLoader.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor={Exception.class})
	public DataLoadResults loadDataFromServerFile(Integer projectId, ServerFile serverFile, DataSetTransferMethod method, Integer batchSize
		, String dataLoadMapName, DataFormat dataFormat)
				throws Exception {
		// A null projectId means a global load and is checked against object id 0.
		AccessControlService.accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, projectId == null ? 0 : projectId);

		File tempFile = null;
		FileInputStream fis = null;

		try {
			// The lowercased name makes the extension test case-insensitive and also gives the
			// data set name, so "Sales.SAS7BDAT" becomes fqds "import.sales".
			String name = serverFile.getName().toLowerCase();
			if (name.endsWith(".sas7bdat")) {
				// Run SAS code to export the data set to a .gz file and load that data.
				SASCodeExecutorCapture exec = new SASCodeExecutorCapture();
				// Assigns the SAS library named import to the server file's path so the data set
				// can be referenced as import.<name>.
				exec.executeReportingErrors("libname import " + sasQuoted(serverFile.getPath()) + ";", "services.dataload.error.seen.executing.sas.code.while.loading.data.fmt.txt");

				String dsName = name.substring(0, name.lastIndexOf(".sas7bdat"));
				String fqds = "import." + dsName;
				// The derived name must pass SasUtils.isValidTableName before it appears in any
				// further SAS code.
				if (!SasUtils.isValidTableName(dsName)) {
					throw new StressException("services.dataload.import.validation.invalid.sas.file.name.txt", new Object[]{serverFile.getName()});
				}
				String dateColName = DataLoadService.DataLoadColumn.MEASURE_DATE.getCode();
				// For Mapped data the export's date column is the map's date variable rather than
				// measure_date; resolving here also rejects a bad mapping before any export runs.
				if (dataFormat == DataFormat.Mapped) {
					DataLoadMap map = DataLoadMapService.dataLoadMapService.getDataLoadMapByName(dataLoadMapName);
					if (map == null) {
						throw new StressException("services.dataloadmap.not.found.fmt.txt", new Object[]{dataLoadMapName});
					}
					CaseInsensitiveSet dataColNames = JdbcUtil.getColumnNames(exec.getJdbcTemplate().getDataSource(), fqds);
					List<Scenario> projectScenarios = projectId == null ? null :
						ScenarioService.scenarioService.getScenarios(projectId);
					MappedInfo info = DataLoadService.resolveMapWithDataColumns(map, dataColNames, projectScenarios);
					dateColName = info.dateVar.getSourceVariableName();
				}
				return loadDatasetFromServer_gzippedCsvViaIOM(projectId, batchSize, serverFile, fqds, exec, dataFormat, dateColName, dataLoadMapName);
			} else {
				// The local staging copy and its stream are released in the finally block, which
				// ignores close and delete failures.
				tempFile = ServerFileService.serverFileService.getLocalCopy(serverFile.getId(), AppSettings.AppDir.staging);
				fis = new FileInputStream(tempFile);
				// This path passes the typeless surrogate path as the file name and does not raise
				// errors on bad date formats.
				return loadDataFromResultSet(projectId, batchSize, serverFile.getTypelessSurrogatePath(), FileLoader.getResultSet(fis),
						serverFile.getSize(), DataLoadEventDetail.DataLoadFileLocationType.server, false, DataPointValue.DataPointSource.dataLoad, null,
						dataLoadMapName, dataFormat);
			}
		} finally {
			if (fis != null) try { fis.close(); } catch(Exception e) { }
			if (tempFile != null) try { tempFile.delete(); } catch(Exception e) { }
		}
	}

	/**
	 * How the loaded rows are laid out; Mapped is the only format that uses a DataLoadMap.
	 */
	public static enum DataFormat {
		HierarchyBased,
		DimensionBased,
		Mapped;

		/**
		 * Matching ignores case, so "mapped" gives Mapped; null or an unknown name returns null.
		 */
		public static DataFormat fromString(String s) {
			if (s == null) return null;
			s = s.toUpperCase();
			for (DataFormat type : DataFormat.values()) {
				if (s.equals(type.name().toUpperCase())) return type;
			}
			return null;
		}
	}

	/**
	 * Public entry that checks the capability before delegating with errorOnBadDateFormat false.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor={Exception.class})
	public DataLoadResults loadDataFromResultSet(Integer projectId,
		Integer batchSize, String fileName, IFileResultSet rs, long fileSize,
		DataLoadEventDetail.DataLoadFileLocationType fileLocation, boolean ignoreInvalidKeys,
		DataPointValue.DataPointSource dpSource, Integer dpSourceKey, String dataLoadMapName,
		DataLoadService.DataFormat dataFormat) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, projectId == null ? 0 : projectId);

		return loadDataFromResultSet(projectId, batchSize, fileName, rs, fileSize,
				fileLocation, ignoreInvalidKeys, dpSource, dpSourceKey, dataLoadMapName, dataFormat, false);
	}

	/**
	 * Performs no capability check itself; callers in this class check it first.
	 */
	public DataLoadResults loadDataFromResultSet(Integer projectId,
		Integer batchSize, String fileName, IFileResultSet rs, long fileSize,
		DataLoadEventDetail.DataLoadFileLocationType fileLocation, boolean ignoreInvalidKeys,
		DataPointValue.DataPointSource dpSource, Integer dpSourceKey, String dataLoadMapName,
		DataLoadService.DataFormat dataFormat, boolean errorOnBadDateFormat) throws Exception {

		if (projectId != null) {
			// A non-empty result is treated as locked and its text goes into the error message.
			String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectId));
			if (!lockedProjects.isEmpty()) {
				throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[]{lockedProjects});
			}
		}

		DataLoadMap map = null;
		if (dataFormat == DataFormat.Mapped) {
			map = DataLoadMapService.dataLoadMapService.getDataLoadMapByName(dataLoadMapName);
			if (map == null) {
				throw new StressException("services.dataloadmap.not.found.fmt.txt", new Object[]{dataLoadMapName});
			}
		}

		// The processor validates and loads the rows, and afterwards supplies the counts, batch
		// count and load method for the audit and the results returned.
		DataProcessor processor = new DataProcessor(projectId, batchSize, rs,
			ignoreInvalidKeys, dpSource, dpSourceKey, dataFormat, map, errorOnBadDateFormat);
		processor.validateAndLoadData();
		
		// dataFormat must be non-null here because its name is recorded; the event code separates
		// project loads from global ones.
		if (projectId != null) {
			auditDataLoad(processor.numValidRows, processor.projectPropertyIds, 
					EventCode.DataLoadProject, "Loaded project-specific data", 
					fileLocation, fileName, fileSize, projectId, processor.getBatchCount(), processor.getLoadMethod(), dataFormat.name(), dataLoadMapName);
		} else {
			auditDataLoad(processor.numValidRows, processor.projectPropertyIds, 
					EventCode.DataLoadGlobal, "Loaded global data", 
					fileLocation, fileName, fileSize, null, processor.getBatchCount(), processor.getLoadMethod(), dataFormat.name(), dataLoadMapName);
		}
		
		return processor.getResults();		
	}
		
	/**
	 * Example: 50 rows outside Oracle use JdbcBatchLoader, while 100 rows or an unknown count
	 * (null) use PostgresBulkClientFileLoader; on Oracle every load uses JDBC batches.
	 */
	@Override
	public DataLoader createLoader(Integer projectId, Integer countToLoad) {
		DataLoader out = null;

		// Outside Oracle, larger loads use the client-side bulk file loader;
		// everything else goes through JDBC batches.
		if (!JdbcUtil.jdbcUtil.isOracle() && (countToLoad == null || countToLoad >= 100)) {
			out = new PostgresBulkClientFileLoader(jdbcTemplate, projectId);
		} else {
			out = new JdbcBatchLoader(jdbcTemplate, projectId);
		}

		return out;
	}

	@Override
	public void auditDataLoad(int numRecords,
			Collection<Integer> usedProjectPropertyIds, 
			EventCode eventCode, String description,			
			DataLoadEventDetail.DataLoadFileLocationType fileLocation, String fileName, long fileSize, 
			Integer projectId, int numLoadBatches, String loadMethod, String dataFormat, String dataLoadMapName) {
		
		// A load with no records writes no event.
		if(numRecords == 0) return; 
		
		//create the event
		Event eventToAudit = new Event();
		eventToAudit.setCode(eventCode);
		eventToAudit.setDescription(description);
		
		DataLoadEventDetail detail = new DataLoadEventDetail();
		detail.setFileLocationType(fileLocation);
		detail.setFileName(fileName);
		detail.setFileSize(fileSize);
		detail.setNumRecords(numRecords);
		detail.setNumLoadBatches(numLoadBatches);
		detail.setLoadMethod(loadMethod);
		detail.setDataFormat(dataFormat);
		detail.setDataLoadMapName(dataLoadMapName);
			
		// Project fields and property ids are filled only for project loads; global load events
		// carry none of them.
		if (projectId != null) {
			Project project = ConfigService.configService.getProject(projectId);
			detail.setProjectId(project.getProjectKey());
			detail.setProjectName(project.getProjectName());
			detail.setIterationNum(project.getCurrentIterationNum());

			detail.setPropertyids(usedProjectPropertyIds);
		}	
		
		eventToAudit.setEventDetail(detail);
		
		EventService.eventService.addEvent(eventToAudit);
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Event> listGlobalDataEvents() {
		List<Event> events = EventService.eventService.getEvents(EventCode.DataLoadGlobal);		
		return events;
	}


	/**
	 * A projectId of 0 returns events for every project the user can see; otherwise only that
	 * project's events, and only if visible.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Event> listProjectDataEvents(int projectId) {
		List<Event> events = new ArrayList<>();
		
		List<Event> allEvents = EventService.eventService.getEvents(EventCode.DataLoadProject);
		
		if (!allEvents.isEmpty()) {
			//keys of the projects visible to the current user
			String sql = 
				AccessControlService.accessControlService.addProjectVisibilitySQL(
					"select p.project_definition_sk from project_definition p", "", false);
			// Visible project keys are fetched once and reused for every event.
			List<Integer> projectKeys = jdbcTemplate
				.queryForList(sql, Integer.class);					

			//filter the data load events by the user's project visibility
			for(Event event: allEvents){

				// Every DataLoadProject event detail is cast to DataLoadEventDetail; events with
				// no detail are skipped.
				DataLoadEventDetail eventDetail = (DataLoadEventDetail) event.getEventDetail();

				if(eventDetail != null
						&& (projectId == 0 || eventDetail.getProjectId() == projectId)
						&& projectKeys.contains(eventDetail.getProjectId())) {

					events.add(event);
				}
			}
		}
		return events;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Event> listProjectDataEvents() {
		// Delegates with project id 0, meaning all visible projects.
		return listProjectDataEvents(0);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void trustedDataLoad(Integer projectId, List<DataPointValue> dpvs) {
		// The capability is checked before the empty-list shortcut, so an empty call still fails
		// for a caller without UpdateData.
		AccessControlService.accessControlService.assertCapability(AccessCapability.UpdateData, ObjectType.Project, projectId);

		if (dpvs == null || dpvs.size() == 0) return;

		try {
			// The loader's calls follow a fixed order: initNewBatch, processDpv for each value,
			// flushBatch, then onSuccessfulLoad; cleanupResources runs in every case.
			DataLoader loader = createLoader(projectId, dpvs.size());
			try {
				loader.initNewBatch();
				for (DataPointValue dpv : dpvs) {
					loader.processDpv(dpv);
				}
				loader.flushBatch();
				loader.onSuccessfulLoad();
			} finally {
				loader.cleanupResources();
			}

		} catch (IOException e) {
			throw new StressException(e);
		} catch (SQLException e) {
			throw new StressException(e);
		}
	}

	
	/**
	 * Reads every numeric value stored for one property in the project, then keeps only rows whose
	 * every li-key the caller may see, attaching the permitted cells to each row.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<TaggedProjectData> getTaggedProjectData(int projectId, int propertyId, boolean intermediateResults) {
		// Queries the current data loaded in Stress Author for a given property in a project. 
		List<TaggedProjectData> results = new ArrayList<TaggedProjectData>();

		//This query gets the data stored for each group of keys+period, most recent first.
		String dataTableName = Data.getDataTableName(projectId);

		// The keys subquery collects each distinct data key and period for the property; the join
		// returns all numeric rows for those pairs, newest first within each key and period.
		String sql = new StringBuilder().append(" with keys as (select data_point_key, period_id from ").append(dataTableName)
			.append(" where property_def_sk = ? group by data_point_key, period_id)")
			.append(" select dpv.data_point_key, dpv.period_id, dpv.data_point_val, dpv.source_cd, dpv.created_user_id, dpv.created_dttm, dpv.property_def_sk, tp.period_type_cd, tp.start_dt, tp.end_dt ")
			.append(" from ").append(dataTableName).append(" dpv, time_period tp, keys where dpv.period_id = tp.period_id and dpv.data_point_key = keys.data_point_key and")
			.append(" dpv.period_id = keys.period_id and dpv.data_point_value_cd = '").append(DataPointValue.DataPointType.numeric.getCode()).append("'")			
			.append(" order by dpv.period_id asc, dpv.data_point_key asc, dpv.created_dttm desc").toString();

		//issue the query
		TaggedProjectDataExtractor tpde = new TaggedProjectDataExtractor(
			ScenarioService.scenarioService.getScenarios(projectId), intermediateResults);
			
		// Only the property id is bound as a parameter; the table name comes from
		// Data.getDataTableName.
		jdbcTemplate.query(sql, tpde, propertyId);
		
		//pickup the results
		results = tpde.getTaggedProjectData();

		// One builder is reused and cleared for each distinct data key.
		DataKeyBuilder builder = new DataKeyBuilder();

		//decompose each distinct data key into its li-keys
		Map<String,Collection<String>> dataKeyToLiKeys = new HashMap<String,Collection<String>>();
		for(TaggedProjectData tpd: results) {
			String dataKey = tpd.getDataKey();
			if(!dataKeyToLiKeys.containsKey(dataKey)) {
				builder.clear();
				builder.push(dataKey);

				//remove time and scenario keys, only want liKeys (to which security applies)
				builder.remove(builder.getTimeKey()); 
				builder.remove(builder.getScenarioKey());
				dataKeyToLiKeys.put(dataKey, builder.getKeys());
			}
		}
		
		//prepare to assess permissions to li-keys
		Map<String,Collection<Cell>> dataKeyToPermittedLiKeys = new HashMap<String,Collection<Cell>>();				
		boolean doTrace = logger.isTraceEnabled(); 

		for(String dk: dataKeyToLiKeys.keySet()){
			Collection<String> likeys = dataKeyToLiKeys.get(dk);

			// One permission query runs per distinct data key, bound to the project's resolved
			// last lock date.
			LikeyLevelMapper mapper = new LikeyLevelMapper(likeys);
			Project project = ConfigService.configService.getProject(projectId);
			jdbcTemplate.query(mapper.getSql(project), mapper, project.getResolvedLastLockDate());
			
			//if we don't retrieve cells for all li-keys in the query above, it's because we don't have
			//permission and can throw away anything the user shouldn't get access to
			boolean isVisible = true;
			
			Collection<Cell> cells = mapper.getCells();
			// Fewer cells than li-keys means some li-key was not returned for the user, so the
			// whole data key is dropped.
			if(cells.size() != likeys.size()) {
				if (doTrace) logger.trace("Throwing away datakey: " + dk + " as user doesn't have permission to all likeys");
				continue;
			} else {
				//make sure that the leaf-level member from each dimension is in the list.
				for(Cell cell : cells) {
					// The last level of a cell is taken as its leaf-level member, which must be
					// one of the key's li-keys.
					Level level = (Level) cell.getLevels().get(cell.getLevels().size()-1);

					//note: performs case sensitive comparison
					if(likeys.contains(level.liKey.toUpperCase())) {
						continue;
					} else {
						if(doTrace) logger.trace("Throwing away datakey: " + dk + " as user doesn't have permission to likey: " + level.liKey);
						isVisible = false;
						break;
					}
				}
			}

			//associate the cells with the data key if permitted
			if(isVisible) {
				dataKeyToPermittedLiKeys.put(dk,mapper.getCells());
			}
		}

		//remove data from results which references any li-key to which user doesn't have permission
		Iterator<TaggedProjectData> i = results.iterator();
		while(i.hasNext()) {
			TaggedProjectData tpd = i.next();
			if(dataKeyToPermittedLiKeys.containsKey(tpd.getDataKey())) {
				tpd.setKeys(dataKeyToPermittedLiKeys.get(tpd.getDataKey()));
			} else {
				//remove item -- user does not have access to underlying member level for one or more dimensions
				i.remove();
			}
		}

		return results;
	}	

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public DataPointChangeSummary getDataPointChangeSummarySince(
			int projectId, long timeInMillis, Collection<String> userIds) {

		// The same instant is bound to both date parameters of the query.
		Date date = new Date(timeInMillis);
		List<DataPointValue> changes = jdbcTemplate.query(DataPointValueMapper.getSql(userIds, projectId),
			new DataPointValueMapper(), date, date);

		// Sheet-level changes are collected; the other sources are only counted.
		List<DataPointValue> sheetChanges = new ArrayList<DataPointValue>();

		int projectDataLoadCount = 0;
		int globalDataLoadCount = 0;
		int modelGroupRunLoadCount = 0;
		int archiveImportRecordCount = 0;

		for (DataPointValue dpv : changes) {
			// Values from allocation overrides, Excel imports and sheet overrides are returned;
			// the other sources are only counted.
			switch (dpv.getSourceCode()) {
				case allocationOverride: case excelImport: case sheetOverride:
					sheetChanges.add(dpv);
					break;
				case dataLoad:
					// Data loads are split by scope: project scope counts as project loads and any
					// other scope as global.
					if (dpv.getScopeCode() == DataPointValue.DataPointScope.project) {
						projectDataLoadCount++;
					} else {
						globalDataLoadCount++;
					}
					break;
				case modelExecution:
					modelGroupRunLoadCount++;
					break;
				case archiveImport:
					archiveImportRecordCount++;
					break;
				default:
					// An unknown source is logged and counted under no category, though it still
					// counts in the total.
					logger.info("Unknown DataPointSource encountered while counting changes, ignoring: " + dpv.getSourceCode().getCode());
			}
		}

		// The total is every changed row, so it can exceed the sum of the category counts when
		// unknown sources appear.
		DataPointChangeSummary summarizedChanges = new DataPointChangeSummary(sheetChanges, changes.size(),
				sheetChanges.size(), projectDataLoadCount, globalDataLoadCount,
				modelGroupRunLoadCount, archiveImportRecordCount);

		return summarizedChanges;
	}
}
