/*
 * Stand-in for the scenario repository server (RiskCommonScenarioRepository), which can't be had here: a small
 * HTTP server on this machine, at the address the service registry names for it, answering the calls of the
 * scenario master service. Scenarios are kept as JSON files (<id>.json) in a folder of this machine.
 *
 * GET  scenarios[?id=1|2]  all scenarios, or those of the ids in their order: summaries, or whole scenarios when
 *      the Accept-Item header asks for application/vnd.sas.risk.scenario+json.
 * POST scenarios?update=true, a JSON array of scenarios: each is kept under its name (the id of the scenario of
 *      that name, or a new one); answers their summaries. Variable history is answered, not kept.
 * POST scenarios[?historyDate=yyyy-MM-dd], multipart with the part "file" (an .xlsx): lists the workbook's
 *      scenarios in four lists: new ones, ones known by name (with their ids), a third list the callers don't
 *      save (empty here) and the variables' history. The history date, or today, dates them all.
 *
 * The workbook's first sheet has a header row: Scenario, Period Type, Variable, then one date per period. Each
 * further row gives the values of a variable in a scenario; rows without a scenario name give the variable's
 * history. Period types are interval names (YEAR, QUARTER, MONTH, WEEK, ...).
 */
package com.ralnoro.risk.common.scenario;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

public class LocalScenarioRepository implements HttpHandler
{
	public static final String VARIABLE_HISTORY = "<<VARIABLE_HISTORY_DATA>>";
	private static final String WHOLE_SCENARIO = "application/vnd.sas.risk.scenario+json";

	private final ObjectMapper mapper = new ObjectMapper();
	private final DataFormatter formatter = new DataFormatter();
	private final URI address;
	private final File folder;
	private HttpServer server;

	public LocalScenarioRepository(String address, String folder)
	{
		this.address = URI.create(address);
		this.folder = new File(folder);
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext(address.getPath() + "scenarios", this);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		JsonNode body;
		try
		{
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!exchange.getRequestURI().getPath().equals(address.getPath() + "scenarios"))
			{
				throw new IllegalArgumentException(exchange.getRequestURI().getPath() + " is not served");
			}
			else if ("GET".equals(exchange.getRequestMethod()))
			{
				String accept = exchange.getRequestHeaders().getFirst("Accept-Item");
				body = collection(find(query.get("id"), accept != null && accept.startsWith(WHOLE_SCENARIO)));
			}
			else if (!"POST".equals(exchange.getRequestMethod()))
			{
				throw new IllegalArgumentException("Method " + exchange.getRequestMethod() + " is not served");
			}
			else if (contentType != null && contentType.startsWith("multipart/form-data"))
			{
				Date historyDate = query.containsKey("historyDate") ? LocalDate.parse(query.get("historyDate")).toDate() : new Date();
				body = collection(list(upload(exchange, contentType), historyDate));
			}
			else
			{
				body = collection(store(mapper.readTree(exchange.getRequestBody())));
			}
		}
		catch (Exception e)
		{
			status = 400;
			ObjectNode error = mapper.createObjectNode();
			error.put("httpStatusCode", status);
			error.put("message", e.getMessage());
			body = error;
		}
		byte[] bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized List<JsonNode> find(String ids, boolean whole) throws IOException
	{
		Map<Integer, ObjectNode> stored = stored();
		List<JsonNode> found = new ArrayList<JsonNode>();
		if (ids == null)
		{
			found.addAll(stored.values());
		}
		else
		{
			for (String id : ids.split("\\|"))
			{
				ObjectNode scenario = stored.get(Integer.valueOf(id.trim()));
				if (scenario == null)
				{
					throw new IllegalArgumentException("Scenario " + id + " does not exist");
				}
				found.add(scenario);
			}
		}
		if (!whole)
		{
			for (int i = 0; i < found.size(); i++)
			{
				found.set(i, summary(found.get(i)));
			}
		}
		return found;
	}

	private synchronized List<JsonNode> store(JsonNode scenarios) throws IOException
	{
		TreeMap<Integer, ObjectNode> stored = stored();
		List<JsonNode> summaries = new ArrayList<JsonNode>();
		for (JsonNode node : scenarios)
		{
			ObjectNode scenario = (ObjectNode) node;
			String name = scenario.get("name").getTextValue();
			if (!VARIABLE_HISTORY.equals(name))
			{
				Integer id = idOf(stored, name);
				if (id == null)
				{
					id = stored.isEmpty() ? 1 : stored.lastKey() + 1;
				}
				scenario.put("scenarioId", id);
				stored.put(id, scenario);
				folder.mkdirs();
				mapper.writeValue(new File(folder, id + ".json"), scenario);
			}
			summaries.add(summary(scenario));
		}
		return summaries;
	}

	private synchronized List<List<ObjectNode>> list(Workbook workbook, Date historyDate) throws IOException
	{
		Sheet sheet = workbook.getSheetAt(0);
		Row header = sheet.getRow(0);
		if (header == null || header.getLastCellNum() < 4)
		{
			throw new IllegalArgumentException("The first row must name Scenario, Period Type, Variable and the period dates");
		}
		// the periods in date order, with the column of each
		TreeMap<Date, Integer> periods = new TreeMap<Date, Integer>();
		for (int col = 3; col < header.getLastCellNum(); col++)
		{
			periods.put(date(header.getCell(col)), col);
		}
		String dated = ISODateTimeFormat.dateTime().print(new DateTime(historyDate));
		Map<String, ObjectNode> scenarios = new LinkedHashMap<String, ObjectNode>();
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
		{
			Row row = sheet.getRow(r);
			String variable = row == null ? "" : formatter.formatCellValue(row.getCell(2)).trim();
			if (variable.isEmpty())
			{
				continue;
			}
			String name = formatter.formatCellValue(row.getCell(0)).trim();
			String type = formatter.formatCellValue(row.getCell(1)).trim().toUpperCase();
			if (name.isEmpty())
			{
				name = VARIABLE_HISTORY;
			}
			String key = name.toUpperCase() + (name.equals(VARIABLE_HISTORY) ? type : "");
			ObjectNode scenario = scenarios.get(key);
			if (scenario == null)
			{
				scenario = newScenario(name, type, dated, periods.keySet());
				scenarios.put(key, scenario);
			}
			else if (!scenario.get("periodType").getTextValue().equals(type))
			{
				throw new IllegalArgumentException("Row " + (r + 1) + ": scenario " + name + " has more than one period type");
			}
			ObjectNode stress = ((ArrayNode) scenario.get("stresses")).addObject();
			stress.put("variable", variable);
			stress.put("perturbType", "VALUE");
			ArrayNode values = stress.putArray("perturbations");
			for (int col : periods.values())
			{
				Cell cell = row.getCell(col);
				if (cell == null || cell.getCellTypeEnum() != CellType.NUMERIC)
				{
					throw new IllegalArgumentException("Row " + (r + 1) + ", column " + (col + 1) + ": a number is needed");
				}
				values.add(cell.getNumericCellValue());
			}
		}

		Map<Integer, ObjectNode> stored = stored();
		List<List<ObjectNode>> lists = new ArrayList<List<ObjectNode>>();
		for (int i = 0; i < 4; i++)
		{
			lists.add(new ArrayList<ObjectNode>());
		}
		for (ObjectNode scenario : scenarios.values())
		{
			String name = scenario.get("name").getTextValue();
			Integer id = idOf(stored, name);
			if (name.equals(VARIABLE_HISTORY))
			{
				lists.get(3).add(scenario);
			}
			else if (id == null)
			{
				lists.get(0).add(scenario);
			}
			else
			{
				scenario.put("scenarioId", id);
				lists.get(1).add(scenario);
			}
		}
		return lists;
	}

	private ObjectNode newScenario(String name, String type, String dated, Iterable<Date> dates)
	{
		ObjectNode scenario = mapper.createObjectNode();
		scenario.put("scenarioId", 0);
		scenario.put("baselineId", -1);
		scenario.put("name", name);
		scenario.put("periodType", type);
		scenario.put("readOnly", false);
		scenario.put("deprecated", false);
		ArrayNode periods = scenario.putArray("periods");
		for (Date date : dates)
		{
			ObjectNode period = periods.addObject();
			period.put("horizon", 0);
			period.put("periodType", type);
			period.put("date", new LocalDate(date).toString());
		}
		scenario.putArray("stresses");
		scenario.put("userModified", "");
		scenario.put("dateModified", dated);
		scenario.put("userCreated", "");
		scenario.put("dateCreated", dated);
		return scenario;
	}

	private Date date(Cell cell)
	{
		if (cell != null && cell.getCellTypeEnum() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
		{
			return cell.getDateCellValue();
		}
		String text = formatter.formatCellValue(cell).trim();
		try
		{
			return LocalDate.parse(text).toDate();
		}
		catch (IllegalArgumentException e)
		{
			throw new IllegalArgumentException("The header " + text + " is not a date", e);
		}
	}

	private Workbook upload(final HttpExchange exchange, final String contentType) throws Exception
	{
		List<FileItem> parts = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext()
		{
			public String getCharacterEncoding() { return "UTF-8"; }
			public String getContentType() { return contentType; }
			public int getContentLength() { return -1; }
			public InputStream getInputStream() { return exchange.getRequestBody(); }
		});
		for (FileItem part : parts)
		{
			if ("file".equals(part.getFieldName()))
			{
				return WorkbookFactory.create(part.getInputStream());
			}
		}
		throw new IllegalArgumentException("No file was posted");
	}

	/** The kept scenarios by id. */
	private TreeMap<Integer, ObjectNode> stored() throws IOException
	{
		TreeMap<Integer, ObjectNode> stored = new TreeMap<Integer, ObjectNode>();
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			if (file.getName().matches("\\d+\\.json"))
			{
				stored.put(Integer.valueOf(file.getName().replace(".json", "")), (ObjectNode) mapper.readTree(file));
			}
		}
		return stored;
	}

	private static Integer idOf(Map<Integer, ObjectNode> stored, String name)
	{
		for (Map.Entry<Integer, ObjectNode> entry : stored.entrySet())
		{
			if (entry.getValue().get("name").getTextValue().equalsIgnoreCase(name))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	private static JsonNode summary(JsonNode scenario)
	{
		ObjectNode summary = ((ObjectNode) scenario).objectNode();
		summary.putAll((ObjectNode) scenario);
		summary.remove("periods");
		summary.remove("stresses");
		return summary;
	}

	private ObjectNode collection(List<? extends Object> items)
	{
		ObjectNode collection = mapper.createObjectNode();
		collection.putPOJO("items", items);
		collection.put("start", 0);
		collection.put("count", items.size());
		return collection;
	}

	private static Map<String, String> query(String rawQuery) throws IOException
	{
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}
}
