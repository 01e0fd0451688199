/*
 * Reads the summary form of a scenario from JSON into a plain Scenario. It follows the same field
 * rules as ScenarioDetailReader, with no periods or stresses but with the two key fields added.
 * Required fields throw NullPointerException when missing, optional strings default to empty, and
 * the label falls back to the name.
 */
package com.ralnoro.stress.config.bean;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioMetaReader extends JsonDeserializer<Scenario> {

	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
	
	public ScenarioMetaReader() {
	}

	@Override
	public Scenario deserialize(JsonParser parser, DeserializationContext context) throws IOException,
			JsonProcessingException {
		ObjectCodec oc = parser.getCodec();
		JsonNode	node = oc.readTree(parser);
		
		Scenario scenario = new Scenario();
		// projectKey and scenarioKey are optional and default to 0 when absent.
		scenario.setProjectKey(readIntIf(node, "projectKey"));
		scenario.setScenarioKey(readIntIf(node, "scenarioKey"));
		scenario.setScenarioId(node.get("scenarioId").getIntValue());
		scenario.setBaselineId(node.get("baselineId").getIntValue());
		scenario.setName(node.get("name").getTextValue());
		scenario.setPeriodType(node.get("periodType").getTextValue());
		scenario.setLabel(readStringIf(node, "label"));
		scenario.setDescription(readStringIf(node, "description"));
		scenario.setFilename(readStringIf(node, "filename"));
		scenario.setDataSourceName(readStringIf(node, "dataSourceName"));
		scenario.setDataSourceType(readStringIf(node, "dataSourceType"));
		scenario.setReadOnly(node.get("readOnly").asBoolean());
		scenario.setDeprecated(node.get("deprecated").asBoolean());
		scenario.setReason(readStringIf(node, "reason"));
		scenario.setUserModified(node.get("userModified").getTextValue());
		scenario.setDateModified(readTimestamp(node, "dateModified"));
		scenario.setUserCreated(node.get("userCreated").getTextValue());
		scenario.setDateCreated(readTimestamp(node, "dateCreated"));

		// Runs after all fields are set, so a missing or empty label takes the name read above.
		if (StringUtils.isEmpty(scenario.getLabel())) {
			scenario.setLabel(scenario.getName());
		}
		return scenario;
	}
	
	private int readIntIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return child == null ? 0 : child.getIntValue();
	}
	
	private String readStringIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return child == null ? "" : child.getTextValue();
	}
		
	private Timestamp readTimestamp(JsonNode node, String field) {
		// Expects the ISO form with milliseconds and offset that ScenarioMetaWriter prints; a
		// missing field throws NullPointerException and a malformed one throws
		// IllegalArgumentException from Joda.
		DateTime dttm = dateTimeFormat.parseDateTime (node.get(field).getTextValue());
		return new Timestamp(dttm.toDate().getTime());
	}
}
