/*
 * Carries a named value plus the entity and period that group it.
 */
package com.ralnoro.stress.engine;

public class HistoryRow extends NamedBigDecimal {
	int entitySk;
	String periodId;
}
