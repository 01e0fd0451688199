/*
 * Writes events to event_log and reads them back, using two Spring JDBC templates on one
 * DataSource and one ObjectMapper shared by writing and reading. Adding an event stamps it with
 * the session user and the current time, turns its detail into JSON, inserts the row and copies
 * the generated key back onto the event. The two-argument add builds a bare Event and passes it to
 * the full add. Queries select by event code, and optionally by description, ordered by time then
 * key, and EventMapper turns each row back into an Event and parses its JSON detail. The
 * constructor also publishes the instance in a static field.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.MessageConstants;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.event.IEventDetail;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the event log in the event_log table. The details of an event are stored as JSON in
 * event_detail_txt.
 */
public class EventService extends BaseService implements IEventService {

	/**
	 * The service, for code that Spring does not create; set when the bean is created.
	 */
	public static IEventService eventService;

	/**
	 * The query ends in its where clause, so further "and" conditions can be appended before
	 * ORDER_BY.
	 */
	private static final String SELECT_EVENTS = "select * from event_log where event_cd = ?";
	/**
	 * Ordering by key after time keeps events created in the same instant in insertion order.
	 */
	private static final String ORDER_BY = " order by created_dttm, event_log_sk";

	private final ObjectMapper objectMapper = new ObjectMapper();
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public EventService(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		// The static field stays null until Spring creates this bean, so static callers must not
		// use it earlier.
		eventService = this;
	}

	/**
	 * Events recorded without a session, such as those of the schema upgrade at start, have no
	 * user.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Event addEvent(Event event) {
		RiskSession session = RiskSessionHolder.getSession();
		event.setCreatedUser(session != null ? session.getUser().getName() : null);
		// The time comes from the application server's clock, not the database's.
		event.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));

		MapSqlParameterSource params = new MapSqlParameterSource();
		// The enum is stored by name and read back with valueOf, so renaming a constant makes
		// older rows fail to map.
		params.addValue("code", event.getCode().name());
		params.addValue("objectKey", event.getObjectKey());
		params.addValue("description", event.getDescription());
		params.addValue("detail", toJson(event.getEventDetail()));
		params.addValue("user", event.getCreatedUser());
		params.addValue("created", event.getCreatedTimestamp());
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Naming the key column makes the driver return event_log_sk among the generated keys,
		// which the next line looks up by that name.
		namedParameterJdbcTemplate.update(
				"insert into event_log (event_cd, object_sk, event_desc, event_detail_txt, created_user_id, created_dttm)"
				+ " values (:code, :objectKey, :description, :detail, :user, :created)",
				params, keyHolder, new String[] { "event_log_sk" });
		// The key is cast to Number because drivers return generated keys as different numeric
		// types.
		event.setKey(((Number) keyHolder.getKeys().get("event_log_sk")).intValue());
		return event;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Event addEvent(EventCode code, String description) {
		Event event = new Event();
		event.setCode(code);
		event.setDescription(description);
		// This call does not go through the Spring proxy, so it runs inside this method's own
		// transaction.
		return addEvent(event);
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code) {
		// SUPPORTS joins a caller's transaction when there is one and otherwise runs without one.
		return jdbcTemplate.query(SELECT_EVENTS + ORDER_BY, new EventMapper(), code.name());
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<Event> getEvents(EventCode code, String description) {
		// The description is compared with "=", so a null description matches no rows.
		return jdbcTemplate.query(SELECT_EVENTS + " and event_desc = ?" + ORDER_BY, new EventMapper(), code.name(), description);
	}

	private String toJson(IEventDetail detail) {
		if (detail == null) {
			return null;
		}
		try {
			return objectMapper.writeValueAsString(detail);
		} catch (IOException e) {
			// The method declares no checked exceptions, so StressException is unchecked, and the
			// surrounding REQUIRED transaction rolls back the insert.
			throw new StressException(MessageConstants.EVENT_LOG_FAIL_SERIALIZE_JSON, e);
		}
	}

	/**
	 * This is an inner class so that it can use the service's ObjectMapper.
	 */
	private class EventMapper implements RowMapper<Event> {

		@Override
		public Event mapRow(ResultSet rs, int rowNum) throws SQLException {
			Event event = new Event();
			event.setKey(rs.getInt("event_log_sk"));
			event.setCode(EventCode.valueOf(rs.getString("event_cd")));
			int objectKey = rs.getInt("object_sk");
			// getInt gives 0 for SQL NULL, so wasNull, checked right after it, tells a missing
			// object key apart from a real 0.
			event.setObjectKey(rs.wasNull() ? null : objectKey);
			event.setDescription(rs.getString("event_desc"));
			event.setCreatedUser(rs.getString("created_user_id"));
			event.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
			String detail = rs.getString("event_detail_txt");
			if (detail != null) {
				try {
					event.setEventDetail(objectMapper.readValue(detail, IEventDetail.class));
				} catch (IOException e) {
					// One unreadable detail fails the whole query, not just its row.
					throw new StressException(MessageConstants.EVENT_LOG_FAIL_DESERIALIZE_JSON, e);
				}
			}
			return event;
		}
	}
}
