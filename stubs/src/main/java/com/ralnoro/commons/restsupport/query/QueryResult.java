/* Stand-in for the REST support library's query result: the items a query found. */
package com.ralnoro.commons.restsupport.query;

import java.util.List;

public class QueryResult<T>
{
	private final List<T> resultList;

	public QueryResult(List<T> resultList)
	{
		this.resultList = resultList;
	}

	public List<T> getResultList() { return resultList; }
}
