package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A posting group of the POSTING_GROUPS sheet: the postings, at least one
 * credit and one debit, that a posting trigger rule naming the group's ID
 * makes.
 */
@JsonSerialize
public class PostingGroup implements Serializable {

	private static final long serialVersionUID = -1489204366325946790L;

	private String postingGroupId;
	private String postingGroupDescription;
	/**
	 * Starts empty, so a group built by either constructor has no postings until add is called.
	 */
	private Collection<Posting> postings = new ArrayList<Posting>();

	public PostingGroup() {
	}

	public PostingGroup(String postingGroupId, String postingGroupDescription) {
		this.postingGroupId = postingGroupId;
		this.postingGroupDescription = postingGroupDescription;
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

	public Collection<Posting> getPostings() {
		return postings;
	}

	/**
	 * Keeps the collection given, not a copy, so add then appends to the caller's collection. A
	 * null argument makes add throw NullPointerException.
	 */
	public void setPostings(Collection<Posting> postings) {
		this.postings = postings;
	}

	/**
	 * Adds a posting to this group.
	 */
	public void add(Posting posting) {
		this.postings.add(posting);
	}
}
