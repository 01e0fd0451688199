/*
 * Gathers into one interface the string keys that name user-facing messages, remediation hints,
 * and process-definition column labels and values for the wider program. Each constant is a dotted
 * key string, not display text, and nothing in this interface reads or resolves them. Most keys
 * start with "rest." or "services.", and the middle segments group them by feature: general,
 * hierarchy, project, sheet, scenario, process definition and security. Many message keys come in
 * pairs with a matching remediation key.
 */
package com.ralnoro.stress.nls;

/**
 * Fields of an interface are implicitly public, static and final, so the explicit modifiers change
 * nothing. Each value is a compile-time constant that the compiler copies into every class that
 * uses it, so after editing a value, recompile every class that refers to it or it will keep the
 * old string.
 */
public interface MessageConstants {
    /**
     * Generic fallback pair for any failure: this message key and the remediation key below both
     * sit in the "rest." namespace.
     */
    public static final String GENERAL_EXCEPTION = "rest.message.generic.exception.txt";
    public static final String GENERAL_EXCEPTION_REMEDIATION = "rest.remediation.generic.exception.txt";
    /**
     * Both delete keys live under "rest.remediation" even though neither constant name ends in
     * REMEDIATION, so go by the value when deciding where the text appears. The multiple-key
     * variant has no fmt segment, unlike the single-key one below.
     */
    public static final String GENERAL_DELETE_FAIL_MULTIPLE_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.multiple.txt";
    public static final String GENERAL_DELETE_FAIL_NOT_EXIST_NO_PERMISSION = "rest.remediation.generic.delete.key.not.exist.fmt.txt";
    /**
     * Read failure for a single key, paired with the remediation key on the next line; both values
     * carry the fmt segment.
     */
    public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION = "rest.message.generic.read.key.not.exist.fmt.txt";
    public static final String GENERAL_READ_FAIL_NOT_EXIST_NO_PERMISSION_REMEDIATION = "rest.remediation.generic.read.key.not.exist.fmt.txt";
    /**
     * Remediation keys for a bad uploaded file, one for a client file and one for a server file;
     * the empty and corrupt keys that follow are the matching messages.
     */
    public static final String GENERAL_BAD_FILE_POST_REMEDIATION = "rest.bad.file.post.remediation.txt";
    public static final String GENERAL_BAD_SERVER_FILE_POST_REMEDIATION = "rest.bad.server.file.post.remediation.txt";
    public static final String GENERAL_EMPTY_FILE_POST = "rest.empty.file.post.txt";
    public static final String GENERAL_CORRUPT_FILE_POST = "rest.corrupt.file.post.generic.problem.txt";
    public static final String GENERAL_EMPTY_SERVER_FILE_POST = "rest.empty.server.file.post.fmt.txt";
    public static final String GENERAL_CORRUPT_SERVER_FILE_POST = "rest.corrupt.server.file.post.generic.problem.txt";
    /**
     * Keys for a PUT request body: one remediation, then separate keys for an empty body and a bad
     * body.
     */
    public static final String GENERAL_BAD_DATA_PUT_REMEDIATION = "rest.bad.data.put.remediation.txt";
    public static final String GENERAL_EMPTY_DATA_PUT = "rest.empty.data.put.txt";
    public static final String GENERAL_BAD_DATA_PUT = "rest.bad.data.put.txt";
    /**
     * Import checks shared by every importer, all under "services.general.import.validation":
     * header size, header order, no data rows, and too few or too many columns in a row.
     */
    public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG_SIZE = "services.general.import.validation.header.row.wrong.size.fmt.txt";
    public static final String GENERAL_IMPORT_VALIDATION_HEADER_WRONG_ORDER = "services.general.import.validation.header.row.wrong.order.fmt.txt";
    /**
     * The no-data-rows key is the only one of these five import keys without the fmt segment.
     */
    public static final String GENERAL_IMPORT_VALIDATION_NO_DATA_ROWS = "services.general.import.validation.no.data.rows.txt";
    public static final String GENERAL_IMPORT_VALIDATION_NOT_ENOUGH_COLUMNS = "services.general.import.validation.not.enough.columns.fmt.txt";
    public static final String GENERAL_IMPORT_VALIDATION_TOO_MANY_COLUMNS = "services.general.import.validation.too.many.columns.fmt.txt";
    /**
     * The time-period key sits under "services.general" rather than in any import group, so code
     * outside importing can use it too.
     */
    public static final String TIME_PERIOD_NOT_DEFINED = "services.general.time.period.not.defined.in.system.fmt.txt";

    // hierarchy import message constants
    public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST = "rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt";
    /**
     * Remediation partner of the hierarchy-key-not-exist message just above; only the message
     * carries the fmt segment.
     */
    public static final String HIERARCHY_IMPORT_KEY_NOT_EXIST_REMEDIATION = "rest.hierarchy.import.hierarchy.key.remediation.txt";

    // line item hierarchy import message constants
    public static final String HIER_LI_IMPORT_VALIDATION_LEVEL = "services.hierarchy.lineitem.import.validation.need.at.least.one.level.fmt.txt";
    /**
     * The key string must match its entry exactly, character for character, so copy it as written
     * rather than retyping it.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NOT_UNIQUE = "services.hierarchy.lineitem.import.validation.level.not.unqiue.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_CONTRA = "services.hierarchy.lineitem.import.validation.invalid.contra.value.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_AGGREGATION = "services.hierarchy.lineitem.import.validation.invalid.aggregation.value.fmt.txt";
    /**
     * Line-item key checks during hierarchy import: missing, duplicate, too long and invalid, each
     * its own key under "services.hierarchy.lineitem.import.validation".
     */
    public static final String HIER_LI_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.import.validation.missing.li_key.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_DUPLICATE_LI_KEY = "services.hierarchy.lineitem.import.validation.duplicate.li_key.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_LI_KEY_TOO_LONG = "services.hierarchy.lineitem.import.validation.li_key.too.long.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.import.validation.invalid.li_key.fmt.txt";
    /**
     * Structure checks for the imported levels: illegal format, a skipped level, and a level with
     * no line-item key.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_ILLEGAL_FORMAT = "services.hierarchy.lineitem.import.validation.illegal.format.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_SKIP = "services.hierarchy.lineitem.import.validation.skip.level.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_LEVEL_NO_LIKEY = "services.hierarchy.lineitem.import.validation.level.with.no.likey.fmt.txt";
    /**
     * Catch-all failure key for line-item hierarchy import; it has no fmt segment, unlike the
     * specific checks above it.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.import.validation.generic.failure.txt";

    /**
     * Formula and allocation-rule checks for the same import: syntax, formula code value, and
     * line-item keys that do not exist.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE = "services.hierarchy.lineitem.import.validation.bad.allocation.rule.syntax.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_FORMULA = "services.hierarchy.lineitem.import.validation.bad.formula.syntax.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.import.validation.formula.bad.formula.likey.not.exist.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_FORMULA_CD = "services.hierarchy.lineitem.import.validation.invalid.formula_cd.value.fmt.txt";
    /**
     * Used where the text cannot tell an allocation rule from a formula; its value names both.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE_OR_FORMULA = "services.hierarchy.lineitem.import.validation.bad.allocation.rule.or.formula.syntax.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE_LI_KEY_NOT_EXIST = "services.hierarchy.lineitem.import.validation.bad.allocation.rule.likey.not.exist.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE_REFERENCES_NON_LEAF_LI_KEY = "services.hierarchy.lineitem.import.validation.allocation.rule.references.non.leaf.fmt.txt";
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE_ON_NON_LEAF = "services.hierarchy.lineitem.import.validation.allocation.on.non.leaf.fmt.txt";
    /**
     * Allocation-rule placement checks: a rule that points at a non-leaf key, a rule placed on a
     * non-leaf row, and a rule whose key lies in this same hierarchy.
     */
    public static final String HIER_LI_IMPORT_VALIDATION_ALLOCATION_RULE_LI_KEY_SAME_HIER = "services.hierarchy.lineitem.import.validation.bad.allocation.rule.likey.in.this.hierarchy.fmt.txt";

    /**
     * Data-import checks, one column at a time. Entity, line-item key, scenario, period, measure
     * date and measure value each get a "required" key and an "invalid" key under
     * "services.hierarchy.lineitem.data.import.validation".
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_ENTITY = "services.hierarchy.lineitem.data.import.validation.entity.invalid.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_LI_KEY = "services.hierarchy.lineitem.data.import.validation.li_key.invalid.fmt.txt";
    /**
     * A line-item key that exists but is not a leaf gets its own key, separate from the plain
     * invalid-key case above.
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_LI_KEY_NON_LEAF = "services.hierarchy.lineitem.data.import.validation.li_key.invalid.non.leaf.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_SCENARIO = "services.hierarchy.lineitem.data.import.validation.scenario.invalid.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD = "services.hierarchy.lineitem.data.import.validation.period.invalid.fmt.txt";
    /**
     * The period column has a third case beyond required and invalid: a period that is not
     * defined, with its own key.
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_PERIOD_NOT_DEFINED = "services.hierarchy.lineitem.data.import.validation.period.not.defined.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.fmt.txt";
    /**
     * Measure dates likewise have a third case, a date that is too old, beside the required and
     * invalid keys.
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_DATE_TOO_OLD = "services.hierarchy.lineitem.data.import.validation.measure_date.invalid.too.old.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_MISSING_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.required.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_INVALID_MEASURE_VAL = "services.hierarchy.lineitem.data.import.validation.measure_val.invalid.fmt.txt";
    /**
     * Duplicate rows are split into two keys, a plain duplicate and a duplicate marked future.
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE = "services.hierarchy.lineitem.data.import.validation.duplicate.fmt.txt";
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_DUPLICATE_FUTURE = "services.hierarchy.lineitem.data.import.validation.duplicate.future.fmt.txt";
    /**
     * Catch-all failure key for data import, again without the fmt segment.
     */
    public static final String HIER_LI_DATA_IMPORT_VALIDATION_FAILED = "services.hierarchy.lineitem.data.import.validation.generic.failure.txt";

    /**
     * Delete failures for hierarchy mappings, one key for several ids and one with the fmt segment
     * for a single id.
     */
    public static final String HIER_MAP_DELETE_MULTIPLE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.multiple.txt";
    public static final String HIER_MAP_DELETE_FAIL = "services.hierarchy.mapping.delete.id.not.exist.fmt.txt";

    /**
     * Line-item update checks: duplicate key, key not in the hierarchy, wrong hierarchy, and
     * formula syntax or unknown key in a formula.
     */
    public static final String HIER_LI_UPDATE_LI_KEY_DUPLICATE = "services.hierarchy.lineitem.update.validation.likey.duplicate.fmt.txt";
    public static final String HIER_LI_UPDATE_LI_KEY_NOT_EXIST_IN_HIER = "services.hierarchy.lineitem.update.validation.likey.not.in.hier.fmt.txt";
    public static final String HIER_LI_UPDATE_WRONG_HIER = "services.hierarchy.lineitem.update.validation.wrong.hier.fmt.txt";
    public static final String HIER_LI_UPDATE_VALIDATION_FORMULA = "services.hierarchy.lineitem.update.validation.bad.formula.syntax.fmt.txt";
    public static final String HIER_LI_UPDATE_VALIDATION_FORMULA_BAD_LIKEY = "services.hierarchy.lineitem.update.validation.formula.bad.formula.likey.not.exist.fmt.txt";
    /**
     * Catch-all failure key for line-item updates, without the fmt segment.
     */
    public static final String HIER_LI_UPDATE_VALIDATION_FAILED = "services.hierarchy.lineitem.update.validation.generic.failure.txt";

    // hierarchy creation message constants
    public static final String HIER_MAP_CREATE_FAIL_SELF_MAPPING = "services.hierarchy.mapping.self.mapping.fmt.txt";
    public static final String HIER_MAP_CREATE_FAIL_ALREADY_EXISTS = "services.hierarchy.mapping.already.exists.fmt.txt";

    public static final String HIER_MAP_CREATE_FAIL_FROM_KEY_NOT_EXIST = "services.hierarchy.mapping.from.key.not.exist.fmt.txt";
    public static final String HIER_MAP_CREATE_FAIL_TO_KEY_NOT_EXIST = "services.hierarchy.mapping.to.key.not.exist.fmt.txt";
    /**
     * Its value contains "self.mapping.validation.generic" while the constant name says only
     * VALIDATION, so pick it by the value when choosing the text.
     */
    public static final String HIER_MAP_CREATE_FAIL_VALIDATION = "services.hierarchy.mapping.self.mapping.validation.generic.fmt.txt";

    /**
     * Hierarchy delete failure for one id, with no multiple-id variant in this group.
     */
    public static final String HIER_DELETE_FAIL = "services.hierarchy.delete.id.not.exist.fmt.txt";

    /**
     * Project keys: delete failure for several ids, for one id, and a project id that is not
     * found.
     */
    public static final String PROJECT_DELETE_MULTIPLE_FAIL = "services.project.delete.id.not.exist.multiple.txt";
    public static final String PROJECT_DELETE_FAIL = "services.project.delete.id.not.exist.fmt.txt";
    public static final String PROJECT_NOT_FOUND = "services.project.id.not.exist.fmt.txt";

    /**
     * Here the remediation key carries the fmt segment while its message does not, the reverse of
     * most pairs above.
     */
    public static final String TASKS_NO_VALID_TRANSITIONS = "services.tasks.update.evaluation.failure.txt";
    public static final String TASKS_NO_VALID_TRANSITIONS_REMEDIATION = "services.tasks.update.evaluation.failure.remediation.fmt.txt";

    /**
     * Report configuration not found, with its remediation, followed by a single key for a failed
     * user-preference patch.
     */
    public static final String REPORT_CONFIG_NOT_FOUND = "rest.report.configuration.not.found.txt";
    public static final String REPORT_CONFIG_NOT_FOUND_REMEDIATION = "rest.report.configuration.not.found.remediation.txt";
    public static final String USER_PREF_PATCH_FAIL = "rest.message.user.pref.patch.fail.txt";

    /**
     * These three keys end in "txt.fmt", not "fmt.txt", so code that builds or matches keys by
     * suffix must treat both endings.
     */
    public static final String SHEET_DATA_NOT_FOUND = "services.message.sheet.data.not.found.txt.fmt";
    public static final String SHEET_NOT_FOUND = "services.message.sheet.not.found.txt.fmt";
    public static final String SCENARIO_NOT_FOUND = "services.message.scenario.not.found.txt.fmt";

    public static final String SHEET_DELETE_MULTIPLE_FAIL = "services.sheet.delete.id.not.exist.multiple.txt";
    public static final String SHEET_CREATE_FAIL_HIER_PERIOD_TYPE_ALREADY_EXIST = "services.sheet.create.fail.hierarchy.and.period.type.already.exist.fmt.txt";
    public static final String SHEET_UPDATE_FAIL_HIER_PERIOD_TYPE_ALREADY_EXIST = "services.sheet.update.fail.hierarchy.and.period.type.already.exist.fmt.txt";
    public static final String SHEET_EDIT_FAIL_HIER_PERIOD_TYPE_ALREADY_EXIST_REMEDIATION = "services.sheet.edit.fail.hier.period.already.exist.remediation.txt";

    /**
     * Comment-formula key for an object instance that does not exist; it also ends in "txt.fmt".
     */
    public static final String SCENARIO_COMMENT_FORMULA_BAD_OBJECT_INSTANCE = "rest.message.scenario.comment.object.instance.not.exist.txt.fmt";

    /**
     * Scenario import checks under "rest.scenario.import": invalid period, relative horizons, and
     * missing horizons, each message with its own remediation key.
     */
    public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD = "rest.scenario.import.invalid.period.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_RELATIVE_HORIZONS = "rest.scenario.import.relative.intervals.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_INVALID_PERIOD_REMEDIATION = "rest.scenario.import.invalid.period.remediation.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS = "rest.scenario.import.multiple.horizons.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_MISSING_HORIZONS_REMEDIATION = "rest.scenario.import.multiple.horizons.remediation.txt";
    /**
     * This value starts with "scenario." and has neither the "rest." nor the "services." prefix
     * used everywhere else.
     */
    public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS = "scenario.import.missing.perts.txt";
    public static final String SCENARIO_IMPORT_INVALID_CHANGE_TYPE = "services.scenario.import.invalid.change.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_MISSING_PERTS_REMEDIATION= "services.scenario.import.missing.perts.remediation.txt";
    public static final String SCENARIO_IMPORT_VALIDATION_INVALID_SCENARIO = "rest.scenario.import.invalid.import.txt";

    /**
     * Service-level scenario import checks: missing period type, invalid period with its
     * remediation, and missing dates.
     */
    public static final String SCENARIO_IMPORT_MISSING_PERIOD_TYPE = "services.scenario.import.missing.period.type.txt";;
    public static final String SCENARIO_IMPORT_INVALID_PERIOD = "services.scenario.import.invalid.period.txt";
    public static final String SCENARIO_IMPORT_MISSING_PERIOD_REMEDIATION = "services.scenario.import.invalid.period.remediation.txt";
    /**
     * The invalid period-type key for scenarios uses camel case ("periodType") inside the key,
     * unlike the dotted words around it.
     */
    public static final String SCENARIO_IMPORT_MISSING_DATES = "services.scenario.import.missing.dates.txt";
    public static final String SCENARIO_INVALID_PERIOD = "services.scenario.invalid.periodType.txt";

    /**
     * Bad update request during scenario import, paired with its remediation key.
     */
    public static final String SCENARIO_IMPORT_BAD_UPDATE_REQUEST = "rest.scenario.import.update.request.txt";
    public static final String SCENARIO_IMPORT_BAD_UPDATE_REMEDIATION = "rest.scenario.import.update.request.remediation.txt";

    /**
     * Variable history conflict, paired with its remediation key.
     */
    public static final String VARIABLE_HISTORY_CONFLICT = "services.variable.history.conflict.txt";
    public static final String VARIABLE_HISTORY_CONFLICT_REMEDIATION = "services.variable.history.conflict.remediation.txt";

    public static final String PROJECT_HISTORY_SHEET_FAILED = "rest.message.sheet.history.failed.txt";

    public static final String PROJECT_HISTORY_SCENARIO_FAILED = "rest.message.scenario.history.failed.txt";

    public static final String PROJECT_HISTORY_SCENARIO_BAD_ROW_OR_COLUMN = "rest.message.scenario.history.failed.bad.row.column.txt.fmt";

    /**
     * Attachment not found, with the fmt segment.
     */
    public static final String ATTACHMENT_NOT_FOUND = "services.attachment.not.found.fmt.txt";

    /**
     * The value is under "services.attachment.delete" even though the constant name says COMMENT,
     * so go by the value.
     */
    public static final String COMMENT_DELETE_FAIL = "services.attachment.delete.id.not.exist.fmt.txt";

    /**
     * Create failures for comments and attachments, with values that end "not.active".
     */
    public static final String COMMENT_CREATE_FAIL = "services.comment.create.not.active.fmt.txt";
    public static final String ATTACHMENT_CREATE_FAIL = "services.attachment.create.not.active.fmt.txt";

    // llrm process def related message constants
    public static final String VAR_MISSING = "services.excel.var.missing.txt.fmt";
    /**
     * Excel keys for a missing variable and an unknown sheet name, both ending in "txt.fmt".
     */
    public static final String SHEET_MISSING = "services.excel.unknown.sheet.name.txt.fmt";

    /**
     * Column header labels for the process-definition spreadsheet, each a plain key under
     * "services.excel.processdef" with no fmt segment.
     */
    public static final String ID_COLUMN = "services.excel.processdef.id.txt";
    public static final String ROLE_COLUMN = "services.excel.processdef.role.txt";
    public static final String TYPE_COLUMN = "services.excel.processdef.type.txt";
    public static final String LABEL_COLUMN = "services.excel.processdef.label.txt";
    public static final String DESCRIPTION_COLUMN = "services.excel.processdef.description.txt";
    public static final String TASK_COLUMN = "services.excel.processdef.task.txt";
    public static final String TASK_PARAMETERS_COLUMN = "services.excel.processdef.taskParameters.txt";
    public static final String DUE_DAYS_COLUMN = "services.excel.processdef.dueDays.txt";
    public static final String MODE_COLUMN = "services.excel.processdef.mode.txt";
    public static final String NOTIFICATION_COLUMN = "services.excel.processdef.notification.txt";
    public static final String NOTIFICATION_PARAMETERS_COLUMN = "services.excel.processdef.notificationParameters.txt";
    public static final String ACTION_COLUMN = "services.excel.processdef.action.txt";
    public static final String STATUS_COLUMN = "services.excel.processdef.status.txt";
    public static final String VALUE_COLUMN = "services.excel.processdef.value.txt";
    public static final String STATUS_LABEL_COLUMN = "services.excel.processdef.statusLabel.txt";
    public static final String ICON_COLUMN = "services.excel.processdef.icon.txt";
    public static final String TO_COLUMN = "services.excel.processdef.to.txt";
    public static final String FROM_COLUMN = "services.excel.processdef.from.txt";
    public static final String EXPRESSION_COLUMN = "services.excel.processdef.expression.txt";
    public static final String  SYNC_COLUMN = "services.excel.processdef.sync.txt";
    /**
     * Allowed cell values for the type, mode and status columns, kept beside the header keys so
     * header and value text come from the same namespace.
     */
    public static final String TYPE_COLUMN_START = "services.excel.processdef.start.txt";
    public static final String TYPE_COLUMN_END = "services.excel.processdef.end.txt";
    public static final String MODE_COLUMN_READ = "services.excel.processdef.read.txt";
    public static final String MODE_COLUMN_EDIT = "services.excel.processdef.edit.txt";
    public static final String MODE_COLUMN_NONE = "services.excel.processdef.none.txt";
    public static final String STATUS_COLUMN_NOT_STARTED = "services.excel.processdef.notstarted.txt";
    public static final String STATUS_COLUMN_ACTIVE = "services.excel.processdef.active.txt";
    public static final String STATUS_COLUMN_COMPLETED = "services.excel.processdef.completed.txt";
    /**
     * Allowed values for the notification column: none, task users, addresses and users.
     */
    public static final String NOTIFICATION_COLUMN_NONE = "services.excel.processdef.notification.none.txt";
    public static final String NOTIFICATION_COLUMN_TASK_USERS = "services.excel.processdef.notification.taskUsers.txt";
    public static final String NOTIFICATION_COLUMN_ADDRESSES = "services.excel.processdef.notification.addresses.txt";
    public static final String NOTIFICATION_COLUMN_USERS = "services.excel.processdef.notification.users.txt";

    /**
     * Model run failures for missing future data and missing history data, both with the fmt
     * segment.
     */
    public static final String MODEL_RUNNING_NO_FUTURE_DATA = "services.model.running.no.future.data.fmt.txt";
    public static final String MODEL_RUNNING_NO_HISTORICAL_DATA = "services.model.running.no.history.data.fmt.txt";

    // llrm process def creation validation related messages
    public static final String PROCESS_DEF_CREATE_TASKS_TAB = "services.processdef.validation.tasks.txt";
    /**
     * Tab-name keys for tasks, transitions and actions, with no fmt segment, followed by a
     * catch-all validation key.
     */
    public static final String PROCESS_DEF_CREATE_TRANSITIONS_TAB = "services.processdef.validation.transitions.txt";
    public static final String PROCESS_DEF_CREATE_ACTIONS_TAB = "services.processdef.validation.actions.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION = "services.processdef.validation.generic.txt";
    /**
     * Field checks: a value required, a value duplicated, more than one start, a bad value, and
     * numeric values.
     */
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED = "services.processdef.validation.value.required.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED = "services.processdef.validation.value.duplicated.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START = "services.processdef.validation.multiple.start.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_BAD_VALUE = "services.processdef.validation.bad.value.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NUMERIC_VALUES = "services.processdef.validation.numeric.values.txt";
    /**
     * Graph checks with no fmt segment: no start node and no end node.
     */
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START = "services.processdef.validation.no.start.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END = "services.processdef.validation.no.end.txt";
    /**
     * Transition checks: standard action, missing or invalid id, circular transition, transition
     * from an end node, and a node with no transition from it or to it.
     */
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_STANDARD_ACTION = "services.processdef.validation.standard.action.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_MISSING_ID = "services.processdef.validation.trans.missing.id.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID = "services.processdef.validation.trans.invalid.id.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_CIRCULAR_TRANS = "services.processdef.validation.circular.trans.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_FROM_END = "services.processdef.validation.trans.from.end.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_FROM = "services.processdef.validation.no.trans.from.fmt.txt";
    public static final String PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_TO = "services.processdef.validation.no.trans.to.fmt.txt";
    /**
     * In-use failures for deleting and for updating a process definition, both with the fmt
     * segment.
     */
    public static final String PROCESS_DEF_DELETE_DEF_IN_USE = "services.processdef.delete.in.use.fmt.txt";
    public static final String PROCESS_DEF_UPDATE_DEF_IN_USE = "services.processdef.update.in.use.fmt.txt";

    /**
     * Setinit check failure, paired with its remediation key.
     */
    public static final String SETINIT_CHECK_FAILED = "services.setinit.check.failed.txt";
    public static final String SETINIT_CHECK_FAILED_REMEDIATION = "services.setinit.check.failed.remediation.txt";

    // Role-based security messages
    public static final String ROLE_BASED_SECURITY_FAILURE_REMEDIATION = "rest.role.based.security.failure.remediation.txt";
    /**
     * Unlike most keys here, these two values have no ".txt" suffix, so use them exactly as
     * written.
     */
    public static final String SECURITY_THIS_ACTION_REQUIRES_ADMIN = "services.this.action.requires.admin.privileges";
    public static final String SECURITY_CREATE_PROJECT_REQUIRES_ADMIN = "services.create.project.requires.admin";

    /**
     * Report Excel export failure when a cell value is too long, with the fmt segment.
     */
    public static final String MAX_EXCEL_CELL_LENGTH_EXCEEDED = "services.report.getExcel.value.too.long.fmt.txt";

}
