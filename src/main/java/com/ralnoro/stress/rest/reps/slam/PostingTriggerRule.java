package com.ralnoro.stress.rest.reps.slam;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the POSTING_TRIGGER_RULES sheet: a rule that, when its expression
 * holds, makes the postings of the posting group with its posting group ID.
 * The group's description is not stored with the rule; it is filled in from
 * the group when the subledger is read.
 */
@JsonSerialize
public class PostingTriggerRule extends AbstractRule {

	private static final long serialVersionUID = -5406339468916302211L;

	private String postingGroupId;
	/**
	 * Holds the group's description as it was when set; changing the group later does not update
	 * it.
	 */
	private String postingGroupDescription;

	public PostingTriggerRule() {
	}

	public PostingTriggerRule(String ruleName, String ruleDescription, String entityLiKey
							, String postingGroupId, MappingLevel mappingLevel, String levelValue
							, int ruleOrder, int ruleLevel, String ruleExpression) {
		super(ruleName, ruleDescription, entityLiKey, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression);
		// The description is left null here and stays null until set from the group.
		this.postingGroupId = postingGroupId;
	}

	public String getPostingGroupId() {
		return postingGroupId;
	}

	public void setPostingGroupId(String postingGroupId) {
		this.postingGroupId = postingGroupId;
	}

	public String getPostingGroupDescription() {
		return postingGroupDescription;
	}

	public void setPostingGroupDescription(String postingGroupDescription) {
		this.postingGroupDescription = postingGroupDescription;
	}
}
