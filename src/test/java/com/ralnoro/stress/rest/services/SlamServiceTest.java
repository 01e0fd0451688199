/*
 * Exercises the subledger mapping service: domains, subledgers built in code or imported from
 * generated workbooks, member property definitions and values, and level value candidates. Before
 * each test a risk session is set and the account, event and entity hierarchies are found or made
 * by direct JDBC so subledgers can refer to them; after each test the session holder is set to
 * null. The workbook helpers fill sheets row by row with Apache POI and pass the service an
 * in-memory stream. Domain names carry a per-instance suffix, while hierarchies are reused by name
 * across runs against the same database.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyDefinition.ValueType;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.slam.CommentRule;
import com.ralnoro.stress.rest.reps.slam.EventInputType;
import com.ralnoro.stress.rest.reps.slam.EventMapping;
import com.ralnoro.stress.rest.reps.slam.EventSource;
import com.ralnoro.stress.rest.reps.slam.GeneralProperty;
import com.ralnoro.stress.rest.reps.slam.LevelValueCandidates;
import com.ralnoro.stress.rest.reps.slam.MappingLevel;
import com.ralnoro.stress.rest.reps.slam.Posting;
import com.ralnoro.stress.rest.reps.slam.PostingGroup;
import com.ralnoro.stress.rest.reps.slam.PostingTriggerRule;
import com.ralnoro.stress.rest.reps.slam.PostingType;
import com.ralnoro.stress.rest.reps.slam.SlamDomain;
import com.ralnoro.stress.rest.reps.slam.Subledger;
import com.ralnoro.stress.rest.reps.slam.SubledgerSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The subledger mapping jobs, through the service bean of the started context, on a chart of
 * accounts, an event and an entity hierarchy made here.
 */
public class SlamServiceTest extends RestTestSupport {

	@Autowired
	private ISlamService slamService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** Makes the names of this run's domains unique in the database. */
	private final String run = Long.toString(System.nanoTime(), 36);

	/**
	 * Each holds only a key and a name, the way subledger() refers to them.
	 */
	private Hierarchy accounts;
	private Hierarchy events;
	private Hierarchy entities;

	@Before
	public void signInAndFindHierarchies() {
		// The session is put straight into the holder, with the user's name given twice and an
		// English locale.
		RiskSessionHolder.setSession(new RiskSession(new RiskSession.User("stressadmin", "stressadmin"), Locale.ENGLISH));
		// The names are fixed, so the first run makes these hierarchies and later runs reuse them
		// with whatever line items they already have.
		accounts = hierarchy("Account", "SLAM COA", "GL_CASH", "GL_LOANS", "GL_INTEREST");
		events = hierarchy("Event", "SLAM EVENTS", "EV_ORIGINATION", "EV_REPAYMENT");
		entities = hierarchy("Entity", "SLAM ENTITIES", "LE_BANK_A");
	}

	@After
	public void signOut() {
		RiskSessionHolder.setSession(null);
	}

	@Test
	public void domains() throws Exception {
		SlamDomain retail = slamService.createDomain(domain("Retail " + run));
		SlamDomain corporate = slamService.createDomain(domain("Corporate " + run));

		assertEquals("Retail " + run, slamService.getDomain(retail.getId()).getName());
		List<String> names = new ArrayList<String>();
		for (SlamDomain d : slamService.getDomains()) {
			names.add(d.getName());
		}
		assertThat(names, hasItem("Corporate " + run));
		assertThat(names, hasItem("Retail " + run));

		retail.setDescription("retail lending");
		slamService.updateDomain(retail);
		assertEquals("retail lending", slamService.getDomain(retail.getId()).getDescription());

		try {
			slamService.createDomain(domain("Corporate " + run));
			fail("duplicate domain name accepted");
		} catch (StressException e) {
			// The duplicate is refused with a message that names the domain.
			assertEquals("A domain named Corporate " + run + " already exists.", e.getMessage());
		}
		try {
			// A name of one space counts as missing and fails validation, not the duplicate check.
			slamService.createDomain(domain(" "));
			fail("blank domain name accepted");
		} catch (StressValidationException e) {
			assertEquals(Arrays.asList("Domain: a value is required for Name."), e.getValidationErrors());
		}

		slamService.deleteDomain(corporate.getId());
		try {
			// Reading a deleted domain surfaces Spring's EmptyResultDataAccessException, not a
			// StressException.
			slamService.getDomain(corporate.getId());
			fail("deleted domain found");
		} catch (EmptyResultDataAccessException e) {
			// deleted
		}
	}

	@Test
	public void subledgers() throws Exception {
		int domainId = slamService.createDomain(domain("Subledgers " + run)).getId();
		Subledger loans = slamService.createSubledger(domainId, subledger(), false);

		Subledger read = slamService.getSubledger(domainId, loans.getId());
		assertEquals("Loans", read.getName());
		// The only posting group comes back with both of its postings.
		assertEquals(2, read.getPostingGroups().iterator().next().getPostings().size());
		// The trigger rule names PG1, and its group description comes from that group, "Loan
		// origination".
		assertEquals("Loan origination", read.getPostingTriggerRules().iterator().next().getPostingGroupDescription());
		assertEquals("SLAM COA", read.getAccountingHierarchy().getName());

		read.setDescription("loan book");
		slamService.updateSubledger(read);
		// Copying "1.0" yields version "1.0.1".
		Subledger copy = slamService.copySubledger(domainId, loans.getId());
		assertEquals("1.0.1", copy.getVersion());

		List<String> versions = new ArrayList<String>();
		for (SubledgerSummary s : slamService.getSubledgerSummaries(domainId)) {
			versions.add(s.getVersion());
		}
		// Summaries list the original before the copy, and the assertion depends on that order.
		assertEquals(Arrays.asList("1.0", "1.0.1"), versions);
		// The description set on the copy read back at 318 is found through the name and version
		// lookup, so updateSubledger stored it.
		assertEquals("loan book", slamService.getSubledger(domainId, "Loans", "1.0").getDescription());
		assertEquals(2, slamService.getDomain(domainId).getSubledgers().size());

		slamService.deleteSubledger(domainId, copy.getId());
		try {
			// A second delete of the same id must fail with a message naming that id.
			slamService.deleteSubledger(domainId, copy.getId());
			fail("deleted subledger deleted again");
		} catch (StressException e) {
			assertEquals("Subledger " + copy.getId() + " could not be deleted because it does not exist.", e.getMessage());
		}
	}

	@Test
	public void subledgerWithOnePostingSideAndNoDefaultEventColumnIsInvalid() throws Exception {
		int domainId = slamService.createDomain(domain("Invalid " + run)).getId();
		Subledger subledger = subledger();
		PostingGroup group = subledger.getPostingGroups().iterator().next();
		// The debit posting becomes a credit, so PG1 has two credits and no debit.
		group.getPostings().iterator().next().setType(PostingType.Credit);
		// The first general property is DEFAULT_EVENT_COLUMN_NM, because subledger() puts it
		// first.
		subledger.getGeneralProperties().remove(subledger.getGeneralProperties().iterator().next());
		try {
			slamService.createSubledger(domainId, subledger, true);
			fail("invalid subledger accepted");
		} catch (StressValidationException e) {
			// Both faults must be reported in one exception, so validation collects errors instead
			// of stopping at the first.
			assertThat(e.getValidationErrors(), hasItems("GENERAL_PROPERTIES: a value is required for DEFAULT_EVENT_COLUMN_NM.",
					"Sheet POSTING_GROUPS: posting group PG1 needs at least one credit and one debit posting."));
		}
	}

	@Test
	public void importSubledger() throws Exception {
		int domainId = slamService.createDomain(domain("Import " + run)).getId();
		// With "Credit" as the second type the workbook is valid and matches subledger().
		Subledger imported = slamService.importSubledger(domainId, "loans.xlsx", subledgerWorkbook("Credit"));

		Subledger read = slamService.getSubledger(domainId, imported.getId());
		assertEquals("Loans", read.getName());
		assertEquals("SLAM EVENTS", read.getEventHierarchy().getName());
		List<PostingType> types = new ArrayList<PostingType>();
		for (Posting p : read.getPostingGroups().iterator().next().getPostings()) {
			types.add(p.getType());
		}
		// Posting order follows the sheet's row order, debit then credit.
		assertEquals(Arrays.asList(PostingType.Debit, PostingType.Credit), types);
		// The event source value is read under the sheet's header text "Event Type Code".
		assertEquals("EV_ORIGINATION", read.getEventSources().iterator().next().getValue("Event Type Code"));
		assertEquals("New loan", read.getCommentRules().iterator().next().getComment());
	}

	@Test
	public void importRejectsAWorkbookRow() throws Exception {
		int domainId = slamService.createDomain(domain("Rejected " + run)).getId();
		try {
			slamService.importSubledger(domainId, "loans.xlsx", subledgerWorkbook("Sideways"));
			fail("posting of unknown type imported");
		} catch (StressValidationException e) {
			assertEquals("The subledger in file loans.xlsx could not be imported because of errors.", e.getMessage());
			// The first validation error names the sheet and the bad type.
			assertEquals("Sheet POSTING_GROUPS: the posting type \"Sideways\" is not valid.", e.getValidationErrors().get(0));
		}
		// The rejected import leaves no subledger in the domain.
		assertEquals(0, slamService.getSubledgerSummaries(domainId).size());
	}

	@Test
	public void memberProperties() throws Exception {
		// A fourth hierarchy with two members, made the same way as the ones in the setup.
		int hierarchyId = hierarchy("Product", "SLAM PRODUCTS", "PR_MORTGAGE", "PR_CARD").getId();
		MemberPropertyDefinition limit = slamService.createMemberPropertyDefinition(hierarchyId,
				new MemberPropertyDefinition(hierarchyId, "limit", "credit limit", ValueType.NUMBER, null, false, "0"));
		MemberPropertyDefinition owner = slamService.createMemberPropertyDefinition(hierarchyId,
				new MemberPropertyDefinition(hierarchyId, "owner", null, ValueType.STRING, null, true, "ops"));
		assertEquals(2, slamService.getMemberPropertyDefinitions(hierarchyId).size());

		limit.setDescription("limit in EUR");
		slamService.updateMemberPropertyDefinition(limit);
		assertEquals("limit in EUR", slamService.getMemberPropertyDefinition(hierarchyId, limit.getId()).getDescription());

		MemberPropertyValue value = slamService.getMemberPropertyValue(hierarchyId, "PR_MORTGAGE", limit.getId());
		// Before any value is stored, the member reports the definition's default "0".
		assertEquals("0", value.getValue());
		value.setValue("1500.50");
		assertEquals("1500.50", slamService.updateMemberPropertyValue("PR_MORTGAGE", value).getValue());
		// Two members times two definitions gives 4, so members without stored values still report
		// their defaults.
		assertEquals(4, slamService.getMemberPropertyValues(hierarchyId).size());
		// "much" is not a NUMBER, so the update must be refused.
		value.setValue("much");
		try {
			slamService.updateMemberPropertyValue("PR_MORTGAGE", value);
			fail("text stored as a number");
		} catch (StressException e) {
			assertEquals("The value \"much\" of property limit of member PR_MORTGAGE is not of type NUMBER.", e.getMessage());
		}
		slamService.deleteMemberPropertyValue(hierarchyId, "PR_MORTGAGE", limit.getId());
		// Deleting the stored value brings back the default "0"; index 0 is taken to be the limit
		// property.
		assertEquals("0", slamService.getMemberPropertyValues(hierarchyId, "PR_MORTGAGE").get(0).getValue());

		slamService.deleteMemberPropertyDefinition(hierarchyId, limit.getId());
		try {
			// The list holds a deleted id, so the call fails; the count of 1 below shows owner was
			// kept as well, so the whole batch is refused.
			slamService.deleteMemberPropertyDefinitions(hierarchyId, Arrays.asList(owner.getId(), limit.getId()));
			fail("deleted definition deleted again");
		} catch (StressException e) {
			assertEquals("Some of the member property definitions could not be deleted because they do not exist.", e.getMessage());
		}
		assertEquals(1, slamService.getMemberPropertyDefinitions(hierarchyId).size());
		slamService.deleteMemberPropertyDefinitions(hierarchyId, Arrays.asList(owner.getId()));
		assertEquals(0, slamService.getMemberPropertyDefinitions(hierarchyId).size());
	}

	@Test
	public void importMemberPropertiesAndLevelValueCandidates() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// Definitions go on one sheet; the values sheet keys rows by LI_KEY and names its value
		// column after the property.
		sheet(wb, "HIERARCHY_PROPERTY_DEFINITIONS",
				new String[] { "Property Name", "Description", "Value Type", "Value Required", "As-of-date", "Default Value" },
				new String[] { "event_class", "class of the event", "String", "Y", "2020-01-01", "" });
		sheet(wb, "HIERARCHY_PROPERTY_VALUES",
				new String[] { "LI_KEY", "event_class" },
				new String[] { "EV_ORIGINATION", "lending" },
				new String[] { "EV_REPAYMENT", "cash flow" });
		List<MemberPropertyValue> values = slamService.importMemberProperties(events.getId(), "classes.xlsx", toStream(wb));
		// Values come back in row order, so index 1 is EV_REPAYMENT's "cash flow".
		assertEquals(2, values.size());
		assertEquals("cash flow", values.get(1).getValue());

		LevelValueCandidates candidates = slamService.getLevelValueCandidates(events.getId());
		assertThat(candidates.getCandidateEventTypes(), containsInAnyOrder("EV_ORIGINATION", "EV_REPAYMENT"));
		// The classes come back upper-cased with spaces turned into underscores, in this order:
		// "cash flow" becomes CASH_FLOW, before LENDING.
		assertThat(candidates.getCandidateEventClasses(), contains("CASH_FLOW", "LENDING"));
	}

	private static SlamDomain domain(String name) {
		SlamDomain domain = new SlamDomain();
		domain.setName(name);
		return domain;
	}

	/** A subledger of one posting group of a debit and a credit posting, with one rule of each kind. */
	private Subledger subledger() {
		Subledger s = new Subledger();
		s.setName("Loans");
		s.setVersion("1.0");
		s.setAccountingHierarchy(accounts);
		s.setEventHierarchy(events);
		s.setEntityHierarchy(entities);
		// Copied into an ArrayList so a test can remove an entry; the fixed-size list from
		// Arrays.asList would throw on remove.
		s.setGeneralProperties(new ArrayList<GeneralProperty>(Arrays.asList(property("DEFAULT_EVENT_COLUMN_NM", "EVENT_AMT"),
				property("EVENT_CCVS", "PRODUCT REGION"), property("JOURNAL_CCVS", "PRODUCT_CD REGION_CD"),
				property("JOURNAL_MEASURES", "AMOUNT"))));
		EventSource source = new EventSource();
		source.setValue("EVENT_TYPE_CODE", "EV_ORIGINATION");
		source.setValue("EVENT_COLUMN_NAME", "PRINCIPAL_AMT");
		s.setEventSources(Collections.singletonList(source));
		// PRINCIPAL_AMT maps to AMOUNT, the column that both postings of PG1 use, for the
		// EV_ORIGINATION event only.
		s.setEventMappings(Arrays.asList(
				new EventMapping("PRINCIPAL_AMT", "AMOUNT", MappingLevel.EventType, "EV_ORIGINATION", EventInputType.COL, "", "", "Y"),
				new EventMapping("PRODUCT", "PRODUCT_CD", MappingLevel.Common, "", EventInputType.COL, "", "", "N")));
		PostingGroup group = new PostingGroup("PG1", "Loan origination");
		group.add(new Posting("GL_LOANS", PostingType.Debit, "AMOUNT"));
		group.add(new Posting("GL_CASH", PostingType.Credit, "AMOUNT"));
		s.setPostingGroups(Collections.singletonList(group));
		// Rule R1 fires PG1 for LE_BANK_A, the entity hierarchy's only member, when PRINCIPAL_AMT
		// > 0.
		s.setPostingTriggerRules(Collections.singletonList(new PostingTriggerRule("R1", null, "LE_BANK_A", "PG1",
				MappingLevel.EventType, "EV_ORIGINATION", 1, 1, "PRINCIPAL_AMT > 0")));
		s.setCommentRules(Collections.singletonList(new CommentRule("C1", null, "LE_BANK_A", "New loan", "",
				MappingLevel.Common, "", 1, 1, "1 = 1")));
		return s;
	}

	private static GeneralProperty property(String name, String value) {
		GeneralProperty p = new GeneralProperty();
		p.setPropertyName(name);
		p.setPropertyValue(value);
		return p;
	}

	/** The subledger() workbook; the second posting of its posting group has the type given. */
	private InputStream subledgerWorkbook(String secondPostingType) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		// BASE_SETUP names the hierarchies by dimension and name, so they must match the ones made
		// in the setup; level and flag cells use sheet spellings such as "Event Type" and "Yes".
		sheet(wb, "BASE_SETUP", new String[] { "Property Name", "Property Value" },
				new String[] { "Subledger Name", "Loans" },
				new String[] { "Subledger Version", "1.0" },
				new String[] { "Chart of Accounts Dimension", "Account" },
				new String[] { "Chart of Accounts Hierarchy", "SLAM COA" },
				new String[] { "Event Dimension", "Event" },
				new String[] { "Event Hierarchy", "SLAM EVENTS" },
				new String[] { "Entity Dimension", "Entity" },
				new String[] { "Entity Hierarchy", "SLAM ENTITIES" });
		sheet(wb, "GENERAL_PROPERTIES", new String[] { "Property Name", "Property Value" },
				new String[] { "DEFAULT_EVENT_COLUMN_NM", "EVENT_AMT" },
				new String[] { "EVENT_CCVS", "PRODUCT REGION" },
				new String[] { "JOURNAL_CCVS", "PRODUCT_CD REGION_CD" },
				new String[] { "JOURNAL_MEASURES", "AMOUNT" });
		sheet(wb, "ENRICHMENT_PROPERTIES", new String[] { "Variable", "Source" },
				new String[] { "RATE", "RATES" });
		sheet(wb, "EVENT_SOURCES", new String[] { "Event Type Code", "Event Column Name" },
				new String[] { "EV_ORIGINATION", "PRINCIPAL_AMT" });
		sheet(wb, "EVENT_SUBLEDGER_MAP", new String[] { "Event Column Name", "Subledger Column Name", "Mapping Level",
				"Level Value", "Input Type", "Input Text", "Input Number", "Post Amount Flag" },
				new String[] { "PRINCIPAL_AMT", "AMOUNT", "Event Type", "EV_ORIGINATION", "COL", "", "", "Yes" },
				new String[] { "PRODUCT", "PRODUCT_CD", "Common", "", "COL", "", "", "N" });
		sheet(wb, "POSTING_GROUPS", new String[] { "Posting Group ID", "Posting Group Description", "GL Account", "Type",
				"Mapped Column Name" },
				new String[] { "PG1", "Loan origination", "GL_LOANS", "Debit", "AMOUNT" },
				new String[] { "PG1", "", "GL_CASH", secondPostingType, "AMOUNT" });
		sheet(wb, "POSTING_TRIGGER_RULES", new String[] { "Rule Name", "Rule Description", "Entity", "Posting Group ID",
				"Mapping Level", "Level Value", "Rule Level", "Rule Expression" },
				new String[] { "R1", "", "LE_BANK_A", "PG1", "Event Type", "EV_ORIGINATION", "1", "PRINCIPAL_AMT > 0" });
		sheet(wb, "COMMENT_RULES", new String[] { "Rule Name", "Rule Description", "Entity", "Comment", "Tag",
				"Mapping Level", "Level Value", "Rule Level", "Rule Expression" },
				new String[] { "C1", "", "LE_BANK_A", "New loan", "", "Common", "", "1", "1 = 1" });
		return toStream(wb);
	}

	/**
	 * Row 0 holds the headers, and every cell is written as a string.
	 */
	private static void sheet(XSSFWorkbook wb, String name, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
	}

	private static InputStream toStream(XSSFWorkbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole workbook is buffered in memory and the workbook is then closed, so it can't be
		// written again.
		wb.write(out);
		wb.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * The hierarchy of the name given, made on first use in the category (dimension) given, its line
	 * items each a dimension member of one version.
	 */
	private Hierarchy hierarchy(String category, String name, String... liKeys) {
		// Found by name only: when the hierarchy exists its key is reused and the given line item
		// keys are ignored.
		List<Integer> ids = jdbcTemplate.queryForList("select hierarchy_definition_sk from hierarchy_definition where hierarchy_nm = ?",
				Integer.class, name);
		if (ids.isEmpty()) {
			// Each new hierarchy gets a new category row, even if one with that name already
			// exists.
			int categoryId = jdbcTemplate.queryForObject("insert into hierarchy_category (hierarchy_category_nm) values (?) returning hierarchy_category_sk",
					Integer.class, category);
			ids.add(jdbcTemplate.queryForObject("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk) values (?, ?) returning hierarchy_definition_sk",
					Integer.class, name, categoryId));
			int order = 0;
			for (String liKey : liKeys) {
				// Each line item gets its own new dimension member, with a detail row under the
				// same key.
				int member = jdbcTemplate.queryForObject("insert into dimension_member default values returning dimension_member_sk", Integer.class);
				jdbcTemplate.update("insert into dimension_member_detail (dimension_member_sk, li_key, created_dttm) values (?, ?, current_timestamp)",
						member, liKey);
				// Orders run 0, 1, 2… in the order the keys are given.
				jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, dimension_member_sk) values (?, ?, ?, ?)",
						liKey, ids.get(0), order++, member);
			}
		}
		// Carries only the key and the name, not the line items.
		Hierarchy h = new Hierarchy();
		h.setHierarchyKey(ids.get(0));
		h.setName(name);
		return h;
	}
}
