package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.MemberPropertyDefinition;
import com.ralnoro.stress.config.bean.MemberPropertyValue;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.slam.AbstractRule;
import com.ralnoro.stress.rest.reps.slam.CommentRule;
import com.ralnoro.stress.rest.reps.slam.EnrichmentProperty;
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
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.CaseInsensitiveTreeMap;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the {@code ISlamService} interface.
 */
public class SlamService extends BaseService implements ISlamService {

	/**
	 * The name of the event class member property, {@value} .
	 */
	public static final String EVENT_CLASS_PROP_NAME = "event_class";

	private static final Log log = LogFactory.getLog(SlamService.class);
	private static final DataFormatter poiDataFormatter = new DataFormatter();
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Singleton instance of the {@code SlamService}.  This is filled in during
	 * {@code SlamService} instance construction.
	 */
	public static ISlamService slamService;

	/**
	 * The maximum number of characters that a posting group ID can contain.
	 */
	public static final int MAX_ID_LENGTH = 32;

	static final String SHEET_BASE_SETUP = "BASE_SETUP";
	static final String SHEET_GENERAL_PROPERTIES = "GENERAL_PROPERTIES";
	static final String SHEET_ENRICHMENT_PROPERTIES = "ENRICHMENT_PROPERTIES";
	static final String SHEET_EVENT_SOURCES = "EVENT_SOURCES";
	static final String SHEET_EVENT_SUBLEDGER_MAP = "EVENT_SUBLEDGER_MAP";
	static final String SHEET_POSTING_GROUPS = "POSTING_GROUPS";
	static final String SHEET_POSTING_TRIGGER_RULES = "POSTING_TRIGGER_RULES";
	static final String SHEET_COMMENT_RULES = "COMMENT_RULES";


	/**
	 * Creates a new {@code SlamService} instance.  This object pre-configures
	 * the ability to perform database operations via the Spring
	 * {@code JdbcTemplate} and is also registered in the static singleton
	 * {@code slamService} field to serve as a centralized delegate for other
	 * local components requiring SLAM service method invocations.
	 *
	 * @param dataSource The target RDBMS data source for which database
	 * operations will be performed by this {@code SlamService} and others that
	 * have access to this object via the {@code slamService} field.
	 */
	@Autowired
	public SlamService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		// Each construction replaces the static reference, so the last SlamService built is the
		// one other components reach.
		slamService = this;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public SlamDomain createDomain(SlamDomain domain) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Set the audit values based on current user info and current timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		domain.setCreatedByUser(user);
		domain.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		domain.setCreatedTimestamp(timestamp);
		domain.setUpdatedTimestamp(timestamp);

		// Audit fields are set before validation, so a failed validation still leaves them changed
		// on the caller's object.
		validate(domain);  //throws StressValidationException on fail

		//Insert the initial version of the domain into the database.
		String sql = "INSERT INTO slam_domain "
				+ "( slam_domain_nm, slam_domain_desc, created_dttm, updated_dttm, created_user_id, updated_user_id) "
				+ "VALUES ("
				+ " :name, :description, :createdTime, :updatedTime, :createdByUser, :updatedByUser"
				+ ")";

		//Remember the new key that gets generated by the database upon insert.
		SqlParameterSource params = new BeanPropertySqlParameterSource(domain);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		//Execute the insert and capture the generated keys.
		String pkCol = ObjectType.SlamDomain.getTableColumn();
		try {
			namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] {pkCol});
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.slam.domain.duplicate.name.fmt.txt"
										,new Object[] {domain.getName()});
		}
		// The new ID is read from the generated-key map by the PK column name and copied back onto
		// the domain.
		int id = ((Number)keyHolder.getKeys().get(pkCol)).intValue();
		domain.setId(id);  //Remember the PK that was used for the insert.

		return domain;
	}


	private void validate(SlamDomain domain) {
		String table = ObjectType.SlamDomain.getTable();
		ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
		String objectName = I18NResolver.getText("services.slam.domain.txt", getLocale());

		//Validate the name.
		this.validateRequiredRdbmsColumn(table, "slam_domain_nm", objectName,
												"services.slam.validation.name.txt",
												domain.getName(), errors);

		//Validate the description (but only if one was provided).
		this.validateOptionalRdbmsColumn(table, "slam_domain_desc", objectName,
												"services.slam.validation.description.txt",
												domain.getDescription(), errors);

		//If any errors were encountered, throw the exception.
		if (errors.isEmpty() == false) {
			throw new StressValidationException("services.slam.domain.invalid.txt", errors.getErrors());
		}
	}


	/**
	 * Runs a series of validations to ensure the specified Subledger object is
	 * valid.  If invalid, this method throws a {@code StressValidationException},
	 * which describes all of the problems encountered.
	 *
	 * @param subledger The Subledger object to be validated.
	 * @throws Exception if the specified Subledger object is invalid; the details
	 * of the validation failures are described in the thrown exception object.
	 */
	private void validate(Subledger subledger) throws Exception {

		//The capability check has already been performed upstream.

		ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());

		//Invoke the other overloaded form of the validate() method.
		this.validate(subledger, errors);

		//If any errors were encountered, throw the exception.
		if (errors.isEmpty() == false) {
			throw new StressValidationException("services.slam.subledger.invalid.txt", errors.getErrors());
		}
	}

	private void validate(Subledger subledger, ErrorMessageDecorator errors) throws Exception {

		//Make sure the hierarchies are valid and refresh the references by loading the hierarchies from the DB.
		validateAndRefreshHierarchies(subledger);

		//Populate some useful locale-specific resource strings.
		Locale locale = getLocale();
		String baseSetupTab = I18NResolver.getText("services.slam.validation.base.setup.txt", locale);
		String generalPropertiesTab = I18NResolver.getText("services.slam.validation.general.properties.txt", locale);
		String eventSourcesTab = I18NResolver.getText("services.slam.validation.event.sources.txt", locale);
		String eventSubledgerMapTab = I18NResolver.getText("services.slam.validation.event.subledger.map.txt", locale);
		String postingGroupsTab = I18NResolver.getText("services.slam.validation.posting.groups.txt", locale);
		String postingTriggerRulesTab = I18NResolver.getText("services.slam.validation.posting.trigger.rules.txt", locale);
		String commentRulesTab = I18NResolver.getText("services.slam.validation.comment.rules.txt", locale);

		/*
		 * Validate BASE_SETUP data.
		 */
		String table = ObjectType.Subledger.getTable();

		//Validate the name (required).
		this.validateRequiredRdbmsColumn(table, "subledger_nm", baseSetupTab,
										"services.slam.validation.name.txt",
										subledger.getName(), errors);

		//Validate the version (optional).
		this.validateOptionalRdbmsColumn(table, "subledger_version_txt", baseSetupTab,
										"services.slam.validation.version.txt",
										subledger.getVersion(), errors);

		//Validate the description (optional).
		this.validateOptionalRdbmsColumn(table, "subledger_desc", baseSetupTab,
										"services.slam.validation.description.txt",
										subledger.getDescription(), errors);

		/*
		 * Store the valid LiKeys for the Subledger's hierarchies in simple
		 * CaseInsensitiveSet lists to support validation of various Subledger
		 * properties.  If a hierarchy is missing, the corresponding member
		 * property support will likely fail due to an empty list of LiKeys, which
		 * will result in one or more helpful validation error messages.
		 */
		CaseInsensitiveSet accountingLiKeys = this.getLiKeysForHierarchy(subledger.getAccountingHierarchy());
		CaseInsensitiveSet entityLiKeys = this.getLiKeysForHierarchy(subledger.getEntityHierarchy());
		CaseInsensitiveSet eventLiKeys = this.getLiKeysForHierarchy(subledger.getEventHierarchy());

		if (log.isTraceEnabled()) {
			log.trace("Accounting LiKeys = " + accountingLiKeys.toString());
			log.trace("Entity LiKeys = " + entityLiKeys.toString());
			log.trace("Event LiKeys = " + eventLiKeys.toString());
		}

		//Log messages (but not errors) for hierarchy names and versions (where appropriate).
		errors.logHierarchyNameAndVersion("services.slam.validation.coa.hierarchy.txt"
										, subledger.getAccountingHierarchy()
										, locale);
		errors.logHierarchyNameAndVersion("services.slam.validation.event.hierarchy.txt"
										, subledger.getEventHierarchy()
										, locale);
		errors.logHierarchyNameAndVersion("services.slam.validation.entity.hierarchy.txt"
										, subledger.getEntityHierarchy()
										, locale);

		/*
		 * Maintain a case-insensitive set of posting group IDs to support
		 * validation of other Subledger properties.  After all posting groups
		 * are validated, this list will contain all the unique, validated
		 * posting groups.
		 */
		CaseInsensitiveSet postingGroupIds = new CaseInsensitiveSet();


		/*
		 * Create a helper object to aid in the validation of level value fields
		 * in other objects.
		 */
		LevelValueValidator lvValidator = new LevelValueValidator(subledger.getEventHierarchy(), errors);


		/*
		 * Validate GENERAL_PROPERTIES data.
		 */
		for (String requiredProperty : GeneralProperty.REQUIRED_PROPERTIES) {
			String value = subledger.getGeneralProperty(requiredProperty);

			if (Utils.isNullOrEmpty(value)) {
				errors.addError("services.slam.validation.required.field.missing.fmt.txt"
								,generalPropertiesTab
								,requiredProperty);
			}
		}

		/*
		 * Validate EVENT_SOURCE data.
		 *
		 * Track the event column names captured in this tab to support validation
		 * of related EVENT_SUBLEDGER_MAP.  The eventColumnName is part of the
		 * PK for this tab, but is not a FK to another tab, so we'll track the
		 * valid values here in a simple set.  (The default event column name
		 * from the general properties is always considered to be valid.)
		 */
		CaseInsensitiveSet eventColumnNamesFromEventSources = new CaseInsensitiveSet();

		// The default event column from GENERAL_PROPERTIES is always accepted for Y-flagged
		// mappings, even if no EVENT_SOURCES row names it.
		eventColumnNamesFromEventSources.add(subledger.getGeneralProperty("DEFAULT_EVENT_COLUMN_NM"));

		for (EventSource es : subledger.getEventSources()) {

			for (String requiredColumn : EventSource.REQUIRED_COLUMNS) {
				String value = es.getValue(requiredColumn);

				if (Utils.isNullOrEmpty(value)) {
					errors.addError("services.slam.validation.required.field.missing.fmt.txt"
									,eventSourcesTab
									,requiredColumn);
				}
				else if ("EVENT_TYPE_CODE".equals(requiredColumn) && !eventLiKeys.contains(value)) {
					errors.addError("services.slam.validation.invalid.event.type.code.fmt.txt"
									,eventSourcesTab
									,value);
				}
			}

			String eventColumnName = es.getValue("EVENT_COLUMN_NAME");

			if (!Utils.isNullOrEmpty(eventColumnName)) {
				eventColumnNamesFromEventSources.add(eventColumnName);
			}
		}


		/*
		 * Set up some common values used for validation of the
		 * EVENT_SUBLEDGER_MAP data.
		 */

		//Localized column name representing the "input text" column on the
		//EVENT_SUBLEDGER_MAP tab.
		String inputTextColumnName = I18NResolver.getText("services.slam.validation.input.text.txt", locale);

		//Localized column name representing the "input number" column on the
		//EVENT_SUBLEDGER_MAP tab.
		String inputNumColumnName = I18NResolver.getText("services.slam.validation.input.num.txt", locale);

		// Track the EVENT_CCV column names and filter columns to support
		// validation of related EVENT_SUBLEDGER_MAP data.  Recall that the
		// eventColumnName is part of the PK for this tab, but is not a FK to
		// another tab.  For Y-flagged lines, it is intended to align with the
		// value of an EVENT_COLUMN_NAME from an EVENT_SOURCE tab.  For N-flagged
		// lines, should be in a space-delimited list of event CCV names.
		CaseInsensitiveSet eventCcvsSet = parseSpaceDelimitedList(subledger.getGeneralProperty("EVENT_CCVS"));
		CaseInsensitiveSet journalCcvsSet = parseSpaceDelimitedList(subledger.getGeneralProperty("JOURNAL_CCVS"));
		CaseInsensitiveSet journalMeasures = parseSpaceDelimitedList(subledger.getGeneralProperty("JOURNAL_MEASURES"));

		/*
		 * Validate the EVENT_SUBLEDGER_MAP data.  For records with POST_AMT_FLAG
		 * set to anything that starts with 'Y' or 'y' (e.g. "Y", "Yes", etc.),
		 * the EVENT_COLUMN_NAME value must exist in the list of valid
		 * EVENT_COLUMN_NAME values found in the EVENT_SOURCES tab (which are
		 * stored in the eventColumnNamesFromEventSources set for reference in
		 * this method), and the SUBLEDGER_COLUMN_NAME value must exist in the
		 * JOURNAL_MEASURES list.  Otherwise, POST_AMT_FLAG values that don't
		 * start with a "Y" are considered to be "N", in which case
		 * EVENT_COLUMN_NAME and SUBLEDGER_COLUMN_NAME values are validated
		 * against the EVENT_CCV and JOURNAL_CCV lists.
		 */
		for (EventMapping em : subledger.getEventMappings()) {

			//Verify the INPUT_TYPE, INPUT_TEXT and INPUT_NUM combination is legal.
			EventInputType inputType = em.getInputType();

			if (inputType == null) {
				errors.addError("services.slam.validation.required.field.missing.fmt.txt"
								,eventSubledgerMapTab
								,I18NResolver.getText("services.slam.validation.input.type.txt", locale));
			}
			else {
				String inputText = em.getInputText();
				String inputNum = em.getInputNumber();

				switch (inputType) {
					case COL:    //INPUT_TEXT and INPUT_NUM columns must be blank.
						errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, inputTextColumnName, inputText);
						errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, inputNumColumnName, inputNum);
						break;
					case TXT:	 //INPUT_TEXT must be not-blank, INPUT_NUM must be blank.
						errors.addErrorIfColumnBlank(eventSubledgerMapTab, inputTextColumnName, inputText);
						errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, inputNumColumnName, inputNum);
						break;
					case NUM:	//INPUT_TEXT must be blank, INPUT_NUM must be not-blank.
						errors.addErrorIfColumnNotBlank(eventSubledgerMapTab, inputTextColumnName, inputText);
						errors.addErrorIfColumnBlank(eventSubledgerMapTab, inputNumColumnName, inputNum);
						break;
				}
			}

			//Verify the MAPPING_LEVEL and LEVEL_VALUE combination is legal.
			MappingLevel mappingLevel = em.getMappingLevel();
			String levelValue = em.getLevelValue();
			lvValidator.validate(EventMapping.class, mappingLevel, levelValue, eventSubledgerMapTab);

			// Default the POST_AMT_FLAG to N.
			String postingAmountFlag = em.getPostAmountFlag();
			// The flag is overwritten on the EventMapping itself, so validation also normalizes
			// the stored value. A null or blank flag, or any text not starting with Y or y, ends
			// up as "N".
			em.setPostAmountFlag("N");

			// Anything that starts with y or Y is flagged as Y.
			if (postingAmountFlag != null && (postingAmountFlag.startsWith("Y") || postingAmountFlag.startsWith("y"))) {
				em.setPostAmountFlag("Y");
			}
			
			String eventColumnName = em.getEventColumnName();
			String subledgerColumnName = em.getSubledgerColumnName();
			
			// Y rows are checked against event source columns and JOURNAL_MEASURES. N rows are
			// checked against the EVENT_CCVS and JOURNAL_CCVS lists.
			if (em.getPostAmountFlag().equals("Y")) {
				// Posting amounts for one of the event columns pulled from
				//    the eventSources tab
				if (!eventColumnNamesFromEventSources.contains(eventColumnName)) {
					errors.addError("services.slam.validation.invalid.event.column.name.y.fmt.txt"
									, eventSubledgerMapTab
									, eventColumnName);
				}
				if (!journalMeasures.contains(subledgerColumnName)) {
					errors.addError("services.slam.validation.invalid.subledger.column.name.y.fmt.txt"
									, eventSubledgerMapTab
									, subledgerColumnName);
				}
			} else {
				if (!eventCcvsSet.contains(eventColumnName)) {
					errors.addError("services.slam.validation.invalid.event.column.name.n.fmt.txt"
									, eventSubledgerMapTab
									, eventColumnName);
				}
				if (!journalCcvsSet.contains(subledgerColumnName)) {
					errors.addError("services.slam.validation.invalid.subledger.column.name.n.fmt.txt"
									, eventSubledgerMapTab
									, subledgerColumnName);
				}
			}
		}

		/*
		 * Validate the POSTING_GROUPS data.  Ensure the PostingGroup.postingGroupId
		 * column values are <= MAX_ID_LENGTH.  Also ensure that posting group IDs
		 * are unique (case-insensitively).	 Basic checks are also run to ensure
		 * each PostingGroup has at least one credit posting and at least one
		 * debit posting, and the general ledger account values are valid
		 * (we'll consider a GL account to be valid if it exists in the hierarchy
		 * associated with the Subledger being imported).
		 */
		String postingGroupIdName = I18NResolver.getText("services.slam.validation.posting.group.id.txt", locale);
		String postingGroupIdDescName = I18NResolver.getText("services.slam.validation.posting.group.desc.txt", locale);

		for (PostingGroup pg : subledger.getPostingGroups()) {
			String postingGroupId = pg.getPostingGroupId();

			if (Utils.isNullOrEmpty(postingGroupId)) {
				errors.addError("services.slam.validation.required.field.missing.fmt.txt"
								,postingGroupsTab
								,postingGroupIdName);
			} else {
				int pgIdLength = postingGroupId.length();

				if (pgIdLength > MAX_ID_LENGTH) {
					errors.addError("services.slam.validation.field.too.long.fmt.txt"
									,postingGroupsTab
									,postingGroupIdName
									,MAX_ID_LENGTH
									,pgIdLength
									,postingGroupId);
				}

				//The CaseInsensitiveSet.add() method returns true for unique items.
				if (postingGroupIds.add(postingGroupId) == false) {
					errors.addError("services.slam.subledger.import.duplicate.posting.group.id.fmt.txt"
									,postingGroupsTab
									,postingGroupId);
				}
			}

			int crCount = 0;
			int dbCount = 0;

			for (Posting p : pg.getPostings()) {
				PostingType pt = p.getType();

				if (pt == null) {
					errors.addError("services.slam.subledger.import.invalid.posting.type.fmt.txt"
									,postingGroupsTab
									,"");
				}
				else if (pt == PostingType.Credit) {
					crCount++;
				}
				else {  //pt == PostingType.Debit
					dbCount++;
				}

				String liKey = p.getGeneralLedgerAccountLiKey();

				if (accountingLiKeys.contains(liKey) == false) {
					errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt"
									,postingGroupsTab
									,I18NResolver.getText("services.slam.validation.coa.hierarchy.txt", locale)
									,liKey);
				}
			}
			//There must be at least one credit account and at least one debit account.
			if (crCount < 1 || dbCount < 1) {
				errors.addError("services.slam.subledger.import.invalid.posting.group.fmt.txt"
								,postingGroupsTab
								,pg.getPostingGroupId());
			}

			/*
			 * POSTING_GROUP_DESCRIPTION is required.
			 */
			errors.addErrorIfColumnBlank(postingGroupsTab
										, postingGroupIdDescName
										, pg.getPostingGroupDescription());
		}


		/*
		 * Validate the POSTING_TRIGGER_RULES data.  Ensure that the posting
		 * group IDs captured in this tab (as the FK) refer to valid posting
		 * groups in the postingGroupIds set (all posting group IDs were
		 * validated in the previous section and captured in this set if valid).
		 * In addition, the ENTITY column values should be valid LiKeys coming
		 * from the Subledger's ENTITY hierarchy.
		 */
		for (PostingTriggerRule ptr : subledger.getPostingTriggerRules()) {
			String postingGroupId = ptr.getPostingGroupId();

			if (postingGroupIds.contains(postingGroupId) == false) {
				errors.addError("services.slam.subledger.import.invalid.posting.group.id.fmt.txt"
								,postingTriggerRulesTab
								,postingGroupId);
			}

			String entityLiKey = ptr.getEntityLiKey();

			if (entityLiKeys.contains(entityLiKey) == false) {
				log.warn("Entity LiKey '" + entityLiKey
					+ "' not found in: " + entityLiKeys.toString());

				errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt"
								,postingTriggerRulesTab
								,I18NResolver.getText("services.slam.validation.entity.hierarchy.txt", locale)
								,entityLiKey);
			}

			//Verify the MAPPING_LEVEL and LEVEL_VALUE combination is legal.
			MappingLevel mappingLevel = ptr.getMappingLevel();
			String levelValue = ptr.getLevelValue();
			lvValidator.validate(PostingTriggerRule.class, mappingLevel, levelValue, postingTriggerRulesTab);
		}


		/*
		 * Validate the COMMENT_RULES data.   The ENTITY column values should
		 * be valid LiKeys coming from the Subledger's ENTITY hierarchy.  In
		 * addition, validate the MAPPING_LEVEL and LEVEL_VALUE combination.
		 */
		for (CommentRule cr : subledger.getCommentRules()) {
			String entityLiKey = cr.getEntityLiKey();

			if (entityLiKeys.contains(entityLiKey) == false) {
				log.warn("Entity LiKey '" + entityLiKey
					+ "' not found in: " + entityLiKeys.toString());

				errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt"
								,commentRulesTab
								,I18NResolver.getText("services.slam.validation.entity.hierarchy.txt", locale)
								,entityLiKey);
			}

			//Verify the MAPPING_LEVEL and LEVEL_VALUE combination is legal.
			MappingLevel mappingLevel = cr.getMappingLevel();
			String levelValue = cr.getLevelValue();
			lvValidator.validate(CommentRule.class, mappingLevel, levelValue, commentRulesTab);
		}


		//If no Subledger-specific validation problems were discovered so far,
		//then do certain final data prep / normalization steps.
		if (errors.isEmpty()) {

			//Set sequential RuleOrder values on the PostingTriggerRule and
			//CommentRule collections.
			normalizeRuleOrder(subledger);

			//Sort the EventMapping collection.
			Collections.sort((List<EventMapping>)subledger.getEventMappings());  //uses Comparable interface
		}
	}


	/*
	 * Parses a space-delimited string into a CaseInsensitiveSet.
	 *
	 * @param spaceDelimitedString A String containing one or more strings delimited by
	 * one or more spaces.
	 * @return A CaseInsensitiveSet containing the elements of the delimited string.
	 */
	private CaseInsensitiveSet parseSpaceDelimitedList(String spaceDelimitedString) {

		final String REGEX = "\\s+";
		CaseInsensitiveSet set = new CaseInsensitiveSet();

		if (!Utils.isNullOrEmpty(spaceDelimitedString)) {
			// split on "\\s+" keeps a leading empty element when the text starts with whitespace.
			// Example: " A  B" gives "", "A", "B".
			List<String> elements = Arrays.asList(spaceDelimitedString.split(REGEX));
			set.addAll(elements);
		}

		return set;
	}


	/**
	 * Returns a set of String values representing all of the valid hierarchy
	 * LiKeys associated with the specified Hierarchy.
	 *
	 * @param h A Hierarchy object.
	 *
	 * @return A set of String values representing all of the hierarchy LiKeys
	 * associated with h, or an empty set if h is null.
	 */
	private CaseInsensitiveSet getLiKeysForHierarchy(Hierarchy h) {
		CaseInsensitiveSet liKeys = new CaseInsensitiveSet();

		if (h != null) {
			int hierarchyKey = h.getId();
			liKeys.addAll(HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyKey));
		}

		return liKeys;
	}

	/**
	 * Determines whether or not a specified value actually contains a value or
	 * not.
	 *
	 * @param dbTable The target RDBMS table name.
	 * @param dbColumn The target RDBMS column name.
	 * @param pageName The name of the "page" (Excel tab) on which the value
	 * resides.  This is required for the nicely formatted translation of the
	 * returned error details.
	 * @param attributeKey The resource key for the localized "column" or
	 * "attribute" name to be associated with the value to be validated.  This
	 * is required as well for the nicely formatted translation of the returned
	 * error details.
	 * @param value The value to be evaluated.  If null or if the trimmed value
	 * contains no characters, then an error is added to the returned list of
	 * error details.  Otherwise the column's value is passed to the
	 * validateOptionalRdbmsColumn method for further validation.
	 * @param errors An ErrorMessageDecorator object which decorates a list of
	 * I18NMessage objects, which contain the translated error details for the
	 * related object.
	 */
	private void validateRequiredRdbmsColumn(String dbTable, String dbColumn,
											 String pageName, String attributeKey,
											 String value, ErrorMessageDecorator errors) {
		// Whitespace-only values count as missing. A value that passes is length-checked
		// untrimmed.
		if (value == null || value.trim().length() == 0) {
			String attributeName = I18NResolver.getText(attributeKey);

			errors.addError("services.slam.validation.required.field.missing.fmt.txt"
							,pageName
							,attributeName);
		} else {
			//The value isn't blank, so validate the length against the database metadata.
			this.validateOptionalRdbmsColumn(dbTable, dbColumn, pageName, attributeKey, value, errors);
		}
	}

	/**
	 * Validates the length of a specified value against a specified column on a
	 * specified RDBMS table.
	 *
	 * @param dbTable The target RDBMS table name.
	 * @param dbColumn The target RDBMS column name.
	 * @param pageName The name of the "page" (Excel tab) on which the value
	 * resides.  This is required for the nicely formatted translation of the
	 * returned error details.
	 * @param attributeKey The resource key for the localized "column" or
	 * "attribute" name to be associated with the value to be validated.  This
	 * is required as well for the nicely formatted translation of the returned
	 * error details.
	 * @param value The value to be evaluated.  If the length of value is larger
	 * than the maximum length allowed for the specified table column, then an
	 * error is added to the returned list of error details.
	 * @param errors An ErrorMessageDecorator object which decorates a list of
	 * I18NMessage objects, which contain the translated error details for the
	 * related object.
	 */
	private void validateOptionalRdbmsColumn(String dbTable, String dbColumn,
								  			 String pageName, String attributeKey,
								  			 String value, ErrorMessageDecorator errors) {
		if (value != null) {

			//Get the maximum length allowed for the target column.
			int maxLength = ConfigService.configService.getMaxLengthForColumn(dbTable, dbColumn);
			int length = value.length();

			if (length > maxLength) {
				String attributeName = I18NResolver.getText(attributeKey);

				errors.addError("services.slam.validation.field.too.long.fmt.txt"
								,pageName
								,attributeName
								,maxLength
								,length
								,value);
			}
		}
	}


	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<SlamDomain> getDomains() throws Exception {
		return this.getDomains(null);
	}


	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public SlamDomain getDomain(Integer domainId) throws Exception {
		List<SlamDomain> domains = this.getDomains("d.slam_domain_sk = ?", domainId);

		if (domains.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}

		// The where clause filters on the primary key, so at most one domain is returned.
		return domains.get(0);  //recall that there can be only 0 or 1 items in the list
	}


	private List<SlamDomain> getDomains(String parameterizedWhereClause, Object... whereClauseValues) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		final List<SlamDomain> domains = new ArrayList<SlamDomain>();
		final Map<Integer, SlamDomain> domainMap = new HashMap<Integer, SlamDomain>();

		String optionalWhereClause = "";

		if (parameterizedWhereClause != null && parameterizedWhereClause.trim().length() > 0) {
			optionalWhereClause = " WHERE " + parameterizedWhereClause;
		}

		String sql = "SELECT d.slam_domain_sk "
					+ "    , d.slam_domain_nm "
					+ "    , d.slam_domain_desc "
					+ "    , d.created_user_id "
					+ "    , d.updated_user_id "
					+ "    , d.created_dttm "
					+ "    , d.updated_dttm "
					+ "    , s.subledger_sk "
					+ "    , s.subledger_nm "
					+ "    , s.subledger_desc "
					+ "    , s.created_user_id "
					+ "    , s.updated_user_id "
					+ "    , s.created_dttm "
					+ "    , s.updated_dttm "
					+ "    , s.subledger_version_txt "
					+ " FROM slam_domain d LEFT OUTER JOIN subledger s ON s.slam_domain_sk = d.slam_domain_sk"
					+ optionalWhereClause + " "
					+ "ORDER BY d.slam_domain_nm, s.subledger_nm, s.subledger_version_txt";

		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				// getInt returns 0 for SQL NULL. This column comes from the domain table and is
				// never null.
				Integer domainId = rs.getInt(1);
				// One domain spans several joined rows. The map keeps one object per domain, and
				// the list keeps the ORDER BY order.
				SlamDomain d = domainMap.get(domainId);

				if (d == null) {
					d = new SlamDomain(domainId
								,rs.getString(2)    // slam_domain_nm
								,rs.getString(3)    // slam_domain_desc
								,rs.getString(4)    // created_user_id
								,rs.getString(5)    // updated_user_id
								,rs.getTimestamp(6) // created_dttm
								,rs.getTimestamp(7) // updated_dttm
								);
					domainMap.put(domainId, d);
					domains.add(d);
				}

				int subledgerId = rs.getInt(8);

				// A domain with no subledgers comes back from the LEFT OUTER JOIN with a NULL
				// subledger key, read as 0. In that case only the domain is added.
				if (subledgerId != 0) {
					SubledgerSummary s = new SubledgerSummary(domainId
								,subledgerId
								,rs.getString(9)    // subledger_nm
								,rs.getString(10)   // subledger_desc
								,rs.getString(11)   // subledger_created_user_id
								,rs.getString(12)   // subledger_updated_user_id
								,rs.getTimestamp(13) // subledger_created_dttm
								,rs.getTimestamp(14) // subledger_updated_dttm
								,rs.getString(15)   // subledger_version_txt
								);
					d.add(s);
				}
			}
		}, whereClauseValues);

		return domains;
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public SlamDomain updateDomain(SlamDomain domain) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Set the audit values based on current user info and current timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		domain.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		domain.setUpdatedTimestamp(timestamp);

		validate(domain);  //throws StressValidationException on fail

		//Update the domain in the database.
		String sql = "UPDATE slam_domain SET "
				+ " slam_domain_nm = :name, slam_domain_desc = :description, updated_dttm = :updatedTime, updated_user_id = :updatedByUser "
				+ "WHERE "
				+ " slam_domain_sk = :domainId"
				;

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("name", domain.getName());
		params.addValue("description", domain.getDescription());
		params.addValue("updatedTime", domain.getUpdatedTime());
		params.addValue("updatedByUser", domain.getUpdatedByUser());
		params.addValue("domainId", domain.getId());

		//Execute the update.
		try {
			namedParameterJdbcTemplate.update(sql, params);
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.slam.domain.duplicate.name.fmt.txt"
										,new Object[] {domain.getName()});
		}

		return domain;  //return the updated object
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public void deleteDomain(int domainId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String sql = "DELETE FROM slam_domain WHERE slam_domain_sk = ?";

		int rowsDeleted = jdbcTemplate.update(sql, domainId);

		if (rowsDeleted < 1) {
			throw new StressException("services.slam.domain.delete.failed.fmt.txt", domainId);
		}
	}

	static final String[] stdSubledgerSheetNames = new String[] {
		"BASE_SETUP", "GENERAL_PROPERTIES", "ENRICHMENT_PROPERTIES", "EVENT_SOURCES",
		"EVENT_SUBLEDGER_MAP", "POSTING_GROUPS", "POSTING_TRIGGER_RULES", "COMMENT_RULES"
	};

	/**
	 * The attribute name associated with the row number of a row within a
	 * sheet as described by a {@code Sheet} object.  The value of this is
	 * specified as "Row#".
	 */
	static final String ROWNUM = "Row#";


	/**
	 * {@code ErrorMessageDecorator} decorates a List of I18NMessage objects
	 * and provides utility methods to simplify error message creation.
	 */
	static class ErrorMessageDecorator {
		private CaseInsensitiveSet msgSet = new CaseInsensitiveSet();
		private List<I18NMessage> errors;
		private List<I18NMessage> warnings;

		public ErrorMessageDecorator(List<I18NMessage> errors) {
			this.errors = errors;
			this.warnings = new ArrayList<I18NMessage>();
		}
		
		/*
		 * If the message represented by the specified I18NMessage is not a
		 * duplicate, then it is added to the list of collected errors.
		 * Otherwise nothing is done; the dupe is discarded as it was simply not
		 * added to the list.
		 */
		private void addErrorIfUnique(I18NMessage i18nMessage) {
			String msg = i18nMessage.getMessage();

			// Duplicates are detected on the resolved message text, not the key. The same key with
			// different parameters is kept, while identical text reported from many rows appears
			// once.
			if (msgSet.add(msg)) {   //ensure that we don't include duplicates in the resulting list
				errors.add(i18nMessage);
			}
		}

		/*
		 * Adds an error message built from the specified resource key and parameters.
		 */
		void addError(String messageConstantKey, Object...parameters) {
			I18NMessage i18nMessage = null;

			if (parameters.length == 0) {
				i18nMessage = new I18NMessage(messageConstantKey);
			} else {
				i18nMessage = new I18NMessage(messageConstantKey, parameters);
			}

			this.addErrorIfUnique(i18nMessage);
		}

		void addWarning(String messageConstantKey, Object...parameters) {
			if (parameters.length == 0) {
				this.warnings.add(new I18NMessage(messageConstantKey));
			} else {
				this.warnings.add(new I18NMessage(messageConstantKey, parameters));
			}
		}

		public void addErrorIfColumnNotBlank(String pageName, String columnName, String value) {
			if (!Utils.isNullOrEmpty(value)) {
				this.addError("services.slam.validation.field.must.be.blank.fmt.txt"
								,pageName, columnName, value);

			}
		}

		public void addErrorIfColumnBlank(String pageName, String columnName, String value) {
			if (Utils.isNullOrEmpty(value)) {
				this.addError("services.slam.validation.required.field.missing.fmt.txt"
								,pageName, columnName);
			}
		}

		private void logHierarchyNameAndVersion(String hierarchyLabelResourceKey, Hierarchy hierarchy, Locale locale) {
			String hierarchyLabel = I18NResolver.getText(hierarchyLabelResourceKey, locale);

			if (hierarchy == null) {
				this.addWarning("services.slam.validation.hierarchy.missing.fmt.txt"
							,hierarchyLabel);
			} else {
				StringBuilder nameAndVersion = new StringBuilder();
				nameAndVersion.append(hierarchy.getName());
				String version = hierarchy.getVersion();

				if (!Utils.isNullOrEmpty(version)) {
					nameAndVersion.append(" (").append(version).append(")");
				}

				this.addWarning("services.slam.validation.hierarchy.name.fmt.txt"
							,hierarchyLabel, nameAndVersion.toString() );
			}
		}

		/**
		 * Only errors count here. Warnings never make a run fail.
		 */
		boolean isEmpty() {
			return errors.isEmpty();
		}


		List<I18NMessage> getErrors() {

			// Warnings are only appended when at least one error exists, so a successful import
			// never surfaces them. Repeated calls append them again.
			if (errors.size() > 0) {
				//Include the warnings only if there is at least 1 error.
				this.errors.addAll(this.warnings);
			}

			return this.errors;
		}
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Subledger importSubledger(int domainId, String filename, InputStream in) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
		BufferedInputStream is = new BufferedInputStream(in);
		// The workbook is opened outside the try block, so an unreadable file fails before the
		// finally clause has anything to close.
		XSSFWorkbook excelWorkbook = new XSSFWorkbook(is);
		
		try {
			Subledger subledger = new Subledger();  //the model object to be populated from the Excel spreadsheet

			/*
			 * Create a map which ensures all of the required sheets exist.  Leaves
			 * an indication of which sheets were found which might otherwise
			 * not have been checked.  (For example, a user might erroneously
			 * put data on a "SOME_RANDOM_TAB" instead of a "EVENT_SOURCES" sheet,
			 * in which case we can tell them that they're missing the
			 * "EVENT_SOURCES" data even though they themselves included all the
			 * data for the sheet but in the wrong location.)
			 */
			Map<String, Sheet> sheetMap = new LinkedHashMap<String, Sheet>();

			//Start with a LinkedHashMap so that the missing sheet names can be
			//reported in the original order if necessary.
			for (String stdSheetName : stdSubledgerSheetNames) {
				sheetMap.put(stdSheetName, null);  //init as null => indicates not found yet
			}

			//Loop through all the sheets in the Excel workbook and see if we
			//recognize any of them.	We won't know for sure if the user included
			//all of the required sheets until we've scanned all the sheets in
			//the spreadsheet, but we can certainly capture the sheets that we do
			//recognize here.
			int sheetCount = excelWorkbook.getNumberOfSheets();

			for (int sheetNdx = 0; sheetNdx < sheetCount; sheetNdx++) {
				Sheet sheet = excelWorkbook.getSheetAt(sheetNdx);
				String candidateName = sheet.getSheetName();
				candidateName = normalize(candidateName);

				// Unrecognized sheet names are errors in a subledger import, so stray sheets make
				// the import fail.
				if (sheetMap.containsKey(candidateName)) {
					sheetMap.put(candidateName, sheet);  //stores the Sheet for later use
				} else {
					errors.addError("services.slam.subledger.import.unexpected.sheet.name.fmt.txt"
									,candidateName);
				}
			}

			//Verify that all expected sheets were found.  We now know which
			//ones were found and populated the applicable Map entries, so just
			//loop through the Map and see if any values are still null.  If so,
			//then we know that the sheet was not present in the Excel workbook.
			for (Entry<String, Sheet> entry : sheetMap.entrySet()) {
				if (entry.getValue() == null) {
					errors.addError("services.slam.subledger.import.required.sheet.missing.fmt.txt"
									,entry.getKey());
				}
			}

			/*
			 * Declare loop reused variables.
			 */
			String coaDimensionName = null;
			String coaHierarchyName = null;
			String coaHierarchyVersion = null;
			String eventDimensionName = null;
			String eventHierarchyName = null;
			String eventHierarchyVersion = null;
			String entityDimensionName = null;
			String entityHierarchyName = null;
			String entityHierarchyVersion = null;

			String subledgerName = null;
			String subledgerDescription = null;
			String subledgerVersion = null;

			Sheet sheet;
			Collection<GeneralProperty> generalProperties;
			Collection<EnrichmentProperty> enrichmentProperties;
			Collection<EventSource> sourceEvents;
			Collection<EventMapping> eventMappings;
			Collection<PostingTriggerRule> postingTriggerRules;
			Collection<CommentRule> commentRules;


			/*
			 * Populate the Subledger properties from the BASE_SETUP sheet.
			 */
			sheet = sheetMap.get(SHEET_BASE_SETUP);

			if (sheet != null) {

				String sheetName = sheet.getSheetName();

				List<Map<String,String>> rowData = getSheetRowData(sheet, errors
							,new String[][] {
								{"Property Name", "property"}
								, {"Property Value", "value"}
							});

				/*
				 * Copy all of the BASE_SETUP values captured above into a simple
				 * Map of normalized property names to String values.  This should
				 * be a one-time pass.  If a value is blank, then it can just be
				 * ignored.  If a property is missing, or if there's a property
				 * that isn't recognized, we'll generate an error based on it anyway.
				 */
				Map<String,String> baseProperties = new HashMap<String,String>();

				for (Map<String,String> entry : rowData) {

					String propName = entry.get("property");
					String value = entry.get("value");

					if (propName == null || value == null) {
						continue;  //ignore NULL keys or values
					}

					String propNameStr = normalize(propName);
					String valueStr = value.toString().trim();

					if (propNameStr.length() == 0 || valueStr.length() == 0) {
						continue;  //ignore empty string keys or values
					}

					baseProperties.put(propNameStr, valueStr);
				}

				//Populate all of the strongly-typed Subledger BASE_SETUP properties.
				subledgerName = getRequiredBaseProperty(SUBLEDGER_NAME_ATTRIB, baseProperties, sheetName, errors);
				subledger.setName(subledgerName);

				subledgerDescription = getBaseProperty(SUBLEDGER_DESC_ATTRIB, baseProperties);
				subledger.setDescription(subledgerDescription);

				subledgerVersion = getRequiredBaseProperty(SUBLEDGER_VERSION_ATTRIB, baseProperties, sheetName, errors);
				subledger.setVersion(subledgerVersion);

				coaDimensionName = getRequiredBaseProperty(COA_DIMENSION_ATTRIB, baseProperties, sheetName, errors);
				coaHierarchyName = getRequiredBaseProperty(COA_HIERARCHY_ATTRIB, baseProperties, sheetName, errors);
				coaHierarchyVersion = getBaseProperty(COA_HIERARCHY_VERSION_ATTRIB, baseProperties);
				Hierarchy coaHierarchy = getAndValidateHierarchy(sheetName
							,coaDimensionName, coaHierarchyName, coaHierarchyVersion, errors);

				// A null hierarchy here means either both names were blank or the lookup failed.
				// The lookup failure has already logged its own error as well.
				if (coaHierarchy == null) {
					errors.addError("services.slam.subledger.import.hierarchy.none.accounting.fmt.txt"
									,sheetName);
				} else {
					subledger.setAccountingHierarchy(coaHierarchy);
				}

				eventDimensionName = getRequiredBaseProperty(EVENT_DIMENSION_ATTRIB, baseProperties, sheetName, errors);
				eventHierarchyName = getRequiredBaseProperty(EVENT_HIERARCHY_ATTRIB, baseProperties, sheetName, errors);
				eventHierarchyVersion = getBaseProperty(EVENT_HIERARCHY_VERSION_ATTRIB, baseProperties);
				Hierarchy eventHierarchy = getAndValidateHierarchy(sheetName
							,eventDimensionName, eventHierarchyName, eventHierarchyVersion, errors);

				if (eventHierarchy == null) {
					errors.addError("services.slam.subledger.import.hierarchy.none.event.fmt.txt"
									,sheetName);
				} else {
					subledger.setEventHierarchy(eventHierarchy);
				}


				entityDimensionName = getRequiredBaseProperty(ENTITY_DIMENSION_ATTRIB, baseProperties, sheetName, errors);
				entityHierarchyName = getRequiredBaseProperty(ENTITY_HIERARCHY_ATTRIB, baseProperties, sheetName, errors);
				entityHierarchyVersion = getBaseProperty(ENTITY_HIERARCHY_VERSION_ATTRIB, baseProperties);
				Hierarchy entityHierarchy = getAndValidateHierarchy(sheetName
							,entityDimensionName, entityHierarchyName, entityHierarchyVersion, errors);

				if (entityHierarchy == null) {
					errors.addError("services.slam.subledger.import.hierarchy.none.entity.fmt.txt"
									,sheetName);
				} else {
					subledger.setEntityHierarchy(entityHierarchy);
				}

				/*
				 * Check for any remaining base properties.	If any are left, then
				 * the user may have made a typo of a valid property name.
				 */
				for (Entry<String,String> baseProp : baseProperties.entrySet()) {
					// These are warnings, not errors. They only reach the user when at least one
					// error is also reported.
					errors.addWarning("services.slam.subledger.import.unrecognized.property.fmt.txt"
								,sheetName,baseProp.getKey(),baseProp.getValue());
				}
			}



			/*
			 * Populate the set of GeneralProperties in this Subledger.
			 */
			sheet = sheetMap.get(SHEET_GENERAL_PROPERTIES);
			generalProperties = getSheetRowsAsObjects(sheet, GeneralProperty.class, errors
					,new String[][] {
						{"Property Name", "propertyName"}
						, {"Property Value", "propertyValue"}
					});
			subledger.setGeneralProperties(generalProperties);



			/*
			 * Populate the set of EnrichmentProperties in this Subledger.
			 */
			sheet = sheetMap.get(SHEET_ENRICHMENT_PROPERTIES);
			enrichmentProperties = getSheetRowsAsObjects(sheet, EnrichmentProperty.class, errors, (String[][])null);
			subledger.setEnrichmentVariables(enrichmentProperties);


			/*
			 * Populate the set of EventSources in this Subledger.
			 */
			sheet = sheetMap.get(SHEET_EVENT_SOURCES);
			sourceEvents = getSheetRowsAsObjects(sheet, EventSource.class, errors, (String[][])null);
			subledger.setEventSources(sourceEvents);


			/*
			 * Populate the set of EventMapping objects in this Subledger.
			 * Essentially we need to ignore all of the blank rows.
			 */
			RowReader reader = new RowReader(errors);
			sheet = sheetMap.get(SHEET_EVENT_SUBLEDGER_MAP);
			reader.setCurrentSheet(sheet);
			eventMappings = new ArrayList<EventMapping>();

			String[][] columns = new String[][] {
				{"Event Column Name", "eventColumnName"}
				, {"Subledger Column Name", "subledgerColumnName"}
				, {"Mapping Level", "mappingLevel"}
				, {"Level Value", "levelValue"}
				, {"Input Type", "inputType"}
				, {"Input Text", "inputText"}
				, {"Input Number", "inputNumber"}
				, {"Post Amount Flag", "postAmountFlag"}
			};
			reader.setColumns(columns);

			List<Map<String,String>> eventMappingData = getSheetRowData(sheet, errors, columns);

			for (Map<String,String> row : eventMappingData) {
				reader.setCurrentRow(row);

				String eventColumnName = reader.getRequiredString("eventColumnName");
				String subledgerColumnName = reader.getRequiredString("subledgerColumnName");
				MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
				String levelValue = reader.getOptionalString("levelValue");
				EventInputType inputType = reader.getRequiredInputType("inputType");
				String inputText = reader.getOptionalString("inputText");
				String inputNumber = reader.getOptionalString("inputNumber");
				String postAmountFlag = reader.getOptionalString("postAmountFlag");

				eventMappings.add(new EventMapping(eventColumnName, subledgerColumnName, mappingLevel, levelValue
													, inputType, inputText, inputNumber, postAmountFlag));
			}

			
			subledger.setEventMappings(eventMappings);


			/*
			 * Populate the set of PostingGroups in this Subledger from the
			 * POSTING_GROUPS sheet.   Each group will include 2 or more postings.
			 */
			sheet = sheetMap.get(SHEET_POSTING_GROUPS);
			reader.setCurrentSheet(sheet);

			Map<String, PostingGroup> postingGroupMap = new LinkedHashMap<String, PostingGroup>();

			columns = new String[][] {
				{"Posting Group ID", "postingGroupId"}
				, {"Posting Group Description", "postingGroupDescription"}
				, {"GL Account", "generalLedgerAccount"}
				, {"Type", "type"}
				, {"Mapped Column Name", "mappedColumnName"}
			};
			reader.setColumns(columns);

			List<Map<String,String>> postingData = getSheetRowData(sheet, errors, columns);

			for (Map<String,String> row : postingData) {
				reader.setCurrentRow(row);
				String postingGroupId = reader.getRequiredString("postingGroupId");

				// Rows are grouped by the exact posting group ID text, in first-seen order. The
				// description is taken only from the first row of each group, and later rows'
				// descriptions are ignored.
				PostingGroup pg = postingGroupMap.get(postingGroupId);
				if (pg == null) {
					String postingGroupDescription = reader.getOptionalString("postingGroupDescription");
					pg = new PostingGroup(postingGroupId, postingGroupDescription);
					postingGroupMap.put(postingGroupId, pg);
				}

				String glAccount = reader.getRequiredString("generalLedgerAccount");
				String typeStr = reader.getRequiredString("type");
				// Codes are normalized before lookup, so "credit" and " Credit " resolve the same
				// way. A null type is still added to the group so that validation counts it.
				PostingType type = PostingType.valueOfCode(normalize(typeStr));

				if (type == null) {
					errors.addError("services.slam.subledger.import.invalid.posting.type.fmt.txt"
									,sheet.getSheetName()
									,typeStr);
				}

				String mappedColumnName = reader.getRequiredString("mappedColumnName");
				pg.add(new Posting(glAccount, type, mappedColumnName));
			}
			subledger.setPostingGroups(postingGroupMap.values());


			/*
			 * Populate the PostingGroupRules in this Subledger from the
			 * POSTING_TRIGGER_RULES sheet.
			 */

			//Instantiate the level value validator while the event hierarchy is set on the subledger object.
			LevelValueValidator levelValueValidator = new LevelValueValidator(subledger.getEventHierarchy(), errors);

			sheet = sheetMap.get(SHEET_POSTING_TRIGGER_RULES);
			// The sheet name is kept for error messages. A null sheet gives a null name but no
			// rows to read.
			reader.setCurrentSheet(sheet);
			postingTriggerRules = new ArrayList<PostingTriggerRule>();

			columns = new String[][] {
				{"Rule Name", "ruleName"}
				, {"Rule Description", "ruleDescription"}
				, {"Entity", "entity"}
				, {"Posting Group ID", "postingGroupId"}
				, {"Mapping Level", "mappingLevel"}
				, {"Level Value", "levelValue"}
				, {"Rule Level", "ruleLevel"}
				, {"Rule Expression", "ruleExpression"}
			};
			reader.setColumns(columns);

			List<Map<String,String>> postingTriggerRuleData = getSheetRowData(sheet, errors, columns);
			// Rule order is assigned 1, 2, 3 and so on in non-blank row order. Blank rows skipped
			// by getSheetRowData do not consume a number.
			int ruleOrder = 0;

			for (Map<String,String> row : postingTriggerRuleData) {
				reader.setCurrentRow(row);
				ruleOrder++;
				String ruleName = reader.getRequiredString("ruleName");
				String ruleDescription = reader.getOptionalString("ruleDescription");
				String entityLikey = reader.getRequiredString("entity");
				String postingGroupId = reader.getRequiredString("postingGroupId");
				MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
				String levelValue = reader.getRequiredString("levelValue");
				// Posting trigger rules use getRequiredString for the level value, whereas comment
				// rules further down use getOptionalString. A Common comment rule may leave the
				// level blank.
				levelValueValidator.validate(PostingTriggerRule.class, mappingLevel, levelValue, sheet.getSheetName());
				int ruleLevel = reader.getRequiredPositiveInteger("ruleLevel");
				String ruleExpression = reader.getRequiredString("ruleExpression");

				postingTriggerRules.add(new PostingTriggerRule(ruleName, ruleDescription, entityLikey
						, postingGroupId, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression));
			}
			subledger.setPostingTriggerRules(postingTriggerRules);


			/*
			 * Populate the CommentRules in this Subledger from the COMMENT_RULES sheet.
			 */
			sheet = sheetMap.get(SHEET_COMMENT_RULES);
			reader.setCurrentSheet(sheet);
			commentRules = new ArrayList<CommentRule>();

			columns = new String[][] {
				{"Rule Name", "ruleName"}
				, { "Rule Description", "ruleDescription"}
				, {"Entity", "entity"}
				, {"Comment", "comment"}
				, {"Tag", "tag"}
				, {"Mapping Level", "mappingLevel"}
				, {"Level Value", "levelValue"}
				, {"Rule Level", "ruleLevel"}
				, {"Rule Expression", "ruleExpression"}
			};

			reader.setColumns(columns);

			List<Map<String,String>> commentRuleData = getSheetRowData(sheet, errors, columns);
			ruleOrder = 0;

			for (Map<String,String> row : commentRuleData) {
				reader.setCurrentRow(row);

				ruleOrder++;
				String ruleName = reader.getRequiredString("ruleName");
				String ruleDescription = reader.getOptionalString("ruleDescription");
				String entityLikey = reader.getRequiredString("entity");
				String comment = reader.getOptionalString("comment");
				String tag = reader.getOptionalString("tag");
				// getOptionalString never returns null, since absent or null cells become "". That
				// makes isEmpty() safe here. A row must supply a comment, a tag, or both.
				if (comment.isEmpty() && tag.isEmpty()) {
					errors.addError("services.slam.subledger.import.no.comment.or.tag.fmt.txt"
								, sheet.getSheetName());
				}
				MappingLevel mappingLevel = reader.getRequiredMappingLevel("mappingLevel");
				String levelValue = reader.getOptionalString("levelValue");
				levelValueValidator.validate(CommentRule.class, mappingLevel, levelValue, sheet.getSheetName());
				int ruleLevel = reader.getRequiredPositiveInteger("ruleLevel");
				String ruleExpression = reader.getRequiredString("ruleExpression");

				commentRules.add(new CommentRule(ruleName, ruleDescription, entityLikey
					, comment, tag, mappingLevel, levelValue, ruleOrder, ruleLevel, ruleExpression));
			}
			subledger.setCommentRules(commentRules);


			//If no errors have been detected so far, then run the normal object
			//creation validation routine.
			if (errors.isEmpty()) {
				//Any further problems found here are added to the collected errors.
				this.validate(subledger, errors);
			}

			if (!errors.isEmpty()) {
				//This informational message provides some context indicating that
				//if the spreadsheet is formatted properly, there should only be
				//one type of error message (the "value is empty" error) listed
				//in the user's errors.
				errors.addWarning("services.slam.subledger.import.column.header.rules.txt");

				throw new StressValidationException("services.slam.subledger.import.invalid.fmt.txt"
													,new String[] {filename}
													,errors.getErrors());
			}

			//If errors were captured above, we already threw an exception
			//and won't get here.  However, if the user's spreadsheet was correct,
			//we've successfully fully loaded and validated the model now.
			subledger = this.createSubledger(domainId, subledger, false);

			return subledger;
		}
		finally {
			// The workbook is closed on both the success path and the exception path. The caller's
			// stream is not closed here.
			excelWorkbook.close();
		}
	}

	static class LevelValueValidator {
		private CaseInsensitiveSet eventLiKeys;
		private CaseInsensitiveSet eventClassCodes;
		private ErrorMessageDecorator errors;
		private boolean eventValidationEnabled;

		public LevelValueValidator(Hierarchy eventHierarchy, ErrorMessageDecorator errors) throws Exception {
			this.errors = errors;
			this.eventLiKeys = new CaseInsensitiveSet();
			this.eventClassCodes = new CaseInsensitiveSet();

			// Without an event hierarchy, eventValidationEnabled stays false. EventClass and
			// EventType level values are then accepted unchecked, and only the warning is
			// recorded.
			if (eventHierarchy == null) {
				errors.addWarning("services.slam.subledger.import.warn.no.event.hierarchy.txt");
			} else {
				int eventHierarchyId = eventHierarchy.getId();

				//Capture the LiKeys in the Event hierarchy.
				List<String> liKeys = HierarchyService.hierarchyService.listHierarchyLineItemKeys(eventHierarchyId);
				for (String liKey : liKeys) {
					// LiKeys and event class values are stored normalized, and validate()
					// normalizes the incoming level value the same way before lookup.
					this.eventLiKeys.add(normalize(liKey));
				}

				//Capture the EventClass member property values for the defined EventTypes.
				List<MemberPropertyValue> propertyValues = slamService.getMemberPropertyValues(eventHierarchyId);

				for (MemberPropertyValue propValue : propertyValues) {
					if (propValue.getName().equalsIgnoreCase(EVENT_CLASS_PROP_NAME)) {
						String value = propValue.getValue();

						if (value != null && value.length() > 0) {
							//Note that the normalization of the "raw" level value happens in the
							//validate() method when the actual event class value is passed in.
							this.eventClassCodes.add(normalize(propValue.getValue()));
						}
					}
				}

				//Remember that we were able to validate the values.
				this.eventValidationEnabled = true;
			}
		}

		private void validate(Class<?> clazz, MappingLevel mappingLevel, String levelValue, String sheetName) {
			if (mappingLevel == null) {
				this.errors.addError("services.slam.subledger.import.required.column.value.missing.fmt.txt"
									,sheetName
									,I18NResolver.getText("services.slam.validation.mapping.level.txt", getLocale()));
				return;
			}

			switch (mappingLevel) {

				case Common :
					// Common is rejected for PostingTriggerRule. For any other class it is allowed
					// only when no level value is given.
					if (clazz.isAssignableFrom(PostingTriggerRule.class)) {
						errors.addError("services.slam.subledger.import.no.common.posting.rule.fmt.txt", sheetName);
					} else {
						if (levelValue != null && levelValue.length() > 0) {
							errors.addError("services.slam.subledger.import.no.level.for.common.comment.rule.fmt.txt"
											,sheetName
											,levelValue);
						}
					}
					break;

				case EventClass :
					String normalizedEventClass = normalize(levelValue);

					// normalize(null) returns null, so a missing level value for EventClass or
					// EventType fails the contains check when validation is enabled.
					if (this.eventValidationEnabled && !this.eventClassCodes.contains(normalizedEventClass)) {
						errors.addError("services.slam.subledger.import.invalid.level.for.event.class.rule.fmt.txt"
										,sheetName
										,levelValue);
					}
					break;

				case EventType :
					String normalizedEventType = normalize(levelValue);

					if (this.eventValidationEnabled && !this.eventLiKeys.contains(normalizedEventType)) {
						errors.addError("services.slam.subledger.import.invalid.level.for.event.type.rule.fmt.txt"
										,sheetName
										,levelValue);
					}
					break;
			}
		}
	}


	private Hierarchy getAndValidateHierarchy(String sheetName
			,String dimensionName, String hierarchyName, String hierarchyVersion
			,ErrorMessageDecorator errors) {

		//If both hierarchy name attributes are empty, return null, which will
		//indicate that there is no hierarchy.
		if (Utils.isNullOrEmpty(hierarchyName, dimensionName)) {
			return null; //may be ok - caller may have the reference to the MappingLevel to detect Common level rules
		}

		Hierarchy hierarchy =
				HierarchyService.hierarchyService.getHierarchy(dimensionName, hierarchyName, hierarchyVersion);

		if (hierarchy == null) {

			//Append the version value for error reporting, if supplied.
			if (hierarchyVersion != null && hierarchyVersion.length() > 0) {
				// The version is appended only for the error message. The lookup above has already
				// used the separate version argument.
				hierarchyName = hierarchyName + " (" + hierarchyVersion + ")";
			}

			errors.addError("services.slam.subledger.import.hierarchy.not.found.fmt.txt"
							,sheetName, dimensionName, hierarchyName);
		}

		return hierarchy;
	}


	private Hierarchy getEntityHierarchy(RowReader reader, String entityLikey, ErrorMessageDecorator errors) {
		String entityDimensionName = reader.getRequiredString("entityDimension");
		String entityHierarchyName = reader.getRequiredString("entityHierarchy");
		String entityHierarchyVersion = reader.getOptionalString("entityHierarchyVersion");
		Hierarchy entityHierarchy =
						getAndValidateHierarchy(reader.getSheetName(), entityDimensionName, entityHierarchyName, entityHierarchyVersion, errors);

		if (entityHierarchy != null) {
			//Verify the entity LiKey, if given, is actually in the hierarchy.
			try {
				// The call is made only for its exception. An EmptyResultDataAccessException means
				// the LiKey is not in that hierarchy.
				HierarchyService.hierarchyService.getHierarchyLineItemForHierarchy(entityHierarchy.getId(), entityLikey);
			} catch (EmptyResultDataAccessException rdae) {
				errors.addError("services.slam.subledger.import.invalid.likey.fmt.txt"
								,reader.getSheetName()
								,entityHierarchyName
								,entityLikey);
			}
		}
		return entityHierarchy;
	}

	private String getBaseProperty(String propertyName, Map<String,String> props) {
		// remove() consumes the entry. After all named properties are read, whatever is left in
		// the map is treated as unrecognized. Every getBaseProperty call must therefore come
		// before the warning loop below.
		return props.remove(propertyName);
	}

	private String getRequiredBaseProperty(String propertyName, Map<String,String> props
																, String sheetName, ErrorMessageDecorator errors) {
		String value = getBaseProperty(propertyName, props);

		if (value == null) {
			errors.addError("services.slam.subledger.import.required.property.missing.fmt.txt"
						,sheetName, propertyName);
			// An empty string is returned after recording the error, so later lookups keep running
			// and more problems from the same sheet can be reported at once.
			value = ""; //allow processing to continue milking more problems out of the spreadsheet
		}

		return value;
	}

	static class RowReader {
		private ErrorMessageDecorator errors;
		private Map<String,String> row;
		private Map<String,String> attributeToColumnNames;
		private String sheetName;

		public RowReader(ErrorMessageDecorator errors) {
			this.errors = errors;
			this.attributeToColumnNames = new HashMap<String, String>();
		}

		/**
		 * Assumes String[][] where:
		 *   String[0] is the column name
		 *   String[1] is the attribute name to use when populating map, rather than the column name
		 * @param columnNames
		 */
		public void setColumns(String[][] columnNames) {
			this.attributeToColumnNames.clear();

			for (String[] attributeToColumnName : columnNames) {
				String columnName = attributeToColumnName[0];
				String attributeName = attributeToColumnName[1];
				this.attributeToColumnNames.put(attributeName, columnName);
			}
		}

		public void setCurrentSheet(Sheet sheet) {
			//A missing sheet has already been reported as an error.
			this.sheetName = (sheet == null) ? null : sheet.getSheetName();
		}

		public void setCurrentRow(Map<String, String> row) {
			this.row = row;
		}

		public String getSheetName() {
			return this.sheetName;
		}

		public String getOptionalString(String attributeName) {
			//NOTE: This method is called internally to implement the getRequiredString() method
			//      for required column value validation.

			String value = this.row.get(attributeName);
			// Absent keys and nulls become "", and values are trimmed. Callers can therefore rely
			// on a non-null result.
			value = (value == null) ? "" : value.trim();

			log.trace("sheetName=" + this.sheetName
				+ ", attributeName=" + attributeName
				+ ", value=" + value);

			return value;
		}

		public String getRequiredString(String attributeName) {
			String value = this.getOptionalString(attributeName);

			if (Utils.isNullOrEmpty(value)) {
				// The user-facing column header is reported, not the internal attribute name, so
				// the message matches the spreadsheet.
				errors.addError("services.slam.subledger.import.required.column.value.missing.fmt.txt"
								, this.sheetName, this.getExcelColumnName(attributeName));  //column name in error message
			}

			return value;
		}

		public int getRequiredInteger(String attributeName) {
			// This sentinel is returned when the cell is blank or not a number. Because it is
			// positive, getRequiredPositiveInteger does not add a second error on top of the
			// missing or non-integer one. Example: a blank cell yields 99999 plus one "missing"
			// error.
			int value = 99999;
			String valueStr = this.getRequiredString(attributeName);

			if (valueStr != null && valueStr.length() > 0) {
				try {
					value = Integer.parseInt(valueStr);
				} catch (NumberFormatException nfe) {
					errors.addError("services.slam.subledger.import.integer.expected.fmt.txt"
										,this.sheetName
										,this.getExcelColumnName(attributeName)  //column name in error message
										,valueStr);
				}
			}
			return value;
		}

		public int getRequiredPositiveInteger(String attributeName) {
			int value = this.getRequiredInteger(attributeName);

			// Zero and negative numbers are rejected here. Example: "0" parses to 0 and gets the
			// positive-integer error.
			if (value < 1) {
				errors.addError("services.slam.subledger.import.positive.integer.expected.fmt.txt"
								,this.sheetName
								,this.getExcelColumnName(attributeName)  //column name in error message
								,value);
			}

			return value;
		}

		public boolean getRequiredBoolean(String attributeName) {
			boolean value = false;
			String valueStr = this.getRequiredString(attributeName);

			if (valueStr != null && valueStr.length() > 0) {

				if (valueStr.equalsIgnoreCase("Y")
						|| valueStr.equalsIgnoreCase("YES")
						|| valueStr.equals("1") ) {

					value = true;
				} else {
					// Apart from Y, YES and 1, only "true" in any case gives true. "N", "no", "0"
					// and any unrecognised text all give false without an error.
					value = Boolean.parseBoolean(valueStr);
				}
			}

			return value;
		}

		public Date getRequiredDate(String attributeName) {
			Date value = null;
			String valueStr = this.getRequiredString(attributeName);

			try {
				value = DateHelper.toDate(valueStr);
			} catch (ParseException pe) {
				errors.addError("services.slam.subledger.import.date.expected.fmt.txt"
									,this.sheetName
									,this.getExcelColumnName(attributeName)
									,valueStr);
			}

			return value;
		}

		public MappingLevel getRequiredMappingLevel(String attributeName) {
			MappingLevel mappingLevel = null;
			String mappingLevelStr = this.getRequiredString(attributeName);

			if (mappingLevelStr != null && mappingLevelStr.length() > 0) {
				mappingLevel = MappingLevel.valueOfCode(normalize(mappingLevelStr));

				if (mappingLevel == null) {
					errors.addError("services.slam.subledger.import.invalid.mapping.level.fmt.txt"
									,this.sheetName
									,mappingLevelStr);
				}
			}

			return mappingLevel;
		}

		public EventInputType getRequiredInputType(String attributeName) {
			EventInputType inputType = null;
			String inputTypeStr = this.getRequiredString(attributeName);

			if (inputTypeStr != null && inputTypeStr.length() > 0) {
				inputType = EventInputType.valueOfCode(normalize(inputTypeStr));

				if (inputType == null) {
					errors.addError("services.slam.subledger.import.invalid.input.type.fmt.txt"
										,this.sheetName
										,attributeName  //attribute name in error message
										,inputTypeStr);
				}
			}

			return inputType;
		}

		private String getExcelColumnName(String attributeName) {
			// This falls back to the attribute name when setColumns did not map it.
			String columnName = this.attributeToColumnNames.get(attributeName);  //convert the attribute to the column name, if possible
			if (columnName == null) {
				columnName = attributeName;  //fall back to the attribute name so the issue is easier to find
			}
			return columnName;
		}
	}

	/**
	 * Trims the String created from the original token, uppercases all letters,
	 * and replaces spaces and hyphens with underscores.
	 *
	 * @param s The value to normalize.
	 * @return The normalized version of s.  This method returns null if s is null.
	 */
	private static String normalize(String s) {
		// Example: " event type-code " becomes "EVENT_TYPE_CODE". Sheet names, property names,
		// codes and LiKeys are compared in this form, so "Event Sources", "event-sources" and
		// "EVENT_SOURCES" all match. A null input returns null rather than throwing.
		String result = null;
		if (s != null) {
			//Lop off leading and trailing spaces
			s = s.trim();

			//Uppercase the whole thing to enforce case insensitivity.
			s = s.toUpperCase();

			//Replace hyphens and whitespace with underscores.
			result = s.replaceAll("[-\\s]", "_");
		}

		return result;
	}


	/**
	 * This method parses the data on the specified Sheet and treats each row
	 * as a logical object, which will be populated using the Jackson ObjectMapper's
	 * convertValue method.	 The map created from the column/value pairs in the
	 * row will be matched to object property names and converted as necessary
	 * prior to assignment.	 A Collection of all such custom objects is returned.
	 *
	 * @param <T> The custom object type, which adheres to the Bean pattern and
	 * optionally supports the <code>@JsonIgnoreProperties(ignoreUnknown=true)</code>
	 * annotation. If not annotated (i.e. the annotation is omitted), then the
	 * ObjectMapper's convertValue method will throw an exception if the Excel
	 * sheet contains any "extra" properties that bean doesn't understand.
	 * @param sheet The Sheet for which the data will be parsed.  Attributes in
	 * the child object that are not strings must be formatted appropriately in
	 * the string value in the Excel Sheet.
	 * @param clazz The actual Class representing T, which is required to get
	 * around the type erasure present in java generics.
	 * @param errors An ErrorMessageDecorator object capable of capturing error
	 * messages.  The primary purpose of this parameter is to capture as many
	 * error messages encountered within the sheet as possible.
	 * @param attributeToColumnNames Optional column name to attribute name
	 * pairs; if null, the column names with whitespace replaced by underscores
	 * are used as attribute names.
	 * @return A collection of the custom objects created from values in each
	 * of the rows in the sheet, or an empty list if the sheet has no non-blank
	 * data rows.
	 */
	private <T> Collection<T> getSheetRowsAsObjects(Sheet sheet, Class<T> clazz
				,ErrorMessageDecorator errors
				, String[][] attributeToColumnNames) {

		ObjectMapper mapper = getObjectMapper();
		Collection<T> sheetObjects = new ArrayList<T>();
		List<Map<String,String>> sheetData = getSheetRowData(sheet, errors, attributeToColumnNames);

		for (Map<String,String> rowData : sheetData) {

			//Detach the row number from the data since it was only added for error reporting.
			String rowNum = rowData.remove(ROWNUM);

			log.debug("------------" + rowNum + "---------------");

			//Now create the object from the row's map data.  If we encounter an
			//unexpected error, we'll return the messages up the call chain
			//so that the user knows which row has the problem.
			try {
				// Beans without ignoreUnknown fail here on any unexpected column. Each failing row
				// is reported separately and the remaining rows are still processed.
				T rowObject = mapper.convertValue(rowData, clazz);

				log.debug(rowObject.toString());

				//Add the resulting object to the output collection, if the row
				//object was created successfully.
				sheetObjects.add(rowObject);

			} catch (Exception e) {
				String sheetName = sheet.getSheetName();

				log.error("Failed while parsing sheet='" + sheetName + "', row=" + rowNum, e);

				//Capture the exception that occurred and the row in which it happened.
				errors.addError("services.slam.subledger.import.unable.to.parse.row.fmt.txt"
								,sheet.getSheetName()
								,rowNum
								,clazz.getName());
			}
		}

		return sheetObjects;
	}


	private List<Map<String,String>> getSheetRowData(Sheet sheet
													, ErrorMessageDecorator errors
													, String[][] attributeToColumnNames) {

		List<Map<String,String>> sheetData = new ArrayList<Map<String,String>>();

		// A missing sheet yields an empty list. Its absence has already been reported by the
		// caller's sheet-name check.
		if (sheet == null) { //defensively handle the case where the sheet wasn't found in the spreadsheet
			return sheetData; //empty list because this sheet doesn't exist in the Excel workbook
		}

		/*
		 * Result is an ordered map.  Since we've found rows other than the header,
		 * the header columns will always be the keys in the map.
		 */
		Map<Integer, String> columnHeaderKeyMap = null;

		//Try to create as many row objects as possible so that we can report as
		//many errors as possible.
		for (Row row : sheet) {

			// POI row indexes are 0-based. Example: index 4 is reported as "5", matching the row
			// number Excel shows.
			String rowNum = Integer.toString(row.getRowNum() + 1);   //Make the row number 1-based

			log.trace("Row# " + rowNum);

			//Skip any blank rows anywhere in the spreadsheet.
			if (isSpreadsheetRowBlank(row)) {
				continue;
			}

			//Get the column headers from the first row.
			if (columnHeaderKeyMap == null) {
				columnHeaderKeyMap =
						extractColumnHeaderKeyMap(row, errors, attributeToColumnNames);

				continue;
			}

			Map<String,String> rowData = new LinkedHashMap<String,String>();
			// The map is added to the list before it is filled. A row whose cells are all null
			// past the header still produces an entry carrying only Row#.
			sheetData.add(rowData);

			//Add the equivalent of a data-provided "Row#" attribute for reference
			//in the case of required attribute issues.  It's kinda hacky, but it
			//makes it easier to get an actual row number for a result that may
			//have too many rows due to deleted/blank rows in the Excel sheet in
			//the middle of other rows with data.
			rowData.put(ROWNUM, rowNum);

			for (Entry<Integer,String> colNdxAndName : columnHeaderKeyMap.entrySet()) {
				int ndx = colNdxAndName.getKey();
				String colName = colNdxAndName.getValue();
				Cell c = row.getCell(ndx);

				/*
				 * Date cells are formatted as "yyyy-MM-dd"; other cells are
				 * formatted by the POI DataFormatter, which keeps the value as
				 * displayed (e.g. leading zeros are preserved).
				 */
				if (c != null) {  //If we had a cell before, but the cell at the same index on a data row is blank, then ignore it.
					String cellValue = getStringValueFromCell(c, colName);
					rowData.put(colName, cellValue);   //storing Strings in map
				}
			}
		}

		return sheetData;
	}


	/**
	 * Determines whether or not a row on a spreadsheet is considered "blank".
	 * If so, it's most likely an empty row intentionally inserted by a human to
	 * break up rows into groups or something, and also might simply be an empty
	 * line somehow included in the sheet.	We don't care either way.  If all of
	 * the cells on a row are blank (i.e. they're all plain ol' text-based blank
	 * cells), then consider the row as "blank".
	 *
	 * @param row The Row to validate.
	 * @return True iff all cells contained in the row are blank.
	 */
	private boolean isSpreadsheetRowBlank(Row row) {
		if (row == null) {  //blank rows managed to get in there somehow
			return true;	//don't care, just ignore it
		}

		//A row without any cells has a last cell number that is not positive.
		if (row.getLastCellNum() <= 0) {
			//Row is completely empty.
			return true;
		}

		for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); ++cellNum) {
			Cell cell = row.getCell(cellNum);

			//If we find a numeric cell, then it most certainly has data.
			//Keep in mind that plain text cells still register as empty
			//as long as the text is "" or " " or etc.
			if (cell != null) {
				CellType type = cell.getCellTypeEnum();

				// BLANK cells and whitespace-only text do not make a row non-blank. Any NUMERIC
				// cell does, including a date.
				if (type == CellType.BLANK) {
					//Do nothing - look at the next cell
				}
				else if (type == CellType.NUMERIC) {
					//Consider this row to be non-blank.
					return false;
				}
				else {
					//Detect whether the cell contains any non-whitespace characters.
					String value = cell.getStringCellValue();
					if (value != null && (value.trim().length() > 0)) {
						return false;
					}
				}
			}
		}

		//Looks like all of the rows cells were blank, so return true.
		return true;
	}


	/**
	 * Formats date cell values as strings.
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * Returns the string value from the specified Cell.
	 * <p>
	 * If the cell contains a date value, then the value is returned in the
	 * format {@code "yyyy-MM-dd"} specified by the static {@code DATE_FORMAT}
	 * field.
	 * <p>
	 * If the cell does not contain a date value, then the cell value is returned
	 * as it is formatted by the POI DataFormatter.
	 *
	 * @param c The Cell from which the value will be returned as a string.
	 * @param colName The name associated with the column, used for logging.
	 * @return The String value associated with Cell {@code c}, or null if {@code c} is null.
	 */
	private String getStringValueFromCell(Cell c, String colName) {
		if (c == null) {
			log.trace("Cell[" + colName + "]=null");
			return null;
		}

		boolean isDate = containsDateValue(c);
		log.trace("Cell[" + colName + "]=" + c.toString()
			+ "  " + (isDate ? "(DATE)" : "") );

		String cellValue = null;

		// Date-formatted numeric cells are always written as yyyy-MM-dd, whatever the display
		// format in Excel, so DateHelper and the bean binding see one format.
		if (isDate) {
			//Format the date value as a string in the expected format.
			cellValue = DATE_FORMAT.format(c.getDateCellValue());
		}
		else {
			//If not a date, then set the string value as the data formatter sees fit.
			cellValue = poiDataFormatter.formatCellValue(c);
		}
		return cellValue;
	}

	/**
	 * Determines whether or not the value in the specified Cell represents a
	 * date/time/timestamp value in Excel or not.
	 *
	 * @param cell The Cell object representing the contents of a cell in a
	 * spreadsheet, which may contain a Date value.
	 * @return True if the cell contains date information; false otherwise.
	 */
	private boolean containsDateValue(Cell cell) {
		if (cell != null) {
			CellType type = cell.getCellTypeEnum();

			if (type == CellType.NUMERIC) {
				if (DateUtil.isCellDateFormatted(cell)) {
					return true;
				}
			}
		}

		return false;
	}


	/*
	 * This method returns a map where the KEY is the column index and the
	 * VALUE is the attribute name derived from the Excel column name found
	 * on the specified Sheet.
	 *
	 * Note that the specified row IS ASSUMED to contain the column headers.
	 */
	private Map<Integer, String> extractColumnHeaderKeyMap(Row row
					, ErrorMessageDecorator errors, String[][] attributeToColumnNames) {

		String sheetName = row.getSheet().getSheetName();
		Map<Integer, String> columnHeaderKeyMap = new LinkedHashMap<Integer, String>();
		CaseInsensitiveSet columnNamesPreviouslySeen = new CaseInsensitiveSet();
		int lastColumnNdx = row.getLastCellNum();

		/*
		 * Only header columns in the A-Z range are supported.  Headers that
		 * extend past column Z are reported as an error and only the first
		 * 26 columns are read.
		 */
		if (lastColumnNdx > 26) {
			String sheetColName = CellReference.convertNumToColString(lastColumnNdx);

			errors.addError("services.slam.subledger.import.too.many.columns.in.header.fmt.txt"
								,sheetName
								,sheetColName);
			lastColumnNdx = 26; //only able to capture names in the A-Z range
		}

		//Get the column names found in the sheet.
		for (int ndx=0; ndx < lastColumnNdx; ndx++) {
			Cell c = row.getCell(ndx);
			String columnName = getStringValueFromCell(c, Integer.toString(ndx));

			// Empty header cells are reported by their column letter, and that column is left out
			// of the map. Data in that column is never read.
			if (Utils.isNullOrEmpty(columnName)) {
				String sheetColName = CellReference.convertNumToColString(ndx);

				errors.addError("services.slam.subledger.import.empty.cells.in.header.fmt.txt"
								,sheetName
								,sheetColName);
			} else {
				columnName = columnName.trim();
				columnHeaderKeyMap.put(ndx, columnName);

				//Make sure we're counting columns case-insensitively.
				String normalizedColumnName = normalize(columnName);

				// Duplicate headers are detected after normalization, so "Rule Name" and
				// "rule-name" collide. The later index still overwrites nothing, because the map
				// is keyed by column index.
				if (columnNamesPreviouslySeen.add(normalizedColumnName) == false) {
					errors.addError("services.slam.subledger.import.duplicate.column.name.fmt.txt"
									,sheetName
									,columnName);
				}
			}
		}

		/*
		 * If the list of attributeToColumnNames is not provided, then simply
		 * replace whitespace with underscores in the raw column names and return
		 * the values in the column header map.
		 */
		if (attributeToColumnNames == null) {
			for (Entry<Integer, String> entry : columnHeaderKeyMap.entrySet()) {
				String columnName = entry.getValue();
				// Only whitespace is replaced here, and case is kept. Example: "Event Column Name"
				// becomes "Event_Column_Name". Jackson later binds these keys to bean properties
				// in getSheetRowsAsObjects, so they must match the bean's property names.
				String attributeName = columnName.replaceAll("\\s","_");
				entry.setValue(attributeName);
			}
		}

		/*
		 * If a list of attributeToColumnNames map was given, then the order
		 * is irrelevant and the columns that have attribute matches should
		 * have that attribute name used as the actual value in the column
		 * header map.  Basically, the purpose of doing it this way is to
		 * have the returned objects contain consistent map keys.
		 */
		else {
			//Tracks the expected column names that have not been found in the sheet.
			CaseInsensitiveSet columnsNotSeen = new CaseInsensitiveSet();
			Map<String,String> columnNameToAttribute = new LinkedHashMap<String,String>();

			for (String[] attributeToColumnName : attributeToColumnNames) {
				String columnName = attributeToColumnName[0];
				String attributeName = attributeToColumnName[1];

				columnNameToAttribute.put(columnName, attributeName);
				columnsNotSeen.add(columnName);
			}

			for (Entry<Integer, String> entry : columnHeaderKeyMap.entrySet()) {
				String columnName = entry.getValue();
				// This lookup uses the header text exactly as written, so the header must match
				// the expected column text case-sensitively to get its attribute name. The
				// columnsNotSeen set, by contrast, ignores case.
				String attributeName = columnNameToAttribute.get(columnName);

				if (attributeName == null) {
					//The column header name found in the sheet wasn't
					//specified by the attributeToColumnNames list, so
					//consider this to be an error.
					errors.addError("services.slam.subledger.import.unexpected.column.name.fmt.txt"
									,sheetName
									,columnName);
				} else {
					entry.setValue(attributeName);
					// Whatever remains in this set after the loop is an expected column that the
					// header did not contain.
					columnsNotSeen.remove(columnName);
				}
			}

			for (String columnNotSeen : columnsNotSeen) {
				errors.addError("services.slam.subledger.import.missing.column.name.fmt.txt"
								,sheetName
								,columnNotSeen);
			}
		}

		return columnHeaderKeyMap;
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Subledger copySubledger(int domainId, Integer srcSubledgerId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Get the input Subledger.
		Subledger subledger = this.getSubledger(domainId, srcSubledgerId);

		//Update the version of the subledger to a generated version value,
		//which will be derived from the max(version) based on the subledger name.
		String sql = "SELECT MAX(subledger_version_txt) "
					+ "  FROM subledger "
					+ " WHERE slam_domain_sk = ? "
					+ "   AND subledger_nm = ?";

		// queryForObject returns null when no row matches the name, which leads to the "0.1"
		// branch.
		String newVersionTxt = jdbcTemplate.queryForObject(sql, String.class, domainId, subledger.getName());

		// MAX here compares text, not numbers. Example: with "1.0" and "2.0" present, the copy
		// becomes "2.0.1". With no earlier version, it becomes "0.1".
		if (newVersionTxt != null && !newVersionTxt.isEmpty()) {
			newVersionTxt += ".1";
		} else {
			newVersionTxt = "0.1";  //This is the version value for a copy of a "null" version.
		}

		subledger.setVersion(newVersionTxt);

		//Create (and validate) the new subledger.
		return this.createSubledger(domainId, subledger, false);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Subledger createSubledger(int domainId, Subledger subledger, boolean validateOnly)
				throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		log.debug("Validating Subledger = " + subledger.toString());

		//Set the audit values based on current user info and current timestamp.
		subledger.setSlamDomainId(domainId);
		String user = RiskSessionHolder.getSession().getUser().getName();
		subledger.setCreatedByUser(user);
		subledger.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		subledger.setCreatedTimestamp(timestamp);
		subledger.setUpdatedTimestamp(timestamp);

		// Audit fields and the domain ID are set before validation, so a validateOnly call returns
		// them populated as well.
		this.validate(subledger);  //throws StressValidationException on fail

		/*
		 * Since callers have the option of performing a validation-only operation,
		 * stop the methods execution after validate() if validateOnly=true.
		 */
		if (validateOnly) {
			return subledger;
		}

		log.debug("Validations successful, creating new Subledger");

		//Serialize the input Subledger object into a JSON string, which will
		//be inserted into the backend database.
		ObjectMapper objectMapper = this.getObjectMapper();
		String subledgerJson = null;

		try {
			// Inclusion.ALWAYS writes null fields too, so the stored JSON always has every
			// property key.
			subledgerJson = objectMapper.writeValueAsString(subledger);
			log.debug("\n-------- begin subledger_json -------\n"
						+ subledgerJson
						+ "\n-------- end subledger_json -------");
		} catch (Exception e) {
			log.error("============= Begin Subjedger JSON =============");
			log.error(subledger);
			log.error("============== End Subjedger JSON ==============");
			log.error("Failed while trying to serialize Subledger object to JSON", e);
			throw new StressException(e);
		}

		//Insert the initial version of the subledger into the database.
		String sql = "INSERT INTO subledger "
				+ "( subledger_nm, subledger_version_txt, subledger_desc, created_dttm, updated_dttm, created_user_id, updated_user_id, slam_domain_sk, subledger_json) "
				+ "VALUES ("
				+ " :name, :version, :description, :createdTime, :updatedTime, :createdByUser, :updatedByUser, :slamDomainKey, :subledgerJson"
				+ ")";


		//Build the list of parameters for the insert operation.
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("name", subledger.getName());
		params.addValue("version", subledger.getVersion());
		params.addValue("description", subledger.getDescription());
		params.addValue("createdTime", subledger.getCreatedTime());
		params.addValue("updatedTime", subledger.getUpdatedTime());
		params.addValue("createdByUser", subledger.getCreatedByUser());
		params.addValue("updatedByUser", subledger.getUpdatedByUser());
		params.addValue("slamDomainKey", subledger.getSlamDomainId());
		params.addValue("subledgerJson", subledgerJson);

		//Remember the new key that gets generated by the database upon insert.
		KeyHolder keyHolder = new GeneratedKeyHolder();

		//Execute the insert and capture the generated keys.
		String pkCol = ObjectType.Subledger.getTableColumn();

		try {
			// A DuplicateKeyException on insert is reported as a name and version clash.
			namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] {pkCol});
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.slam.subledger.duplicate.name.fmt.txt"
										,subledger.getName(), subledger.getVersion());
		}
		// The generated key is read by the named PK column because the driver may return several
		// generated columns.
		int id = ((Number)keyHolder.getKeys().get(pkCol)).intValue();
		subledger.setId(id);  //Remember the PK that was used for the insert.

		return subledger;
	}


	/**
	 * Sets sequential ruleOrder values on the PostingTriggerRule and
	 * CommentRule objects in the specified Subledger, following the current
	 * iteration order of each collection.
	 *
	 * @param subledger The Subledger object containing rules from which the order
	 * property will be set on each rule object prior to being inserted/updated.
	 */
	private void normalizeRuleOrder(Subledger subledger) {
		initializeRuleOrder(subledger.getPostingTriggerRules());
		initializeRuleOrder(subledger.getCommentRules());
	}

	/**
	 * Initializes the ruleOrder field on each object in the input collection
	 * to a sequential value starting with 1, following the collection's
	 * iteration order.
	 *
	 * @param rules The collection of AbstractRule objects contained on a Subledger
	 * object.  If {@code rules.size() < 2}, then the ruleOrder values are
	 * irrelevant, in which case the collection is ignored and the method
	 * returns quickly.
	 */
	private void initializeRuleOrder(Collection<? extends AbstractRule> rules) {

		//If the collection is empty or there's only 1 item, then there's no
		//need to set the ruleOrder field since the iteration order is guaranteed.
		if (rules == null || rules.size() < 2) {
			return;
		}

		//For collections that carry 2 or more items, initialize the ruleOrder
		//member variable to a sequential value starting with 1 for each item.
		int ruleOrder = 1;
		for (AbstractRule rule : rules) {
			rule.setRuleOrder(ruleOrder);
			ruleOrder++;
		}
	}

	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<SubledgerSummary> getSubledgerSummaries(int domainId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		final List<SubledgerSummary> subledgers = new ArrayList<SubledgerSummary>();

		String sql = "SELECT subledger_sk "
					+ "    , subledger_nm "
					+ "    , subledger_desc "
					+ "    , created_user_id "
					+ "    , updated_user_id "
					+ "    , created_dttm "
					+ "    , updated_dttm "
					+ "    , subledger_version_txt "
					+ " FROM subledger"
					+ " WHERE slam_domain_sk = ?"
					+ " ORDER BY subledger_nm, subledger_version_txt";


		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {

				SubledgerSummary s = new SubledgerSummary(domainId
						,rs.getInt("subledger_sk")
						,rs.getString("subledger_nm")
						,rs.getString("subledger_desc")
						,rs.getString("created_user_id")
						,rs.getString("updated_user_id")
						,rs.getTimestamp("created_dttm")
						,rs.getTimestamp("updated_dttm")
						,rs.getString("subledger_version_txt")
						);
				subledgers.add(s);
			}
		}, domainId);

		return subledgers;
	}

	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public Subledger getSubledger(int domainId, int subledgerId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String sql = "SELECT subledger_json "
					+ " FROM subledger"
					+ " WHERE subledger_sk = ? "
					+ "   AND slam_domain_sk = ?";

		//Fetch the serialized JSON string with the Subledger object.
		String retrievedJson = jdbcTemplate.queryForObject(sql, String.class, subledgerId, domainId);

		//Deserialize the Subledger object from the JSON string.
		return this.getDeserializedSubledger(subledgerId, retrievedJson);
	}

	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public Subledger getSubledger(int domainId, String subledgerName, String subledgerVersion) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String sql = "SELECT subledger_sk, subledger_json"
					+ " FROM subledger"
					+ " WHERE slam_domain_sk = ? "
					+ "   AND subledger_nm = ?"
					+ (subledgerVersion == null ? "" : " AND subledger_version_txt = ?")
					+ " ORDER BY updated_dttm DESC";

		SqlRowSet rowSet = null;

		// The version placeholder is only bound when a version is given. The SQL text above
		// changes in step with it.
		if (subledgerVersion == null) {
			rowSet = jdbcTemplate.queryForRowSet(sql, domainId, subledgerName);
		}
		else {
			rowSet = jdbcTemplate.queryForRowSet(sql, domainId, subledgerName, subledgerVersion);
		}

		//Only the most recently updated row is used.
		if (rowSet.next()) {  //make sure there is at least one row in the result
			int subledgerId = rowSet.getInt("subledger_sk");
			String retrievedJson = rowSet.getString("subledger_json");

			return this.getDeserializedSubledger(subledgerId, retrievedJson);
		} else {
			throw new EmptyResultDataAccessException(1);
		}
	}

	private Subledger getDeserializedSubledger(int subledgerId, String retrievedJson) throws Exception {
		ObjectMapper objectMapper = this.getObjectMapper();

		// Hierarchies stored in the JSON are replaced by current database copies. A hierarchy that
		// no longer exists makes the read fail with a StressException.
		Subledger subledger = objectMapper.readValue(retrievedJson, Subledger.class);

		//Ensure valid hierarchy-based references.
		validateAndRefreshHierarchies(subledger);

		//Derive the posting group descriptions for all of the posting group
		//references on the posting trigger rules.
		this.addPostingGroupDescriptionsToTriggerRules(subledger);

		//Ensure the retrieved subledger has the corresponding ID set.
		//Other fields are set during deserialization.
		subledger.setId(subledgerId);
		return subledger;
	}


	/**
	 * Populates the postingGroupDescription field on each PostingTriggerRule
	 * object contained within the specified Subledger object with the value
	 * based on the corresponding PostingGroup.	 These are not directly stored
	 * to the database since they can be constructed from the superset of Postings.
	 *
	 * @param s A subledger object on which the postingGroupDescription field
	 * should be populated.
	 */
	private void addPostingGroupDescriptionsToTriggerRules(Subledger s) {

		//Copy the posting group descriptions to a lightweight map just for
		//comparing the id<->description relationships.
		Collection<PostingGroup> pgs = s.getPostingGroups();
		CaseInsensitiveTreeMap pgMap = new CaseInsensitiveTreeMap();

		for (PostingGroup pg : pgs) {
			// Keys ignore case, so a rule whose posting group ID differs from the group's ID only
			// in case still gets a description. An unmatched ID gets null.
			pgMap.put(pg.getPostingGroupId(), pg.getPostingGroupDescription());
		}

		Collection<PostingTriggerRule> pgRules = s.getPostingTriggerRules();

		//Loop through the rules on the subledger and lookup their descriptions
		//by posting group ID key in the map created above.
		for (PostingTriggerRule pgRule : pgRules) {
			String pgDesc = pgMap.get(pgRule.getPostingGroupId());
			pgRule.setPostingGroupDescription(pgDesc);
		}
	}

	/**
	 * Sets the postingGroupDescription field on each PostingTriggerRule object
	 * contained within the specified Subledger to null.	 This effectively
	 * removes the values from the JSON string representing the object for more
	 * compact storage.
	 * @param s A subledger object on which the posting group descriptions will
	 * be cleared on each contained PostingTriggerRule.
	 */
	private void removePostingGroupDescriptionsFromTriggerRules(Subledger s) {
		Collection<PostingTriggerRule> pgRules = s.getPostingTriggerRules();

		for (PostingTriggerRule pgRule : pgRules) {
			pgRule.setPostingGroupDescription(null);
		}
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public Subledger updateSubledger(Subledger subledger) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		log.debug("Updating Subledger = " + subledger.toString());

		int domainId = subledger.getSlamDomainId();
		int subledgerId = subledger.getId();

		//Set the updated audit values based on current user info and current timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		subledger.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		subledger.setUpdatedTimestamp(timestamp);

		this.validate(subledger);  //throws StressValidationException on fail

		//Remove the descriptions from the PostingTriggerRules on the Subledger
		//that have already been derived.
		this.removePostingGroupDescriptionsFromTriggerRules(subledger);

		//Serialize the resulting Subledger object to a JSON string, which will
		//be stored into the database.
		ObjectMapper objectMapper = this.getObjectMapper();
		String subledgerJson = objectMapper.writeValueAsString(subledger);
		log.debug("\n-------- begin subledger_json -------\n"
					+ subledgerJson
					+ "\n-------- end subledger_json -------");

		//Update the subledger in the database.
		String sql = "UPDATE subledger "
				+ "SET "
				+ " subledger_nm = :name"
				+ " , subledger_version_txt = :version"
				+ " , subledger_desc = :description"
				+ " , updated_dttm = :updatedTime"
				+ " , updated_user_id = :updatedByUser"
				+ " , subledger_json = :subledgerJson "
				+ "WHERE "
				+ " subledger_sk = :subledgerId"
				+ " AND slam_domain_sk = :domainId"
				;

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("name", subledger.getName());
		params.addValue("version", subledger.getVersion());
		params.addValue("description", subledger.getDescription());
		params.addValue("updatedTime", subledger.getUpdatedTime());
		params.addValue("updatedByUser", subledger.getUpdatedByUser());
		params.addValue("subledgerJson", subledgerJson);
		// Both the subledger key and the domain key must match, so an ID from another domain
		// updates no row. The row count is not checked.
		params.addValue("subledgerId", subledgerId);
		params.addValue("domainId", domainId);

		//Execute the update.
		try {
			namedParameterJdbcTemplate.update(sql, params);
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.slam.subledger.duplicate.name.fmt.txt"
										,subledger.getName(), subledger.getVersion());
		}

		return subledger;  //return the updated object
	}


	/**
	 * This method checks for the existence of each non-null hierarchy on the
	 * specified Subledger object.	If any of the hierarchies are not found,
	 * an exception is thrown to signal the problem to the caller.  Otherwise
	 * the Hierarchy objects on the Subledger are refreshed from the current
	 * values found in the database.
	 * @param subledger The Subledger object containing Hierarchy objects to be validated.
	 * @throws StressException if at least one of the Hierarchy objects on the
	 * Subledger object is no longer found in the database.
	 */
	private void validateAndRefreshHierarchies(Subledger subledger) {

		Hierarchy h = subledger.getAccountingHierarchy();

		if (h != null) {
			String hierarchyName = h.getName();

			//First, see if the hierarchy is still valid.
			h = this.getValidHierarchy(h);

			// A missing hierarchy is reported with the name stored on the subledger, because the
			// refreshed object is null at this point.
			if (h == null) {
				throw new StressException("services.slam.subledger.invalid.accounting.hierarchy.fmt.txt"
										,subledger.getName(), hierarchyName);
			}

			//Overwrite the old reference with the refreshed Hierarchy object.
			subledger.setAccountingHierarchy(h);
		}

		h = subledger.getEventHierarchy();

		if (h != null) {
			String hierarchyName = h.getName();

			//First, see if the hierarchy is still valid.
			h = this.getValidHierarchy(h);

			if (h == null) {
				throw new StressException("services.slam.subledger.invalid.event.hierarchy.fmt.txt"
										,subledger.getName(), hierarchyName);
			}

			//Overwrite the old reference with the refreshed Hierarchy object.
			subledger.setEventHierarchy(h);
		}

		h = subledger.getEntityHierarchy();

		if (h != null) {
			String hierarchyName = h.getName();

			//First, see if the hierarchy is still valid.
			h = this.getValidHierarchy(h);

			if (h == null) {
				throw new StressException("services.slam.subledger.invalid.entity.hierarchy.fmt.txt"
										,subledger.getName(), hierarchyName);
			}

			//Overwrite the old reference with the refreshed Hierarchy object.
			subledger.setEntityHierarchy(h);
		}
	}

	private Hierarchy getValidHierarchy(Hierarchy h) {
		Hierarchy hierarchy = null;

		try {
			hierarchy = HierarchyService.hierarchyService.getHierarchy(h.getId());
		} catch (EmptyResultDataAccessException e) {
			// The exception is only logged. The null return is what signals to the caller that the
			// hierarchy no longer exists.
			log.error(e, e);
		}

		return hierarchy;
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public void deleteSubledger(int domainId, int subledgerId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String sql = "DELETE FROM subledger"
					+ " WHERE subledger_sk = ? "
					+ " AND slam_domain_sk = ?";

		int rowsDeleted = jdbcTemplate.update(sql, subledgerId, domainId);

		if (rowsDeleted < 1) {
			throw new StressException("services.slam.subledger.delete.failed.fmt.txt"
										,subledgerId);
		}
	}




	/**
	 * Creates a new MemberPropertyDefinition based on the specified object.
	 * <p>
	 * Upon successful completion of this operation, the specified object
	 * is returned as is, but with with additional field values populated,
	 * such as the {@code id} and {@code createdTimestamp} fields.
	 *
	 * @param hierarchyId The unique integer ID of the Hierarchy to which
	 * this MemberPropertyDefinition belongs.
	 * @param propertyDef The MemberPropertyDefinition object to be created.
	 *
	 * @return The stored version of the specified MemberPropertyDefinition.
	 * @throws Exception If a problem is encountered during the create operation.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public MemberPropertyDefinition createMemberPropertyDefinition(int hierarchyId
				,MemberPropertyDefinition propertyDef) throws Exception {
		
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Set the audit values based on current user info and current timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		propertyDef.setCreatedByUser(user);
		propertyDef.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		propertyDef.setCreatedTimestamp(timestamp);
		propertyDef.setUpdatedTimestamp(timestamp);

		//Insert the initial version of the member property definition into the database.
		String sql = "INSERT INTO member_property_def "
				+ "( hierarchy_definition_sk, property_nm, property_desc, created_dttm, updated_dttm "
				+     ", created_user_id, updated_user_id, value_type, as_of_dt, required_flg, default_value) "
				+ "VALUES ("
				+ " :hierarchyId, :name, :description, :createdTime, :updatedTime"
				+     ", :createdByUser, :updatedByUser, :valueTypeAsChar, :asOfDate, :requiredAsChar, :defaultValue)";


		//Remember the new key that gets generated by the database upon insert.
		SqlParameterSource params = new BeanPropertySqlParameterSource(propertyDef);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		//Execute the insert and capture the generated keys.
		String pkCol = ObjectType.MemberPropertyDefinition.getTableColumn();
		try {
			namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] {pkCol});
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.member.property.def.duplicate.name.fmt.txt"
										,new Object[] {propertyDef.getName()});
		}
		int id = ((Number)keyHolder.getKeys().get(pkCol)).intValue();
		propertyDef.setId(id);  //Set the PK that was used for the insert.

		return propertyDef;
	}


	/**
	 * Returns a list of MemberPropertyDefinition objects contained by the
	 * Hierarchy with the specified Hierarchy ID.
	 * <p>
	 * This method returns an empty list if the Hierarchy has no member property
	 * definitions.
	 *
	 * @param hierarchyId The Id of the Hierarchy for which the member property
	 * definitions are to be returned.
	 *
	 * @return A list of MemberPropertyDefinition objects for
	 * the Hierarchy with the specified Id.
	 * @throws Exception If a database-related error is encountered.
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<MemberPropertyDefinition> getMemberPropertyDefinitions(int hierarchyId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		return this.getMemberPropertyDefinitions("mpd.hierarchy_definition_sk = ?", hierarchyId);
	}


	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public MemberPropertyDefinition getMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		List<MemberPropertyDefinition> propertyDefs = this.getMemberPropertyDefinitions(
												"mpd.hierarchy_definition_sk = ? AND mpd.member_property_def_sk = ?"
												, hierarchyId, propertyDefId);

		if (propertyDefs.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}

		return propertyDefs.get(0);  //recall that there can be only 0 or 1 items in the list
	}


	private List<MemberPropertyDefinition> getMemberPropertyDefinitions(String parameterizedWhereClause, Object... whereClauseValues) {

		String optionalWhereClause = "";
		if (parameterizedWhereClause != null && parameterizedWhereClause.trim().length() > 0) {
			optionalWhereClause = " WHERE " + parameterizedWhereClause;
		}

		String sql = "SELECT member_property_def_sk "
					+ "    , hierarchy_definition_sk "
					+ "    , property_nm "
					+ "    , property_desc "
					+ "    , created_user_id "
					+ "    , updated_user_id "
					+ "    , created_dttm "
					+ "    , updated_dttm "
					+ "    , value_type "
					+ "    , as_of_dt "
					+ "    , required_flg "
					+ "    , default_value "
					+ "    , ( SELECT COUNT(*) "
					+ "          FROM member_property_value mpv"
					+ "         WHERE mpv.member_property_def_sk = mpd.member_property_def_sk"
					+ "       ) AS ref_count"
					+ " FROM member_property_def mpd"
					+ optionalWhereClause + " "
					+ "ORDER BY mpd.property_nm";

		final List<MemberPropertyDefinition> propertyDefs = new ArrayList<MemberPropertyDefinition>();

		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				MemberPropertyDefinition s = new MemberPropertyDefinition(rs.getInt("member_property_def_sk")
						,rs.getInt("hierarchy_definition_sk")
						,rs.getString("property_nm")
						,rs.getString("property_desc")
						,rs.getString("created_user_id")
						,rs.getString("updated_user_id")
						,rs.getTimestamp("created_dttm")
						,rs.getTimestamp("updated_dttm")
						,MemberPropertyDefinition.ValueType.valueOfCodeIgnoreCase(rs.getString("value_type"))
						,rs.getTimestamp("as_of_dt")
						,rs.getBoolean("required_flg")
						,rs.getString("default_value")
						,rs.getInt("ref_count")
						);
				propertyDefs.add(s);
			}
		}, whereClauseValues);

		return propertyDefs;
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public MemberPropertyDefinition updateMemberPropertyDefinition(MemberPropertyDefinition propertyDef) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Set the audit values based on current user info and current timestamp.
		String user = RiskSessionHolder.getSession().getUser().getName();
		propertyDef.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		propertyDef.setUpdatedTimestamp(timestamp);

		//Update the member property definition in the database.
		String sql = "UPDATE member_property_def "
				+ "SET  property_nm = :name, property_desc = :description "
				+ "   , updated_dttm = :updatedTime, updated_user_id = :updatedByUser "
				+ "   , value_type = :valueTypeAsChar, as_of_dt = :asOfDate "
				+ "   , required_flg = :requiredAsChar, default_value = :defaultValue "
				+ "WHERE "
				+ " member_property_def_sk = :propertyDefId"
				;

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("name", propertyDef.getName());
		params.addValue("description", propertyDef.getDescription());
		params.addValue("updatedTime", propertyDef.getUpdatedTime());
		params.addValue("updatedByUser", propertyDef.getUpdatedByUser());
		params.addValue("valueTypeAsChar", propertyDef.getValueTypeAsChar());
		params.addValue("asOfDate", propertyDef.getAsOfDate());
		params.addValue("requiredAsChar", propertyDef.getRequiredAsChar());
		params.addValue("defaultValue", propertyDef.getDefaultValue());
		params.addValue("propertyDefId", propertyDef.getId());

		//Execute the update.
		try {
			namedParameterJdbcTemplate.update(sql, params);
		}
		catch (DuplicateKeyException dupkex) {
			throw new StressException("services.member.property.def.duplicate.name.fmt.txt"
										,new Object[] {propertyDef.getName()});
		}

		return propertyDef;  //return the updated object
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public void deleteMemberPropertyDefinition(int hierarchyId, int propertyDefId) throws Exception {

		List<Integer> propertyDefIds = new ArrayList<Integer>();
		propertyDefIds.add(propertyDefId);

		int rowsDeleted = deleteSpecifiedMemberPropertyDefinitions(hierarchyId, propertyDefIds);

		// Zero rows means the ID did not exist under that hierarchy.
		if (rowsDeleted < 1) {
			throw new StressException("services.member.property.def.delete.failed.fmt.txt"
										,propertyDefId);
		}
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public void deleteMemberPropertyDefinitions(int hierarchyId, List<Integer> propertyDefIds) throws Exception {

		int rowsDeleted = deleteSpecifiedMemberPropertyDefinitions(hierarchyId, propertyDefIds);

		// Fewer deletions than requested IDs fails the whole call. rollbackFor=Exception undoes
		// the deletions that did succeed.
		if (rowsDeleted < propertyDefIds.size()) {
			throw new StressException("services.member.property.def.delete.failed.multiple.txt");
		}
	}


	/**
	 * Deletes a list of MemberPropertyDefinition objects associated with a
	 * Hierarchy having an ID matching a specified Id.
	 *
	 * @param hierarchyId The unique integer ID of the Hierarchy to which
	 * the specified member property definitions belong.
	 * @param propertyDefIds The unique integer ID of each member property
	 * definition to be deleted.
	 *
	 * @return The total number of member property definitions actually deleted.
	 *
	 * @throws Exception If a problem is encountered during the delete
	 * operation.
	 */
	private int deleteSpecifiedMemberPropertyDefinitions(int hierarchyId
			, List<Integer> propertyDefIds) throws Exception {

		//Ensure the user can manage SLAM objects, such as member property definitions.
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String sql = "DELETE FROM member_property_def "
					+ "WHERE hierarchy_definition_sk = ? "
					+ "  AND " + Utils.toParameterizedList("member_property_def_sk"
										,propertyDefIds.size());

		List<Integer> sqlParams = new ArrayList<Integer>();
		sqlParams.add(hierarchyId);
		sqlParams.addAll(propertyDefIds);

		// Parameter order must follow the SQL: the hierarchy ID first, then one entry per
		// placeholder generated for the ID list.
		int rowsDeleted = jdbcTemplate.update(sql, sqlParams.toArray());

		return rowsDeleted;
	}


	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId) throws Exception {
		return this.getMemberPropertyValueList(hierarchyId, null);
	}


	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<MemberPropertyValue> getMemberPropertyValues(int hierarchyId, String liKey) throws Exception {
		return this.getMemberPropertyValueList(hierarchyId, "dmd.li_key = ?", liKey);
	}

	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public MemberPropertyValue getMemberPropertyValue(int hierarchyId, String liKey, int memberPropertyDefId) throws Exception {
		List<MemberPropertyValue> mpvs = this.getMemberPropertyValueList(hierarchyId
							, "dmd.li_key = ? AND mpd.member_property_def_sk = ?", liKey, memberPropertyDefId);

		if (mpvs.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}

		return mpvs.get(0);  //recall that there can be only 0 or 1 items in the list
	}

	private List<MemberPropertyValue> getMemberPropertyValueList(int hierarchyId
							, String parameterizedWhereClause, Object... whereClauseValues) throws Exception {

		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		String optionalWhereClause = "";
		if (parameterizedWhereClause != null && parameterizedWhereClause.trim().length() > 0) {
			optionalWhereClause = " AND " + parameterizedWhereClause;
		}

		//Return the current line item keys on the specified hierarchy with the
		//member property value (or the default value) defined for each LiKey.
		String sql = "          SELECT mpd.member_property_def_sk " +
				"              , mpd.hierarchy_definition_sk " +
				"              , mpd.property_nm " +
				"              , mpd.property_desc " +
				"              , mpd.created_user_id " +
				"              , mpd.updated_user_id " +
				"              , mpd.created_dttm " +
				"              , mpd.updated_dttm " +
				"              , mpd.value_type " +
				"              , mpd.as_of_dt " +
				"              , mpd.required_flg " +
				"              , mpd.default_value " +
				"              , ( SELECT COUNT(*) " +
				"                    FROM member_property_value mpv2 " +
				"                   WHERE mpv2.member_property_def_sk = mpd.member_property_def_sk " +
				"                 ) AS ref_count " +
				"              , COALESCE(mpv.value, mpd.default_value) AS value " +
				"              , dmd.li_key " +
				"           FROM member_property_def mpd " +
				"           JOIN hierarchy_line_item hli ON hli.hierarchy_definition_sk = mpd.hierarchy_definition_sk " +
				"           JOIN dimension_member_detail dmd ON dmd.dimension_member_sk = hli.dimension_member_sk" +

				//Ensure the current LiKey on the hierarchy associated with the member property definition
				//is the latest one.
				" LEFT OUTER JOIN dimension_member_detail dmd2 " +
				"             ON dmd.dimension_member_detail_sk = dmd2.dimension_member_detail_sk " +
				"            AND dmd.created_dttm < dmd2.created_dttm " +

				" LEFT OUTER JOIN member_property_value mpv ON mpv.member_property_def_sk = mpd.member_property_def_sk " +
				"                                         AND mpv.dimension_member_detail_sk = dmd.dimension_member_detail_sk" +
				"          WHERE mpd.hierarchy_definition_sk = ? " +

				//Only get the latest LiKeys based on the dimension member records referenced.
				"            AND dmd2.dimension_member_detail_sk IS NULL"

				+optionalWhereClause
				+"        ORDER BY dmd.li_key, mpd.property_nm";

		List<Object> parameterValues = new ArrayList<Object>();
		// hierarchyId must stay first because it binds the hierarchy_definition_sk placeholder
		// that comes before the optional clause.
		parameterValues.add(hierarchyId);  //first parameter value

		if (whereClauseValues != null) {
			for (Object v : whereClauseValues) {
				parameterValues.add(v);
			}
		}

		final List<MemberPropertyValue> propertyValues = new ArrayList<MemberPropertyValue>();

		jdbcTemplate.query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				MemberPropertyValue mpv = new MemberPropertyValue(rs.getInt("member_property_def_sk")
						,rs.getInt("hierarchy_definition_sk")
						,rs.getString("property_nm")
						,rs.getString("property_desc")
						,rs.getString("created_user_id")
						,rs.getString("updated_user_id")
						,rs.getTimestamp("created_dttm")
						,rs.getTimestamp("updated_dttm")
						,MemberPropertyDefinition.ValueType.valueOfCodeIgnoreCase(rs.getString("value_type"))
						,rs.getTimestamp("as_of_dt")
						,rs.getBoolean("required_flg")
						,rs.getString("default_value")
						,rs.getInt("ref_count")
						,rs.getString("value")
						,rs.getString("li_key")
						);
				propertyValues.add(mpv);
			}
		}, parameterValues.toArray());

		return propertyValues;
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public MemberPropertyValue updateMemberPropertyValue(String liKey, MemberPropertyValue propertyValue) throws Exception {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		/*
		 * Get the required values form the specified MemberPropertyValue object,
		 * which is how callers identify what needs to be updated.
		 */
		String value = propertyValue.getValue();
		String propertyName = propertyValue.getName();
		int hierarchyId = propertyValue.getHierarchyId();
		int propertyDefId = propertyValue.getId();

		//If the hierarchy line item isn't valid, then an exception is thrown from here.
		//var not used, so don't even set it - just make sure it's valid.
		HierarchyService.hierarchyService.getHierarchyLineItemForHierarchy(hierarchyId, liKey);



		// Null and empty text are both checked against required_flg. If the definition ID does not
		// exist, queryForObject throws EmptyResultDataAccessException.
		if (value == null || value.length() == 0) {
			//Fail if the property value is required but empty.
			String sql = "SELECT required_flg "
						+ " FROM member_property_def WHERE member_property_def_sk = ?";

			boolean valueRequired = jdbcTemplate.queryForObject(sql, Boolean.class, propertyDefId);

			if (valueRequired) {
				throw new StressException("services.member.property.validation.value.required.fmt.txt"
											,liKey, propertyName);
			}

		} else {
			//Validate the value based on its valueType.
			propertyValue.getValueType().validate(liKey, propertyName, value);
		}

		/*
		 * Since this is now validated, perform the update by deleting any
		 * existing property value associated with the specified Hierarchy
		 * Line Item Key, then insert the new value.  Note that deleting the
		 * old value and inserting a new value will behave the same as if the
		 * value is actually changing.
		 */
		boolean failIfNotFound = false;  //makes this method just work if deleting non-existing values
		// The old value is removed first, and a missing one is tolerated, so one path covers both
		// a new value and a changed value.
		this.deleteMemberPropertyValue(hierarchyId, liKey, propertyDefId, failIfNotFound);

		// A null value deletes only, so reads fall back to the definition's default through
		// COALESCE. An empty string that passed the required check is stored as empty text.
		if (value != null) {
			//Identify the dimension member through the hierarchy line item, exclude
			//any LiKeys that might not be the latest version by disregarding any
			//members that have "newer" versions, and then insert the value.
			String sql = " INSERT INTO member_property_value "
					+ "   ( member_property_def_sk"
					+ "	, dimension_member_detail_sk"
					+ "	, value "
					+ " ) "
					+ "SELECT ?, dmd.dimension_member_detail_sk, ? "
					+ "  FROM dimension_member_detail dmd "
					+ "  JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk "
					+ "  LEFT OUTER JOIN dimension_member_detail dmd2 "
					+ "               ON dmd.dimension_member_detail_sk = dmd2.dimension_member_detail_sk "
					+ "              AND dmd.created_dttm < dmd2.created_dttm "
					+ "  WHERE hli.hierarchy_definition_sk = ? "
					+ "   AND dmd.li_key = ? "
					+ "   AND dmd2.dimension_member_detail_sk IS NULL";


			int rowsUpdated = jdbcTemplate.update(sql, propertyDefId, value, hierarchyId, liKey);

			// Zero inserted rows means no current detail row matched this LiKey in the hierarchy.
			if (rowsUpdated < 1) {
				//This should really never happen since the line item key was validated above,
				//so if we get here something unexpected happened.
				throw new StressException("services.member.property.value.update.failed.fmt.txt"
											,liKey, propertyName, value);
			}
		}

		return this.getMemberPropertyValue(hierarchyId, liKey, propertyDefId);
	}


	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public void deleteMemberPropertyValue(int hierarchyId, String liKey, int propertyDefId) {
		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		boolean failIfNotFound = true;
		this.deleteMemberPropertyValue(hierarchyId, liKey, propertyDefId, failIfNotFound);
	}

	private void deleteMemberPropertyValue(int hierarchyId, String liKey
											, int propertyDefId, boolean failIfNotFound) {

		//Identify the member property value based on the hierarchy line item and
		//property definition ID.  Exclude any LiKeys that might not be the
		//latest version by disregarding any members that have "newer" versions,
		//and then delete that value.
		String sql = "DELETE FROM member_property_value "
					+ "     WHERE member_property_def_sk = ? "
					+ "       AND dimension_member_detail_sk "
					+ "              IN ( SELECT dmd.dimension_member_detail_sk "
					+ "                     FROM dimension_member_detail dmd "
					+ "                     JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk "
					+ "                     LEFT OUTER JOIN dimension_member_detail dmd2 "
					+ "                                  ON dmd.dimension_member_detail_sk = dmd2.dimension_member_detail_sk "
					+ "                                 AND dmd.created_dttm < dmd2.created_dttm "
					+ "                     WHERE dmd.li_key = ? "
					+ "                      AND hli.hierarchy_definition_sk = ? "
					+ "                      AND dmd2.dimension_member_detail_sk IS NULL "
					+ "                 )";

		int rowsDeleted = jdbcTemplate.update(sql, propertyDefId, liKey, hierarchyId);

		// When failIfNotFound is false, deleting nothing is accepted. updateMemberPropertyValue
		// relies on this for values that were never set.
		if (rowsDeleted < 1 && failIfNotFound) {
			//The value wasn't found, so bail with an error.
			throw new StressException("services.member.property.value.delete.failed.fmt.txt"
										,propertyDefId);
		}
	}


	static final String PROPERTY_SHEET_DEFS = "HIERARCHY_PROPERTY_DEFINITIONS";
	static final String PROPERTY_SHEET_VALUES = "HIERARCHY_PROPERTY_VALUES";

	static final String[] stdPropertySheetNames = new String[] {
		PROPERTY_SHEET_DEFS, PROPERTY_SHEET_VALUES
	};

	private static final String
		SUBLEDGER_NAME_ATTRIB = "SUBLEDGER_NAME"
		,SUBLEDGER_DESC_ATTRIB = "SUBLEDGER_DESCRIPTION"
		,SUBLEDGER_VERSION_ATTRIB = "SUBLEDGER_VERSION"
		,COA_DIMENSION_ATTRIB = "CHART_OF_ACCOUNTS_DIMENSION"
		,COA_HIERARCHY_ATTRIB = "CHART_OF_ACCOUNTS_HIERARCHY"
		,COA_HIERARCHY_VERSION_ATTRIB = "CHART_OF_ACCOUNTS_HIERARCHY_VERSION"
		,EVENT_DIMENSION_ATTRIB = "EVENT_DIMENSION"
		,EVENT_HIERARCHY_ATTRIB = "EVENT_HIERARCHY"
		,EVENT_HIERARCHY_VERSION_ATTRIB = "EVENT_HIERARCHY_VERSION"
		,ENTITY_DIMENSION_ATTRIB = "ENTITY_DIMENSION"
		,ENTITY_HIERARCHY_ATTRIB = "ENTITY_HIERARCHY"
		,ENTITY_HIERARCHY_VERSION_ATTRIB = "ENTITY_HIERARCHY_VERSION"
	;

	@Override
	@Transactional(propagation=Propagation.REQUIRED, rollbackFor=Exception.class)
	public List<MemberPropertyValue> importMemberProperties(int hierarchyId
												, String filename, InputStream in) throws Exception {

		AccessControlService.accessControlService.assertCapability(AccessCapability.SlamConfig);

		//Get the preferred display name of the hierarchy associated with the
		//specified hierarchyId and containing the line items being imported.
		//This is used for helpful import-related error messages.

		String excelFileName = filename;
		// Only an extension after a non-leading dot is stripped. Example: "book.v2.xlsx" becomes
		// "book.v2", while ".xlsx" is kept whole.
		int idx = excelFileName.lastIndexOf(".");

		if (idx > 0) {
			excelFileName = excelFileName.substring(0, idx);
		}

		Hierarchy hierarchy = HierarchyService.hierarchyService.getHierarchy(hierarchyId);
		String hierarchyName = hierarchy.getName();
		String version = hierarchy.getVersion();

		if (version != null && version.length() > 0) {
			hierarchyName = hierarchyName + " (" + version + ")";
		}

		ErrorMessageDecorator errors = new ErrorMessageDecorator(new MessageLoggingArrayList<I18NMessage>());
		RowReader reader = new RowReader(errors);
		BufferedInputStream is = new BufferedInputStream(in);
		XSSFWorkbook excelWorkbook = new XSSFWorkbook(is);

		try {
			Sheet sheet;  //reusing the var
			Map<String, Sheet> sheetMap = new LinkedHashMap<String, Sheet>();  //ensures all expected sheets are found

			//Start with a LinkedHashMap so that the missing sheet name messages
			//can be generated in the original order if necessary.
			for (String stdSheetName : stdPropertySheetNames) {
				sheetMap.put(stdSheetName, null);  //init as null => indicates not found yet
			}

			//Loop through all the sheets in the Excel workbook and see if we
			//recognize any of them.	We won't know for sure if the user included
			//all of the required sheets until we've scanned all the sheets in
			//the spreadsheet, but we can certainly capture the sheets that we do
			//recognize here.
			int sheetCount = excelWorkbook.getNumberOfSheets();

			for (int sheetNdx = 0; sheetNdx < sheetCount; sheetNdx++) {
				sheet = excelWorkbook.getSheetAt(sheetNdx);
				String candidateName = sheet.getSheetName();
				candidateName = normalize(candidateName);

				// Unknown sheet names are ignored here, unlike the subledger import, which reports
				// them.
				if (sheetMap.containsKey(candidateName)) {
					sheetMap.put(candidateName, sheet);  //stores the Sheet for later use
				}

				//Sheets with unexpected names are ignored.
			}

			List<SqlParameterSource> propertyValueParamsList;

			//This map is used to determine if the values records in the spreadsheet
			//are valid for attribute names in the property definitions sheet.
			Map<String, MemberPropertyDefinition> propertyDefMap  // <normalizedPropertyName, MemberPropertyDefinition>
								= new TreeMap<String, MemberPropertyDefinition>();

			//Populate the PROPERTY_DEFINITIONS data first.
			sheet = sheetMap.get(PROPERTY_SHEET_DEFS);

			if (sheet == null) {
				errors.addError("services.slam.subledger.import.required.sheet.missing.fmt.txt"
								,PROPERTY_SHEET_DEFS);
			} else {
				reader.setCurrentSheet(sheet);

				String[][] columns = new String[][] {
					{"Property Name", "propertyName"}
					, {"Description", "description"}
					, {"Value Type", "valueType"}
					, {"Value Required", "valueRequired"}
					, {"As-of-date", "asOfDate"}
					, {"Default Value", "defaultValue"}
				};
				reader.setColumns(columns);

				List<Map<String,String>> sheetRowData = getSheetRowData(sheet, errors, columns);

				for (Map<String,String> row : sheetRowData) {
					reader.setCurrentRow(row);

					String propertyName = reader.getRequiredString("propertyName");
					String description = reader.getOptionalString("description");
					String valueTypeStr = reader.getRequiredString("valueType");
					MemberPropertyDefinition.ValueType valueType = MemberPropertyDefinition.ValueType.valueOfCode(normalize(valueTypeStr));

					if (valueType == null) {
						errors.addError("services.member.property.import.invalid.value.type.fmt.txt"
										,sheet.getSheetName()
										,valueTypeStr);
					}

					boolean valueRequired = reader.getRequiredBoolean("valueRequired");
					Date asOfDate = reader.getRequiredDate("asOfDate");
					String defaultValue = reader.getOptionalString("defaultValue");
					// Definitions are keyed by normalized name, so two rows naming the same
					// property collapse into one, and the later row wins.
					String normalizedName = normalize(propertyName);

					propertyDefMap.put(normalizedName
										,new MemberPropertyDefinition(hierarchyId, propertyName, description
																	, valueType, asOfDate, valueRequired, defaultValue)
								);
				}
			}

			/*
			 * Delete any existing member property definitions for the specified
			 * Hierarchy.  This is done after the definitions sheet has been
			 * parsed above.
			 */
			String sql = "DELETE FROM member_property_def "
					+ "     WHERE hierarchy_definition_sk = ?";
			// All existing definitions are deleted before the value sheet is checked. If a later
			// error throws, rollbackFor=Exception undoes this delete.
			jdbcTemplate.update(sql, hierarchyId);

			//CREATE the new (updated) property definitions per the input spreadsheet.
			for (Entry<String,MemberPropertyDefinition> entry : propertyDefMap.entrySet()) {

				MemberPropertyDefinition propertyDef = entry.getValue();
				// The create call assigns the generated ID that the value parameters below depend
				// on, so this must run before the value rows are processed.
				propertyDef = this.createMemberPropertyDefinition(hierarchyId, propertyDef);
				entry.setValue(propertyDef);  //update the map with the returned object from creation
			}


			/*
			 * Finally populate the member property values per the spreadsheet.
			 * An attempt is made to report as many problems as possible to the
			 * user so that they can fix multiple problems in the spreadsheet
			 * once the message is received.
			 */
			propertyValueParamsList = new ArrayList<SqlParameterSource>();
			sheet = sheetMap.get(PROPERTY_SHEET_VALUES);

			if (sheet == null) {
				//The spreadsheet had no list of member property values, which
				//is just fine.
			}
			else {
				//The sheet exists, so parse through all the value rows in order
				//to detect problems based on the property definitions loaded above.
				CaseInsensitiveSet validLiKeys = new CaseInsensitiveSet(
										HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyId));  //Capture valid LiKeys on the target Hierarchy.

				if (validLiKeys.isEmpty()) {
					errors.addError("services.member.property.import.no.valid.likeys.fmt.txt"
									,hierarchyName);
				}
				else {
					// No column mapping is given, so each header becomes a key with spaces
					// replaced by underscores. Those keys are normalized below to find the
					// matching definitions.
					List<Map<String,String>> sheetRowData = getSheetRowData(sheet, errors, null);  //don't have column name translations

					//Since the user could choose one of numerous possibilities
					//for the LiKey column header, just track whatever it is here.
					String liKeyColumnName = null;

					//Obtain the localized "Row" text for error messages.
					Locale locale = getLocale();
					String rowtxt = I18NResolver.getText("services.slam.row.txt", locale);

					for (Map<String,String> row : sheetRowData) {

						//Obtain the row number from the map and then remove it along with
						//all of its data row attribute values.
						String rowNum = row.remove(ROWNUM);
						String sheetAndRow = sheet.getSheetName() + " (" + rowtxt + " " + rowNum + ")";

						if (liKeyColumnName == null) {
							//The first column that's used to get the LiKey value on the
							//current row will be the required one for the whole sheet.
							liKeyColumnName = getBestMatchColumnName(row, "LI_KEY");

							if (liKeyColumnName == null) {
								errors.addError("services.member.property.import.missing.likey.column.fmt.txt"
												,sheetAndRow, hierarchyName);
							}
						}

						//Remove the LiKey from the row map so we don't analyze it
						//while tracking the other row values.
						String liKey = row.remove(liKeyColumnName);

						if (!validLiKeys.contains(liKey)) {
							errors.addError("services.member.property.import.invalid.likey.fmt.txt"
											,sheetAndRow, hierarchyName, liKey);
						}

						for (Entry<String,String> propAndValue : row.entrySet()) {

							String propertyName = propAndValue.getKey();
							String normalizedName = normalize(propertyName);
							MemberPropertyDefinition propertyDef = propertyDefMap.get(normalizedName);

							if (propertyDef == null) {
								errors.addError("services.member.property.import.invalid.property.fmt.txt"
												,sheetAndRow, propertyName);
								continue;
							}

							//Validate the value's form based on the property type.
							String value = propAndValue.getValue();
							MemberPropertyDefinition.ValueType valueType = propertyDef.getValueType();

							try {
								valueType.validate(liKey, propertyName, value);
								// The value is stored in the form produced by format() for its
								// type. On a validation failure the raw value is still queued, but
								// the error stops the insert.
								value = valueType.format(value);
							} catch (StressException e) {
								errors.addError("services.member.property.import.invalid.value.fmt.txt"
												,sheetAndRow, e.getLocalizedMessage());
							}

							/*
							 * Add the data values for the member property-value insert
							 * to the list.
							 */
							MapSqlParameterSource params = new MapSqlParameterSource();
							params.addValue("propertyDefId", propertyDef.getId());
							params.addValue("value", value);
							params.addValue("hierarchyId", hierarchyId);
							params.addValue("likey", liKey);
							propertyValueParamsList.add(params);
						}
					}
				}
			}

			// All validation happens before any value insert, so an invalid sheet stores no
			// values. The earlier definition changes are rolled back by the exception.
			if (!errors.isEmpty()) {
				throw new StressValidationException("services.member.property.import.invalid.fmt.txt"
													,new String[] {excelFileName}
													,errors.getErrors());
			}

			//If no errors were captured, then insert the property values into
			//the database.
			sql = " INSERT INTO member_property_value "
					+ " ( member_property_def_sk"
					+ ", dimension_member_detail_sk"
					+ ", value "
					+ " ) "
					+ "SELECT :propertyDefId, dmd.dimension_member_detail_sk, :value "
					+ "  FROM dimension_member_detail dmd "
					+ "  JOIN hierarchy_line_item hli ON dmd.dimension_member_sk = hli.dimension_member_sk "
					+ "  LEFT OUTER JOIN dimension_member_detail dmd2 "
					+ "               ON dmd.dimension_member_detail_sk = dmd2.dimension_member_detail_sk "
					+ "              AND dmd.created_dttm < dmd2.created_dttm "
					+ "  WHERE hli.hierarchy_definition_sk = :hierarchyId "
					+ "   AND dmd.li_key = :likey "
					+ "   AND dmd2.dimension_member_detail_sk IS NULL";
			JdbcUtil.jdbcUtil.executeBatchUpdate(namedParameterJdbcTemplate
					, "member_property_value", sql, propertyValueParamsList);

			return this.getMemberPropertyValues(hierarchyId);
		}
		finally {
			excelWorkbook.close();
		}
	}


	private String getBestMatchColumnName(Map<String,String> row, String columnNameToFind) {

		columnNameToFind = normalize(columnNameToFind);

		for (String colName : row.keySet()) {
			String normalizedColName = normalize(colName);

			if (columnNameToFind.equals(normalizedColName)) {
				return colName;
			}
		}

		return null;
	}


	/**
	 * Returns a populated {@code LevelValueCandidates} object containing
	 * the Level Value candidates that can be used in rule creation.  The
	 * returned object contains the line item keys of the specified hierarchy
	 * as Event Type candidates and the normalized, non-empty values of the
	 * member property named "event_class" as Event Class candidates.
	 *
	 * @param hierarchyId The ID of the Event Hierarchy for which
	 * "Level Value" candidates should be returned.
	 *
	 * @return A populated {@code LevelValueCandidates} object.
	 *
	 * @throws Exception If a database-related error occurs.
	 */
	@Override
	public LevelValueCandidates getLevelValueCandidates(int hierarchyId) throws Exception {
		LevelValueCandidates candidates = new LevelValueCandidates();
		
		candidates.getCandidateEventTypes().addAll(
			HierarchyService.hierarchyService.listHierarchyLineItemKeys(hierarchyId));

		//Capture the EventClass member property values for the EventTypes in the Event Hierarchy.
		List<MemberPropertyValue> propertyValues = slamService.getMemberPropertyValues(hierarchyId);

		for (MemberPropertyValue propValue : propertyValues) {
			if (propValue.getName().equalsIgnoreCase(EVENT_CLASS_PROP_NAME)) {
				// The value is normalized before the emptiness check, so a whitespace-only value
				// is dropped. Candidates are in the same form LevelValueValidator compares
				// against.
				String value = normalize(propValue.getValue());

				if (value != null && value.length() > 0) {
					candidates.addEventClassMemberPropertyValue(value);
				}
			}
		}
		
		return candidates;
	}
	
	
	/**
	 * Returns a new ObjectMapper instance with serialization set to
	 * always include all properties, including null values.
	 *
	 * @return A new ObjectMapper instance with the serialization inclusion
	 * set to Inclusion.ALWAYS.
	 */
	public static ObjectMapper getObjectMapper() {
		ObjectMapper objectMapper = new ObjectMapper();
		
		//Configure the Jackson object mapper to include all properties.
		objectMapper = objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
		
		return objectMapper;
	}
}
