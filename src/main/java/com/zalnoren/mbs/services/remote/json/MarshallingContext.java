package com.zalnoren.mbs.services.remote.json;

import org.json.JSONException;

/**
 * The marshalling context provides methods for marshalling nested object
 * instances that are part of other object instances.
 */
public interface MarshallingContext {

	/**
	 * Converts the specified object instance to {@link JSONObject}.
	 * 
	 * @param obj
	 *            the object to marshall
	 * @return the converted object.
	 */
	public Object serialize(Object obj);

	/**
	 * Converts the specified {@link JSONObject} object into instance of the
	 * specified class.
	 */
	public Object deserialize(Object json, Class clazz) throws JSONException;
}
