/*
 * Writes a ScenarioDetails as one JSON object for Jackson: scalar fields first, then a periods
 * array, then one stress object per variable, then the audit fields. Each stress's perturbations
 * array lists that variable's value for each period, in the same order as the periods array.
 * ScenarioDetailReader pairs values with periods by position, so both loops must walk getPeriods
 * in one order. Empty optional strings and null period dates are left out, and the reader turns
 * them back into empty strings and null.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.scenarios.Period;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioDetailWriter extends JsonSerializer<ScenarioDetails> {
	
	/**
	 * Period dates print as yyyy-MM-dd; timestamps use the full ISO form with milliseconds and
	 * offset that the reader parses.
	 */
	private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	public ScenarioDetailWriter() {
	}

	@Override
	public void serialize(ScenarioDetails scenario, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
				
		jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField("scenarioId", scenario.getScenarioId());
			jsonGenerator.writeNumberField("baselineId", scenario.getBaselineId());
			jsonGenerator.writeStringField("name", scenario.getName());
			jsonGenerator.writeStringField("periodType", scenario.getPeriodType());
			writeIf(jsonGenerator, "label", scenario.getLabel());
			writeIf(jsonGenerator, "description", scenario.getDescription());
			writeIf(jsonGenerator, "filename", scenario.getFilename());
			writeIf(jsonGenerator, "dataSourceName", scenario.getDataSourceName());
			writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType());
			jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
			jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());
			
			//
			// Now write out the array of periods
			//
			jsonGenerator.writeArrayFieldStart("periods");
			for (Period period : scenario.getPeriods()) {
				jsonGenerator.writeStartObject();
					jsonGenerator.writeNumberField("horizon", period.getHorizon());
					jsonGenerator.writeStringField("periodType", period.getPeriodType());
					writeIf(jsonGenerator, "date", period.getDate());
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();

			//
			// And now the stresses
			//
			jsonGenerator.writeArrayFieldStart("stresses");
			for (String variable : scenario.getVariables()) {
				jsonGenerator.writeStartObject();
					jsonGenerator.writeStringField("variable", variable);
					jsonGenerator.writeStringField("perturbType", scenario.getStress(variable).getPertType().toString());
					jsonGenerator.writeArrayFieldStart("perturbations");
					for (Period period : scenario.getPeriods()) {
						// writeObject on the boxed double emits a JSON number.
						jsonGenerator.writeObject(scenario.getValue(variable, period));
					}
					jsonGenerator.writeEndArray();
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
			
			writeIf(jsonGenerator, "reason", scenario.getReason());
			jsonGenerator.writeStringField("userModified", scenario.getUserModified());
			// Joda treats a null instant as the current time, so an unset timestamp is written as
			// now rather than omitted.
			jsonGenerator.writeStringField("dateModified", dateTimeFormat.print(new DateTime(scenario.getDateModified())));
			jsonGenerator.writeStringField("userCreated", scenario.getUserCreated());
			jsonGenerator.writeStringField("dateCreated", dateTimeFormat.print(new DateTime(scenario.getDateCreated())));

		jsonGenerator.writeEndObject();
	}
	
	private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
		// Skips null and empty values alike, so an empty label or reason produces no field at all.
		if (!StringUtils.isEmpty(value)) {
			jsonGenerator.writeStringField(field, value);
		}
	}
	
	private void writeIf(JsonGenerator jsonGenerator, String field, Date value) throws IOException {
		if (value != null) {
			// LocalDate keeps only the calendar day of the date in the default zone, dropping any
			// time of day.
			jsonGenerator.writeStringField("date", dateFormat.print(new LocalDate(value)));
		}
	}	
}
