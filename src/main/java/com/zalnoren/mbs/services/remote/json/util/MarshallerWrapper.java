/*
 * Adapts a remote JSON Marshaller, whose methods all take a MarshallingContext, to the util
 * Marshaller interface. Each override forwards the data to the matching delegate method, together
 * with a single context created in the constructor from an Introspector built over an empty
 * Marshaller array. The delegate receives only the data, at most one class argument, and that
 * context.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.json.SerializationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarshallerWrapper implements com.zalnoren.util.json.Marshaller {

	private com.zalnoren.mbs.services.remote.json.Marshaller marshaller;
	/**
	 * Created once per wrapper and passed unchanged to every delegate call.
	 */
	private MarshallingContext context;
	
	public MarshallerWrapper(com.zalnoren.mbs.services.remote.json.Marshaller marshaller) {
		this.marshaller = marshaller;
		this.context = new MarshallingContextCompatImpl(new com.zalnoren.util.json.Introspector(new Marshaller[0]));
	}
	
	@Override
	public Object toJson(Object input) throws SerializationException {
		return marshaller.toJson(input, context);
	}

	@Override
	public Object toJson(Object input, Class<?> valueType) throws IllegalArgumentException, SerializationException {
		// valueType is not forwarded, so the delegate works from input alone.
		return marshaller.toJson(input, context);
	}

	@Override
	public Object fromJson(JSONArray jsonData, Class<?> collectionType,	Class<?>... genericTypes) throws SerializationException {
		// genericTypes are not forwarded; only collectionType reaches the delegate.
		return marshaller.fromJson(jsonData, collectionType, context);
	}

	@Override
	public Object fromJson(JSONObject jsonData, Class<?> mapType) throws SerializationException {
		return marshaller.fromJson(jsonData, mapType, context);
	}

	@Override
	public Object fromJson(JSONObject jsonData, Class<?> mapType, Class<?> keyType, Class<?> valueType) throws SerializationException {
		// keyType and valueType are not forwarded, so the delegate sees only mapType.
		return marshaller.fromJson(jsonData, mapType, context);
	}

	@Override
	public Object fromJson(String string, Class<?> valueType) throws SerializationException {
		return marshaller.fromJson(string, valueType, context);
	}

	@Override
	public Object fromJson(Number number, Class<?> valueType) throws SerializationException {
		return marshaller.fromJson(number, valueType, context);
	}

	@Override
	public Object fromJson(Boolean flag, Class<?> valueType) throws SerializationException {
		return marshaller.fromJson(flag, valueType, context);
	}

}
