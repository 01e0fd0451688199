package com.ralnoro.stress.rest.reps.slam;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the COMMENT_RULES sheet: a rule that, when its expression holds,
 * attaches a comment, a tag, or both to the journal entries it applies to.
 */
@JsonSerialize
public class CommentRule extends AbstractRule {

	private static final long serialVersionUID = 1942277468075383611L;

	private String comment;
	private String tag;

	public CommentRule() {
	}

	public CommentRule(String ruleName, String ruleDescription, String entityLiKey
					, String comment, String tag, MappingLevel mappingLevel, String levelValue
					, int ruleOrder, int ruleLevel, String ruleExpression) {
		// Comment and tag come before the mapping level in this constructor's arguments, but they
		// are not shared rule attributes, so they are set here rather than passed up.
		super(ruleName, ruleDescription, entityLiKey, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression);
		this.comment = comment;
		this.tag = tag;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
