/*
 * Builds change-history lists for the cells of a stress project and renders them as CSV text.
 * Project history fans out over the project's sheets, and sheet history fans out over each sheet's
 * scenarios. Scenario history turns each CellValue from the sheet service into a ProjectHistory
 * that carries the project, sheet and scenario names, the user, timestamp, new and previous value,
 * the comment and the row's format settings. Each level sorts its merged list again. The
 * cell-level overload filters one scenario's list, and the CSV method writes any such list as a
 * localized header followed by one line per entry.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.reps.ProjectHistory;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ProjectHistoryService extends BaseService implements IProjectHistoryService {
  
  private IConfigService configService;
  
  private ISheetService sheetService;
  
  private IScenarioService scenarioService;
  
  /**
   * Spring injects the collaborators: sheet and project configuration come from configService, the
   * recorded cell values from sheetService, and scenario names from scenarioService.
   */
  @Autowired
  protected ProjectHistoryService(IConfigService configService, ISheetService sheetService, IScenarioService scenarioService, DataSource dataSource) {
    super();
    this.configService = configService;
    this.sheetService = sheetService;
    this.scenarioService = scenarioService;
  }

  /**
   * With SUPPORTS propagation, the method joins the caller's transaction when one exists and
   * otherwise runs without one; the same holds for the other history methods.
   */
  @Override
  @Transactional(propagation = Propagation.SUPPORTS)
  public List<ProjectHistory> getHistoryForProject(int projectId, int entityId, int iterationId) {
    List<ProjectHistory> historyList = new ArrayList<ProjectHistory>();
    List<SheetConfig> sheetConfigList = configService.listSheetConfigs(projectId);
    // A project with no sheet configurations is treated as unknown, and the exception carries the
    // message key with the project id as its format argument.
    if (sheetConfigList.isEmpty()) {
      throw new StressException("services.project.id.not.exist.fmt.txt", new Object[] {projectId});
    }

    for (SheetConfig sheetConfig : sheetConfigList) {
      int sheetId = sheetConfig.getSheetKey();
      historyList.addAll(getHistoryForSheet(sheetId, entityId, iterationId));
    }
    
    // Each per-sheet list is already sorted, but their concatenation is not, so the merged list is
    // sorted again by ProjectHistory's natural ordering.
    Collections.sort(historyList);
    
    return historyList;
  }

  @Override
  @Transactional(propagation = Propagation.SUPPORTS)
  public List<ProjectHistory> getHistoryForSheet(int sheetId, int entityId, int iterationId) {
    List<ProjectHistory> historyList = new ArrayList<ProjectHistory>();
    // The sheet's scenario configurations decide which scenarios are covered; a sheet without
    // scenarios yields an empty list.
    List<SheetScenarioConfig> sheetScenarioConfigList = configService.getSheetConfig(sheetId).getSheetScenarios();
    for (SheetScenarioConfig sheetScenarioConfig : sheetScenarioConfigList) {
      int scenarioId = sheetScenarioConfig.getScenarioKey();
      historyList.addAll(getHistoryForScenario(sheetId, scenarioId, entityId, iterationId));
    }

    Collections.sort(historyList);
    
    return historyList;
  }

  @Override
  @Transactional(propagation = Propagation.SUPPORTS)
  public List<ProjectHistory> getHistoryForScenario(int sheetId, int scenarioId, int entityId, int iterationId) {
    List<ProjectHistory> historyList = new ArrayList<ProjectHistory>();
    // Project, sheet and scenario names are looked up once per call and copied into every entry
    // built for this scenario.
    SheetConfig sc = configService.getSheetConfig(sheetId);
    Project pm = configService.getProject(sc.getProjectKey());
    Scenario scenario = scenarioService.getScenario(scenarioId);
    
    String scenarioName = scenario.getName();
    String sheetName = sc.getSheetName();
    String projectName = pm.getProjectName();
    
    // Each CellValue holds one recorded change: the value with its user and timestamp, the
    // comment, the previous value and a data key.
    List<CellValue> scenarioHistoryList = sheetService.getScenarioCellValuesAndCommentsForHistory(sheetId, scenarioId, entityId, iterationId);
    for (CellValue cellFormulaAndComment : scenarioHistoryList) {
      String currentCell = cellFormulaAndComment.getValue().getValue();
      // Because the split limit is 2, the part before the first separator is the column id and
      // everything after it, including any further separators, is the row id. For example, a key
      // "B<sep>r1<sep>x" gives column "B" and row "r1<sep>x". split treats the separator as a
      // regular expression, and each key must contain it for index 1 to exist.
      String[] columnAndRowId = cellFormulaAndComment.getDataKey().split(DataKeyBuilder.DATA_KEY_SEPARATOR, 2);
      String currentRowId = columnAndRowId[1];
      String currentColumnId = columnAndRowId[0];
      String currentComment = cellFormulaAndComment.getComment().getValue();
      String previousValue = cellFormulaAndComment.getPreviousValue();
      
      // Format type, precision and scale come from the sheet's row map keyed by row id, so every
      // row id in the history must be present in that map.
      SheetRow sheetRow = sc.getRowsByLiKey().get(currentRowId);
      
      historyList.add(new ProjectHistory(projectName, sheetName, scenarioName,
          currentColumnId, currentRowId, cellFormulaAndComment.getValue().getUser(), 
          cellFormulaAndComment.getValue().getTimestamp(), currentCell, previousValue, currentComment,
          sheetRow.getFormatType(), sheetRow.getFormatPrecision(), sheetRow.getFormatScale()));
    }
    
    Collections.sort(historyList);
    
    return historyList;
  }
  
  @Override
  @Transactional(propagation = Propagation.SUPPORTS)
  public List<ProjectHistory> getHistoryForScenario(int sheetId, int scenarioId, int entityId, int iterationId, String rowId, String columnId) {
    List<ProjectHistory> historyListForScenario = getHistoryForScenario(sheetId, scenarioId, entityId, iterationId);
    List<ProjectHistory> historyList = new ArrayList<ProjectHistory>();
    // Reuses the whole scenario history and keeps only entries whose row id and column id both
    // equal the arguments exactly; a null rowId or columnId matches nothing and gives an empty
    // list.
    for (ProjectHistory h : historyListForScenario) {
      if (h.getRowId().equals(rowId) && h.getColumnId().equals(columnId)) {
        historyList.add(h);
      }
    }
    Collections.sort(historyList);
    return historyList;
  }

  @Override
  public String convertProjectHistoryToCSVString(List<ProjectHistory> historyList, Locale locale) throws IOException {
    StringBuilder result = new StringBuilder();
    
    // Lines end with the host platform's separator, for example "\n" on Linux or "\r\n" on
    // Windows, so the output differs by host.
    String lineSeperator = System.getProperty("line.separator");
    // Header labels are read from the resource bundle in the requested locale, in the same order
    // as the fields written for each entry below.
    String[] header = new String[] {
        RB.getStringResource("projecthistory.csv.header.project.txt", locale),
        RB.getStringResource("projecthistory.csv.header.sheet.txt", locale),
        RB.getStringResource("projecthistory.csv.header.scenario.txt", locale),
        RB.getStringResource("projecthistory.csv.header.column.txt", locale),
        RB.getStringResource("projecthistory.csv.header.row.txt", locale),
        RB.getStringResource("projecthistory.csv.header.user.txt", locale),
        RB.getStringResource("projecthistory.csv.header.timestamp.txt", locale),
        RB.getStringResource("projecthistory.csv.header.cell.txt", locale),
        RB.getStringResource("projecthistory.csv.header.previous.cell.txt", locale),
        RB.getStringResource("projecthistory.csv.header.comment.txt", locale)
    };
    String headerStr = JdbcUtil.toList(header, JdbcUtil.VM.CSV);
    result.append(headerStr);
    result.append(lineSeperator);
    
    for (ProjectHistory ph : historyList) {
      // Timestamps are written in the locale's long date and long time style, and a missing
      // timestamp becomes an empty field.
      String dateString = getLocaleSpecificDateString(ph.getTimestamp(), locale);
      String[] csvData = new String[] {
          ph.getProjectName(),
          ph.getSheetName(),
          ph.getScenarioName(),
          ph.getColumnId(),
          ph.getRowId(),
          ph.getUser(),
          dateString,
          ph.getCell(),
          ph.getPreviousCell(),
          ph.getComment()
      };
      // Data lines pass KeepNull in addition to CSV, which the header line does not, so null
      // fields such as an absent previous value go through that mode.
      String csvLine = JdbcUtil.toList(csvData, JdbcUtil.VM.CSV, JdbcUtil.VM.KeepNull);
      result.append(csvLine);
      result.append(lineSeperator);
    }
    
    return result.toString();
  }

  /**
   * A new formatter is created on every call, so no DateFormat instance is shared between
   * requests.
   */
  private String getLocaleSpecificDateString(Date date, Locale locale) {
    String result = "";
    if (date != null) {
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);
      result = df.format(date);
    }
    return result;
  }
}
