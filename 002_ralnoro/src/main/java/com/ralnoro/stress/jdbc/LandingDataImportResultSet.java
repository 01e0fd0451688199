/*
 * Exposes the rows of one landing dataset, read through the SAS JdbcTemplate, as data load
 * columns, with some values looked up through a second JdbcTemplate. The constructor loads only
 * the first observation and resolves the entity hierarchy name. setHierarchyPrefix must run before
 * headers or values are read: it reloads the rows for one template code and builds HEADERS from
 * the data load column codes, the entity hierarchy and the prefix's X, Y and optional Z
 * hierarchies. getString and getDate then serve each header from a dataset column or a derived
 * value. getProjectProperty creates or refreshes a stored property for the dataset path the first
 * time a row needs one.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.services.DataLoadService;
import com.ralnoro.stress.rest.services.IProjectPropertyService;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Result set over a landing dataset that exposes its cells as data load columns:
 * the data load columns, the entity hierarchy, and the X, Y and (optionally) Z hierarchies
 * derived from the template prefix.
 */
public class LandingDataImportResultSet extends FileLoader.DataSetFileResultSet {
  private static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
  private static final String REPORT_AS_OF_DT = "REPORT_AS_OF_DT";
  private static final String REPORT_AS_OF_DT_FMT = "ROAD_FMT";
  private static final String TEMPLATE_CD = "TEMPLATE_CD";
  public static final String COLUMN_CD = "COLUMN_CD";
  public static final String ROW_CD = "ROW_CD";
  public static final String SHEET_CD = "SHEET_CD";
  private static final String CELL_VAL = "CELL_VAL";
  private static final String DTL_DATA_LOC = "DTL_DATA_LOC";

  /**
   * Stays null until setHierarchyPrefix runs, so getHeaders returns null and getColumnCount cannot
   * work before that call.
   */
  private String[] HEADERS;

  private String entityHierName;
  private String hierPrefix;
  private JdbcTemplate jdbcTemplate;
  private TaxonomyPackage taxPack;
  /**
   * Queried on the first PERIOD_TYPE request and then reused for every later row.
   */
  private String periodType; // calculated lazily
  private String dsPath;
  private String dsFilePath;
  private String lastModified;
  private ProjectProperty projProperty;

  private static final String NAME_SPACE = "RegCap";
  private static final String LAST_MODIFIED_PROP = "LastModified";
  private static final String LOCATION_PROP = "Location";
  private static final String DESCRIPTION = "Auto generated for package data load";

  public LandingDataImportResultSet(SASCodeExecutorCapture sas, String dsPath, String dsFilePath, String lastModified, JdbcTemplate jdbcTemplate, TaxonomyPackage taxPack, boolean isUser)
         throws IOException, SQLException, Exception {
    // Reads one observation only and adds REPORT_AS_OF_DT in DATE7 format under the ROAD_FMT
    // alias, which getDate reads.
    super(sas.getJdbcTemplate(), "select *, REPORT_AS_OF_DT FORMAT=DATE7. as " + REPORT_AS_OF_DT_FMT + " from " + dsPath + " (obs=1)" );
    // The name comes from the application database rather than the SAS source; it becomes an extra
    // header and is matched in getString.
    this.entityHierName = jdbcTemplate.queryForObject(
      "select hierarchy_nm from hierarchy_definition hd where hierarchy_definition_sk = " + taxPack.getEntityHierarchyKey(), String.class);
    this.jdbcTemplate = jdbcTemplate;
    this.taxPack = taxPack;
    this.dsPath = dsPath;
    this.dsFilePath = dsFilePath;
    this.lastModified = lastModified;
  }

  @Override
  public String[] getHeaders() {
    return HEADERS;
  }
  
  @Override
  public int getColumnCount() {
    return HEADERS.length;
  }

  @Override
  public String getString(String columnLabel) {
    String value = null;
    wasNull = true;

    if (columnLabel.equals(DataLoadService.DataLoadColumn.PERIOD_TYPE.getCode())) {
      if (periodType == null) {
        // Selects the distinct period types of the time periods at the package's time hierarchy
        // level; queryForObject fails unless exactly one row comes back.
        String sql =  "select distinct tp.period_type_cd from time_period tp "
            + "join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = " + taxPack.getKey() + " join hierarchy_line_item hli "
            + "on tpd.time_hierarchy_definition_sk = hli.hierarchy_definition_sk and hli.period_id = tp.period_id and hli.level_no = tpd.time_level_no";
        periodType = jdbcTemplate.queryForObject(sql, String.class) ;
      }
      value = periodType;
    }
    else if (columnLabel.equals(entityHierName)) {
      // The entity hierarchy column takes its value from the dataset's LEGAL_ENTITY_ID.
      value = super.getString(LEGAL_ENTITY_ID);
    }
    else if (columnLabel.equals(SHEET_CD) || columnLabel.equals(ROW_CD) || columnLabel.equals(COLUMN_CD))
      value = super.getString(columnLabel) == null ? null : super.getString(columnLabel).trim();
    else if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_VALUE.getCode()))
      value =  super.getString(CELL_VAL).trim();
    else if (columnLabel.equals(DataLoadService.DataLoadColumn.PROPERTY_ID.getCode())) {
      String dataLoc =  super.getString(DTL_DATA_LOC);
      // A property key is returned only for rows with a non-blank DTL_DATA_LOC, and the first such
      // row may create or update the stored property.
      if (dataLoc != null && !dataLoc.trim().isEmpty())
        value = Integer.toString(getProjectProperty().getKey());
    } else {
      // Any other label is matched against the normalised prefix plus _X, _Y or _Z, and each maps
      // to the line item key for column, row or sheet code; an unmatched label returns null.
      String templateCd = DpmUtil.getTemplateCode(super.getString(TEMPLATE_CD));
      if (columnLabel.equals(hierPrefix + "_X"))
        value = DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, super.getString(COLUMN_CD));
      else if (columnLabel.equals(hierPrefix + "_Y"))
        value = DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, super.getString(ROW_CD));
      else if (columnLabel.equals(hierPrefix + "_Z"))
        value = DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, super.getString(SHEET_CD));
    }

    // Set from the final value so that a caller checking wasNull sees the outcome of this call.
    wasNull = value == null;
    return value;
  }

  @Override
  public Date getDate(String columnLabel) {
    Date date = null;

    // Only MEASURE_DATE yields a date, read from the ROAD_FMT column added by the query.
    if (columnLabel.equals(DataLoadService.DataLoadColumn.MEASURE_DATE.getCode()))
      date = super.getDate(REPORT_AS_OF_DT_FMT);

    wasNull = date == null;
    return date;
  }

  public void setHierarchyPrefix(String hierPrefix, String version) throws Exception {
    // The filter uses the prefix as given, with quotes doubled, before it is trimmed; rows with a
    // missing CELL_VAL are left out.
    String sql = "select *, REPORT_AS_OF_DT FORMAT=DATE7. as " + REPORT_AS_OF_DT_FMT + " from " + dsPath
        + " where template_cd"
        + " = '" + hierPrefix.replace("'", "''") + "' and not " + CELL_VAL + " is null";
    resetData(sql, CELL_VAL);
    // Trimming and replacing spaces gives the header base, for example " C 01.00" becomes
    // "C_01.00", with headers C_01.00_X and C_01.00_Y.
    this.hierPrefix = hierPrefix.trim().replaceAll(" ", "_");
    // Counts the hierarchy definitions named prefix_Z for this version to decide whether a Z
    // header is needed.
    int zCount = jdbcTemplate.queryForObject("select count(*) from hierarchy_definition where hierarchy_nm = ?  and hierarchy_version_txt = ?",
        Integer.class, this.hierPrefix + "_Z",  version);
    int idx = 0;
    // Room is made for every data load column code, the entity hierarchy name, X and Y, plus
    // zCount.
    HEADERS = new String[DataLoadService.DataLoadColumn.values().length + 3 + zCount];
    for (DataLoadService.DataLoadColumn col: DataLoadService.DataLoadColumn.values() ) {
      HEADERS[idx++] = col.getCode();
    }
    HEADERS[idx++] = entityHierName;
    HEADERS[idx++] = this.hierPrefix + "_X";
    HEADERS[idx++] = this.hierPrefix + "_Y";
    // The Z header is written only when exactly one matching definition exists.
    if (zCount == 1)
      HEADERS[idx++] = this.hierPrefix + "_Z";
  }

  private ProjectProperty getProjectProperty() {
    if (projProperty == null) {
      IProjectPropertyService projPropService = (IProjectPropertyService) BeanGetter.getBean("projectPropertyService");
      // Properties are looked up by project, dataset path as name, and the RegCap namespace; when
      // there are several, only the first is used.
      List<ProjectProperty> existing = projPropService.listProjectProperties(taxPack.getProjectKey(), dsPath, NAME_SPACE);
      if (!existing.isEmpty()) {
        boolean update = false;
        projProperty = existing.get(0);
        for (KeyValue keyValue: projProperty.getProperties()) {
          // Changes in LastModified or Location are written into the cached property and mark it
          // for saving.
          if (keyValue.getKey().equals(LAST_MODIFIED_PROP) && !keyValue.getValue().equals(lastModified)) {
            update = true;
            keyValue.setValue(lastModified);
          }
          else if (keyValue.getKey().equals(LOCATION_PROP) && !keyValue.getValue().equals(dsFilePath)) {
            update = true;
            keyValue.setValue(dsFilePath);
          }
        }
        if (update) {
          // Detach existing data point values from the changed property.
          jdbcTemplate.update("update " + Data.getDataTableName(taxPack.getProjectKey()) + " set property_def_sk = null where property_def_sk = " + projProperty.getKey());
          // The saved result replaces the cached property, so later rows reuse its key without
          // another lookup.
          projProperty = projPropService.updateProjectProperty(projProperty);
        }
      }
      else {
        // With no existing property, one is created that records the file location and last
        // modified value.
        projProperty = new ProjectProperty();
        projProperty.setProjectKey(taxPack.getProjectKey());
        projProperty.setNamespace(NAME_SPACE);
        projProperty.setName(dsPath);
        projProperty.setDescription(DESCRIPTION);
        List<KeyValue> keyValues = new ArrayList<KeyValue>();
        keyValues.add(new KeyValue(LOCATION_PROP, dsFilePath));
        keyValues.add(new KeyValue(LAST_MODIFIED_PROP, lastModified));
        projProperty.setProperties(keyValues);
        projProperty = projPropService.createProjectProperty(projProperty);
      }
    }
    return projProperty;
  }

}
