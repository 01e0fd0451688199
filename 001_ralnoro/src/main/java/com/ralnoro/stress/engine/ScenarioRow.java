package com.ralnoro.stress.engine;

/**
 * Adds the entity, scenario and period that identify a scenario group.
 */
public class ScenarioRow extends NamedBigDecimal {
	int entitySk;
	int scenarioSk;
	String periodId;
}
