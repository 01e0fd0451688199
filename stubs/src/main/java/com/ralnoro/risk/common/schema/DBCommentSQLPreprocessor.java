/*
 * Stand-in for the risk-common comment preprocessor: removes SQL comments (-- to the end of the line, and
 * block comments) outside quoted text, so only the statements themselves reach the database.
 */
package com.ralnoro.risk.common.schema;

public class DBCommentSQLPreprocessor implements ISQLPreprocessor
{
	@Override
	public String process(String sql, DatabaseInfo dbInfo)
	{
		StringBuilder out = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length())
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"')
			{
				int end = sql.indexOf(c, i + 1);
				end = end < 0 ? sql.length() : end + 1;
				out.append(sql, i, end);
				i = end;
			}
			else if (sql.startsWith("--", i))
			{
				int end = sql.indexOf('\n', i);
				i = end < 0 ? sql.length() : end;
			}
			else if (sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? sql.length() : end + 2;
				out.append(' ');
			}
			else
			{
				out.append(c);
				i++;
			}
		}
		return out.toString().trim();
	}
}
