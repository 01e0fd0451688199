/*
 * Gives names to dotted key strings, each ending in .txt, that identify texts for errors,
 * warnings, remediations and a few labels across many areas: general and REST handling, hierarchy
 * and line-item imports and edits, data loads, projects and their properties, tasks, reports,
 * sheets and templates, scenarios, attachments, process definitions, model groups, taxonomy
 * packages, file access, data export, scripts and workgroups. Nothing here computes anything; code
 * elsewhere refers to a key by its constant name instead of repeating the literal. Many keys carry
 * a fmt segment before .txt, and the single inline comment ties such a key to a string format.
 */
package com.ralnoro.stress.nls;

/**
 * As interface fields these are implicitly public, static and final, so the written final adds
 * nothing and no field can be reassigned. Each value is a String literal and therefore a
 * compile-time constant: javac copies the literal into every class that reads it, so after
 * changing a value each referencing class must be recompiled or it keeps the old key. A class that
 * implements this interface can use the names without qualifying them.
 */
public interface MessageConstants {

    /**
     * Both system keys sit under services.system; this one has no fmt segment, while
     * SYSTEM_MESSAGE on the next line does, which matches the inline comment about a format.
     */
    final String SYSTEM_USER = "services.system.user.txt";

    final String SYSTEM_MESSAGE = "services.system.text.fmt.txt";    // string format with message

    /**
     * A generic not-found key under services.general. OBJECTS_NOT_FOUND further down is a
     * different value under services.general.validation, so the two are not interchangeable when
     * searching for where a text is defined.
     */
    final String GENERAL_OBJECT_NOT_FOUND = "services.general.object.not.found.fmt.txt";

    /**
     * The constant names begin with GENERAL_ but these values begin with rest., so a name's prefix
     * does not show which key prefix its value uses; trace a text by searching for the string
     * itself. This key and the next one form a message and remediation pair: the same tail, placed
     * after rest.message and rest.remediation respectively.
     */
    final String GENERAL_EXCEPTION = "rest.message.generic.exception.txt";
    final String GENERAL_EXCEPTION_REMEDIATION = "rest.remediation.generic.exception.txt";
    /**
     * Delete-failure keys come in two shapes: the multiple variant ends in plain .txt while the
     * single-key variant on the next line carries fmt. The same split recurs for hierarchy
     * mappings, projects and sheets below. Although these names say FAIL, their values sit under
     * rest.remediation rather than rest.message.
     */
    final String GENERAL_DELETE_FAIL_MULTIPLE_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.multiple.txt";
    final String GENERAL_DELETE_FAIL_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.fmt.txt";
    final String GENERAL_DELETE_FAIL_SYSTEM_NO_PERMISSION = "rest.remediation.generic.delete.system.object.txt";
    /**
     * Read-failure pair: the message key lives under rest.message and carries fmt, while its
     * remediation partner on the next line lives under rest.remediation and has none.
     */
    final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION = "rest.message.generic.read.key.not.exist.fmt.txt";
    final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION_REMEDIATION = "rest.remediation.generic.read.key.not.exist.txt";
    /**
     * File-post keys are split between posted files and server files. Of the four empty and
     * corrupt keys, only GENERAL_EMPTY_SERVER_FILE_POST carries fmt; the two remediation keys
     * carry none.
     */
    final String GENERAL_BAD_FILE_POST_REMEDIATION = "rest.bad.file.post.remediation.txt";
    final String GENERAL_BAD_SERVER_FILE_POST_REMEDIATION = "rest.bad.server.file.post.remediation.txt";
    final String GENERAL_EMPTY_FILE_POST = "rest.empty.file.post.txt";
    final String GENERAL_CORRUPT_FILE_POST = "rest.corrupt.file.post.generic.problem.txt";
    final String GENERAL_EMPTY_SERVER_FILE_POST = "rest.empty.server.file.post.fmt.txt";
    final String GENERAL_CORRUPT_SERVER_FILE_POST = "rest.corrupt.server.file.post.generic.problem.txt";
    /**
     * Separate remediation keys exist for bad data sent with PUT and with POST, matching the two
     * HTTP methods named in the keys, so a caller handling one method does not pick up the other's
     * text.
     */
    final String GENERAL_BAD_DATA_PUT_REMEDIATION = "rest.bad.data.put.remediation.txt";
    final String GENERAL_BAD_DATA_POST_REMEDIATION = "rest.bad.data.post.remediation.txt";
    /**
     * Import checks shared across importers sit under services.general.import.validation. The
     * header, duplicate-level-name and column-count keys carry fmt, while NO_DATA_ROWS and
     * EMPTY_FILE do not.
     */
    final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG_SIZE = "services.general.import.validation.header.row.wrong.size.fmt.txt";
    final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG = "services.general.import.validation.header.row.wrong.fmt.txt";
    final String GENERAL_IMPORT_VALIDATION_HEADER_DUP_LEVEL_NAMES = "services.general.import.validation.header.row.not.unique.fmt.txt";
    final String GENERAL_IMPORT_VALIDATION_NO_DATA_ROWS = "services.general.import.validation.no.data.rows.txt";
    final String GENERAL_IMPORT_VALIDATION_NOT_ENOUGH_COLUMNS = "services.general.import.validation.not.enough.columns.fmt.txt";
    final String GENERAL_IMPORT_VALIDATION_TOO_MANY_COLUMNS = "services.general.import.validation.too.many.columns.fmt.txt";
    final String GENERAL_IMPORT_VALIDATION_EMPTY_FILE = "services.general.import.validation.empty.file.txt";
    /**
     * Two plain access keys under services. SECURITY_THIS_ACTION_REQUIRES_ADMIN further down holds
     * a different value, so switching between it and GENERAL_MUST_BE_ADMIN changes which text is
     * looked up.
     */
    final String GENERAL_MUST_BE_ADMIN = "services.must.be.admin.txt";
    final String GENERAL_ACCESS_DENIED = "services.access.denied.txt";

    /**
     * Names in this area use both HIERARCHY_ and HIER_ as prefixes. The values of this pair start
     * with rest.hierarchy, while the HIER_LI_ group below starts with services.hierarchy.lineitem.
     * Only the first of the pair carries fmt.
     */
    final String HIERARCHY_IMPORT_KEY_NOT_EXIST = "rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt";
    final String HIERARCHY_IMPORT_KEY_NOT_EXIST_REMEDIATION = "rest.hierarchy.import.hierarchy.key.remediation.txt";
    /**
     * From here to HIER_LI_IMPORT_INCONSISTENT_TIME_PERIODS the values sit under
     * services.hierarchy.lineitem.import.validation, and all of them except
     * HIER_LI_IMPORT_VALIDATION_FAILED carry fmt. That key instead ends in generic.failure.txt, a
     * tail it shares with the FAILED keys of the data-import, update and data-load groups.
     */
    final String HIER_LI_IMPORT_VALIDATION_LEVEL = "services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_LEVEL_NOT_UNIQUE = "services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_CONTRA = "services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_AGGREGATION = "services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_DUPLICATE_LI_KEY = "services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_LI_KEY_TOO_LONG = "services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_ILLEGAL_FORMAT = "services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_LEVEL_SKIP = "services.hierarchy.lineitem.import.validation.skip.level.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_LEVEL_NAME_TOO_LONG = "services.hierarchy.lineitem.import.validation.level.name.too.long.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_LEVEL_NO_LIKEY = "services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.import.validation.generic.failure.txt";
    /**
     * Import has its own formula-syntax and formula-key-not-exist keys, and
     * HIER_LI_UPDATE_VALIDATION_FORMULA and HIER_LI_UPDATE_VALIDATION_FORMULA_BAD_LIKEY below are
     * their update counterparts. Because each value differs in its import or update segment,
     * editing the text behind one leaves the other unchanged.
     */
    final String HIER_LI_IMPORT_VALIDATION_FORMULA = "services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt";
    final String HIER_LI_IMPORT_VALIDATION_FORMULA_CD = "services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt";
    final String HIER_LI_IMPORT_INCONSISTENT_TIME_PERIODS = "services.hierarchy.lineitem.import.validation.inconsistent.time.periods.fmt.txt";
    final String HIER_LI_IMPORT_LEI_ENTITY_ONLY = "services.hierarchy.lineitem..lei.entity.only.txt";

    /**
     * Data-import row checks, all under services.hierarchy.lineitem.data.import.validation, mostly
     * come in required and invalid pairs for entity, li_key, scenario, period, measure_date,
     * measure_val and period_date. Every key in this group except
     * HIER_LI_DATA_IMPORT_VALIDATION_FAILED carries fmt.
     */
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.invalid.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.invalid.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.invalid.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.fmt.txt";
    /**
     * A third measure_date case beside MISSING and INVALID; its value extends the invalid key with
     * a too.old segment, so it is a distinct key and not a variant chosen by format arguments.
     */
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE_TOO_OLD = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.too.old.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.invalid.fmt.txt";
    /**
     * Two duplicate-row keys; the second adds a future segment. Both carry fmt and both are
     * separate from DATALOAD_IMPORT_VALIDATION_DUPLICATE, which lives under services.dataload.
     */
    final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE = "services.hierarchy.lineitem.data.import.validation.duplicate.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE_FUTURE = "services.hierarchy.lineitem.data.import.validation.duplicate.future.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.data.import.validation.generic.failure.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD_DATE = "services.hierarchy.lineitem.data.import.validation.period_date.required.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD_DATE = "services.hierarchy.lineitem.data.import.validation.period_date.invalid.fmt.txt";
    final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_WORKGROUP = "services.hierarchy.lineitem.data.import.validation.invalid.workgroup.fmt.txt";

    /**
     * Mapping deletes follow the same split as the general delete keys: the multiple variant has
     * no fmt, the single-id variant has one. Both values name an id that does not exist.
     */
    final String HIER_MAP_DELETE_MULTIPLE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.multiple.txt";
    final String HIER_MAP_DELETE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.fmt.txt";

    /**
     * Update-time line-item checks under services.hierarchy.lineitem.update.validation. Apart from
     * the generic failure key, each value carries fmt; the two formula keys mirror the import pair
     * above with update in place of import.
     */
    final String HIER_LI_UPDATE_LI_KEY_DUPLICATE = "services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt";
    final String HIER_LI_UPDATE_LI_KEY_NOT_EXIST_IN_HIER = "services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt";
    final String HIER_LI_UPDATE_WRONG_HIER = "services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt";
    final String HIER_LI_UPDATE_VALIDATION_FORMULA = "services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt";
    final String HIER_LI_UPDATE_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt";
    final String HIER_LI_UPDATE_VALIDATION_FAILED = "services.hierarchy.lineitem.update.validation.generic.failure.txt";

    /**
     * Mapping-creation keys under services.hierarchy.mapping. The first four carry fmt; the
     * generic validation key does not, and its value also contains self.mapping.
     */
    final String HIER_MAP_CREATE_FAIL_SELF_MAPPING = "services.hierarchy.mapping.self.mapping.fmt.txt";
    final String HIER_MAP_CREATE_FAIL_ALREADY_EXISTS = "services.hierarchy.mapping.already.exists.fmt.txt";
    final String HIER_MAP_CREATE_FAIL_FROM_KEY_NOT_EXIST = "services.hierarchy.mapping.from.key.not.exist.fmt.txt";
    final String HIER_MAP_CREATE_FAIL_TO_KEY_NOT_EXIST = "services.hierarchy.mapping.to.key.not.exist.fmt.txt";
    final String HIER_MAP_CREATE_FAIL_VALIDATION = "services.hierarchy.mapping.self.mapping.validation.generic.txt";

    /**
     * Hierarchy lifecycle keys for delete, naming, rename, scenarios, system categories and
     * version updates. HIER_ALREADY_EXISTS carries fmt but HIER_RENAME_CONFLICT does not, so the
     * two are not interchangeable if a caller supplies a name.
     */
    final String HIER_DELETE_FAIL = "services.hierarchy.delete.id.not.exist.fmt.txt";
    final String HIER_NAME_REQUIRED = "services.hierarchy.name.required.txt";
    final String HIER_ALREADY_EXISTS = "services.hierarchy.already.exists.fmt.txt";
    final String HIER_RENAME_CONFLICT = "services.hierarchy.rename.already.exists.txt";
    final String HIER_NO_ADD_SCENARIO = "services.hierarchy.add.scenario.category.fmt.txt";
    final String HIER_CAT_NO_DELETE_SYSTEM = "services.hierarchy.delete.system.category.fmt.txt";
    final String HIER_NO_DELETE_SYSTEM = "services.hierarchy.delete.system.hierarchy.fmt.txt";
    final String HIER_NO_MOVE_SYSTEM_CATEGORY = "services.hierarchy.move.system.hierarchy.fmt.txt";
    final String HIER_NO_LINE_ITEMS_FOR_SCENARIO = "services.hierarchy.update.system.scenario.fmt.txt";
    /**
     * The single and multi delete-blocked keys both carry fmt, unlike the not-exist delete pairs
     * above, where only the single-id key does.
     */
    final String HIER_DELETE_FAILED_USED_BY_MG = "services.hierarchy.delete.failed.used.by.mg.fmt.txt";
    final String HIER_MULTI_DELETE_FAILED_USED_BY_MG = "services.hierarchy.multi.delete.failed.used.by.mg.fmt.txt";
    final String HIER_NOT_ALLOW_VERSION_UPDATES = "services.hierarchy.not.allow.version.updates.txt";
    final String HIER_CAT_NOT_FOUND = "services.hierarchy.unrecognized.hier.category.txt";

    /**
     * Locked and workgroup-membership keys come in update and delete pairs; here the locked pair
     * carries fmt and the workgroup pair does not. Projects and sheet templates below have
     * matching locked and workgroup keys under their own prefixes.
     */
    final String HIERARCHY_NOT_ALLOW_UPDATES_ON_LOCKED = "services.hierarchy.not.allow.updates.on.locked.fmt.txt";
    final String HIERARCHY_NOT_ALLOW_DELETE_ON_LOCKED = "services.hierarchy.not.allow.delete.on.locked.fmt.txt";
    final String HIERARCHY_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSIP = "services.hierarchy.not.allow.updates.workgroup.membership.txt";
    final String HIERARCHY_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSIP = "services.hierarchy.not.allow.delete.workgroup.membership.txt";

    /**
     * A hierarchy not-found key distinct from HIER_CAT_NOT_FOUND above and
     * MODELGROUP_HIERARCHY_DOES_NOT_EXIST below; each lives under its own value, so choosing one
     * over another changes the looked-up text.
     */
    final String HIERARCHY_NOT_FOUND = "services.hierarchy.not.found.fmt.txt";

    /**
     * Data-load checks under services.dataload.import.validation, covering the header row, values
     * refused with a global tail, and per-row fields. Several tails resemble the
     * HIER_LI_DATA_IMPORT keys, but no value is shared, so the two sets are edited separately.
     */
    final String DATALOAD_IMPORT_VALIDATION_FAILED = "services.dataload.import.validation.generic.failure.txt";
    final String DATALOAD_IMPORT_VALIDATION_INVALID_SCENARIO = "services.dataload.import.validation.scenario.invalid.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_DUPLICATE_HEADERS = "services.dataload.import.validation.header.duplicate.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_HEADER_HIERARCHY_NOT_FOUND = "services.dataload.import.validation.header.hierarchy.not.found.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_HEADER_MISSING_ENTITY_HIERARCHY = "services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt";
    /**
     * Two keys ending in not.allowed.global, one for scenario and one for property id; neither
     * carries fmt.
     */
    final String DATALOAD_IMPORT_VALIDATION_SCENARIO_NOT_ALLOWED_GLOBAL = "services.dataload.import.validation.scenario.not.allowed.global.txt";
    final String DATALOAD_IMPORT_VALIDATION_PROPERTY_ID_NOT_ALLOWED_GLOBAL = "services.dataload.import.validation.property.id.not.allowed.global.txt";
    final String DATALOAD_IMPORT_VALIDATION_HEADERS_WRONG = "services.dataload.import.validation.headers.wrong.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_DATE = "services.dataload.import.validation.measure_date.required.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_INVALID_MEASURE_DATE = "services.dataload.import.validation.measure_date.invalid.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_INVALID_LI_KEY = "services.dataload.import.validation.li_key.invalid.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_MISSING_PERIOD = "services.dataload.import.validation.period.required.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_INVALID_PERIOD = "services.dataload.import.validation.period.invalid.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_MISSING_MEASURE_VAL = "services.dataload.import.validation.measure_val.required.fmt.txt";
    /**
     * Property id checks: the value behind BAD_PROPERTY_ID_FORMAT reads not.an.int, and
     * BAD_PROPERTY_ID_NOT_FOUND reads not.found; both carry fmt.
     */
    final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_FORMAT = "services.dataload.import.validation.property_id.not.an.int.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_BAD_PROPERTY_ID_NOT_FOUND = "services.dataload.import.validation.property_id.not.found.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_MISSING_ENTITY = "services.dataload.import.validation.entity.required.fmt.txt";
    final String DATALOAD_IMPORT_VALIDATION_DUPLICATE = "services.dataload.import.validation.duplicate.fmt.txt";
    /**
     * One of the few keys in the data-load group without fmt; the others without it are
     * DATALOAD_IMPORT_VALIDATION_FAILED and the two not.allowed.global keys.
     */
    final String DATALOAD_IMPORT_VALIDATION_DETECTED_OLD_FORMAT = "services.dataload.import.validation.detected.old.format.txt";


    /**
     * JSON deserialize and serialize failure keys under services.event.log; neither carries fmt.
     */
    final String EVENT_LOG_FAIL_DESERIALIZE_JSON = "services.event.log.fail.deserialize.json.txt";
    final String EVENT_LOG_FAIL_SERIALIZE_JSON = "services.event.log.fail.serialize.json.txt";

    /**
     * Project keys under services.project. The required and date keys have no fmt, while
     * PROJECT_PROCESS_DEF_INVALID, the single delete, not-found, not-up-to-date, version-conflict
     * and duplicate-name keys do.
     */
    final String PROJECT_NAME_REQUIRED = "services.project.name.required.txt";
    final String PROJECT_AS_OF_DATE_REQUIRED = "services.project.as.of.date.required.txt";
    final String PROJECT_AS_OF_DATE_INVALID = "services.project.as.of.date.invalid.txt";
    final String PROJECT_PROCESS_START_DATE_INVALID = "services.project.process.start.date.invalid.txt";
    final String PROJECT_PROCESS_DEF_INVALID = "services.project.process.def.invalid.fmt.txt";
    final String PROJECT_PROCESS_DEF_AND_PROCESS_DATE_REQUIRED = "services.project.process.def.and.date.required.txt";
    /**
     * Same multiple and single delete split as elsewhere: PROJECT_DELETE_MULTIPLE_FAIL has no fmt
     * and PROJECT_DELETE_FAIL has one.
     */
    final String PROJECT_DELETE_MULTIPLE_FAIL = "services.project.delete.id.not.exist.multiple.txt";
    final String PROJECT_DELETE_FAIL = "services.project.delete.id.not.exist.fmt.txt";
    final String PROJECT_NOT_FOUND = "services.project.id.not.exist.fmt.txt";
    /**
     * Message and remediation pair for a project that is not up to date; only the message key
     * carries fmt.
     */
    final String PROJECT_NOT_UP_TO_DATE = "services.project.not.up.to.date.fmt.txt";
    final String PROJECT_NOT_UP_TO_DATE_REMEDIATION = "services.project.not.up.to.date.remediation.txt";
    /**
     * A conflict key and a separate details key, both with fmt; the details value extends the
     * conflict value with a details segment.
     */
    final String PROJECT_HIERACHY_VERSION_CONFLICT = "services.project.hierarchy.version.conflict.fmt.txt";
    final String PROJECT_HIERACHY_VERSION_CONFLICT_DETAILS = "services.project.hierarchy.version.conflict.details.fmt.txt";
    /**
     * PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE has no fmt, while its DUP variant carries one and
     * reads dup.version instead.
     */
    final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE = "services.project.sheet.template.one.version.txt";
    final String PROJECT_ONE_VERSION_OF_SHEET_TEMPLATE_DUP = "services.project.sheet.template.dup.version.fmt.txt";
    /**
     * Locked and workgroup keys for projects; none carries fmt, and unlike the hierarchy and sheet
     * template groups there is also a create case for workgroup membership.
     */
    final String PROJECT_NOT_ALLOW_UPDATES_ON_LOCKED = "services.project.not.allow.updates.on.locked.txt";
    final String PROJECT_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP = "services.project.not.allow.updates.workgroup.membership.txt";
    final String PROJECT_NOT_ALLOW_CREATE_WORKGROUP_MEMBERSHIP = "services.project.not.allow.create.workgroup.membership.txt";
    final String PROJECT_NOT_ALLOW_DELETE_ON_LOCKED = "services.project.not.allow.delete.on.locked.txt";
    final String PROJECT_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP = "services.project.not.allow.delete.workgroup.membership.txt";
    final String PROJECT_DUPLICATE_NAME = "services.project.duplicate.name.fmt.txt";

    /**
     * Project property keys under services.project.properties.
     * PROJECT_PROPERTY_VALIDATION_KEYNAME_REQUIRED reads missing.key.name without a validation
     * segment, and the update, create and remediation keys carry no fmt.
     */
    final String PROJECT_PROPERTY_ID_NOT_FOUND = "services.project.properties.not.found.fmt.txt";
    final String PROJECT_PROPERTY_DELETE_FAIL = "services.project.properties.delete.id.not.exist.fmt.txt";
    final String PROJECT_PROPERTY_NO_PERMISSION="services.project.properties.no.permission.fmt.txt";
    final String PROJECT_PROPERTY_DELETE_NOT_ALLOWED_IN_USE = "services.project.properties.delete.fail.in.use.fmt.txt";
    final String PROJECT_PROPERTY_VALIDATION_UNIQUNESS_FAIL = "services.project.properties.validation.uniqueness.fmt.txt";
    final String PROJECT_PROPERTY_VALIDATION_NAME_REQUIRED="services.project.properties.validation.name.required.fmt.txt";
    final String PROJECT_PROPERTY_VALIDATION_NAMESPACE_REQUIRED="services.project.properties.validation.namespace.required.fmt.txt";
    final String PROJECT_PROPERTY_VALIDATION_KEYNAME_REQUIRED="services.project.properties.missing.key.name.txt";
    final String PROJECT_PROPERTY_UPDATE_FAILED="services.project.properties.update.failed.txt";
    final String PROJECT_PROPERTY_CREATE_FAILED = "services.project.properties.create.failed.txt";
    final  String PROJECT_PROPERTY_VALIDATION_REMEDIATION="services.project.properties.validation.remediation.txt";

    /**
     * Task update keys. NO_VALID_TRANSITIONS, USER_NOT_ALLOWED and TASK_NOT_ACTIVE each have a
     * remediation partner, and unlike most remediation keys in this interface these partners also
     * carry fmt.
     */
    final String TASKS_NO_VALID_TRANSITIONS = "services.tasks.update.evaluation.failure.fmt.txt";
    final String TASKS_NO_VALID_TRANSITIONS_REMEDIATION = "services.tasks.update.evaluation.failure.remediation.fmt.txt";
    final String TASKS_USER_NOT_ALLOWED = "services.tasks.update.user.role.failure.fmt.txt";
    final String TASKS_USER_NOT_ALLOWED_REMEDIATION = "services.tasks.update.user.role.failure.remediation.fmt.txt";
    final String TASKS_USER_NOT_ALLOWED_ACTION = "services.tasks.update.user.role.action.failure.fmt.txt";
    /**
     * Script run keys for no action, already running, running for an iteration, success and error;
     * each carries fmt.
     */
    final String TASKS_USER_NO_SCRIPT_RUN = "services.tasks.no.action.failure.fmt.txt";
    final String TASKS_USER_SCRIPT_RUNNNING = "services.tasks.script.running.failure.fmt.txt";
    final String TASKS_NO_ITERATION_SCRIPT_RUNNING = "services.tasks.script.running.iteration.failure.fmt.txt";
    final String TASKS_SCRIPT_SUCCESS = "services.tasks.script.success.fmt.txt";
    final String TASKS_SCRIPT_ERROR = "services.tasks.script.error.fmt.txt";
    final String TASKS_TASK_NOT_ACTIVE = "services.tasks.update.task.not.active.failure.fmt.txt";
    final String TASKS_TASK_NOT_ACTIVE_REMEDIATION = "services.tasks.update.task.not.active.failure.remediation.fmt.txt";


    /**
     * Report configuration keys mix prefixes: the not-found, category-not-found, remediation and
     * template keys start with rest.report.configuration, while REPORT_CONFIG_ATTACH_DESC starts
     * with services.report.config.
     */
    final String REPORT_CONFIG_NOT_FOUND = "rest.report.configuration.not.found.txt";
    final String REPORT_CONFIG_CATEGORY_NOT_FOUND = "rest.report.configuration.category.not.found.txt";
    /**
     * Two duplicate keys under rest. with fmt, distinct from REPORT_CONFIG_DUPLICATE_NAME, which
     * sits under services.report.
     */
    final String CATEGORY_DUPLICATE = "rest.category.duplicate.fmt.txt";
    final String TAXONOMY_DUPLICATE = "rest.taxonomy.duplicate.fmt.txt";
    final String REPORT_CONFIG_NOT_FOUND_REMEDIATION = "rest.report.configuration.not.found.remediation.txt";
    final String REPORT_CONFIG_ATTACH_DESC = "services.report.config.attach.desc.fmt.txt";
    final String REPORT_CONFIG_TEMPLATE_NOT_FOUND = "rest.report.configuration.template.not.found.fmt.txt";

    /**
     * Unlike its neighbours this value names a default category rather than a failure; it carries
     * no fmt.
     */
    final String CATEGORY_DEFAULT = "services.category.default.txt";
    final String REPORT_INVALID_REFERENCE = "services.report.invalid.reference.fmt.txt";
    /**
     * Reference and formula keys for reports; the plus-delimited variant is its own value, not a
     * formatted form of REPORT_INVALID_FORMULA.
     */
    final String REPORT_INVALID_FORMULA = "services.report.invalid.formula.fmt.txt";
    final String REPORT_INVALID_FORMULA_PLUS_DELIMITED = "services.report.invalid.formula.plus.delimited.fmt.txt";
    final String REPORT_NOT_EXPORTABLE = "services.report.not.exportable.fmt.txt";
    final String EXPORT_TO_RDM_WITH_ONE_ONLY = "services.report.export.rdm.one.only.txt";
    final String REPORT_CONFIG_DUPLICATE_NAME = "services.report.configuration.duplicate.fmt.txt";
    /**
     * Locked-project keys for reports covering publish, delete and modify; none carries fmt.
     */
    final String REPORT_CONFIG_CANNOT_PUBLISH_IN_LOCKED_PROJECT = "services.report.cannot.publish.locked.project.txt";
    final String REPORT_CONFIG_CANNOT_DELETE_IN_LOCKED_PROJECT = "services.report.cannot.delete.locked.project.txt";
    final String REPORT_CONFIG_CANNOT_MODIFIED_IN_LOCKED_PROJECT = "services.report.cannot.modify.locked.project.txt";
    /**
     * Access keys for a likey and a datakey, both with fmt.
     */
    final String REPORT_CANNOT_ACCESS_LIKEY = "services.report.cannot.access.likey.fmt.txt";
    final String REPORT_CANNOT_ACCESS_DATAKEY = "services.report.cannot.access.datakey.fmt.txt";
    /**
     * Drilldown keys: not defined and no output are plain, output errors carries fmt.
     */
    final String REPORT_DRILLDOWN_NOT_DEFINED = "services.report.drilldown.not.defined.txt";
    final String REPORT_DRILLDOWN_NO_OUTPUT = "services.report.drilldown.no.output.txt";
    final String REPORT_DRILLDOWN_OUTPUT_ERRORS = "services.report.drilldown.output.errors.fmt.txt";

    final String USER_PREF_PATCH_FAIL = "rest.message.user.pref.patch.fail.txt";
    
    /**
     * Sheet lookup keys: the data and sheet not-found values sit under services.message, the name
     * lookup under services.sheet, and SCENARIO_NOT_FOUND, placed among them, also sits under
     * services.message.
     */
    final String SHEET_DATA_NOT_FOUND = "services.message.sheet.data.not.found.fmt.txt";
    final String SHEET_NOT_FOUND = "services.message.sheet.not.found.fmt.txt";
    final String SHEET_WITH_NAME_NOT_FOUND = "services.sheet.with.name.not.found.fmt.txt";
    final String SHEET_HIERARCHY_TOO_LARGE = "services.sheet.hierarchy.too.large.fmt.txt";
    final String SCENARIO_NOT_FOUND = "services.message.scenario.not.found.fmt.txt";
    final String SHEET_DELETE_MULTIPLE_FAIL="services.sheet.delete.id.not.exist.multiple.txt";
    /**
     * Template requirement keys: the category key carries fmt, the name key does not.
     */
    final String SHEET_TEMPLATE_REQ_CATEGORY = "services.sheet.template.fail.require.category.fmt.txt";
    final String SHEET_TEMPLATE_REQ_NAME = "services.sheet.template.fail.require.name.txt";
    final String SHEET_TEMPLATE_VERSION_EXISTS = "services.sheet.template.version.already.exists.fmt.txt";
    final String SHEET_TEMPLATE_EXISTS = "services.sheet.template.already.exists.fmt.txt";
    final String SHEET_TEMPLATE_NOT_FOUND = "services.sheet.template.not.found.fmt.txt";
    final String SHEET_TEMPLATE_SAME_HIER_MULTIPLE = "services.sheet.template.fail.duplicate.hierarchy.fmt.txt";
    final String SHEET_TEMPLATE_INVALID_ORDER = "services.sheet.template.fail.invalid.order.fmt.txt";
    final String SHEET_TEMPLATE_INVALID_LEVELS = "services.sheet.template.fail.invalid.levels.txt";
    /**
     * Sheet data save keys: datakey.not.provided has no fmt, while time.likey.not.found does.
     */
    final String SHEET_DATA_SAVE_NO_DATAKEY = "services.sheet.datakey.not.provided.txt";
    final String SHEET_DATA_SAVE_NO_TIME_KEY = "services.sheet.time.likey.not.found.fmt.txt";

    /**
     * Template rename and version-update keys have no fmt; the locked keys that follow do, and the
     * workgroup keys after them do not.
     */
    final String SHEET_TEMPLATE_RENAME_CONFLICT = "services.sheet.template.rename.already.exists.txt";
    final String SHEET_TEMPLATE_NOT_ALLOW_VERSION_UPDATES = "services.sheet.template.not.allow.version.updates.txt";
    final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_ON_LOCKED = "services.sheet.template.not.allow.updates.on.locked.fmt.txt";
    final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_ON_LOCKED = "services.sheet.template.not.allow.delete.on.locked.fmt.txt";
    final String SHEET_TEMPLATE_MAX_PERIODS = "services.sheet.template.max.periods.exceeded.fmt.txt";
    final String SHEET_TEMPLATE_NOT_ALLOW_UPDATES_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.updates.workgroup.membership.txt";
    final String SHEET_TEMPLATE_NOT_ALLOW_DELETE_WORKGROUP_MEMBERSHIP = "services.sheet.template.not.allow.delete.workgroup.membership.txt";
    final String SHEET_TEMPLATE_BAD_REFINE = "services.sheet.template.bad.refine.fmt.txt";
    /**
     * Three no-visibility keys: axis and unbalanced start nodes carry fmt, filters nodes does not.
     */
    final String SHEET_NO_VISIBILITY_AXIS = "services.sheet.no.visibility.axis.fmt.txt";
    final String SHEET_NO_VISIBILITY_UNBALANCED_START = "services.sheet.no.visibility.axis.unbalanced.start.nodes.fmt.txt";
    final String SHEET_NO_VISIBILITY_FILTERS = "services.sheet.no.visibility.filters.nodes.txt";
    /**
     * A crossing size key with fmt, separate from SHEET_HIERARCHY_TOO_LARGE above.
     */
    final String SHEET_CROSSING_TOO_LARGE = "services.sheet.crossing.too.large.fmt.txt";


    final String SCENARIO_COMMENT_FORMULA_BAD_OBJECT_INSTANCE = "rest.message.scenario.comment.object.instance.not.exist.fmt.txt";
    /**
     * Scenario import keys mix rest.scenario.import and services.scenario.import prefixes. Several
     * of these message keys have a REMEDIATION partner named after them; none of those partners
     * carries fmt.
     */
    final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD = "rest.scenario.import.invalid.period.txt";
    final String SCENARIO_IMPORT_VALIDATION_RELATIVE_HORIZONS = "rest.scenario.import.relative.intervals.txt";
    final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD_REMEDIATION = "rest.scenario.import.invalid.period.remediation.txt";
    final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS = "rest.scenario.import.multiple.horizons.txt";
    final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS_REMEDIATION = "rest.scenario.import.multiple.horizons.remediation.txt";
    final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS = "scenario.import.missing.perts.txt";
    final String SCENARIO_IMPORT_INVALID_CHANGE_TYPE = "services.scenario.import.invalid.change.txt";
    final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS_REMEDIATION = "services.scenario.import.missing.perts.remediation.txt";
    final String SCENARIO_IMPORT_VALIDATION_INVALID_SCENARIO = "rest.scenario.import.invalid.import.txt";

    /**
     * Second set of scenario import keys under services.scenario.import, plus
     * SCENARIO_INVALID_PERIOD under services.scenario with fmt.
     */
    final String SCENARIO_IMPORT_MISSING_PERIOD_TYPE = "services.scenario.import.missing.period.type.txt";
    final String SCENARIO_IMPORT_INVALID_PERIOD = "services.scenario.import.invalid.period.txt";
    final String SCENARIO_IMPORT_MISSING_PERIOD_REMEDIATION = "services.scenario.import.invalid.period.remediation.txt";
    final String SCENARIO_IMPORT_MISSING_DATES = "services.scenario.import.missing.dates.txt";
    final String SCENARIO_INVALID_PERIOD = "services.scenario.invalid.periodType.fmt.txt";
    /**
     * Message and remediation pair where, unusually, the remediation carries fmt and the message
     * does not.
     */
    final String SCENARIO_IMPORT_BAD_UPDATE_REQUEST = "rest.scenario.import.update.request.txt";
    final String SCENARIO_IMPORT_BAD_UPDATE_REMEDIATION = "rest.scenario.import.update.request.remediation.fmt.txt";
    /**
     * A delete-blocked key whose value names a model group run; it carries fmt.
     */
    final String SCENARIO_DELETE_FAILED_SCENARIO_USED_BY_MGRUN = "services.scenario.delete.failed.used.by.model.group.run.fmt.txt";
    /**
     * A history conflict pair: the message carries fmt, the remediation does not.
     */
    final String VARIABLE_HISTORY_CONFLICT = "services.variable.history.conflict.fmt.txt";
    final String VARIABLE_HISTORY_CONFLICT_REMEDIATION = "services.variable.history.conflict.remediation.txt";
    final String SCENARIO_CANNOT_MODIFY_IN_LOCKED_PROJECT = "services.scenario.cannot.modify.locked.project.txt";
    /**
     * Same-version import key for scenarios; MODEL_CANNOT_IMPORT_OVER_SAME_VERSION and
     * MODELGROUP_CANNOT_UPDATE_SAME_VERSION below are separate values for models and model groups.
     */
    final String SCENARIO_CANNOT_IMPORT_OVER_SAME_VERSION = "services.scenario.cannot.import.over.same.version.fmt.txt";

    final String SHEET_HISTORY_FAILED = "rest.message.sheet.history.failed.fmt.txt";

    /**
     * Attachment and comment keys: COMMENT_DELETE_FAIL's value is under services.attachment while
     * COMMENT_CREATE_FAIL's is under services.comment. Both create keys read not.active;
     * ATTACHMENT_CREATE_FAIL_NO_NODE reads node.not.found. Each carries fmt.
     */
    final String ATTACHMENT_NOT_FOUND = "services.attachment.not.found.fmt.txt";
    final String COMMENT_DELETE_FAIL = "services.attachment.delete.id.not.exist.fmt.txt";
    final String COMMENT_CREATE_FAIL = "services.comment.create.not.active.fmt.txt";
    final String ATTACHMENT_CREATE_FAIL = "services.attachment.create.not.active.fmt.txt";
    final String ATTACHMENT_CREATE_FAIL_NO_NODE = "services.attachment.create.node.not.found.fmt.txt";

    /**
     * Excel keys under services.excel; EXCEL_IMPORT_MISSING_HIERARCHY and MISMATCHED_PROJECT have
     * no fmt.
     */
    final String VAR_MISSING = "services.excel.var.missing.fmt.txt";
    final String SHEET_MISSING = "services.excel.unknown.sheet.name.fmt.txt";
    final String MISMATCHED_PROJECT = "services.excel.mismatched.project.txt";
    final String EXCEL_IMPORT_MISSING_HIERARCHY = "services.excel.import.missing.hierarchy.txt";
    final String EXCEL_IMPORT_BAD_FORMULA = "services.excel.import.bad.formula.fmt.txt";
    /**
     * Model running keys; MODELGROUP_RUNNING_NO_FUTURE_DATA and
     * MODELGROUP_RUNNING_NO_HISTORICAL_DATA below hold different values under services.modelgroup.
     */
    final String MODEL_RUNNING_NO_FUTURE_DATA = "services.model.running.no.future.data.fmt.txt";
    final String MODEL_RUNNING_NO_HISTORICAL_DATA = "services.model.running.no.history.data.fmt.txt";


    /**
     * Process definition keys under services.processdef.validation. From here to
     * PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_VERSION_NOT_FOUND, all but the generic key and
     * NUMERIC_VALUES carry fmt.
     */
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION = "services.processdef.validation.generic.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED = "services.processdef.validation.value.required.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SHEET_REQUIRED = "services.processdef.validation.sheet.required.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED = "services.processdef.validation.value.duplicated.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START = "services.processdef.validation.multiple.start.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_BAD_VALUE = "services.processdef.validation.bad.value.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_JSON = "services.processdef.validation.invalid.json.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASK = "services.processdef.validation.unknown.task.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASKPARM = "services.processdef.validation.unknown.taskparm.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_VALUE = "services.processdef.validation.invalid.parm.value.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NUMERIC_VALUES = "services.processdef.validation.numeric.values.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START = "services.processdef.validation.no.start.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END = "services.processdef.validation.no.end.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_STANDARD_ACTION = "services.processdef.validation.standard.action.fmt.txt";
    /**
     * Transition keys read trans in their values: missing id, invalid id, circular, from end, and
     * no transition from or to.
     */
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_MISSING_ID = "services.processdef.validation.trans.missing.id.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID = "services.processdef.validation.trans.invalid.id.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_CIRCULAR_TRANS = "services.processdef.validation.circular.trans.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_FROM_END = "services.processdef.validation.trans.from.end.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_FROM = "services.processdef.validation.no.trans.from.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_TO = "services.processdef.validation.no.trans.to.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_EXPR_INCONSISTENT = "services.processdef.validation.expr.inconsistent.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_OBJECT_TYPE = "services.processdef.validation.invalid.object.type.fmt.txt";
    /**
     * The only name here with WARN instead of FAIL; its value still sits under validation like the
     * rest.
     */
    final String PROCESS_DEF_CREATE_WARN_INVALID_CONTROL_ENTRY = "services.processdef.validation.invalid.control.entry.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_CONTROL_NAME_TOO_LONG = "services.processdef.validation.control.name.too.long.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_AMBIGUOUS_MATCHES = "services.processdef.validation.ambiguous.matches.fmt.txt";
    /**
     * Sync keys use a trans segment as well: multiple syncs and one sync, then a duplicate
     * transition key.
     */
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_SYNCS = "services.processdef.validation.trans.multiple.syncs.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ONE_SYNC = "services.processdef.validation.trans.one.sync.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_DUPLICATE_TRANS = "services.processdef.validation.trans.duplicate.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SAS_SCRIPT_REQ = "services.processdef.validation.sas.script.reg.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_SUCCESS = "services.processdef.validation.on.success.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_ON_ERROR = "services.processdef.validation.on.error.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_NOT_FOUND = "services.processdef.validation.script.not.found.fmt.txt";
    final String PROCESS_DEF_CREATE_FAIL_VALIDATION_SCRIPT_VERSION_NOT_FOUND = "services.processdef.validation.script.version.not.found.fmt.txt";
    /**
     * In-use keys for delete and update carry fmt; the concurrent-update key does not, and reads
     * update.concurrent although its name says CREATE_CONFLICT.
     */
    final String PROCESS_DEF_DELETE_DEF_IN_USE = "services.processdef.delete.in.use.fmt.txt";
    final String PROCESS_DEF_UPDATE_DEF_IN_USE = "services.processdef.update.in.use.fmt.txt";
    final String PROCESS_DEF_CREATE_CONFLICT = "services.processdef.update.concurrent.txt";

    /**
     * A remediation key under rest. with no fmt, separate from the services.-prefixed admin and
     * access keys.
     */
    final String ROLE_BASED_SECURITY_FAILURE_REMEDIATION = "rest.role.based.security.failure.remediation.txt";

    final String SECURITY_THIS_ACTION_REQUIRES_ADMIN = "services.this.action.requires.admin.privileges.txt";
    
    /**
     * Email subject and two body keys for a started task, with a separate body key for when a
     * description is present; all three carry fmt.
     */
    final String NOTIFICATION_EMAIL_SUBJECT_START = "services.process.task.started.subject.fmt.txt";
    final String NOTIFICATION_EMAIL_BODY = "services.process.task.started.body.fmt.txt";
    final String NOTIFICATION_EMAIL_BODY_DESC = "services.process.task.started.body.with.description.fmt.txt";

    /**
     * A key naming the time hierarchy category rather than a failure; no fmt.
     */
    final String TIME_HIERARCHY_CATEGORY_NAME = "services.hierarchy.time.hierarchy.category.name.txt";


    final String NO_MODELS_FOLDERS_FOUND = "services.model.no.model.folders.found.fmt.txt";
    
    final String IMPORTING_UNSUPPORTED_MODEL_FORM = "services.model.importing.unsupported.model.form.fmt.txt";
    
    final String FAILED_TO_GET_APPLICATION_SETTING = "services.misc.failed.to.get.application.setting.fmt.txt";
    
    final String IMPORTING_UNSUPPORTED_VARIABLE_CALCULATION_TYPE = "services.model.importing.unsupported.variable.calculation.type.fmt.txt";

    /**
     * Model keys under services.model, each with fmt; MODEL_WITH_ID_NOT_FOUND further down is a
     * separate value looked up by id rather than by key.
     */
    final String MODEL_WITH_KEY_DOES_NOT_EXIST = "services.model.model.with.key.does.not.exist.fmt.txt";
    final String MODEL_DELETE_FAILED_MODEL_USED_BY_MG = "services.model.delete.failed.model.used.by.mg.fmt.txt";
    final String MODEL_REG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED = "services.model.reg.not.available.mrm.not.there.fmt.txt";
    final String MODEL_UNREG_NOT_SUPPORTED_WHEN_MRM_NOT_INSTALLED = "services.model.unreg.not.available.mrm.not.there.fmt.txt";
    final String MODEL_IMPORT_INVALID_LOCATION = "services.modelimport.invalid.location.given.fmt.txt";
    final String MODEL_CANNOT_IMPORT_OVER_MODEL_YOU_HAVE_NO_ACCESS_TO = "services.model.cannot.replace.model.you.have.no.access.to.fmt.txt";

    final String FAILED_TO_REGISTER_MODEL_IN_MRM = "services.model.mrm.registration.failure.fmt.txt";
    final String MAX_EXCEL_CELL_LENGTH_EXCEEDED = "services.report.getExcel.value.too.long.fmt.txt";

    /**
     * Model group keys under services.modelgroup. Most carry fmt; the exceptions are NAME_MISSING,
     * RESERVED_BUS_ASSUMP_NAME, ENTITY_KEY_NOT_SPECIFIED, the two LOADINGRESULTS_ERRORS keys,
     * LOADINGRESULTS_MISSING_RESULTS_FILE, CANNOT_RUN_ON_LOCKED_PROJECT and
     * CANNOT_LOAD_ON_LOCKED_PROJECT.
     */
    final String MODELGROUP_NAME_MISSING = "services.modelgroup.name.missing.txt";
    final String MODELGROUP_ALREADY_EXISTS = "services.modelgroup.name.already.exists.fmt.txt";
    final String MODELGROUP_BUS_ASSUMP_NAME_INVALID = "services.modelgroup.business.assumption.name.invalid.fmt.txt";
    final String MODELGROUP_RESERVED_BUS_ASSUMP_NAME = "services.modelgroup.reserved.business.assumption.name.txt";
    final String MODELGROUP_BUS_ASSUMP_VALUE_NULL = "services.modelgroup.business.assumption.value.null.fmt.txt";
    final String MODELGROUP_MULTIPLE_MODEL_VERSIONS_NOT_ALLOWED = "services.modelgroup.multiple.model.version.not.allowed.fmt.txt";
    final String MODELGROUP_HIERARCHY_DOES_NOT_EXIST = "services.modelgroup.hierarchy.doesnot.exist.fmt.txt";
    final String MODELGROUP_NOT_FOUND = "services.modelgroup.not.found.fmt.txt";
    final String MODELGROUP_BAD_CLASS_VARNAME = "services.modelgroup.bad.class.var.name.fmt.txt";
    final String MODELGROUP_BAD_OUTPUT_VARNAME = "services.modelgroup.bad.output.var.name.fmt.txt";
    final String MODELGROUP_OUTPUT_VARIABLE_HIERARCHY_MUST_BE_CUSTOM_HIERARCHY = "services.modelgroup.outvar.hier.must.be.custom.hier.fmt.txt";
    final String MODELGROUP_INVALID_PERIOD_TYPE = "services.modelgroup.invalid.period.type.fmt.txt";
    final String MODELGROUP_INCONSISTENT_TIME_PERIOD_TYPES = "services.modelgroup.inconsistent.time.period.types.fmt.txt";
    final String MODELGROUP_NON_UNIQUE_CLASS_VAR_NAME = "services.modelgroup.nonunique.classvar.name.fmt.txt";
    final String MODELGROUP_MEMBER_NAME_NOT_AT_LEVEL = "services.modelgroup.member.name.not.at.level.fmt.txt";
    final String MODELGROUP_ERROR_RUNNING_MODEL_GROUP = "services.modelgroup.midtier.error.running.mg.fmt.txt";
    /**
     * These two values contain a warning segment, unlike the running keys below, which read
     * running.no.future.data and running.no.history.data.
     */
    final String MODELGROUP_NO_FUTURE_DATA_FOR_ALL_MODEL_VARS = "services.modelgroup.warning.no.future.data.for.all.model.vars.fmt.txt";
    final String MODELGROUP_NO_HISTORY_DATA_FOR_ALL_MODEL_VARS = "services.modelgroup.warning.no.history.data.for.all.model.vars.fmt.txt";
    final String MODELGROUP_NO_MODEL_INPUT_VARIABLES_DEFINED = "services.modelgroup.no.model.input.vars.fmt.txt";
    final String MODELGROUP_NO_SCEN_NO_HIST_DATA = "services.modelgroup.no.scen.no.hist.data.fmt.txt";
    final String MODELGROUP_RUNNING_NO_FUTURE_DATA = "services.modelgroup.running.no.future.data.fmt.txt";
    final String MODELGROUP_RUNNING_NO_HISTORICAL_DATA = "services.modelgroup.running.no.history.data.fmt.txt";
    final String MODELGROUP_PROJECT_NOT_FOUND = "services.modelgroup.project.not.found.fmt.txt";
    final String MODELGROUP_ENTITY_KEY_NOT_SPECIFIED = "services.modelgroup.entity.key.not.specified.txt";
    final String MODELGROUP_ENTITY_WITH_KEY_NOT_FOUND = "services.modelgroup.entity.with.key.not.found.fmt.txt";
    final String MODELGROUP_SCENARIO_WITH_KEY_NOT_FOUND = "services.modelgroup.scenario.with.key.not.found.fmt.txt";
    final String MODELGROUP_INTERVAL_MISMATCH = "services.modelgroup.interval.mismatch.with.scenario.fmt.txt";
    final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_SAS_CODE = "services.modelgroup.loadingresults.errors.in.sas.code.txt";
    final String MODELGROUP_LOADINGRESULTS_ERRORS_IN_DATA_VALIDATION = "services.modelgroup.loadingresults.errors.in.data.validation.txt";
    final String MODELGROUP_UNDEFINED_BUS_ASSOC_NAME = "services.modelgroup.undefined.bus.assoc.name.to.override.fmt.txt";
    final String MODELGROUP_CANNOT_RERUN_RUN_THAT_IS_NOT_FINISHED = "services.modelgroup.cannot.rerun.mgrun.that.is.not.finished.fmt.txt";
    final String MODELGROUP_OUTPUT_FILE_NOT_FOUND = "services.modelgroup.output.file.not.found.fmt.txt";
    final String MODELGROUP_NAME_IS_TOO_LONG = "services.modelgroup.name.is.too.long.fmt.txt";
    final String MODELGROUP_LOADINGRESULTS_MISSING_RESULTS_FILE = "services.modelgroup.results.file.is.missing.txt";
    final String MODELGROUP_DUPLICATE_BUS_ASSUMP_NAME = "services.modelgroup.duplicate_business.assumption.name.fmt.txt";
    final String MODELGROUP_HAS_NO_OUTVARS_DEFINED = "services.modelgroup.no.output.variables.defined.fmt.txt";
    final String MODELGROUP_INVALID_HIERARCHY = "services.modelgroup.hierarchy.not.in.project.fmt.txt";
    /**
     * Locked-project keys for model groups: run and load have no fmt, modify carries one.
     */
    final String MODELGROUP_CANNOT_RUN_ON_LOCKED_PROJECT = "services.modelgroup.cannot.run.on.locked.project.txt";
    final String MODELGROUP_CANNOT_LOAD_ON_LOCKED_PROJECT = "services.modelgroup.cannot.load.on.locked.project.txt";
    final String MODELGROUP_CANNOT_MODIFY_ON_LOCKED_PROJECT = "services.modelgroup.cannot.modify.on.locked.project.fmt.txt";
    /**
     * Access keys come in save-failed and not-usable pairs, one for models and one for output
     * variables tied to line items; all four carry fmt.
     */
    final String MODELGROUP_SAVE_FAILED_REFS_MODELS_WITH_NO_ACCESS = "services.modelgroup.save.failed.refs.inaccessible.models.fmt.txt";
    final String MODELGROUP_SAVE_FAILED_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS = "services.modelgroup.save.failed.outvars.ref.inaccessible.lineitems.fmt.txt";
    final String MODELGROUP_NOT_USABLE_REFS_MODELS_WITH_NO_ACCESS = "services.modelgroup.not.usable.refs.inaccessible.models.fmt.txt";
    final String MODELGROUP_NOT_USABLE_OUTVARS_REF_LINE_ITEMS_WITH_NO_ACCESS = "services.modelgroup.not.usable.outvars.mapped.to.inaccessible.line.items.fmt.txt";
    final String MODELGROUP_USER_DOES_NOT_HAVE_WORK_GROUP = "services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt";
    final String MODELGROUP_CANNOT_CREATE_MODEL_GROUP_RUN_DIRECTORY_PARENT_MISSING = "services.modelgroup.cannot.create.model.group.run.directory.missing.parent.fmt.txt";
    final String MODELGROUP_CANNOT_UPDATE_SAME_VERSION = "services.modelgroup.cannot.replace.same.versioned.modelgroup.fmt.txt";
    
    /**
     * Run keys: MODELGROUPRUN_NOT_FOUND's value is under services.modelgroup.run, while the other
     * three values are under services.modelgrouprun, including the last, whose name starts with
     * MODELGROUP_.
     */
    final String MODELGROUPRUN_NOT_FOUND = "services.modelgroup.run.not.found.fmt.txt";
    final String MODELGROUPRUN_OUTPUT_FILE_NOT_FOUND = "services.modelgrouprun.output.file.not.found.fmt.txt";
    final String MODELGROUPRUN_NO_LINE_ITEM_HISTORY_FOR_ALL_VARIABLES = "services.modelgrouprun.no.line.item.history.for.all.variables.fmt.txt";
    final String MODELGROUP_NO_LINE_ITEM_HISTORY_FOR_VARIABLE_NOAUTH_TO_LIKEYS = "services.modelgrouprun.no.line.item.history.for.var.no.auth.to.likeys.fmt.txt";

    /**
     * Taxonomy package keys. The required-field keys have no fmt, while DELETE_FAIL, NOT_FOUND,
     * the no-sheet and no-axis create keys, LANDING_AREA_DATA_NOT_FOUND and the rest.-prefixed
     * save validation key do.
     */
    final String TAXONOMY_PACKAGE_DELETE_FAIL = "services.taxonomy.package.delete.id.not.exist.fmt.txt";
    final String TAXONOMY_PACKAGE_NAME_REQUIRED = "services.taxonomy.package.name.required.txt";
    final String TAXONOMY_PACKAGE_ENTITY_REQUIRED = "services.taxonomy.package.entity.required.txt";
    final String TAXONOMY_PACKAGE_CURRENCY_REQUIRED = "services.taxonomy.package.currency.required.txt";
    final String TAXONOMY_PACKAGE_OWNER_REQUIRED = "services.taxonomy.package.owner.required.txt";
    final String TAXONOMY_PACKAGE_TAXONOMY_REQUIRED = "services.taxonomy.package.taxonomy.required.txt";
    final String TAXONOMY_PACKAGE_MODULE_REQUIRED = "services.taxonomy.package.module.required.txt";
    final String TAXONOMY_PACKAGE_NOT_FOUND = "services.taxonomy.package.id.not.exist.fmt.txt";
    final String TAXONOMY_PACKAGE_TIME_HIER_REQUIRED = "services.taxonomy.package.time.hierarchy.required.txt";
    /**
     * These two values drop the taxonomy.package segment and sit directly under services.
     */
    final String TAXONOMY_PACKAGE_DELETE_OWNED_BY_PACKAGE_FAIL = "services.delete.owned.by.package.txt";
    final String TAXONOMY_PACKAGE_UPDATE_OWNED_BY_PACKAGE_FAIL = "services.update.owned.by.package.txt";
    final String TAXONOMY_CONTENT_META_ERROR = "services.taxonomy.content.meta.error.txt";
    final String TAXONOMY_PACKAGE_CREATE_NO_SHEETS = "services.taxonomy.package.no.sheet.templates.fmt.txt";
    final String TAXONOMY_PACKAGE_CREATE_NO_AXIS = "services.taxonomy.package.no.axis.fmt.txt";
    final String TAXONOMY_PACKAGE_VALIDATION_RUNNING = "services.taxonomy.package.validation.running.txt";
    /**
     * Report name keys, one per report kind, each naming the report in camel case after report.;
     * none carries fmt.
     */
    final String TAXONOMY_PACKAGE_EXCEL_REPORT_NAME = "services.taxonomy.package.report.ExcelReportName.txt";
    final String TAXONOMY_PACKAGE_XBRL_REPORT_NAME = "services.taxonomy.package.report.XBRLReportName.txt";
    final String TAXONOMY_PACKAGE_VALIDATION_REPORT_NAME = "services.taxonomy.package.report.ValidationReportName.txt";
    final String TAXONOMY_PACKAGE_PREVIEW_DATA_REPORT_NAME = "services.taxonomy.package.report.PreviewDataReportName.txt";
    final String TAXONOMY_PACKAGE_DATA_SUFFICIENCY_REPORT_NAME = "services.taxonomy.package.report.DataSufficiencyReportName.txt";
    final String TAXONOMY_PACKAGE_LANDING_AREA_DATA_NOT_FOUND = "services.taxonomy.package.landing.area.data.not.found.fmt.txt";
    final String TAXONOMY_PACKAGE_LANDING_AREA_GLOBAL = "services.taxonomy.package.landing.area.global.txt";
    final String TAXONOMY_PACKAGE_LANDING_AREA_USER = "services.taxonomy.package.landing.area.user.txt";
    final String TAXONOMY_PACKAGE_SAVE_VALIDATION_ERROR = "rest.taxonomy.package.save.validation.fmt.txt";
    /**
     * Locked-project keys for taxonomy packages covering delete, create, regenerate, validate and
     * update; none carries fmt.
     */
    final String TAXONOMY_PACKAGE_CANNOT_DELETE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.delete.on.locked.project.txt";
    final String TAXONOMY_PACKAGE_CANNOT_CREATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.create.on.locked.project.txt";
    final String TAXONOMY_PACKAGE_CANNOT_REGEN_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.regen.on.locked.project.txt";
    final String TAXONOMY_PACKAGE_CANNOT_VALIDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.validate.on.locked.project.txt";
    final String TAXONOMY_PACKAGE_CANNOT_UPDATE_ON_LOCKED_PROJECT = "services.taxonomy.package.cannot.update.on.locked.project.txt";
    /**
     * Keys for get-values cases that have nothing to return, plus a general failure key; none
     * carries fmt.
     */
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_ENTITY = "services.taxonomy.package.get.values.no.entities.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_CURRENCIES = "services.taxonomy.package.get.values.no.currencies.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_JURISDICTIONS = "services.taxonomy.package.get.values.no.jurisdictions.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAXONOMIES = "services.taxonomy.package.get.values.no.taxonomies.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_MODULES = "services.taxonomy.package.get.values.no.modules.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_TIMES = "services.taxonomy.package.get.values.no.modules.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_NO_TAX_INIT = "services.taxonomy.package.get.values.no.DPM.txt";
    final String TAXONOMY_PACKAGE_GET_VALUES_FAIL = "services.taxonomy.package.get.values.fail.txt";

    /**
     * Keys named after model forms rather than failures, none with fmt.
     */
    final String MODEL_FORM_TYPE_LINEAR = "services.model.form.linear.txt";
    final String MODEL_FORM_TYPE_TIME_SERIES = "services.model.form.time.series.txt";
    final String MODEL_FORM_TYPE_LOGIT = "services.model.form.logit.txt";
    final String MODEL_FORM_TYPE_FRACTIONAL_LOGIT = "services.model.form.fractional.logit.txt";
    final String MODEL_FORM_TYPE_EXTERNAL = "services.model.form.external.txt";

    /**
     * Variable import key for references to likeys that do not exist; it carries fmt.
     */
    final String IMPORTING_VARIABLE_REFERENCES_NON_EXISTING_LIKEYS = "services.model.references.non.existing.likeys.fmt.txt";

    final String MODEL_CODE_GEN_ERROR_ACCESSING_MODEL_FILE = "services.model.codegen.error.accessing.script.file.fmt.txt";

    final String MODEL_CANNOT_IMPORT_OVER_SAME_VERSION = "services.model.cannot.replace.same.versioned.model.fmt.txt";
    final String MODEL_USER_DOES_NOT_HAVE_ACCESS_TO_MODELS_IN_WORKGROUP = "services.model.user.does.not.have.access.to.models.in.workgroup.fmt.txt";
    final String MODEL_WITH_ID_NOT_FOUND = "services.model.with.id.not.found.fmt.txt";

    /**
     * Server file delete keys for a directory, a file and an empty directory; each carries fmt.
     */
    final String SERVERFILEACCESSOR_DELETE_DIR_FAILED = "services.serverfileaccessor.failed.to.delete.dir.fmt.txt";
    final String SERVERFILEACCESSOR_DELETE_FILE_FAILED = "services.serverfileaccessor.failed.to.delete.file.fmt.txt";
    final String SERVERFILEACCESSOR_DELETE_EMPTY_DIR_FAILED = "services.serverfileaccessor.failed.to.delete.empty.dir.fmt.txt";

    /**
     * General validation keys under services.general.validation; all three carry fmt.
     */
    final String OBJECTS_NOT_FOUND = "services.general.validation.not.found.fmt.txt";
    final String VALUE_TOO_LONG = "services.general.validation.value.too.long.fmt.txt";
    final String INVALID_ITERATION_NUM = "services.general.validation.invalid.iteration.num.fmt.txt";

    /**
     * Data export keys under services.dataexport, each with fmt, covering file save, likey lookup,
     * filter and slicer checks, scenario lookup and export value types.
     */
    final String DATAEXPORT_FAILED_TO_SAVE_EXCEL_FILE = "services.dataexport.failed.to.save.excel.file.fmt.txt";
    final String DATAEXPORT_LIKEY_NOT_FOUND = "services.dataexport.likey.not.found.fmt.txt";
    final String DATAEXPORT_FILTER_LIKEYS_USE_SAME_HIER = "services.dataexport.filter.likeys.use.same.hier.fmt.txt";
    final String DATAEXPORT_FILTER_KEYS_NOT_ON_SLICER_AXIS = "services.dataexport.filter.likeys.not.on.slicer.axis.fmt.txt";
    final String DATAEXPORT_SCENARIO_NOT_FOUND_IN_PROJECT = "services.dataexport.scenario.not.found.in.project.fmt.txt";
    final String DATAEXPORT_MISSING_FILTERS_OR_SCENARIOS_ON_SLICER = "services.dataexport.missing.filters.or.scenarios.on.slicer.axis.fmt.txt";
    final String DATAEXPORT_INVALID_EXPORT_VALUE_TYPES = "services.dataexport.invalid.export.value.types.fmt.txt";

    /**
     * Script keys: SCRIPT_NOT_FOUND sits under services.script and SCRIPTS_IN_USE under
     * services.scripts; both carry fmt.
     */
    final String SCRIPT_NOT_FOUND = "services.script.not.found.fmt.txt";
    final String SCRIPTS_IN_USE = "services.scripts.in.use.fmt.txt";

    /**
     * Workgroup keys under services.workgroups for item count, unexpected items and altered
     * read-only items; each carries fmt.
     */
    final String WORKGROUP_INVALID_ITEM_COUNT = "services.workgroups.invalid.item.count.fmt.txt";
    final String WORKGROUP_UNEXPECTED_ITEM = "services.workgroups.unexpected.item.fmt.txt";
    final String WORKGROUP_CHANGED_READONLY_ITEM = "services.workgroups.readonly.item.altered.fmt.txt";
}
