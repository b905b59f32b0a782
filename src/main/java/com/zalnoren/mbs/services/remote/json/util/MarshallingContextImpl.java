/*
 * Gives marshallers a way to serialize or deserialize nested values with the settings of the
 * owning Introspector. serialize picks up the current thread's circular-reference maps from
 * Introspector's static tables, read under a lock on the Introspector class, so nested calls share
 * the cycle tracking of the outer one.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class MarshallingContextImpl implements MarshallingContext {
	Introspector introspector;

	MarshallingContextImpl(Introspector introspector) {
		this.introspector = introspector;
	}

	public Object serialize(Object o) {
		Map<Object, Object> circularDependencies = null;
		Set<Object> circularObjects = null;
		Thread current = Thread.currentThread();
		synchronized (Introspector.class) {
			circularDependencies = Introspector.circularDeps.get(current);
			circularObjects = Introspector.circularObjs.get(current);
		}
		return Introspector.jsonSerializeableObject(o, introspector.marshaller, this, true,
				introspector.pFixBeans, circularDependencies, circularObjects, introspector.log);
	}

	public Object deserialize(Object json, Class type) throws JSONException {
		return Introspector.map(json, type, introspector.marshaller, this, true, introspector.log);
	}
}
