package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the schema macros of the project's SQL to PostgreSQL:
 * <ul>
 * <li>%text: the unbounded character type, text.</li>
 * <li>%trigger(table, sequence, column): a before-insert trigger on the table that fills the column from
 * the sequence when no value is given.</li>
 * </ul>
 * Any other text, including other % signs, is passed on unchanged.
 */
public class MacroSQLPreprocessor implements ISQLPreprocessor {
	/**
	 * The \b keeps %textual and %text_x from matching. Case is ignored, so %TEXT expands too.
	 */
	private static final Pattern TEXT = Pattern.compile("%text\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Each argument must be a plain identifier of letters, digits and underscores; a quoted or
	 * schema-qualified name leaves the macro as it is.
	 */
	private static final Pattern TRIGGER = Pattern.compile("%trigger\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)", Pattern.CASE_INSENSITIVE);

	@Override
	public String process(String sql, DatabaseInfo dbInfo) {
		String expanded = TEXT.matcher(sql).replaceAll("text");
		
		Matcher m = TRIGGER.matcher(expanded);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			String table = m.group(1);
			String sequence = m.group(2);
			String column = m.group(3);
			// one function per table and column, named after them like the trigger
			String function = table + "_" + column + "_fn";
			// For example, %trigger(run, run_seq, run_sk) gives the function run_run_sk_fn and the
			// trigger run_run_sk_trg.
			String trigger = 
					"create or replace function " + function + "() returns trigger as $$ " +
					"begin " +
					"if new." + column + " is null then new." + column + " := nextval('" + sequence + "'); end if; " +
					"return new; " +
					"end $$ language plpgsql; " +
					"create trigger " + table + "_" + column + "_trg before insert on " + table +
					" for each row execute procedure " + function + "()";
			// quoteReplacement stops the $$ of the function body from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(trigger));
		}
		// Copies the SQL after the last macro; without this, that text would be dropped.
		m.appendTail(sb);
		return sb.toString();
	}
}
