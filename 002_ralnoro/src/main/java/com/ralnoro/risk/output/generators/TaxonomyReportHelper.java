/*
 * Builds XBRL regulatory reports from project sheets, validates them, and stores validation errors
 * back as data points. loadReportInfo reads a module's templates and table versions into
 * ReportInfo objects, marks merged reports, and attaches the project's matching sheets.
 * generateXBRL registers each report's parts and sheet data with a RegulatoryReport and writes
 * XBRL to a stream; validate reads that stream back, runs the assertions, and can save the errors,
 * while generateExcel renders through the same report object. The instance fields carry state
 * between these calls, so generateXBRL must run first. Failures in generation or validation are
 * recorded as messages on the sheets involved and then rethrown.
 */
package com.ralnoro.risk.output.generators;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.regrpt.rptrend.ErrorDetail;
import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;
import com.ralnoro.risk.common.regrpt.xbrlval.XbrlValidationProcessor;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TaxonomyReportHelper {
	private final Project project;
	private final SheetDataCache dataCache;
	/**
	 * Report object created by generateXBRL and reused by validate and generateExcel.
	 */
	private RegulatoryReport obj;
	/**
	 * Maps each DPM report-part id to its sheet; validate uses it to find the sheet an error
	 * belongs to.
	 */
	private Map<String,Sheet> reportPartIdToSheet;
	/**
	 * Upper-cased in generateXBRL and reused for the validation processor.
	 */
	private String jurisdictionCode;
	/**
	 * Where generateXBRL wrote the XBRL; validate reads it back as bytes.
	 */
	private OutputStream os;
	/**
	 * Tells addMessages which sheets to attach messages to.
	 */
	private Collection<ReportInfo> reportInfos;

	public TaxonomyReportHelper(Project proj, SheetDataCache cache) {
		this.project = proj;
		this.dataCache = cache;
	}

	/**
	 * reportInfos are expected to come from loadReportInfo with sheets attached; only xbrlOut[0]
	 * is used.
	 */
	public void generateXBRL(Collection<ReportInfo> reportInfos, String jurisdictionCode, String taxonomyCode,
	        String moduleCode, String entityId, Integer timeHierarchy, Integer timeHierarchyLevel,
	        JdbcTemplate ssrJdbcTemplate, OutputStream... xbrlOut) throws Exception {

	    // Set before the try so that addMessages can reach the sheets even when a later step
	    // fails.
	    this.reportInfos = reportInfos;
	    try {
    		this.jurisdictionCode = jurisdictionCode.toUpperCase();
    		// Created through the static RegulatoryReportClass, so a subclass with a public String
    		// constructor can be used instead.
    		obj = RegulatoryReportClass.getConstructor(String.class)
    				.newInstance(this.jurisdictionCode);
    		obj.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());

    		MultiReportDataUtil dataSrc = new MultiReportDataUtil();
    		reportPartIdToSheet = new HashMap<>();

    		for (ReportInfo info : reportInfos) {
    			// Reports with no matched sheet are left out entirely.
    			if (info.skip()) {
    				continue;
    			}

    			String reportId = DpmUtil.getReportId(info.reportId);
    			String[] reportPartsIds = new String[info.reportPartsSheets.size()];
    			// Single part: the part id comes from the sheet name, and the report is registered
    			// with setReportId instead of setReportIdWithParts.
    			if (info.reportPartsSheets.size() == 1) { // no merge
    				obj.setReportId(reportId);

    				Sheet sheet = info.reportPartsSheets.get(0).sheet;
    				reportPartsIds[0] = DpmUtil.getReportId(sheet.getSheetName());
    				reportPartIdToSheet.put(reportPartsIds[0], sheet);

    				SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(0).sheet);
    				if (sheetData != null) {
    					dataSrc.addDataSource(reportPartsIds[0], new PackageReportGenerator.StressReportData(sheetData, dataCache));
    				}
    				continue;
    			}

    			// Multi-part: each part that has a sheet gets an id from its table version code;
    			// parts without a sheet leave a null slot in reportPartsIds.
    			for (int i = 0; i < info.reportPartsSheets.size(); i++) {
    				Sheet sheet = info.reportPartsSheets.get(i).sheet;
    				if (sheet != null) {
    					reportPartsIds[i] = DpmUtil.getReportId(info.reportPartsSheets.get(i).reportPart);
    					reportPartIdToSheet.put(reportPartsIds[i], sheet);

    					// Unmerged parts add their own data; a merged report instead adds one
    					// source below.
    					if (info.mergedPartName == null) {
    						SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(i).sheet);
    						if (sheetData != null) {
    							dataSrc.addDataSource(reportPartsIds[i], new PackageReportGenerator.StressReportData(sheetData, dataCache));
    						}
    					}
    				}
    			}

    			obj.setReportIdWithParts(reportId, reportPartsIds);

    			// The first part's sheet supplies the data for a merged report, keyed by the
    			// merged part name; loadReportInfo attaches that same sheet to every part of a
    			// merged report.
    			if (info.mergedPartName != null) {
    				obj.setMergeReportParts(reportId, true);

    				SheetData sheetData = dataCache.getSheetData(info.reportPartsSheets.get(0).sheet);
    				if (sheetData != null) {
    					dataSrc.addDataSource(
    							DpmUtil.getReportId(info.mergedPartName), new PackageReportGenerator.StressReportData(sheetData, dataCache));
    				}
    			}
    		}

    		obj.setMultiReportsData(dataSrc);

    		// Without a non-null xbrlOut[0], the XBRL goes to an internal buffer, which is what
    		// validate can read back.
    		os = (xbrlOut != null && xbrlOut.length > 0 && xbrlOut[0] != null) ? xbrlOut[0] : new ByteArrayOutputStream();
    		obj.setOutputStreamForXBRL(os);

    		// The properties object queries the schema reference and works out the report date
    		// while it is being constructed.
    		obj.generateXBRL(new XBRLPropertiesDataSourceForLCR(project, taxonomyCode, moduleCode, entityId,
    		        timeHierarchy, timeHierarchyLevel, ssrJdbcTemplate), moduleCode);
	    } catch (Exception e) {
	        // addMessages always rethrows, so callers still see the failure.
	        addMessages(e);
	    }
	}

	/**
	 * For a merged report the message goes to its first part's sheet; otherwise it goes to every
	 * part that has a sheet. All reportInfos are covered, including skipped ones, and e is then
	 * rethrown unchanged.
	 */
	private void addMessages(Exception e) throws Exception {
        AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        for (ReportInfo info : reportInfos) {
            if (info.mergedPartName != null) {
                Sheet sheet = info.reportPartsSheets.get(0).sheet;
                if (sheet != null) {
                    ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
                }
            } else {
                for (PartSheet reportPart : info.reportPartsSheets) {
                    Sheet sheet = reportPart.sheet;
                    if (sheet != null) {
                        ObjectMessageHelper.addMessages(e, null, jdbcTemplate, sheet.getSheetKey(), ObjectType.Sheet);
                    }
                }
            }
        }

        throw e;
	}

	/**
	 * Casts os to ByteArrayOutputStream, so the preceding generateXBRL must have written to its
	 * internal buffer; the results CSV goes to out[0] when given.
	 */
	public void validate(boolean saveErrors, OutputStream... out) throws Exception {
        try {
    		XbrlValidationProcessor valRule = new XbrlValidationProcessor(jurisdictionCode);
    		valRule.setTaxonomyRoot(LandingAreaUtil.getTaxonomyDir());
    		ByteArrayInputStream is = new ByteArrayInputStream(((ByteArrayOutputStream) os).toByteArray());
    		valRule.setReportStream(is);

    		ValidationResultList result = valRule.performAllAssertions();

    		if (out != null && out.length > 0 && out[0] != null) {
    			// getBytes uses the platform default charset.
    			out[0].write(result.getCsvString().getBytes());
    		}

    		obj.setValidationResultList(result);

    		AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
    		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    		// Deletes earlier validationError data points for every iteration of the project, even
    		// when saveErrors is false, so a rerun replaces rather than adds to them.
    		jdbcTemplate.update("delete from " + Data.getDataTableName(project.getProjectKey()) + " where DATA_POINT_VALUE_CD = '" +
    				DataPointValue.DataPointType.validationError.getCode() + "'" +
    				" and ITERATION_SK in (select iteration_sk from project_iteration where project_definition_sk = "
    				+ project.getProjectKey() + ")");

    		List<ErrorDetail> errorList = obj.getErrorList();
    		if (saveErrors && !errorList.isEmpty()) {
    			List<DataPointValue> dataPointValues = new ArrayList<>();
    			DataKeyBuilder datakeyBuilder = new DataKeyBuilder();
    			String user = RiskSessionHolder.getSession().getUser().getName();
    			Timestamp updateDTTM = new Timestamp(System.currentTimeMillis());

    			for (ErrorDetail err : errorList) {
    				// Errors whose report part maps to no sheet are skipped, as are those whose
    				// sheet data is not cached.
    				Sheet errSheet = reportPartIdToSheet.get(err.getReportPart());
    				if (errSheet == null) {
    					continue;
    				}

    				datakeyBuilder.clear();
    				String timePeriod = null;

    				SheetData sheetData = dataCache.getSheetData(errSheet);
    				if (sheetData != null) {
    					List<SheetFilter> filters = sheetData.getProjectSheetData().getFilters(errSheet.getSheetKey());
    					for (SheetFilter filter : filters) {
    						// The TIME filter supplies the period; every other filter becomes a
    						// key dimension in filter order.
    						if (filter.getHierarchyCategoryCode() == HierarchyCategory.HierarchyCategoryCode.TIME) {
    							timePeriod = filter.getPeriodId();
    						} else {
    							datakeyBuilder.push(filter.getLiKey(), filter.getHierarchyCategoryCode());
    						}
    					}

    					// Example: part "C_01.00" with an error at column 010, row 020 adds custom
    					// keys "C_01_00_X_010" and "C_01_00_Y_020".
    					String reportPart = err.getReportPart().replaceAll("\\.", "_") + "_";
    					datakeyBuilder.push(
    					        reportPart + "X_" + err.getErrorLocator().getCol(),
    					        HierarchyCategory.HierarchyCategoryCode.CUSTOM);
    					datakeyBuilder.push(
    					        reportPart + "Y_" + err.getErrorLocator().getRow(),
    					        HierarchyCategory.HierarchyCategoryCode.CUSTOM);

    					// Each error becomes a project-scoped sheetOverride point on the current
    					// iteration, and all of them share one user and timestamp.
    					DataPointValue dataPointValue = new DataPointValue(
    							DataPointValue.DataPointSource.sheetOverride,
    							sheetData.getSheetKey(),
    							DataPointValue.DataPointType.validationError,
    							datakeyBuilder.getKeys(),
    							timePeriod,
    							err.getErrorMessage(),
    							project.getProjectKey(),
    							project.getCurrentIterationKey(),
    							DataPointValue.DataPointScope.project,
    							user,
    							updateDTTM,
    							null);
    					dataPointValues.add(dataPointValue);
    				}
    			}

    			// All points are loaded in one call after the loop.
    			IDataLoadService dataLoadService = (IDataLoadService) BeanGetter.getBean("dataLoadService");
    			dataLoadService.trustedDataLoad(project.getProjectKey(), dataPointValues);
    		}
        } catch (Exception e) {
            addMessages(e);
        }
	}

	/**
	 * Uses obj from generateXBRL, so it must come after that call.
	 */
	public void generateExcel(StreamProvider streamProvider) throws Exception {
		obj.setStreamProvider(streamProvider);
		obj.generateExcel();
	}

    /**
     * Public and static, so replacing it changes the class used by every instance; the class needs
     * a public constructor taking the jurisdiction code.
     */
    public static Class<? extends RegulatoryReport> RegulatoryReportClass = RegulatoryReport.class;

    /**
     * Pairs a table version code with the project sheet attached by loadReportInfo; sheet stays
     * null when no sheet matched.
     */
    public static class PartSheet {
		public String reportPart;
		public Sheet sheet;

		public PartSheet(String reportPart) {
			this.reportPart = reportPart;
		}
	}

    /**
     * One template and its parts; a non-null mergedPartName names a single sheet that carries the
     * data for all parts.
     */
    public static class ReportInfo implements Comparable<ReportInfo> {
		public String reportId;
		public String mergedPartName;
		public List<PartSheet> reportPartsSheets;

		/**
		 * True when no part has a sheet attached.
		 */
		public boolean skip() {
			for (PartSheet partSheet : reportPartsSheets) {
				if (partSheet.sheet != null) {
					return false;
				}
			}

			return true;
		}

		@Override
		public int compareTo(ReportInfo o) {
			String thisString = mergedPartName != null ? mergedPartName : reportId;
			String thatString = o.mergedPartName != null ? o.mergedPartName : o.reportId;
			return thisString.compareTo(thatString);
		}
	}
    /**
	 * Calculates the report date for the project and time hierarchy
	 */
 	private static String getReportDateStr(Project project, int timeHierKey, int timeLevelNum, IHierarchyService hierarchyService) {
 		String reportDateStr = null;
 		TimePeriodFinder tpf = new TimePeriodFinder();
 		// Format yyyy-mm-dd
 		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
 		// Stays QUARTER when no line item sits on timeLevelNum; otherwise the first matching
 		// item's period type is used.
 		String periodType = "QUARTER";
 		for (HierarchyLineItem hli : hierarchyService.listHierarchyLineItems(timeHierKey)) {
 			if (hli.getLevelNum()==timeLevelNum) {
 				String periodId = hli.getTimePeriodId();
 				periodType = tpf.getTimePeriodById(periodId).getType();
 				break;
 			}
 		}
 		// The report date is the end date of the period TimePeriodFinder finds for this type and
 		// the project's as-of date, formatted like 2020-03-31.
 		TimePeriod reportTimePeriod = tpf.findTimePeriod(periodType, project.getAsOfDate());
 		reportDateStr = formatter.format(reportTimePeriod.getEndDate());
 		return reportDateStr;
 	}

 	/**
 	 * Builds one ReportInfo per template of the module, finds merged reports, attaches sheets by
 	 * template name, and returns them sorted; a non-null sheetKeys limits the sheets to those keys
 	 * instead of filtering by status.
 	 */
 	public static Collection<ReportInfo> loadReportInfo(int projectKey, String taxonomyCODE,
        String moduleCODE, JdbcTemplate ssrJdbcTemplate, List<Integer> sheetKeys) throws Exception {
		// Upper-cased to match the upper() comparisons in the queries.
		taxonomyCODE = taxonomyCODE.toUpperCase();
		moduleCODE = moduleCODE.toUpperCase();

 		Map<String, ReportInfo> reportIdsToInfo = new HashMap<>();
 		Map<String, ReportInfo> reportPartsToInfo = new HashMap<>();
 		String sql = "select tem.template_cd, ttb.table_version_cd from dpm_taxonomy tax"
 				+ " join dpm_module mod on mod.taxonomy_id = tax.taxonomy_id and upper(mod.module_cd) = ?"
 				+ " join dpm_template_table ttb on ttb.module_id = mod.module_id"
 				+ " join dpm_template tem on tem.template_id = ttb.template_id"
 				+ " where upper(tax.taxonomy_cd) = ?";
 		// Each row adds one part (table version) to its template's ReportInfo, creating the info
 		// the first time that template appears; reportPartsToInfo lets the next query go from a
 		// part back to its report.
 		ssrJdbcTemplate.query(sql, new Object[] {moduleCODE, taxonomyCODE}, new RowCallbackHandler() {
 			@Override
 			public void processRow(ResultSet rs) throws SQLException {
 				String reportId = rs.getString(1);
 				String reportPart = rs.getString(2);

 				ReportInfo info = reportIdsToInfo.get(reportId);
 				if (info == null) {
 					info = new ReportInfo();
 					info.reportId = reportId;
 					info.reportPartsSheets = new ArrayList<>();
 					reportIdsToInfo.put(reportId, info);
 				}

 				info.reportPartsSheets.add(new PartSheet(reportPart));
 				reportPartsToInfo.put(reportPart, info);
 			}
 		});

 		// Search for merged part names
        sql = "select distinct r.table_version_cd, r.xbrl_filing_ind_cd from dpm_template_table r"
                + " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
                + " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?"
                + (JdbcUtil.jdbcUtil.isOracle() ? " MINUS" : " EXCEPT")
                + " select distinct r.table_version_cd, r.xbrl_filing_ind_cd from multipart_report_data r"
                + " join dpm_taxonomy t on r.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ?"
                + " join dpm_module m on r.module_id = m.module_id and upper(m.module_cd) = ?";
        // MINUS is the Oracle form of EXCEPT; table versions absent from multipart_report_data
        // become merged, and their filing indicator becomes mergedPartName, so if several rows hit
        // one report the last row wins.
        ssrJdbcTemplate.query(sql, new Object[] {taxonomyCODE, moduleCODE, taxonomyCODE, moduleCODE}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                ReportInfo info = reportPartsToInfo.get(rs.getString(1));
                info.mergedPartName = rs.getString(2); // TODO: Handle multiple merges of the same report
            }
        });


 		Collection<ReportInfo> reportInfos = reportIdsToInfo.values();
 		Map<String, ReportInfo> sheetNameToInfo = new HashMap<>();

 		// A merged report is matched by its merged name only; an unmerged one is matched by each
 		// part's table version code.
 		for (ReportInfo info : reportInfos) {
 			if (info.mergedPartName != null) {
 				sheetNameToInfo.put(info.mergedPartName, info);
 			} else {
	 			for (PartSheet partSheet : info.reportPartsSheets) {
	 				sheetNameToInfo.put(partSheet.reportPart, info);
	 			}
 			}
 		}

 		ISheetService sheetService = (ISheetService) BeanGetter.getBean("sheetService");
 		// Sheets that are still being validated are left out, but for the sheets a validation run
 		// names, which it marks as being validated itself.
 		List<Sheet> sheets = sheetService.getSheets(
 				"and s.project_definition_sk = " + projectKey +
 				" and " + Utils.toLists("st.sheet_template_nm", sheetNameToInfo.keySet(), Utils.VM.Quote) +
 				(sheetKeys == null ? " and (s.validation_status_cd is null or s.validation_status_cd <> '" + JobStatus.Executing + "')"
 						: " and " + Utils.toLists("s.sheet_definition_sk", sheetKeys)), false);

 		for (Sheet sheet : sheets) {
 			ReportInfo info = sheetNameToInfo.get(sheet.getSheetName());

 			// A merged report's sheet is attached to every part; otherwise it is attached only to
 			// the part whose code equals the sheet name.
 			for (PartSheet partSheet : info.reportPartsSheets) {
 				if (info.mergedPartName == null &&
 				        !partSheet.reportPart.equals(sheet.getSheetName())) {
 					continue;
 				}

 				partSheet.sheet = sheet;
 			}
 		}

 		// Sorted with compareTo into a new set separate from reportIdsToInfo.
 		return new TreeSet<>(reportInfos);
 	}

 	/**
 	 * Supplies fixed XBRL settings plus the module's schema reference, the entity identifier and
 	 * the report date, all worked out once in the constructor.
 	 */
 	private static class XBRLPropertiesDataSourceForLCR implements XBRLProperties {
 		private Map<String, String> propertyMap;

 		public XBRLPropertiesDataSourceForLCR(Project project, String taxonomy, String module, String entityId,
 		        Integer timeHierarchy, Integer timeHierarchyLevel, JdbcTemplate ssrJdbcTemplate) {

 			String sql = "select m.xbrl_schema_ref_txt from dpm_module m"
 					+ " join dpm_taxonomy t on upper(t.taxonomy_cd) = ? and t.taxonomy_id = m.taxonomy_id"
 					+ " where upper(m.module_cd) = ?";
 			// queryForObject expects exactly one row for the taxonomy and module and throws
 			// otherwise.
 			String xbrlSchemaRef = ssrJdbcTemplate.queryForObject(sql,
 			        new Object[] {taxonomy.toUpperCase(), module.toUpperCase()}, String.class);

            IHierarchyService hierService = (IHierarchyService) BeanGetter.getBean("hierarchyService");
            HierarchyLineItem lineItem = hierService.getHierarchyLineItemForProject(project.getProjectKey(), entityId);

            // timeHierarchy and timeHierarchyLevel are unboxed here, so null values throw
            // NullPointerException.
            String reportDateStr = getReportDateStr(project, timeHierarchy, timeHierarchyLevel, hierService);

 			propertyMap = new HashMap<>();
 			propertyMap.put("XBRL_SCHEMA_REF", xbrlSchemaRef);
 			propertyMap.put("XBRL_DECIMALNO", "2");
 			propertyMap.put("XBRL_PREFIX_ISO4217", "http://www.xbrl.org/2003/iso4217");
 			propertyMap.put("UNIT_PURE_ID", "U-PURE");
 			propertyMap.put("UNIT_PURE_MEASURE", "xbrli:pure");
 			propertyMap.put("UNIT_ID", "U-EUR");
 			propertyMap.put("UNIT_MEASURE", "iso4217:EUR");
 			propertyMap.put("XBRL_LEI_IND", "http://standards.iso.org/iso/17442:2012");
 			propertyMap.put("XBRL_DECIMAL_M", "-3");
 			propertyMap.put("XBRL_DECIMAL_P", "4");
 			// Falls back to the raw entityId when the project has no line item for it or that item
 			// has no legal entity identifier.
 			propertyMap.put("ENTITY_VALUE", (lineItem != null && lineItem.getLegalEntityIdentifier() != null) ?
 			        lineItem.getLegalEntityIdentifier() : entityId);
 			propertyMap.put("REPORT_DATE", reportDateStr);
 		}

 		@Override
 		public String getPropertyValue(String propertyName) {
 			// Returns null for any name not put in the constructor.
 			return propertyMap.get(propertyName);
 		}
 	}
}
