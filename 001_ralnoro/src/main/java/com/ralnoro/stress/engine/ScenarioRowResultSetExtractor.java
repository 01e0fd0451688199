package com.ralnoro.stress.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Same grouping as the history extractor with iteration and scenario added to the group key; the
 * query must return rows ordered by target liKey, iteration, scenario, entity and period.
 */
public class ScenarioRowResultSetExtractor implements ResultSetExtractor<List<ScenarioRow>>{

/**
 * Group source rows by target liKey, iteration, entity, scenario and period,
 * and evaluate the allocation rule for each group
 */	
	@Override
	public List<ScenarioRow> extractData(ResultSet rs) throws SQLException {
		ExpressionCalculator calculator = new ExpressionCalculator();
		List<ScenarioRow> targetRows = new ArrayList<ScenarioRow>();

		ScenarioRow targetRow = null;
		ScenarioRow sourceRow;
		String allocationRule = null;
		List<NamedBigDecimal> sourceRows = new ArrayList<NamedBigDecimal>();
		String previousTargetName = "";
		// An empty result set yields an empty list.
		while(rs.next()) {
		   sourceRow = new ScenarioRow();
		   sourceRow.name = rs.getString("from_li_key");
		   sourceRow.value = rs.getBigDecimal("measure_val");
		   sourceRow.iterationSk = rs.getInt("iteration_sk");
		   sourceRow.scenarioSk = rs.getInt("scenario_definition_sk");
		   sourceRow.entitySk = rs.getInt("entity_definition_sk");
		   sourceRow.periodId = rs.getString("period_id");
		   
		   String targetName = rs.getString("to_li_key");
		   // A row of another target, iteration, entity, scenario or period closes the group before it
		   if(targetRow!=null
		           && !(targetName.equals(targetRow.name)
		           && sourceRow.iterationSk == targetRow.iterationSk
		           && sourceRow.entitySk == targetRow.entitySk
		           && sourceRow.scenarioSk == targetRow.scenarioSk
		           && Objects.equals(sourceRow.periodId, targetRow.periodId))
		           )
		   {
			   // Only the first group for each target name is logged in debug mode.
			   boolean isDebug = !previousTargetName.equals(targetRow.name); // If we have rolled past the previous
			                                                          //  targetName, isDebug is true
			   
			   // execute the allocationRule                                                          
			   targetRow.value = calculator.calcAllocationRule(sourceRows, allocationRule, isDebug);
			   previousTargetName = targetRow.name;

			   // Collect the completed targetRow
			   targetRows.add(targetRow);
		
			   // Get ready for the next round of targetRows
			   targetRow = null;
			   sourceRows.clear();
		   }
		   if(targetRow==null)
		   {
			   targetRow = new ScenarioRow();
			   targetRow.name = targetName;
			   targetRow.iterationSk = sourceRow.iterationSk;
			   targetRow.entitySk = sourceRow.entitySk;
			   targetRow.scenarioSk = sourceRow.scenarioSk;
			   targetRow.periodId = sourceRow.periodId;
			   
			   // The allocation rule is read once per group, from its first row.
			   allocationRule = rs.getString("allocation_rule");
		   }
		   sourceRows.add(sourceRow);
		}
		
		// The last group has no following row to close it, so it is evaluated here, without debug
		// logging.
		if(sourceRows.size() > 0)
		{
		   targetRow.value = calculator.calcAllocationRule(sourceRows, allocationRule, false);
		   
		   // Collect the completed targetRow
		   targetRows.add(targetRow);
		}
		
	    return targetRows;
	}
}
