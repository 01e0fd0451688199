/*
 * Writes the summary fields of a Scenario as one JSON object for Jackson, using the field names
 * ScenarioMetaReader reads back. Empty optional strings are omitted, while numbers, booleans,
 * users and the two timestamps are always written.
 */
package com.ralnoro.stress.config.bean;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioMetaWriter extends JsonSerializer<Scenario> {
	
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	public ScenarioMetaWriter() {
	}

	@Override
	public void serialize(Scenario scenario, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
				
		jsonGenerator.writeStartObject();
			// Both keys are written even when 0, the value the reader assigns when they are
			// absent, so a round trip keeps them.
			jsonGenerator.writeNumberField("projectKey", scenario.getProjectKey());
			jsonGenerator.writeNumberField("scenarioKey", scenario.getScenarioKey());
			jsonGenerator.writeNumberField("scenarioId", scenario.getScenarioId());
			jsonGenerator.writeNumberField("baselineId", scenario.getBaselineId());
			// name, periodType and the user fields are written as given, so a null value becomes a
			// JSON null.
			jsonGenerator.writeStringField("name", scenario.getName());
			jsonGenerator.writeStringField("periodType", scenario.getPeriodType());
			writeIf(jsonGenerator, "label", scenario.getLabel());
			writeIf(jsonGenerator, "description", scenario.getDescription());
			writeIf(jsonGenerator, "filename", scenario.getFilename());
			writeIf(jsonGenerator, "dataSourceName", scenario.getDataSourceName());
			writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType());
			jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
			jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());
			writeIf(jsonGenerator, "reason", scenario.getReason());
			jsonGenerator.writeStringField("userModified", scenario.getUserModified());
			// Timestamps print in ISO form with milliseconds and offset, and Joda turns a null
			// timestamp into the current time.
			jsonGenerator.writeStringField("dateModified", dateTimeFormat.print(new DateTime(scenario.getDateModified())));
			jsonGenerator.writeStringField("userCreated", scenario.getUserCreated());
			jsonGenerator.writeStringField("dateCreated", dateTimeFormat.print(new DateTime(scenario.getDateCreated())));
		jsonGenerator.writeEndObject();
	}
	
	private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
		// StringUtils.isEmpty covers both null and empty, so neither produces a field.
		if (!StringUtils.isEmpty(value)) {
			jsonGenerator.writeStringField(field, value);
		}
	}	
}
