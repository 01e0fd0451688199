/*
 * Holds a sheet of a project for REST transfer: its id, name, owning project, rows, column headers
 * and read-only column headers, plus self, delete and custom links. Rows, columns and read-only
 * columns each have two accessor pairs, such as getRows and getItems, that read and write the same
 * list. The full constructor swaps null lists for empty ones so rows and columns can be appended
 * at once, and the hash code is built from the ids, the name and the three lists but not from the
 * links.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.config.bean.SecurityBase;
import com.ralnoro.stress.config.bean.SheetRow;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class SheetInformation extends SecurityBase implements Serializable{

	private static final long serialVersionUID = -686668865845794493L;
	
	public final static String SHEET_MEDIA_TYPE	= "application/vnd.sas.stress.rest.sheet";
	
	/**
	 * The Nonnull mark is not enforced; the field has a value because the initialiser sets it and
	 * the full constructor never stores null.
	 */
	@Nonnull
	private Links plinks = new Links();
	
	private int id;
	private String name;
	private int projectId;
	private List<SheetRow> rows;
	private List<String> columns;
	private List<String> readOnlyColumns;
	
	/**
	 * Leaves rows, columns and readOnlyColumns null, so addRow and addColumn need a prior setter
	 * call after this constructor.
	 */
	public SheetInformation()
	{
	}
	
	public SheetInformation(int id, String name, int projectId)
	{
		// Passes null lists and links, which the full constructor turns into empty ones.
		this(id, name, projectId, null, null, null, null);
	}
	
	/**
	 * A Sheet Information object is a full representation of a sheet, including rows and rows data
	 * @param id
	 * @param name
	 * @param projectId
	 * @param rows
	 * @param columnHeaders
	 * @param readOnlyColumnHeaders
	 * @param links
	 */
	public SheetInformation(int id, String name, int projectId, List<SheetRow> rows, List<String> columnHeaders, List<String> readOnlyColumnHeaders, Links links)
	{
		this.rows = rows != null? rows: new ArrayList<SheetRow>();
		this.columns = columnHeaders != null? columnHeaders: new ArrayList<String>();
		this.readOnlyColumns = readOnlyColumnHeaders != null? readOnlyColumnHeaders: new ArrayList<String>();
		this.setId(id);
		this.setName(name);
		this.setProjectId(projectId);
		this.plinks = links!=null ? links : new Links();
	}

	/**
	 * Ignored in JSON so the id is not written a second time under the name key.
	 */
	@Override
	@JsonIgnore
	public int getKey() {
		return getId();
	}

	public List<SheetRow> getRows() {
		return rows;
	}

	public void setRows(List<SheetRow> rows) {
		this.rows = rows;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getReadOnlyColumns() {
		return readOnlyColumns;
	}

	public void setReadOnlyColumns(List<String> readOnlyColumns) {
		this.readOnlyColumns = readOnlyColumns;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	
    /**
     * Adds self and delete links to the sheet information object if it has no links yet.
     */
	public void addLinks() {
		// Only adds links when none exist, so calling this twice does not duplicate self and
		// delete; both share the same URI built from the project and sheet ids.
		if (plinks.size() == 0)
		{
			// For project 3 and sheet 7 the URI is /projects/3/sheets/7, and the self link's type
			// becomes application/vnd.sas.stress.rest.sheet+json.
			String uri = "/projects/" + this.getProjectId() + "/sheets/" + this.getId();
			Link self = new Link("GET", "self", uri);
			self.setType(SheetInformation.SHEET_MEDIA_TYPE + "+json");
			plinks.add(self);
			Link delete = new Link("DELETE","delete", uri);
			plinks.add(delete);
		}		
	}

	/**
	 * Appends without checking for duplicates; a link added here before addLinks makes addLinks
	 * skip the self and delete links. The assert runs only with assertions enabled.
	 */
	public void addLink(@NonNull Link sheetLink) {
		assert sheetLink!=null;
		plinks.add(sheetLink);
	}
	
	public List<Link> getLinks() {
		return plinks.getLinks();
	}
	
	/**
	 * Same list as getRows; omitted from the JSON when null or empty, like the column header
	 * getters below.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<SheetRow> getItems() {
		return rows;
	}

	public void setItems(@NonNull List<SheetRow> items) {
		assert( items != null);
		this.rows = items;
	}

	public void addRow(@NonNull SheetRow row) {
		assert( row != null);
		this.rows.add(row);
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<String> getColumnHeaders() {
		return columns;
	}

	public void setColumnHeaders(@NonNull List<String> columnHeaders) {
		assert( columnHeaders != null);
		this.columns = columnHeaders;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<String> getReadOnlyColumnHeaders()
	{
		return this.readOnlyColumns;
	}
	public void setReadOnlyColumnHeaders(@NonNull List<String> readOnlyColumnHeaders) {
		assert( readOnlyColumnHeaders != null);
		readOnlyColumns = readOnlyColumnHeaders;
	}

	public void addColumn(@NonNull String column) {
		assert( column != null);		
		this.columns.add(column);
	}

    /**
     * HashCodeBuilder takes an odd initial value and an odd multiplier, here 9 and 11; each list
     * adds its own hash code, so equal contents in the same order give equal results, and the
     * links play no part.
     */
    protected int computeHashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(9, 11);
		hcb.append(this.getProjectId()).append(this.getId()).append(this.getName()).append(this.rows).append(this.columns).append(this.readOnlyColumns);
		return hcb.toHashCode();
	}
}
