package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

/**
 * The attributes shared by the rules of a subledger: a named rule for the
 * events of one entity (a line item key of the entity hierarchy), applying
 * at a mapping level, whose expression is evaluated at its rule level and in
 * its rule order.
 */
public abstract class AbstractRule implements Serializable {

	private static final long serialVersionUID = 7466238406839563925L;

	private String ruleName;
	private String ruleDescription;
	private String entityLiKey;
	/**
	 * Which level values fit depends on this level: an event type's line item key at EventType,
	 * and an event class value at EventClass (see LevelValueCandidates).
	 */
	private MappingLevel mappingLevel;
	private String levelValue;
	/**
	 * Primitive ints, so a rule read without these values has order and level 0, which no 1-based
	 * position uses.
	 */
	private int ruleOrder;
	private int ruleLevel;
	private String ruleExpression;

	/**
	 * Only subclasses build rules, and their no-argument constructors, used when reading JSON,
	 * come through here.
	 */
	protected AbstractRule() {
	}

	protected AbstractRule(String ruleName, String ruleDescription, String entityLiKey
							, MappingLevel mappingLevel, String levelValue
							, int ruleOrder, int ruleLevel, String ruleExpression) {
		this.ruleName = ruleName;
		this.ruleDescription = ruleDescription;
		this.entityLiKey = entityLiKey;
		this.mappingLevel = mappingLevel;
		this.levelValue = levelValue;
		this.ruleOrder = ruleOrder;
		this.ruleLevel = ruleLevel;
		this.ruleExpression = ruleExpression;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleDescription() {
		return ruleDescription;
	}

	public void setRuleDescription(String ruleDescription) {
		this.ruleDescription = ruleDescription;
	}

	public String getEntityLiKey() {
		return entityLiKey;
	}

	public void setEntityLiKey(String entityLiKey) {
		this.entityLiKey = entityLiKey;
	}

	public MappingLevel getMappingLevel() {
		return mappingLevel;
	}

	public void setMappingLevel(MappingLevel mappingLevel) {
		this.mappingLevel = mappingLevel;
	}

	public String getLevelValue() {
		return levelValue;
	}

	public void setLevelValue(String levelValue) {
		this.levelValue = levelValue;
	}

	/**
	 * The 1-based position of the rule among the rules of its kind.
	 */
	public int getRuleOrder() {
		return ruleOrder;
	}

	public void setRuleOrder(int ruleOrder) {
		this.ruleOrder = ruleOrder;
	}

	public int getRuleLevel() {
		return ruleLevel;
	}

	public void setRuleLevel(int ruleLevel) {
		this.ruleLevel = ruleLevel;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public void setRuleExpression(String ruleExpression) {
		this.ruleExpression = ruleExpression;
	}
}
