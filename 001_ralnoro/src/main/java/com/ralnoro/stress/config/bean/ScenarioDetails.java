/*
 * Scenario subtype that carries the stress values, with Jackson annotations that route JSON
 * through ScenarioDetailReader and ScenarioDetailWriter. A StressMatrix holds the periods, the
 * variables and one value per variable and period. setValue fills the matrix and keeps every
 * value's period type equal to the scenario's, adopting the first period's type when none is set.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.StressMatrix;
import com.ralnoro.stress.exception.StressException;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.MediaType;

@JsonDeserialize(using = ScenarioDetailReader.class)
@JsonSerialize(using = ScenarioDetailWriter.class)
public class ScenarioDetails extends Scenario {

	/**
	 * Both constants spell the same content type, one as a Spring MediaType object and one as a
	 * plain string.
	 */
	public static final MediaType MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.scenario+json", Charset.forName("utf-8"));
	public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.scenario+json;charset=utf-8";

	public static final String VARIABLE_HISTORY_SCENARIO = "<<VARIABLE_HISTORY_DATA>>";
	
	/**
	 * Compares names exactly, so a scenario whose name is null throws NullPointerException here.
	 */
	public static boolean isVariableHistory(Scenario scenario) {
		return (scenario.getName().equals(VARIABLE_HISTORY_SCENARIO));
	}
	
	public ScenarioDetails() {
		super();
	}

	int dateIndex = -1;
	
	@Override
	public boolean hasDetails() {
		return true;
	}
	
	@Override
	public void setPeriodType(String type) {
		super.setPeriodType(type);
		// now set period type on the periods.
		for (Period period : getPeriods()) {
			period.setPeriodType(type);
		}
	}

	private StressMatrix _matrix = new StressMatrix();	// contains periods and variables per period

	private StressMatrix getStressMatrix() {
		return _matrix;
	}
	
	public List<Period> getPeriods() {
		return getStressMatrix().getPeriods();
	}
	
	@Transient
	public @JsonIgnore List<String> getVariables() {
		return getStressMatrix().getVariables();
	}
	
	@Transient
	public @JsonIgnore Map<String, Stress> getStresses() {  
		// Built fresh on each call in variable order; putting or removing entries does not change
		// the matrix.
		LinkedHashMap<String, Stress> map = new LinkedHashMap<String, Stress>();
		for (String key : getVariables()) {
			map.put(key, getStress(key));
		}
		return map;
	}

	public Stress getStress(String var) {
		return getStressMatrix().getStress(var);
	}
	
	public double getValue(final String var, final Period period) {
		return getStressMatrix().getValue(var, period);
	}
	
	public void setValue(final String var, final Period period, final double value) {
		String scenType = getPeriodType();
		// For example, with no type set, a first value on a period of type X makes X the scenario
		// type; a later value on a period of type Y throws StressException with X as its argument.
		if (scenType == null) {
			setPeriodType(period.getPeriodType());
		} else if (!period.getPeriodType().equals(scenType)) {
			throw new StressException(	"services.scenario.invalid.periodType.txt",
										new Object[] { getPeriodType()}
										);
		}
		getStressMatrix().setValue(var, period, value);
	}
}
