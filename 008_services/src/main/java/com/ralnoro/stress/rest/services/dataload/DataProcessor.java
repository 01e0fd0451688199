package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.CSVResultSet;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.ScenarioService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that handles data loading, given an IFileResultSet.  No HTTP is done in this class.
 */
public class DataProcessor implements UnmappedRowEventListener {
  private static final Log logger = LogFactory.getLog(DataProcessor.class);

  private Integer projectId;
  private IFileResultSet rs;
  private boolean ignoreInvalidKeys;
  private DataPointValue.DataPointSource dpSource;
  private Integer dpSourceKey;

  public int numValidRows;
  public HashSet<Integer> projectPropertyIds = new HashSet<Integer>();
  private DataPointValue sampleDataPoint;
  private DataLoader loader;
  private Integer batchSize;
  private DataLoadService.DataFormat dataFormat;
  
  DataValidator validator;
  private boolean errorOnBadDateFormat;
  private boolean rowIssuesAreWarnings = false;
  
  private List<Scenario> projectScenarios;
  
  /** 
   * @param projectId may be null, in which case no project scenarios are looked up.
   * @param map if non-null, the input is wrapped in a DataMappingDecorator and row issues become warnings.
   */
  public DataProcessor(Integer projectId, Integer batchSize, 
                       IFileResultSet rs, boolean ignoreInvalidKeys, 
                       DataPointValue.DataPointSource dpSource, Integer dpSourceKey,
                       DataLoadService.DataFormat dataFormat, DataLoadMap map,
                       boolean errorOnBadDateFormat) {
    this.projectId = projectId;
    this.rs = rs;
    this.ignoreInvalidKeys = ignoreInvalidKeys;
    this.dpSource = dpSource;
    this.dpSourceKey = dpSourceKey;
    this.batchSize = batchSize;
    this.dataFormat = dataFormat;
    this.errorOnBadDateFormat = errorOnBadDateFormat;
    // Without a project id projectScenarios stays null and is passed on as null.
    if (projectId != null)
      this.projectScenarios = ScenarioService.scenarioService.getScenarios(projectId);
    if (map != null) {
      // The decorator reports unmapped rows back to this object, and unmappedRowFound writes to
      // validator, which is only created in validateAndLoadData(); the decorator must not be read
      // before then.
      this.rs = new DataMappingDecorator(map, rs, this, this.projectScenarios, 
                    this.errorOnBadDateFormat // if we have a bad date, we want the retry error to be raised
                    );
      // Through a mapping, skipped rows are reported as warnings, and an input with no rows is not
      // an error.
      this.rowIssuesAreWarnings = true;
    }
  }

  /** Main worker method for data loading. */
  public void validateAndLoadData() throws IOException, SQLException {
    boolean debug = logger.isDebugEnabled();
    logger.debug("Start of validating and loading data from the input stream");
    
    this.validator = new DataValidator(this.projectId, this.rs, this.ignoreInvalidKeys, 
          this.dpSource, this.dpSourceKey, this.dataFormat, this.errorOnBadDateFormat, this.rowIssuesAreWarnings,
          projectScenarios);
    
    // we subtract the starting line number because the rs could be a decorator, and this is the current
    // line number of the underlying rs and could be > 0.
    int startingLineNumber = this.rs.getCurrentLineNumber();
    
    /*
     * Here we need the following loop:
     * 1. validate row
     * 2. process row
     * 3. next row 
     * OR: if no next row, flush
     */
    loader = 
        DataLoadService.dataLoadService.createLoader(this.projectId, null);
    
    try {
      if (batchSize != null) {
        this.loader.setBatchSize(batchSize);
      }
      
      this.loader.initNewBatch();
      long timeSpentValidating = 0; 
      
      while (rs.next()) {	
        DataPointValue dpv = validator.readCurrentRowAndValidateDpv();
        // A null result means the row was rejected; it is not counted as valid and is not loaded.
        if (dpv == null)
          continue;
        
        numValidRows++;
        if (debug && (numValidRows % 100000 == 0)) {
          logger.debug("Processed " + numValidRows + " valid rows");
        }
        
        // rows are only loaded while no validation errors have been found; validation continues
        // so that as many errors as possible are reported
        if (validator.errors.isEmpty()) {
          // keep the first one around for informative purposes
          if (sampleDataPoint == null) {
            sampleDataPoint = dpv;
          }
          
          loader.processDpv(dpv); // this method takes care of bulk processing

          if (dpv.getProjectPropertySk() != null) {
            projectPropertyIds.add(dpv.getProjectPropertySk());
          }
        } 
      }
      
      if (!validator.errors.isEmpty()) {
        throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", validator.errors);
      }
      
      // With the decorator, the line number comes from the underlying source; a zero difference
      // means no line was read at all.
      if (!this.rowIssuesAreWarnings && this.rs.getCurrentLineNumber() - startingLineNumber == 0) {
        validator.errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
        throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", validator.errors);
      }
      // Flushing only after both checks pass means a failed validation never writes the final
      // partial batch.
      loader.flushBatch();
      
      if (debug && (this.rs instanceof CSVResultSet)) {
        long timeSpentReading = ((CSVResultSet)this.rs).timeSpentReading;
        logger.debug("Time spent reading CSV file: " + timeSpentReading + "ms");
        logger.debug("Time spent validating: " + timeSpentValidating + "ms");
        logger.debug("Time spent flushing batch: " + loader.timeFlushingBatch + "ms");
        logger.debug("Validating details: ");
        validator.logTimings();
      }
      
      loader.onSuccessfulLoad();
    } finally {
      // Runs on success and on any exception, including validation failures.
      loader.cleanupResources();
    }
    
    if (logger.isDebugEnabled()) {  
      logger.debug("Done validating and loading data from the input stream.  " + numValidRows+" valid rows processed.");
    }
  }
  
  public DataLoadResults getResults() {
    return new DataLoadResults(this.numValidRows, this.sampleDataPoint, validator.warnings);
  }
  
  public int getBatchCount() {
    return this.loader.getBatchCount();
  }
  
  public String getLoadMethod() {
    return this.loader.getLoadMethod();
  }
  
  /** Rows that could not be mapped are recorded as warnings */
  @Override
  public void unmappedRowFound(int rowNum, I18NMessage msg) {
    // Adds to the validator's warnings, so it fails if called before validateAndLoadData() has
    // created the validator.
    this.validator.warnings.add(msg);
  }
  
}
