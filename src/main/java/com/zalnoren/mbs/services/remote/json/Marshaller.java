package com.zalnoren.mbs.services.remote.json;

import org.json.JSONException;

/**
 * Responsible for converting specific object instances to {@link JSONObject}
 * and vice versa.
 */
public interface Marshaller {

	/**
	 * Converts the object instance {@code obj} into a {@link JSONObject}
	 * object.
	 * 
	 * @param obj
	 *             the object to marshall 
	 * @param c
	 *            the marshalling context, see {@link MarshallingContext}
	 * @return the marshalled object
	 */
	public Object toJson(Object obj, MarshallingContext c);

	/**
	 * Converts the specified JSON object {@code json} into instance of the
	 * specified class {@code clazz}.
	 * 
	 * @param c
	 *            the marshalling context, see {@link MarshallingContext}
	 */
	public Object fromJson(Object json, Class clazz, MarshallingContext c)
			throws JSONException;
}
