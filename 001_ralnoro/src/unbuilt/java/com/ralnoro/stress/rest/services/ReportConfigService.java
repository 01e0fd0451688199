/*
 * Stores and reads report output configurations and report maps in database tables through two
 * JDBC templates built on one data source. Creating a config may first create a hidden dependent
 * config, then fills in the data and generator class names, inserts the row and reads back its
 * generated key. Listing a project's configs attaches their history rows and dependent template
 * names, then drops hidden configs. A report map is saved by deleting all rows for its key and
 * inserting the map, scenarios, cells, columns and rows again under that key. Deleting a config
 * also deletes linked dependent configs in both directions.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.NonMandatoryScenarioVariableData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.StressData;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.ReportMapScenario;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.ReportConfigMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapCellValueMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapColumnMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapRowMapper;
import com.ralnoro.stress.jdbc.mapper.ReportScenarioMapMapper;
import com.ralnoro.stress.security.Security;
import com.ralnoro.stress.util.AppSpringContext;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ReportConfigService extends BaseService implements IReportConfigService {
	private static final Log log = LogFactory.getLog(ReportConfigService.class);
	
	/**
	 * Runs queries with positional parameters; the named-parameter template below binds bean
	 * properties for inserts and updates. Both share the data source given to the constructor.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	@Autowired
	public ReportConfigService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	@Security
	@Transactional
	public ReportConfig createReportConfig(ReportConfig reportConfig) throws Exception {
		// A non-empty dependent template is saved as a separate hidden config. It is a clone whose
		// template is the dependent template, and it is created first so its key can be stored on
		// this config.
		if(reportConfig.getDependentTemplate().length()>0){
			ReportConfig depReportConfig = reportConfig.clone();
			depReportConfig.setTemplate(depReportConfig.getDependentTemplate());
			depReportConfig.setDependentTemplate(null);
			depReportConfig.setHidden(1);
			// The service is fetched from the Spring context instead of calling this method
			// directly. The nested call then goes through the bean's proxy, so the security and
			// transaction annotations apply to it too.
			IReportConfigService reportConfigService = (IReportConfigService)AppSpringContext.getApplicationContext().getBean("reportConfigService");
			depReportConfig = reportConfigService.createReportConfig(depReportConfig);
			reportConfig.setDependentConfigKey(depReportConfig.getKey());
			// The visible config's data class depends on the hidden one: if the hidden config
			// resolved to NonMandatoryScenarioVariableData, ScenarioExcelDataForPlusDelim is used;
			// otherwise ExcelData is used.
			if(NonMandatoryScenarioVariableData.class.getName().equals(depReportConfig.getDataName()))
				reportConfig.setDataName(ScenarioExcelDataForPlusDelim.class.getName());
			else
				reportConfig.setDataName(ExcelData.class.getName());
		}
		else
			setDataName(reportConfig);
		
		// A generator class is derived only when the caller left the name empty. A given name is
		// kept as it is.
		if(reportConfig.getGeneratorName().length()==0){
			int reportMapKey = 0;
			try{
				// Finds a stored map for this exact template name. When there is no row, the
				// exception is swallowed and the key stays 0, meaning no stored map.
				reportMapKey = (Integer)jdbcTemplate.queryForObject("select out_gen_map_sk from out_gen_map where template_nm = ?",new Object[]{reportConfig.getTemplate()},Integer.class);
			}
			catch(EmptyResultDataAccessException e){
				// do nothing
			}
	
			if (reportMapKey>0){
				reportConfig.setReportMapKey(reportMapKey);
			}
	
			// The class name uses "DB" when a stored map row exists and "Embed" when the mapping
			// must come from the template itself.
			String mapStr = reportMapKey > 0 ? "DB" : "Embed";
			
			// The suffix is the text after the last dot. With no dot, lastIndexOf gives -1 and the
			// whole template name becomes the suffix.
			int suffixIdx = reportConfig.getTemplate().lastIndexOf(".");
			String suffix = reportConfig.getTemplate().substring(suffixIdx+1).trim();
			
			List<String> packageNames = new ArrayList<String>();
			packageNames.add(OutputGenerator.class.getPackage().getName());
			// The optional dataPackages property holds extra packages separated by semicolons.
			// They are added after the OutputGenerator package, so that package is searched first.
			String extraPackages = System.getProperty("dataPackages");
	        if (extraPackages!=null){
	        	for(String packageName : extraPackages.split(";")){
	        		packageNames.add(packageName);
	        	}
	        }

			// For "sales.xlsx" with a stored map, the suffix "xlsx" becomes "Xlsx" and the name is
			// "XlsxDBGenerator". A suffix of two characters or fewer adds nothing, so "a.cs"
			// without a map gives "EmbedGenerator".
			String clazzName = (suffix.length()>2?suffix.substring(0, 1).toUpperCase()+suffix.substring(1).toLowerCase():"")+mapStr+"Generator";
			// The first package in which Class.forName finds the class wins. If no package has it,
			// the generator name stays empty and is inserted that way.
			for(String packageName : packageNames){
				try{
				String fullName = packageName + "." + clazzName;
		        Class.forName(fullName);
		        reportConfig.setGeneratorName(fullName);
		        break;
		        }catch (ClassNotFoundException e) {
		        	//do nothing
		        }
			}
		}
		
		// Each named parameter is read from the ReportConfig getter of the same name, including
		// the dependent key and hidden flag set above.
		String sql="INSERT INTO out_gen_config (project_definition_sk, output_nm, template_nm, generator_nm, data_nm, out_gen_map_sk, dependent_cfg_sk, hidden_flg)"
				  +" VALUES (:projectKey, :reportName, :template, :generatorName, :dataName, :reportMapKey, :dependentConfigKey, :hidden)";
		   
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
	
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
	
		// The key is read by column name from the map of generated keys, since the driver may
		// return more than one generated column for the inserted row.
		reportConfig.setKey((Integer)keyHolder.getKeys().get("out_gen_cfg_sk"));	
		return reportConfig;
	}
	/**
	 * Fills the data class name only when it is empty. An .xlsx template is checked for a custom
	 * workbook property; every other case falls back to StressData. The extension check is
	 * case-sensitive.
	 */
	private void setDataName(ReportConfig reportConfig) throws IOException {
		if(reportConfig.getDataName().length()==0){
			String templateFilename = reportConfig.getTemplate();
			if ((templateFilename!=null) && (templateFilename.endsWith(".xlsx"))) {
				String dir = System.getProperty("report.templates.dir");
				ServerFileAccessor accessor = new ServerFileAccessor(dir);
				// The template is copied from the server tier to a local temporary file so POI can
				// open it from disk.
				File tempFile = accessor.copyServerTierFileToMidTier(templateFilename);
				
				FileInputStream fis = new FileInputStream(tempFile);
				try {
					XSSFWorkbook workbook = new XSSFWorkbook(fis);
					String value = Utils.getCustomPropertyString(workbook, "sas.stw.report.template.type");
					if (value!=null && value.equalsIgnoreCase("DFAST1050_Scenario_Variables")) {
						reportConfig.setDataName(NonMandatoryScenarioVariableData.class.getName());
					}
				} finally {
					fis.close();
					tempFile.delete();
				}
			}
			if (reportConfig.getDataName().length()==0){
				reportConfig.setDataName(StressData.class.getName());
			}
		}
	}

	@Override
	@Security
	@Transactional
	public ReportConfig updateReportConfig(ReportConfig reportConfig) {
		// The project key appears both in SET and in WHERE, so only a row already in the given
		// project is changed; otherwise no row is updated and no error is raised. The hidden flag
		// and map key are not updated.
		String sql="UPDATE out_gen_config set project_definition_sk=:projectKey, output_nm=:reportName, template_nm=:template"
				  +", generator_nm=:generatorName, data_nm=:dataName, dependent_cfg_sk=:dependentConfigKey where project_definition_sk=:projectKey and out_gen_cfg_sk=:key";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		return(reportConfig);
	}

	/**
	 * Returns an empty list when report.templates.dir is unset.
	 */
	@Override
	public List<String> listReportTemplates() {
		List<String> templates = new ArrayList<String>();
		String dir= System.getProperty("report.templates.dir");
		if (dir!=null) {
			ServerFileAccessor accessor = new ServerFileAccessor(dir);
			List<ServerFile> files = accessor.listFiles();
			for(ServerFile file : files){
				String unchangedName = file.getName();
				String name = unchangedName.toLowerCase();
				// Extensions are matched without regard to case and dot-files are skipped, but the
				// name is returned with its original case.
				if(!name.startsWith(".") && (name.endsWith(".xlsx") || name.endsWith(".csv") || name.endsWith(".xml") || name.endsWith(".txt") || name.endsWith(".plusdelim"))){
					templates.add(unchangedName);
				}
			}
		}
		return templates;
	}

	@Override
	@Security
	public List<ReportConfig> listReportConfigs(int projectKey) {
		log.debug("listReportConfigs");
     	
		String sql="select * from out_gen_config where project_definition_sk=?";
		// Hidden configs are included here and in the key map, so a visible config can find the
		// template of its hidden dependent before the hidden ones are removed.
		List<ReportConfig> reportConfigs = jdbcTemplate.query(sql,new Object[]{projectKey},new ReportConfigMapper());
		loadReportHistory(reportConfigs);
		Map<Integer,ReportConfig> keyToConfig = new HashMap<Integer,ReportConfig>();
		
		for(ReportConfig reportConfig: reportConfigs)
			keyToConfig.put(reportConfig.getKey(), reportConfig);
		
		// Removal goes through the iterator because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		for (Iterator<ReportConfig> it = reportConfigs.iterator(); it.hasNext();) {
			ReportConfig reportConfig = it.next();
			if(reportConfig.getDependentConfigKey()!=0)
				reportConfig.setDependentTemplate(keyToConfig.get(reportConfig.getDependentConfigKey()).getTemplate());
			if(reportConfig.getHidden()==1)
				it.remove();
		}
		
		return reportConfigs;
	}
    
    /**
     * Loads the history of all given configs with one IN query and attaches each history to every
     * config with the same key. An empty list is skipped, so no query with an empty IN list is
     * built.
     */
    private void loadReportHistory(List<ReportConfig> reportConfigs) {
    	if(reportConfigs.size()>0){
    		String sql="select * from out_gen_history where out_gen_cfg_sk in "+JdbcUtil.toList(reportConfigs, "Key", JdbcUtil.VM.Parens, JdbcUtil.VM.Quote);
     	  	List<ReportHistory> reportHistories = jdbcTemplate.query(sql,new Object[]{},new ReportHistoryMapper());
    		
    		for(ReportHistory reportHistory: reportHistories){
    			for(ReportConfig reportConfig : reportConfigs){
    				if(reportHistory.getReportConfigKey()==reportConfig.getKey())
    					reportConfig.addHistory(reportHistory);
    			}
    		}
    	}
 	}

	@Override
	@Transactional
	@Security(ReportConfig.class)
	public void deleteReportConfig(int reportConfigKey) {
		// Finds this config's hidden dependent, if any. Example: deleting visible A with hidden
		// dependent B recurses into B; B's row is deleted, and then B's last step finds A, whose
		// dependent is B, and deletes A.
		String sql="select cfg1.dependent_cfg_sk from out_gen_config cfg1 join out_gen_config cfg2 on cfg2.out_gen_cfg_sk = cfg1.dependent_cfg_sk and cfg2.hidden_flg=1 where cfg1.out_gen_cfg_sk="+reportConfigKey;
		List<Integer> depKeys = jdbcTemplate.queryForList(sql, Integer.class);
		if(depKeys.size()>0){
			for(Integer depKey: depKeys){
				deleteReportConfig(depKey);
			}
		}				
		else{
			sql = "delete from out_gen_config  where out_gen_cfg_sk=?";
			int count = jdbcTemplate.update(sql, new Object[] {reportConfigKey});
			// Anything other than one deleted row throws a RuntimeException, which makes Spring
			// roll back the whole transaction, including the recursive deletes.
			if (count != 1)
				throw new RuntimeException("Invalid project reportConfigKey="+reportConfigKey);
		
			deleteReportHistory(reportConfigKey);
		}
		// Deletes configs that point at this one as their dependent. At the top-level call for a
		// visible config this finds nothing more, because the recursion above has already deleted
		// it.
		sql="select out_gen_cfg_sk from out_gen_config where dependent_cfg_sk="+reportConfigKey;
		depKeys = jdbcTemplate.queryForList(sql, Integer.class);
		for(Integer depKey: depKeys){
			deleteReportConfig(depKey);
		}		
	}
		
	
	@Override
	public List<ReportMap> getReportMaps(int projectKey) {
		log.debug("getReportMaps for projectKey="+projectKey);

		String sql="select * from out_gen_map";
		List<ReportMap> maps = jdbcTemplate.query(sql, new Object[]{}, new ReportMapMapper());
		for(ReportMap map : maps){
			map.setCellValues(new ArrayList<ReportMapCellValue>());
			map.setColumnMaps(new ArrayList<ReportMapRecord>());
			map.setRowMaps(new ArrayList<ReportMapRecord>());
			map.setScenarioMaps(new ArrayList<ReportMapScenario>());
		}
		return maps;}

	
	@Override
	public ReportMap getReportMap(int reportMapKey) {
		log.debug("getReportMap for reportMapKey="+reportMapKey);

		String sql="select * from out_gen_map where out_gen_map_sk=?";
		// queryForObject throws EmptyResultDataAccessException when no map has this key. The four
		// child lists are then loaded by the same key.
		ReportMap map = (ReportMap)jdbcTemplate.queryForObject(sql, new Object[]{reportMapKey}, new ReportMapMapper());

		List<ReportMapScenario> scenarios = listReportMapScenarios(reportMapKey);
		map.setScenarioMaps(scenarios);

		List<ReportMapRecord> rows = listReportMapRows(reportMapKey);
		map.setRowMaps(rows);

		List<ReportMapRecord> columns = listReportMapColumns(reportMapKey);
		map.setColumnMaps(columns);

		List<ReportMapCellValue> cellValues = listReportMapCells(reportMapKey);
		map.setCellValues(cellValues);

        return map;}
	
	@Override
	@Security
	public ReportConfig getReportConfig(int reportConfigKey) {

        log.debug("getReportConfig for reportConfigKey="+reportConfigKey);
        String sql="select * from out_gen_config where out_gen_cfg_sk=?";
        // The single config is wrapped in a list so the shared history loader can be reused.
        ReportConfig rc = (ReportConfig)jdbcTemplate.queryForObject(sql,new Object[]{reportConfigKey},new ReportConfigMapper());
        List<ReportConfig> reportConfigs = new ArrayList<ReportConfig>();
        reportConfigs.add(rc);
        loadReportHistory(reportConfigs);
        
        if(rc.getDependentConfigKey()!=0){
        	// The dependent's template name is read by a second query, because the mapped row
        	// holds only the dependent key.
        	String templateName = (String)jdbcTemplate.queryForObject("select template_nm from out_gen_config where out_gen_cfg_sk="+rc.getDependentConfigKey(), String.class );
        	rc.setDependentTemplate(templateName);
        }
		
        return rc;}
	
	@Override
	@Transactional
	public ReportMap updateReportMap(ReportMap reportMap) {
		log.debug("updateReportMap for reportMapKey="+reportMap.getKey());

		// Saving replaces the map: all old rows for the key are deleted first. Because this runs
		// in one transaction, a failed insert later on also undoes the delete.
		deleteReportMap(reportMap.getKey());

		int reportMapSk = reportMap.getKey();
		// Key 0 marks a new map, which takes the next value of the map sequence; deleteReportMap
		// has already returned at once for 0.
		if(reportMapSk==0){
			reportMapSk = (Integer)jdbcTemplate.queryForObject("select nextval('out_gen_map_out_gen_map_sk_seq')",Integer.class);
		}

		String sql="INSERT INTO out_gen_map (out_gen_map_sk, template_nm) VALUES (:key,:templateName)";
		reportMap.setKey(reportMapSk);
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportMap);
		namedParameterJdbcTemplate.update(sql, fileParameters);

		sql="INSERT INTO out_gen_scenario (out_gen_map_sk, source_id, target_id) VALUES (:reportMapKey, :sourceId, :targetId)";
		for(ReportMapScenario reportMapScenario : reportMap.getScenarioMaps()){
			// Every child gets the final map key before binding, so rows for a new map point at
			// the key taken from the sequence.
			reportMapScenario.setReportMapKey(reportMapSk);
			fileParameters = new BeanPropertySqlParameterSource(reportMapScenario);
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}

		// Bean properties map to other column names here: targetRowId to row_id and targetColumnId
		// to column_id.
		sql="INSERT INTO out_gen_cell (out_gen_map_sk, target_id, row_id, column_id, cell_value) VALUES (:reportMapKey, :targetId, :targetRowId, :targetColumnId, :cellValue)";
		for(ReportMapCellValue cellValue : reportMap.getCellValues()){
			cellValue.setReportMapKey(reportMapSk);
			fileParameters = new BeanPropertySqlParameterSource(cellValue);
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}

		sql="INSERT INTO out_gen_column (out_gen_map_sk, source_id, source_column_id, target_column_id) VALUES (:reportMapKey, :sourceId, :sourceRecordId, :targetRecordId)";
		for(ReportMapRecord col : reportMap.getColumnMaps()){
			col.setReportMapKey(reportMapSk);
			fileParameters = new BeanPropertySqlParameterSource(col);
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}

		sql="INSERT INTO out_gen_row (out_gen_map_sk, source_id, source_row_id, target_row_id) VALUES (:reportMapKey, :sourceId, :sourceRecordId, :targetRecordId)";
		for(ReportMapRecord row : reportMap.getRowMaps()){
			row.setReportMapKey(reportMapSk);
			fileParameters = new BeanPropertySqlParameterSource(row);
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}

		return reportMap;}
	
	@Override
	@Transactional
	public void deleteReportMap(int reportMapKey) {
		log.debug("deleteReportMap for reportMapKey="+reportMapKey);

		// 0 means an unsaved map, so there are no rows to delete.
		if (reportMapKey==0)return;
		// The map row and its four child tables are all cleared by the same map key.
		String[] oldReportTables = {"out_gen_map", "out_gen_cell", "out_gen_scenario", "out_gen_column", "out_gen_row"};
		for(String table : oldReportTables){
			jdbcTemplate.update("delete from "+table+" where out_gen_map_sk=?", new Object[] {reportMapKey});
		}}

	@Transactional
	private void deleteReportHistory(int reportConfigKey) {
        log.debug("deleteReportHistory for reportConfigKey="+reportConfigKey);
		// Holds only the FROM and WHERE part, which is reused by the subquery and by the delete
		// below.
		String sql = "from out_gen_history where out_gen_cfg_sk=?";

		// history data rows go first, then the history rows they belong to
		jdbcTemplate.update("delete from out_gen_history_data where history_sk in (select history_sk "+sql+")", new Object[] {reportConfigKey});
		jdbcTemplate.update("delete "+sql, new Object[] {reportConfigKey});
	}

	/**
	 * Reads all scenario mappings stored for the map key.
	 */
	private List<ReportMapScenario> listReportMapScenarios(int reportMapKey){
        log.debug("listReportMapScenarios for reportMapKey="+reportMapKey);
		String sql="select * from out_gen_scenario where out_gen_map_sk=?";
		List<ReportMapScenario> maps = jdbcTemplate.query(sql, new Object[]{reportMapKey}, new ReportScenarioMapMapper());
        return maps;}

	/**
	 * Columns and rows both come back as ReportMapRecord, but each is read with its own mapper
	 * because they come from different tables.
	 */
	private List<ReportMapRecord> listReportMapColumns(int reportMapKey){
        log.debug("listReportMapColumns for reportMapKey="+reportMapKey);
		String sql="select * from out_gen_column where out_gen_map_sk=?";
		List<ReportMapRecord> maps = jdbcTemplate.query(sql, new Object[]{reportMapKey}, new ReportMapColumnMapper());
        return maps;}

	private List<ReportMapRecord> listReportMapRows(int reportMapKey){
        log.debug("listReportMapRows for reportMapKey="+reportMapKey);
		String sql="select * from out_gen_row where out_gen_map_sk=?";
		List<ReportMapRecord> maps = jdbcTemplate.query(sql, new Object[]{reportMapKey}, new ReportMapRowMapper());
        return maps;}

	/**
	 * Reads the fixed cell values stored for the map key.
	 */
	private List<ReportMapCellValue> listReportMapCells(int reportMapKey){
        log.debug("listReportMapCells for reportMapKey="+reportMapKey);
		String sql="select * from out_gen_cell where out_gen_map_sk=?";
		List<ReportMapCellValue> maps = jdbcTemplate.query(sql, new Object[]{reportMapKey}, new ReportMapCellValueMapper());
        return maps;}

}
