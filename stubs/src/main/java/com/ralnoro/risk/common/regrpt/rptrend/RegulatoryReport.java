/* Stand-in for the regulatory report library's report renderer. It is not rebuilt: it writes a plain
   XBRL instance with one fact per filled cell of each report part (the cell's report part, column,
   row and sheet codes as typed members of the fact's context, and a filing indicator per report),
   a plain workbook per report with one worksheet per part and sheet, and turns validation results
   into error details. */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportDataUtil;
import com.ralnoro.risk.common.regrpt.rptrend.content.ReportData;
import com.ralnoro.risk.common.regrpt.rptrend.content.StreamProvider;
import com.ralnoro.risk.common.regrpt.xbrlrend.XBRLProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResultList;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RegulatoryReport
{
	/** Namespace of the facts and typed members this stand-in writes. */
	public static final String REPORT_NS = "urn:ralnoro:regrpt:report";

	private static final String XBRLI = "http://www.xbrl.org/2003/instance";
	private static final String XBRLDI = "http://xbrl.org/2006/xbrldi";
	private static final String LINK = "http://www.xbrl.org/2003/linkbase";
	private static final String XLINK = "http://www.w3.org/1999/xlink";
	private static final String FIND = "http://www.eurofiling.info/xbrl/ext/filing-indicators";
	/** Sheet code of a part without sheets. */
	private static final String NO_SHEET = "000";

	private final String jurisdictionCode;
	private String taxonomyRoot;
	private final Map<String, List<String>> reportParts = new LinkedHashMap<String, List<String>>();
	private MultiReportDataUtil data = new MultiReportDataUtil();
	private OutputStream xbrlOut;
	private StreamProvider streamProvider;
	private ValidationResultList validationResults;

	public RegulatoryReport(String jurisdictionCode)
	{
		this.jurisdictionCode = jurisdictionCode;
	}

	public void setTaxonomyRoot(String taxonomyRoot)
	{
		this.taxonomyRoot = taxonomyRoot;
	}

	/**
	 * Adds a report whose only part has the report's id.
	 */
	public void setReportId(String reportId)
	{
		reportParts.put(reportId, Arrays.asList(reportId));
	}

	/**
	 * Adds a report made of the given parts; null entries (parts without data) are skipped.
	 */
	public void setReportIdWithParts(String reportId, String[] partIds)
	{
		List<String> parts = new ArrayList<String>();
		for (String partId : partIds)
		{
			if (partId != null)
				parts.add(partId);
		}
		reportParts.put(reportId, parts);
	}

	/**
	 * The caller hands the merged data of such a report in as one data source under the merged part's
	 * id, which is written like any other part, so nothing is kept here.
	 */
	public void setMergeReportParts(String reportId, boolean merge)
	{
	}

	public void setMultiReportsData(MultiReportDataUtil data)
	{
		this.data = data;
	}

	public void setOutputStreamForXBRL(OutputStream out)
	{
		this.xbrlOut = out;
	}

	public void setStreamProvider(StreamProvider streamProvider)
	{
		this.streamProvider = streamProvider;
	}

	public void setValidationResultList(ValidationResultList validationResults)
	{
		this.validationResults = validationResults;
	}

	/**
	 * @return one error detail per validation result; empty before results are set
	 */
	public List<ErrorDetail> getErrorList()
	{
		List<ErrorDetail> errors = new ArrayList<ErrorDetail>();
		if (validationResults != null)
		{
			for (ValidationResultList.Result r : validationResults.getResults())
				errors.add(new ErrorDetail(r.reportPart, new ErrorDetail.ErrorLocator(r.col, r.row, r.sheet), r.message));
		}
		return errors;
	}

	public void generateXBRL(XBRLProperties props, String moduleCode) throws Exception
	{
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(xbrlOut, "UTF-8");
		w.writeStartDocument("UTF-8", "1.0");
		w.writeComment(" " + jurisdictionCode + " module " + moduleCode + " ");
		w.writeStartElement("xbrli", "xbrl", XBRLI);
		w.writeNamespace("xbrli", XBRLI);
		w.writeNamespace("xbrldi", XBRLDI);
		w.writeNamespace("link", LINK);
		w.writeNamespace("xlink", XLINK);
		w.writeNamespace("iso4217", prop(props, "XBRL_PREFIX_ISO4217"));
		w.writeNamespace("find", FIND);
		w.writeNamespace("rpt", REPORT_NS);

		w.writeEmptyElement("link", "schemaRef", LINK);
		w.writeAttribute("xlink", XLINK, "type", "simple");
		w.writeAttribute("xlink", XLINK, "href", prop(props, "XBRL_SCHEMA_REF"));

		writeContext(w, props, "c0", null);
		writeUnit(w, prop(props, "UNIT_ID"), prop(props, "UNIT_MEASURE"));
		writeUnit(w, prop(props, "UNIT_PURE_ID"), prop(props, "UNIT_PURE_MEASURE"));

		w.writeStartElement("find", "fIndicators", FIND);
		for (String reportId : reportParts.keySet())
		{
			w.writeStartElement("find", "filingIndicator", FIND);
			w.writeAttribute("contextRef", "c0");
			w.writeCharacters(reportId);
			w.writeEndElement();
		}
		w.writeEndElement();

		int contextNo = 0;
		for (Entry<String, ReportData> part : data.getDataSources().entrySet())
		{
			ReportData rd = part.getValue();
			for (String sheet : sheetCodes(rd))
			{
				for (Entry<String, String> row : rd.getRows())
				{
					for (Entry<String, String> col : rd.getColumns())
					{
						String value = rd.getValue(col.getKey(), row.getKey(), sheet);
						if (value == null || value.isEmpty())
							continue;
						String id = "c" + (++contextNo);
						writeContext(w, props, id, new String[] { part.getKey(), col.getKey(), row.getKey(), sheet });
						boolean number = toNumber(value) != null;
						w.writeStartElement("rpt", number ? "value" : "text", REPORT_NS);
						w.writeAttribute("contextRef", id);
						if (number)
						{
							w.writeAttribute("unitRef", prop(props, "UNIT_ID"));
							w.writeAttribute("decimals", prop(props, "XBRL_DECIMALNO"));
						}
						w.writeCharacters(value);
						w.writeEndElement();
					}
				}
			}
		}
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
		xbrlOut.flush();
	}

	/**
	 * One workbook per report, holding a worksheet per part and sheet with the column codes across
	 * and the row codes down; data sources that belong to no report get a workbook of their own.
	 */
	public void generateExcel() throws Exception
	{
		Map<String, ReportData> sources = data.getDataSources();
		Set<String> written = new HashSet<String>();
		for (Entry<String, List<String>> report : reportParts.entrySet())
		{
			List<String> parts = new ArrayList<String>();
			for (String partId : report.getValue())
			{
				if (sources.containsKey(partId))
					parts.add(partId);
			}
			if (!parts.isEmpty())
			{
				writeWorkbook(report.getKey(), parts, sources);
				written.addAll(parts);
			}
		}
		for (String partId : sources.keySet())
		{
			if (!written.contains(partId))
				writeWorkbook(partId, Arrays.asList(partId), sources);
		}
	}

	private void writeWorkbook(String reportId, List<String> parts, Map<String, ReportData> sources) throws Exception
	{
		XSSFWorkbook wb = new XSSFWorkbook();
		for (String partId : parts)
		{
			ReportData rd = sources.get(partId);
			for (String sheet : sheetCodes(rd))
			{
				String name = NO_SHEET.equals(sheet) ? partId : partId + " " + sheet;
				XSSFSheet ws = wb.createSheet(WorkbookUtil.createSafeSheetName(name));
				List<Entry<String, String>> cols = rd.getColumns();
				XSSFRow header = ws.createRow(0);
				for (int c = 0; c < cols.size(); c++)
					header.createCell(c + 1).setCellValue(cols.get(c).getKey() + " " + nvl(cols.get(c).getValue()));
				int r = 1;
				for (Entry<String, String> row : rd.getRows())
				{
					XSSFRow xrow = ws.createRow(r++);
					xrow.createCell(0).setCellValue(row.getKey() + " " + nvl(row.getValue()));
					for (int c = 0; c < cols.size(); c++)
					{
						String value = rd.getValue(cols.get(c).getKey(), row.getKey(), sheet);
						if (value == null)
							continue;
						BigDecimal number = toNumber(value);
						if (number != null)
							xrow.createCell(c + 1).setCellValue(number.doubleValue());
						else
							xrow.createCell(c + 1).setCellValue(value);
					}
				}
			}
		}
		OutputStream out = streamProvider.getStream(reportId);
		wb.write(out);
		out.flush();
	}

	private void writeContext(XMLStreamWriter w, XBRLProperties props, String id, String[] location) throws Exception
	{
		w.writeStartElement("xbrli", "context", XBRLI);
		w.writeAttribute("id", id);
		w.writeStartElement("xbrli", "entity", XBRLI);
		w.writeStartElement("xbrli", "identifier", XBRLI);
		w.writeAttribute("scheme", prop(props, "XBRL_LEI_IND"));
		w.writeCharacters(prop(props, "ENTITY_VALUE"));
		w.writeEndElement();
		w.writeEndElement();
		w.writeStartElement("xbrli", "period", XBRLI);
		w.writeStartElement("xbrli", "instant", XBRLI);
		w.writeCharacters(prop(props, "REPORT_DATE"));
		w.writeEndElement();
		w.writeEndElement();
		if (location != null)
		{
			String[] members = { "part", "column", "row", "sheet" };
			w.writeStartElement("xbrli", "scenario", XBRLI);
			for (int i = 0; i < members.length; i++)
			{
				w.writeStartElement("xbrldi", "typedMember", XBRLDI);
				w.writeAttribute("dimension", "rpt:" + members[i]);
				w.writeStartElement("rpt", "code", REPORT_NS);
				w.writeCharacters(location[i]);
				w.writeEndElement();
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	private static void writeUnit(XMLStreamWriter w, String id, String measure) throws Exception
	{
		w.writeStartElement("xbrli", "unit", XBRLI);
		w.writeAttribute("id", id);
		w.writeStartElement("xbrli", "measure", XBRLI);
		w.writeCharacters(measure);
		w.writeEndElement();
		w.writeEndElement();
	}

	private static List<String> sheetCodes(ReportData rd)
	{
		List<String> sheets = new ArrayList<String>();
		for (Entry<String, String> sheet : rd.getSheets())
			sheets.add(sheet.getKey());
		if (sheets.isEmpty())
			sheets.add(NO_SHEET);
		return sheets;
	}

	private static String prop(XBRLProperties props, String name)
	{
		return nvl(props.getPropertyValue(name));
	}

	private static String nvl(String s)
	{
		return s == null ? "" : s;
	}

	private static BigDecimal toNumber(String value)
	{
		try
		{
			return new BigDecimal(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
