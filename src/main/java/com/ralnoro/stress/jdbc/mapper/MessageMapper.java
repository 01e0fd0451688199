package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ObjectType;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ReflectionUtils;

/**
 * Reads the stored messages (object_message) of a list of objects of one type, oldest first, and
 * hands each message to its object. The objects are known by their int getKey() and receive their
 * messages through an addMessage(String) method; an object without one is left as it is.
 */
public class MessageMapper implements RowMapper<String> {

	private final ObjectType type;
	private final Map<Integer, Object> keyToObject = new HashMap<Integer, Object>();

	public MessageMapper(Collection<?> objects, ObjectType type) {
		this.type = type;
		for (Object object : objects) {
			Method getKey = ReflectionUtils.findMethod(object.getClass(), "getKey");
			keyToObject.put((Integer) ReflectionUtils.invokeMethod(getKey, object), object);
		}
	}

	// The first commit's callers take the finished SQL string, so values are spliced in, not passed as parameters.
	/**
	 * No objects give a query without rows.
	 */
	public String getSql() {
		StringBuilder keys = new StringBuilder();
		for (Integer key : keyToObject.keySet()) {
			if (keys.length() > 0) {
				keys.append(",");
			}
			keys.append(key);
		}
		return "select object_sk, message_txt from object_message where object_cd = '" + type.getCode() + "'"
				+ " and " + (keys.length() == 0 ? "1 = 0" : "object_sk in (" + keys + ")")
				+ " order by created_dttm";
	}

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		String message = rs.getString("message_txt");
		Object object = keyToObject.get(rs.getInt("object_sk"));
		Method addMessage = object == null ? null : ReflectionUtils.findMethod(object.getClass(), "addMessage", String.class);
		if (addMessage != null) {
			ReflectionUtils.invokeMethod(addMessage, object, message);
		}
		return message;
	}

}
