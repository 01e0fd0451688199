package com.ralnoro.stress.engine;

/**
 * Adds the iteration, entity, scenario and period that identify a scenario group.
 */
public class ScenarioRow extends NamedBigDecimal {
	int iterationSk;
	int entitySk;
	int scenarioSk;
	String periodId;
}
