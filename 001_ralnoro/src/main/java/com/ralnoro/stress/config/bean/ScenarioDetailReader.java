/*
 * Builds a ScenarioDetails from a JSON object for Jackson. It reads the whole object as a tree and
 * copies the scalar fields. It then turns the periods array into Period objects in array order,
 * and feeds each stress's perturbations into the scenario by position against those periods.
 * Required fields are read directly and throw NullPointerException when missing, while absent
 * optional strings become empty.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioDetailReader extends JsonDeserializer<ScenarioDetails> {

	/**
	 * Parses the ISO form with milliseconds and offset that ScenarioDetailWriter prints.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
	
	public ScenarioDetailReader() {
	}

	@Override
	public ScenarioDetails deserialize(JsonParser parser, DeserializationContext context) throws IOException,
			JsonProcessingException {
		ObjectCodec oc = parser.getCodec();
		JsonNode	node = oc.readTree(parser);
		
		ScenarioDetails scenario = new ScenarioDetails();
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

		// Without a periods array the method returns here, so any stresses in the input are not
		// read.
		ArrayNode periodNode = (ArrayNode) node.get("periods");		
		if (periodNode == null) {
			// nothing to do
			return scenario;
		}

		List<Period> periods = new ArrayList<Period>();
		for (JsonNode childNode : periodNode) {
			int hz = childNode.get("horizon").getIntValue();
			String type = childNode.get("periodType").getTextValue();
			Date date = readDateIf(childNode, "date");

			Period p;
			// For example, horizon 4 gives a horizon-based period that also carries the date if
			// one was sent, while horizon 0 builds a period from the date alone, which is null
			// when the date field is absent.
			if (hz > 0) {
				// if the horizon is >0, the user specified a horizon.
				p = new Period(type, hz);
				p.setDate(date);
			} else {
				// user hasn't specified a horizon and has a date.
				p = new Period(type, date);
			}
			periods.add(p);
		}
		
		//
		// Now the stresses.
		//
		for (JsonNode childNode : node.get("stresses")) {
			String varname = childNode.get("variable").getTextValue();
			
			ArrayNode pertNode = (ArrayNode)childNode.get("perturbations");
			int j=0;
			// The n-th perturbation belongs to the n-th period read above; more values than
			// periods makes periods.get throw IndexOutOfBoundsException, and setValue rejects a
			// period whose type differs from the scenario's.
			for (JsonNode valueNode : pertNode) {
				Period p = periods.get(j++);
				double d = valueNode.asDouble();
				scenario.setValue(varname, p, d);
			}
			
			// Set the pertType after the values
			String pertType = childNode.get("perturbType").getTextValue();
			Stress stress = scenario.getStress(varname);
			// The text must be a name PerturbType.valueOf accepts.
			stress.setPertType(PerturbType.valueOf(pertType));
		}
		
		// isEmpty is true for null as well as empty, so an absent or empty label falls back to the
		// name.
		if (StringUtils.isEmpty(scenario.getLabel())) {
			scenario.setLabel(scenario.getName());
		}
		return scenario;
	}
	
	private String readStringIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		// An absent field gives an empty string, but a present field that is not text gives null
		// from getTextValue.
		return child == null ? "" : child.getTextValue();
	}
	
	private Date readDateIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		// Joda's string constructor parses ISO forms such as the yyyy-MM-dd the writer prints,
		// giving midnight in the default zone, and the millis then become a java.sql.Date.
		return child == null ? null : new Date(new DateTime(child.getTextValue()).getMillis());		
	}	
	
	private Timestamp readTimestamp(JsonNode node, String field) {
		DateTime dttm = dateTimeFormat.parseDateTime (node.get(field).getTextValue());
		return new Timestamp(dttm.toDate().getTime());
	}
}
