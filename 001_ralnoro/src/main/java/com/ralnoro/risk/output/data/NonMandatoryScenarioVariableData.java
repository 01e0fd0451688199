/*
 * Serves report cells for scenario variables: each lookup tuple (scenario name, column id, row id)
 * is resolved against scenario details fetched once per scenario and cached, then answered with a
 * running variable number, the row's name, a description from VARIABLE_DEFINITION, or a number for
 * a time-period column. A number column first tries the scenario's own period matching that time
 * period, and otherwise falls back to VARIABLE_HISTORY values for the scenario's non-mandatory
 * variables. initialize must run before get, and setJdbcUtil before any lookup that reaches the
 * database. listUniqueTuple3s supplies the sorted non-mandatory variable names that serve as row
 * ids.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.Variable;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.config.bean.VariableHistory;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IScenarioService;
import com.ralnoro.stress.util.AppSpringContext;
import com.ralnoro.stress.util.TimePeriodFinder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class NonMandatoryScenarioVariableData implements IOutputGeneratorData
{

	private IConfigService _configService;
	private IScenarioService _scenarioService;
	private TimePeriodFinder tpFinder;
	
	private JdbcUtil jdbcUtil;

	/**
	 * Keyed by trimmed, lowercased scenario name (getScenarioID), and get normalises the tuple id
	 * the same way, so case and surrounding spaces in the id do not matter.
	 */
	private Map<String,Scenario> _scenarioMap;
	private Map<String,ScenarioDetails> _scenarioDataMap;
	private Project _project;
	/**
	 * Filled only by fetchScenData from each loaded scenario's variable list. If two scenarios
	 * spell a name in different case, the last one loaded wins.
	 */
	private Map<String,String> lowerVarToDefinedVar = new HashMap<String,String>();
	/**
	 * Incremented on every var_number request, so a number depends on call order, and asking twice
	 * for the same row gives a new number.
	 */
	private HashMap<String, Integer> scenNameToVarNumber;
	// cached per variable name and time period
	private Map<String,List<VariableHistory>> varNameToVarHist = new HashMap<String,List<VariableHistory>>();
	/**
	 * Shared across scenarios and filled from query results, so a name's description is fetched
	 * once per instance.
	 */
	private Map<String,String> varNameToVarDesc = new HashMap<String, String>();

	@Override
	public void initialize(ReportConfig config)
	{
		// Services are looked up by bean name from the Spring context rather than injected, so
		// both beans must exist when initialize runs.
		_scenarioService = (IScenarioService)AppSpringContext.getApplicationContext().getBean("scenarioService");
		_configService = (IConfigService)AppSpringContext.getApplicationContext().getBean("configService");
		_project = config.getProject();
		List<Scenario> scenarios = _scenarioService.getScenarios(_project.getKey());
		
		_scenarioMap = new HashMap<String, Scenario>();
		for(Scenario scen:scenarios)
			_scenarioMap.put(getScenarioID(scen), scen);

		_scenarioDataMap = new HashMap<String, ScenarioDetails>();
		tpFinder = new TimePeriodFinder(_configService.listTimePeriods());
		scenNameToVarNumber = new HashMap<String, Integer>();
	}


	@Override
	public TupleValue<?> get(Tuple tuple)
	{
		String id = tuple.getTuple(0);
		String sourceColumnId = tuple.getTuple(1);
		String sourceRowId = tuple.getTuple(2);
		TupleValue<?> tupleValue=null;
		
		// An id that is blank after trimming, an unknown scenario or an unknown stress all fall
		// through to a null result.
		String scenName = id.trim().toLowerCase();
		if (scenName.length()>0)
		{
			Scenario scen = _scenarioMap.get(scenName);
			if (scen!=null)
			{
				ScenarioDetails scenData = getScenData(scenName);
				if (scenData!=null){
					// lowerVarToDefinedVar is filled as a side effect of getScenData on the line
					// above, so this lookup must come after it.
					String varName = lowerVarToDefinedVar.get(sourceRowId.toLowerCase());
					Stress stress = scenData.getStress(varName);
					if (stress!=null){
						if ("var_number".equalsIgnoreCase(sourceColumnId)){
							// Example: the first var_number request for scenario "base" gives 1.0
							// and the next gives 2.0, whatever the row.
							Integer num = scenNameToVarNumber.get(scenName);
							if (num==null)
								num = 0;
							scenNameToVarNumber.put(scenName, ++num);
							tupleValue = new TupleValue<Double>(Double.valueOf(num), id, sourceColumnId, sourceRowId);
						}
						else if ("var_name".equalsIgnoreCase(sourceColumnId)){
							tupleValue = new TupleValue<String>(sourceRowId, id, sourceColumnId, sourceRowId);
						} else if ("var_def".equalsIgnoreCase(sourceColumnId)){
							String desc = getVarDescription(varName, scenData);
							tupleValue = new TupleValue<String>(desc, id, sourceColumnId, sourceRowId);
						} else { // all other columns are numbers
							// Any column id other than the three names above is treated as a
							// time-period id, and an unknown id gives a null result.
							String timePeriod = sourceColumnId;
							TimePeriod tp = this.tpFinder.findTimePeriodById(timePeriod);
							if (tp!=null){
								Period period = timePeriodToScenarioPeriod(scenName, scenData, tp);
								if (period!=null){
									Double value = scenData.getValue(varName, period);
									// A matched period with no value yields NaN. Only the history
									// fallback can leave the result null.
									if (value==null)
										tupleValue = new TupleValue<Double>(Double.valueOf(Double.NaN), id, timePeriod, sourceRowId);
									else
										tupleValue = new TupleValue<Double>(Double.valueOf(value), id, timePeriod, sourceRowId);
								} else {
									// Reached when the scenario has no period of the same type and
									// start date.
									BigDecimal value = getVariableHistoryValue(scenName, varName, timePeriod);
									if (value!=null)
										tupleValue = new TupleValue<Double>(Double.valueOf(value.doubleValue()), id, timePeriod, sourceRowId);
								}
							}
						}
					}
				}
			}
		}

		return tupleValue;
	}

	/**
	 * On a cache miss, descriptions for all of the scenario's variables are queried at once and
	 * cached. A name missing from the table is returned as "" but is not cached, so it triggers
	 * the query again on each call.
	 */
	private String getVarDescription(String varName, ScenarioDetails scenData) {
		String desc = this.varNameToVarDesc.get(varName);
		if (desc==null){
			JdbcTemplate jdbcTemplate = new JdbcTemplate( jdbcUtil.getDataSource());
			String sql = "select variable_definition_sk, variable_nm, variable_desc from VARIABLE_DEFINITION v where v.variable_nm in "+
		    		JdbcUtil.toList(scenData.getVariables(), JdbcUtil.VM.Parens, JdbcUtil.VM.QuoteIfStr)
					;
			List<Variable> vars = jdbcTemplate.query(sql, new Variable.Mapper());
			for(Variable var:vars)
				this.varNameToVarDesc.put(var.getName(), var.getDescription());
			desc = this.varNameToVarDesc.get(varName);
		}
		desc = desc==null?"":desc;
		return desc;
	}

	/**
	 * Per-scenario cache from time-period id to matched Period. Only hits are stored, so a period
	 * with no match is rescanned on every call.
	 */
	Map<String,Map<String,Period>> scenName_to_timePeriodIDToPeriod = new HashMap<String,Map<String,Period>>();

	private Period timePeriodToScenarioPeriod(String scenName, ScenarioDetails scenData,
			TimePeriod tp) {
		Period p = null;
		Map<String,Period> timePeriodIDToPeriod = this.scenName_to_timePeriodIDToPeriod.get(scenName);
		if (timePeriodIDToPeriod==null){
			timePeriodIDToPeriod = new HashMap<String, Period>();
			scenName_to_timePeriodIDToPeriod.put(scenName, timePeriodIDToPeriod);
		}
		p = timePeriodIDToPeriod.get(tp.getId());
		if (p == null){
			List<Period> periods = scenData.getPeriods();
			p = findPeriodForTimePeriod(periods, tp);
			if (p!=null)
				timePeriodIDToPeriod.put(tp.getId(), p);
		}
		return p;
	}

	/**
	 * Returns the first period whose type equals the time period's type, ignoring case, and whose
	 * date equals its start date, or null if none matches.
	 */
	private Period findPeriodForTimePeriod(List<Period> periods, TimePeriod tp) {
		Period out = null;
		for (Period p:periods){
			if (tp.getType().equalsIgnoreCase(p.getPeriodType()) && tp.getStartDate().equals(p.getDate())){
				out = p;
				break;
			}
		}
		return out;
	}


	/**
	 * Loads and caches details on first use. Returns null for a scenario not in _scenarioMap.
	 */
	private ScenarioDetails getScenData(String scenName)
	{
    	ScenarioDetails scenData = _scenarioDataMap.get(scenName);

    	if (scenData==null)
    	{
    		Scenario scen = _scenarioMap.get(scenName);
    		if (scen != null)
    		{
    			scenData = fetchScenData(scen.getScenarioKey());
    			_scenarioDataMap.put(scenName, scenData);
    		}
    	}

		return scenData;
	}

	private ScenarioDetails fetchScenData(int scenKey)
	{
		ScenarioDetails scenData = _scenarioService.getScenarioData(scenKey);
		List<String> vars = scenData.getVariables();
		for(String var:vars)
			this.lowerVarToDefinedVar.put(var.toLowerCase(), var);
		return scenData;
	}


	/**
	 * On a miss for "varName|periodId", loads the history of every non-mandatory variable of the
	 * scenario in that period, groups it by key, then returns the first entry whose period id
	 * matches, ignoring case. A variable with no history reruns the query on each call.
	 */
	private BigDecimal getVariableHistoryValue(String scenName, String varName, String timePeriod) {
		List<VariableHistory> varHist = this.varNameToVarHist.get(varName + "|" + timePeriod);
		if (varHist==null){
			for (VariableHistory hist:fetchVariableHistory(scenName, timePeriod)){
				String histKey = hist.getVarName() + "|" + timePeriod;
				List<VariableHistory> hists = this.varNameToVarHist.get(histKey);
				if (hists==null){
					hists = new ArrayList<VariableHistory>();
					this.varNameToVarHist.put(histKey, hists);
				}
				hists.add(hist);
			}
			varHist = this.varNameToVarHist.get(varName + "|" + timePeriod);
		}
		if (varHist!=null)
			for (VariableHistory hist:varHist){
				TimePeriod tp = hist.getTimePeriod();
				if (tp!=null && timePeriod.equalsIgnoreCase(tp.getId()))
					return hist.getHistoricValue();
			}
		return null;
	}


	private List<VariableHistory> fetchVariableHistory(String scenName,
			String timePeriod) {
		List<String> vars = getNonMandatoryScenarioVariables(scenName);

		JdbcTemplate jdbcTemplate = new JdbcTemplate( jdbcUtil.getDataSource());
		TimePeriod tp = tpFinder.findTimePeriodById(timePeriod);

		// The period id is bound as a parameter. The name list comes from JdbcUtil.toList, wrapped
		// in parentheses with string quoting.
		String sql = "select variable_nm, historic_value from VARIABLE_DEFINITION v "+
	    		"inner join VARIABLE_HISTORY vh on v.variable_definition_sk = vh.variable_definition_sk "+
	    		"where vh.period_id = ?   AND v.variable_nm in "+
	    		JdbcUtil.toList(vars, JdbcUtil.VM.Parens, JdbcUtil.VM.QuoteIfStr)
				;
		// The mapper receives the resolved TimePeriod, which is null if the id is unknown to
		// tpFinder.
		return jdbcTemplate.query(sql, new VariableHistory.VariableHistoryMapper(tp), timePeriod);
	}

	private String getScenarioID(Scenario scen)
	{
		return scen.getName().trim().toLowerCase();
	}

	/**
	 * Returns the scenario's variable names flagged occ_mandatory_variable = false, sorted.
	 * Returns an empty list for an unknown scenario. Not cached, so each call runs a query.
	 */
	private List<String> getNonMandatoryScenarioVariables(String scenName){
		ScenarioDetails scenData = getScenData(scenName);
		List<String> vars;

		if (scenData != null)
		{
			JdbcTemplate jdbcTemplate = new JdbcTemplate( jdbcUtil.getDataSource());

			String sql = "select variable_nm from VARIABLE_DEFINITION where occ_mandatory_variable = false "+
		    		"  AND variable_nm in "+
		    		JdbcUtil.toList(scenData.getVariables(), JdbcUtil.VM.Parens, JdbcUtil.VM.QuoteIfStr)
					;

			vars = jdbcTemplate.queryForList(sql, String.class);
			Collections.sort(vars);
		}

		else
		{
			vars = new ArrayList<String>(0);
		}

		return vars;
	}


	@Override
	public String[] listUniqueTuple3s(String sourceId)
	{
		List<String> vars = getNonMandatoryScenarioVariables(sourceId.trim().toLowerCase());
		return vars.toArray(new String[vars.size()]);
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
		this.jdbcUtil = jdbcUtil;
	}


	/**
	 * Always returns an empty list, as does getColumnRange below.
	 */
	@Override
	public List<String> getRowRange(String sheetName, String fromRowId,
			String toRowId) {
		List<String> rowRange = new ArrayList<String>();
		
		
		
		return rowRange;
	}


	@Override
	public List<String> getColumnRange(String sheetName, String fromColId,
			String toColId) {
		List<String> colRange = new ArrayList<String>();
		
		
		return colRange;
	}

}
