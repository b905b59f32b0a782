/*
 * serialize forwards straight to the introspector's toJson. deserialize chooses one of five
 * fromJson overloads from the runtime class of the JSON value, and returns null when none of them
 * matches.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.util.json.SerializationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts an <code>Introspector</code> to MarshallingContext.
 * Introspector methods throw SerializationException, which is not allowed for
 * implementations of MarshallingContext, so it is wrapped in a JSONException.
 *
 */
class MarshallingContextCompatImpl implements MarshallingContext {

	private com.zalnoren.util.json.Introspector introspector;
	
	MarshallingContextCompatImpl(com.zalnoren.util.json.Introspector introspector) {
		this.introspector = introspector;
	}
	
	@Override
	public Object serialize(Object o) throws JSONException {
		try {
			return introspector.toJson(o);
		} catch (SerializationException se) {
			// The SerializationException is passed to the JSONException constructor as its cause.
			throw new JSONException(se);
		}
	}

	@Override
	public Object deserialize(Object json, Class outputType) throws JSONException {
		try {
			// A null json, or any class other than these five, skips every branch and yields null
			// at the end; JSONObject.NULL is one example, since it is not a JSONObject.
			if (json instanceof Boolean) {
				return introspector.fromJson((Boolean)json, outputType);			
			} else if (json instanceof String) {
				return introspector.fromJson((String)json, outputType);
			} else if (json instanceof Number) {
				return introspector.fromJson((Number)json, outputType);
			} else if (json instanceof JSONObject) {
				return introspector.fromJson((JSONObject)json, outputType);
			} else if (json instanceof JSONArray) {
				// An empty genericTypes array is passed, so no element types are given to the
				// introspector.
				return introspector.fromJson((JSONArray)json, outputType, new Class[0]);
			}
		} catch (SerializationException se) {
			throw new JSONException(se);
		}
		
		return null;
	}

}
