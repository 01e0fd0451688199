/* Stand-in for the XBRL validation library's namespace loader: the XBRL namespaces assertion
   expressions use, plus the prefix=uri lines of namespaces.properties in the jurisdiction's folder
   under the taxonomy root, where that file exists. */
package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NamespaceLoader
{
	private final RegulatoryContext context;

	public NamespaceLoader(RegulatoryContext context)
	{
		this.context = context;
	}

	public List<Namespace> getNsListFromProperties() throws ValidationException
	{
		Map<String, String> prefixToUri = new LinkedHashMap<String, String>();
		prefixToUri.put("xbrli", "http://www.xbrl.org/2003/instance");
		prefixToUri.put("xbrldi", "http://xbrl.org/2006/xbrldi");
		prefixToUri.put("link", "http://www.xbrl.org/2003/linkbase");
		prefixToUri.put("xlink", "http://www.w3.org/1999/xlink");
		prefixToUri.put("iso4217", "http://www.xbrl.org/2003/iso4217");
		prefixToUri.put("xfi", "http://www.xbrl.org/2008/function/instance");
		prefixToUri.put("iaf", "http://www.xbrl.org/2005/iaf");
		prefixToUri.put("find", "http://www.eurofiling.info/xbrl/ext/filing-indicators");

		if (context.getTaxonomyRoot() != null && context.getJurisdictionCode() != null)
		{
			File file = new File(new File(context.getTaxonomyRoot(), context.getJurisdictionCode()), "namespaces.properties");
			if (file.isFile())
			{
				Properties props = new Properties();
				try (InputStream in = new FileInputStream(file))
				{
					props.load(in);
				}
				catch (IOException e)
				{
					throw new ValidationException(file.getPath(), e);
				}
				for (String prefix : props.stringPropertyNames())
					prefixToUri.put(prefix, props.getProperty(prefix).trim());
			}
		}

		List<Namespace> list = new ArrayList<Namespace>();
		for (Map.Entry<String, String> entry : prefixToUri.entrySet())
			list.add(new Namespace(entry.getKey(), entry.getValue()));
		return list;
	}
}
