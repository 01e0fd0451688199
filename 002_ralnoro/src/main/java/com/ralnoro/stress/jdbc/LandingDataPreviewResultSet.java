/*
 * Previews a landing dataset as data point value rows for one legal entity and one time period.
 * The constructor reads only the first observation. setFilters must run before any values are
 * read: it reloads rows whose report date falls within the period for the given entity, and
 * records the session user and a creation time. getString maps lowercase output column names to
 * dataset cells or derived values, building each data point key from the entity and the X, Y and
 * optional Z line item keys. getTimestamp returns the recorded creation time.
 */
package com.ralnoro.stress.jdbc;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.taxonomy.DpmUtil;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LandingDataPreviewResultSet extends FileLoader.DataSetFileResultSet {
  private static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
  private static final String CURRENCY_CD = "CURRENCY_CD";
  private static final String REPORT_AS_OF_DT = "REPORT_AS_OF_DT";
  
  public static final String TEMPLATE_CD = "TEMPLATE_CD";
  private static final String COLUMN_CD = "COLUMN_CD";
  private static final String ROW_CD = "ROW_CD";
  public static final String SHEET_CD = "SHEET_CD";

  private static final String CELL_VAL = "CELL_VAL";

  /**
   * A single builder is shared by all rows and cleared before each key is built.
   */
  DataKeyBuilder dataKeyBuilder = new DataKeyBuilder(4);
  private String legalEntityIdFilter;
  private String createdUserId;
  private Timestamp createdDTTM;
  private TimePeriod timePeriod;
  private String dsPath;


  public LandingDataPreviewResultSet(SASCodeExecutorCapture sas, String dsPath, boolean isUser)
         throws SQLException, IOException, Exception {
    super(sas.getJdbcTemplate(), "select * from " + dsPath + " (obs=1)");
    this.dsPath = dsPath;
  }

  public void setFilters(TimePeriod timePeriod, String legalEntityIdFilter, String currencyCdFilter)
      throws SQLException {
    this.legalEntityIdFilter = legalEntityIdFilter;
    this.timePeriod = timePeriod;
    // Locale.US keeps the month abbreviations in English, so the ddMMMyyyy text can be used inside
    // SAS "..."d date literals.
    SimpleDateFormat format = new SimpleDateFormat("ddMMMyyyy", Locale.US);
    String startDate = format.format(timePeriod.getStartDate());
    String endDate = format.format(timePeriod.getEndDate());
    // Single quotes are doubled so the entity id can be placed inside a quoted SQL literal.
    String entityIdLiteral = legalEntityIdFilter == null ? null : legalEntityIdFilter.replace("'", "''");

    String sql = "select * from " + dsPath + " where " + REPORT_AS_OF_DT + " >= \"" + startDate + "\"d and "
        + REPORT_AS_OF_DT + " <= \"" + endDate + "\"d and " + LEGAL_ENTITY_ID + " = '" + entityIdLiteral + "'";
    resetData(sql, "cell_val");

    // User and time are captured once per setFilters call and returned unchanged for every row.
    createdUserId = RiskSessionHolder.getSession().getUser().getName();
    createdDTTM = new Timestamp(System.currentTimeMillis());
  }

  @Override
  public String getString(String columnLabel) {
    String value = null;
    // Lowercasing makes the label match case-insensitive; unmatched labels go to the superclass in
    // lowercase.
    columnLabel= columnLabel.toLowerCase();

    if (columnLabel.equals("data_point_val")) {
      value = super.getString(CELL_VAL);
    } else if (columnLabel.equals("period_id")) {
      value = timePeriod.getId();
    } else if (columnLabel.equals("data_point_key")) {
      // Spaces and dots become underscores and the result is uppercased, for example "c 01.00"
      // becomes "C_01_00".
      String templateCd = super.getString(TEMPLATE_CD).replaceAll("[ \\.]", "_").toUpperCase();
      String columnCd = super.getString(COLUMN_CD).trim();
      String rowCd = super.getString(ROW_CD).trim();
      String sheetCd = super.getString(SHEET_CD) == null ? null : super.getString(SHEET_CD).trim();
      dataKeyBuilder.clear();
      dataKeyBuilder.push(legalEntityIdFilter, HierarchyCategory.HierarchyCategoryCode.ENTITY);
      dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.X, columnCd), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
      dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Y, rowCd), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
      // The Z key is added only when a sheet code exists and is not "000".
      if (sheetCd != null && !sheetCd.trim().equals("000"))
        dataKeyBuilder.push(DpmUtil.getLiKey(templateCd, DpmUtil.Dim.Z, sheetCd), HierarchyCategory.HierarchyCategoryCode.CUSTOM);
      // The key is generated from the pushed parts using the ENTITY and CUSTOM categories.
      value = dataKeyBuilder.generate(HierarchyCategory.HierarchyCategoryCode.ENTITY, HierarchyCategory.HierarchyCategoryCode.CUSTOM);
    } else if (columnLabel.equals("data_point_value_cd")) {
      // Every row is typed as numeric, whatever the cell contains.
      value = DataPointValue.DataPointType.numeric.getCode();
    } else if (columnLabel.equals("created_user_id")) {
      value = createdUserId;
    } else {
      value = super.getString(columnLabel);
    }
    return value;
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) {
    // Returns the setFilters creation time for any label.
    return createdDTTM;
  }

}
