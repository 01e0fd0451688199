package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One posting of a posting group: a credit or debit to a general ledger
 * account (a line item key of the chart-of-accounts hierarchy) of the amount
 * in the mapped subledger column.
 */
@JsonSerialize
public class Posting implements Serializable {

	private static final long serialVersionUID = 2650178356907014459L;

	/**
	 * A line item key of the chart-of-accounts hierarchy, which is the subledger's accounting
	 * hierarchy.
	 */
	private String generalLedgerAccountLiKey;
	private PostingType type;
	/**
	 * The subledger column whose value is the amount posted.
	 */
	private String mappedColumnName;

	public Posting() {
	}

	public Posting(String generalLedgerAccountLiKey, PostingType type, String mappedColumnName) {
		this.generalLedgerAccountLiKey = generalLedgerAccountLiKey;
		this.type = type;
		this.mappedColumnName = mappedColumnName;
	}

	public String getGeneralLedgerAccountLiKey() {
		return generalLedgerAccountLiKey;
	}

	public void setGeneralLedgerAccountLiKey(String generalLedgerAccountLiKey) {
		this.generalLedgerAccountLiKey = generalLedgerAccountLiKey;
	}

	public PostingType getType() {
		return type;
	}

	public void setType(PostingType type) {
		this.type = type;
	}

	public String getMappedColumnName() {
		return mappedColumnName;
	}

	public void setMappedColumnName(String mappedColumnName) {
		this.mappedColumnName = mappedColumnName;
	}
}
