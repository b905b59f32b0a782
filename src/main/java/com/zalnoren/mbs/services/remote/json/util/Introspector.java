/*
 * Converts values between Java and JSON for the gateway, in both directions. To serialize, it asks
 * the given marshaller, then the shared Java5Marshaller, and then passes JSON-native values
 * through unchanged. Failing those, it walks arrays, collections, maps, dictionaries and beans (by
 * public getters), keeping per-thread identity structures that reuse values already produced and
 * cut cycles. Deserializing (map) tries the marshallers in the same order, then converts numbers,
 * arrays, collections, maps and beans through cached setters, and throws JSONException when
 * nothing fits. init0 fills the static maxLog through a MaxLogReader.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Maps JSON values to Java objects and back. The marshaller given at construction answers first,
 * then the Java5Marshaller; the rules here cover what both leave.
 */
public class Introspector {
	/**
	 * Read by MessageHandler.log; set by init0 from MessageHandler.MAX_LOG_PROP.
	 */
	static int maxLog = MessageHandler.DEF_MAX_LOG;

	/**
	 * The serialization running on each thread: the values it has already serialized, and the
	 * objects on the path being serialized. Guarded by the Introspector class lock.
	 */
	static final Map<Thread, Map<Object, Object>> circularDeps = new HashMap<Thread, Map<Object, Object>>();
	/**
	 * Both maps hold an entry for a thread only while an outermost jsonSerializeableObject call
	 * runs on it; the finally block there removes the entries.
	 */
	static final Map<Thread, Set<Object>> circularObjs = new HashMap<Thread, Set<Object>>();

	/**
	 * A single shared instance, consulted whenever the caller passes useJava5.
	 */
	private static final Marshaller JAVA5 = new Java5Marshaller();

	/**
	 * Bean setters by class and JSON key.
	 */
	private static final Map<Class, Map<String, MEntry>> setters = new WeakHashMap<Class, Map<String, MEntry>>();

	/**
	 * The static methods accept a null marshaller and then skip straight to JAVA5 and the built-in
	 * rules.
	 */
	final Marshaller marshaller;
	/**
	 * The context keeps a reference back to this introspector; toJSON reaches pFixBeans through
	 * it.
	 */
	final MarshallingContextImpl ctx;
	final Log log;
	/**
	 * When set, bean property names follow the JavaBeans rule, so getURL gives "URL", not "uRL".
	 */
	boolean pFixBeans;

	public Introspector(Marshaller marshaller, Log log) {
		this.marshaller = marshaller;
		this.log = log;
		this.ctx = new MarshallingContextImpl(this);
	}

	public Marshaller getMarshaller() {
		return marshaller;
	}

	public void setFixBeans(boolean fixBeans) {
		this.pFixBeans = fixBeans;
	}

	public Object serialize(Object o) {
		return ctx.serialize(o);
	}

	public Object deserialize(Object json, Class type) throws JSONException {
		return ctx.deserialize(json, type);
	}

	static void init(Log log, BundleContext context) {
		try {
			// Setup runs through PrivilegedRunner with a PrivDispatcher; a failure is logged and
			// never thrown to the caller.
			PrivilegedRunner.doPrivileged(null, new PrivDispatcher(), 0, log, context, null, null);
		} catch (Exception e) {
			log.error(Messages.ERR_INTR, e);
		}
	}

	static void init0(Log log, BundleContext context) {
		try {
			// MaxLogReader reads MAX_LOG_PROP from the bundle context, with DEF_MAX_LOG as the
			// default. If that throws, maxLog keeps whatever value it already had.
			maxLog = ((Integer) new MaxLogReader().dispatchPrivileged(0, context, null, null, null)).intValue();
		} catch (Exception e) {
			log.error(Messages.ERR_INTR, e);
		}
	}

	/**
	 * Puts the serialized value under key; null, as a void method returns, puts JSON null.
	 */
	static void toJSON(JSONObject o, String key, Object value, Log log, Marshaller marshaller, MarshallingContext ctx) {
		// The bean-name rule is only known for this package's own context type; any other context
		// serializes with fixBeans false.
		boolean fixBeans = (ctx instanceof MarshallingContextImpl) && ((MarshallingContextImpl) ctx).introspector.pFixBeans;
		o.put(key, jsonSerializeableObject(value, marshaller, ctx, true, fixBeans, null, null, log));
	}

	/**
	 * Returns a value that JSONObject and JSONArray take. With null deps and objs this is the
	 * outermost call on this thread, and the tracking it starts is what a marshaller joins when it
	 * serializes nested values through its context.
	 */
	static Object jsonSerializeableObject(Object o, Marshaller marshaller, MarshallingContext ctx, boolean useJava5,
			boolean fixBeans, Map deps, Set objs, Log log) {
		// This is the outermost call. Identity collections are used, so two equal but distinct
		// objects are each serialized on their own. They are published under the current thread
		// and removed in finally even if serialization throws, so no entry outlives the call.
		if (objs == null) {
			Thread current = Thread.currentThread();
			deps = new IdentityHashMap();
			objs = Collections.newSetFromMap(new IdentityHashMap());
			synchronized (Introspector.class) {
				circularDeps.put(current, deps);
				circularObjs.put(current, objs);
			}
			try {
				return jsonSerializeableObject(o, marshaller, ctx, useJava5, fixBeans, deps, objs, log);
			} finally {
				synchronized (Introspector.class) {
					circularDeps.remove(current);
					circularObjs.remove(current);
				}
			}
		}
		if (o == null) {
			return JSONObject.NULL;
		}
		// Within one outermost call, an object reached a second time by another path gets the very
		// same JSON instance that was produced for it the first time.
		if (deps.containsKey(o)) {
			return deps.get(o);
		}
		// An object met again on its own path is not followed a second time.
		if (!objs.add(o)) {
			// For example, a list that contains itself serializes as [null], because the inner
			// reference is still on the path when it is reached.
			return JSONObject.NULL;
		}
		try {
			// A marshaller signals "not mine" by returning null, which lets the next rule try.
			Object json = (marshaller == null) ? null : marshaller.toJson(o, ctx);
			if ((json == null) && useJava5) {
				json = JAVA5.toJson(o, ctx);
			}
			if ((json == null) && ((o instanceof String) || (o instanceof Number) || (o instanceof Boolean)
					|| (o instanceof JSONObject) || (o instanceof JSONArray) || (o == JSONObject.NULL))) {
				json = o;
			}
			if (json != null) {
				return json;
			}
			// java.lang.reflect.Array is used so that primitive arrays such as int[] are walked as
			// well.
			if (o.getClass().isArray()) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < Array.getLength(o); i++) {
					array.put(jsonSerializeableObject(Array.get(o, i), marshaller, ctx, useJava5, fixBeans, deps, objs, log));
				}
				json = array;
			} else if (o instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Iterator i = ((Collection) o).iterator(); i.hasNext();) {
					array.put(jsonSerializeableObject(i.next(), marshaller, ctx, useJava5, fixBeans, deps, objs, log));
				}
				json = array;
			} else if ((o instanceof Map) || (o instanceof Dictionary)) {
				JSONObject object = new JSONObject();
				// Keys become member names through String.valueOf. If two keys give the same
				// string, for example the Integer 1 and the String "1", the one put later replaces
				// the earlier member.
				Enumeration keys = (o instanceof Map) ? Collections.enumeration(((Map) o).keySet()) : ((Dictionary) o).keys();
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					Object value = (o instanceof Map) ? ((Map) o).get(key) : ((Dictionary) o).get(key);
					object.put(String.valueOf(key),
							jsonSerializeableObject(value, marshaller, ctx, useJava5, fixBeans, deps, objs, log));
				}
				json = object;
			} else {
				// A bean: one member for each public getter.
				JSONObject object = new JSONObject();
				// getMethods returns only public methods, including inherited ones, in no
				// guaranteed order.
				Method[] methods = o.getClass().getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];
					String name = m.getName();
					// "get" is accepted for any return type, but "is" only for a primitive
					// boolean, so isOpen() returning a Boolean object is skipped. A getter
					// declared void yields a JSON null member, because invoke returns null for it.
					int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") && (m.getReturnType() == boolean.class)) ? 2 : 0;
					if ((prefix == 0) || (name.length() == prefix) || (m.getParameterTypes().length > 0)
							|| Modifier.isStatic(m.getModifiers()) || "getClass".equals(name)) {
						continue;
					}
					String property = name.substring(prefix);
					// With fixBeans, getURL gives "URL" because its second letter is upper case,
					// while getX gives "x" either way because that property name is a single
					// character. Without fixBeans, getURL gives "uRL".
					if (!fixBeans || (property.length() < 2) || !Character.isUpperCase(property.charAt(1))) {
						property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
					}
					try {
						object.put(property,
								jsonSerializeableObject(m.invoke(o), marshaller, ctx, useJava5, fixBeans, deps, objs, log));
					} catch (Exception e) {
						// A getter that throws is logged and its member is omitted; the rest of
						// the bean is still serialized.
						if ((log != null) && (log.getLogLevel() >= 2)) {
							log.warning(NLS.fmt(Messages.WARN_GETTER, name, o.getClass().getName()), e);
						}
					}
				}
				json = object;
			}
			// Memoized only after the object is complete, so cycles are caught through objs, not
			// through deps.
			deps.put(o, json);
			return json;
		} finally {
			// Leaving the path lets a later sibling occurrence of the same object be answered from
			// deps instead of being reported as a cycle.
			objs.remove(o);
		}
	}

	/**
	 * Returns the Java value of type for the JSON value; JSONException when it does not fit.
	 */
	static Object map(Object json, Class type, Marshaller marshaller, MarshallingContext ctx, boolean useJava5, Log log)
			throws JSONException {
		if ((json == null) || (json == JSONObject.NULL)) {
			// A primitive parameter cannot hold null, so a JSON null aimed at one is rejected as
			// bad data.
			if (type.isPrimitive()) {
				throw badData(json, type);
			}
			return null;
		}
		Object o = (marshaller == null) ? null : marshaller.fromJson(json, type, ctx);
		if ((o == null) && useJava5) {
			o = JAVA5.fromJson(json, type, ctx);
		}
		if (o != null) {
			return o;
		}
		if (type == Object.class) {
			// The value is built by org.json itself: a JSONObject becomes a Map and a JSONArray
			// becomes a List.
			return (json instanceof JSONObject) ? ((JSONObject) json).toMap()
					: (json instanceof JSONArray) ? ((JSONArray) json).toList() : json;
		}
		if (type.isInstance(json)) {
			return json;
		}
		// Numbers are narrowed with the Number conversions. For example, 3.9 aimed at an int gives
		// 3, and 300 aimed at a byte gives 44 (300 - 256). Other numeric targets such as
		// BigDecimal fall through to badData unless the isInstance check above already matched.
		if (json instanceof Number) {
			Number n = (Number) json;
			if ((type == int.class) || (type == Integer.class)) {
				return new Integer(n.intValue());
			} else if ((type == long.class) || (type == Long.class)) {
				return new Long(n.longValue());
			} else if ((type == double.class) || (type == Double.class)) {
				return new Double(n.doubleValue());
			} else if ((type == float.class) || (type == Float.class)) {
				return new Float(n.floatValue());
			} else if ((type == short.class) || (type == Short.class)) {
				return new Short(n.shortValue());
			} else if ((type == byte.class) || (type == Byte.class)) {
				return new Byte(n.byteValue());
			}
		} else if ((json instanceof Boolean) && (type == boolean.class)) {
			// A Boolean aimed at the Boolean wrapper type was already returned by the isInstance
			// check, so only the primitive type is left here.
			return json;
		} else if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			if (type.isArray()) {
				// Each element is mapped to the component type. A JSON null inside a primitive
				// array therefore fails that element's mapping.
				Object result = Array.newInstance(type.getComponentType(), array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(result, i, map(array.get(i), type.getComponentType(), marshaller, ctx, useJava5, log));
				}
				return result;
			}
			// A target of List, Collection or Iterable gets an ArrayList, and a Set gets a
			// HashSet. Element types are unknown here, so each element is mapped as Object.
			Collection c = type.isAssignableFrom(ArrayList.class) ? new ArrayList()
					: type.isAssignableFrom(HashSet.class) ? (Collection) new HashSet() : null;
			if (c != null) {
				for (int i = 0; i < array.length(); i++) {
					c.add(map(array.get(i), Object.class, marshaller, ctx, useJava5, log));
				}
				return c;
			}
		} else if ((json instanceof JSONObject) && (type != String.class)) {
			JSONObject object = (JSONObject) json;
			// A Map target is given a HashMap, while a Dictionary target, which HashMap does not
			// implement, is given a Hashtable.
			Map m = type.isAssignableFrom(HashMap.class) ? new HashMap()
					: type.isAssignableFrom(Hashtable.class) ? (Map) new Hashtable() : null;
			if (m != null) {
				for (Iterator keys = object.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					Object value = map(object.get(key), Object.class, marshaller, ctx, useJava5, log);
					// a Hashtable takes no null value
					if ((value != null) || (m instanceof HashMap)) {
						m.put(key, value);
					}
				}
				return m;
			}
			// Any other target is built as a bean. A JSONObject aimed at String does not enter
			// this branch and ends in badData.
			return mapBean(object, type, marshaller, ctx, useJava5, log);
		}
		throw badData(json, type);
	}

	/**
	 * Returns the arguments for types; with passSessionMap, slot 0 is left for the session map.
	 */
	static Object[] map(boolean passSessionMap, JSONArray params, Class[] types, Log log, Marshaller marshaller,
			MarshallingContext ctx) throws JSONException {
		Object[] args = new Object[types.length];
		// With the session slot, parameter k fills slot k + 1. For example, types [Map, String]
		// take params[0] into args[1]. Surplus params are ignored, and too few make params.get
		// throw JSONException.
		int first = passSessionMap ? 1 : 0;
		for (int i = first; i < types.length; i++) {
			args[i] = map(params.get(i - first), types[i], marshaller, ctx, true, log);
		}
		return args;
	}

	private static Object mapBean(JSONObject object, Class type, Marshaller marshaller, MarshallingContext ctx,
			boolean useJava5, Log log) throws JSONException {
		Object bean;
		try {
			// The target needs an accessible no-argument constructor; otherwise the JSON is
			// reported as bad data for that type.
			bean = type.newInstance();
		} catch (Exception e) {
			if ((log != null) && (log.getLogLevel() >= 2)) {
				log.warning(NLS.fmt(Messages.WARN_BEAN, type.getName()), e);
			}
			throw badData(object, type);
		}
		for (Iterator keys = object.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			Method setter = getSetter(type, key);
			// An unknown key is only logged at level 2 or above; the other keys are still applied.
			if (setter == null) {
				if ((log != null) && (log.getLogLevel() >= 2)) {
					log.warning(NLS.fmt(Messages.WARN_SETTER, key, type.getName()), null);
				}
				continue;
			}
			// The value is converted to the setter's single parameter type before the call.
			Object value = map(object.get(key), setter.getParameterTypes()[0], marshaller, ctx, useJava5, log);
			try {
				setter.invoke(bean, new Object[] {value});
			} catch (Exception e) {
				throw new JSONException(e);
			}
		}
		return bean;
	}

	/**
	 * The cache is keyed weakly by class, so it does not keep classes reachable. Key "x" looks for
	 * a public one-parameter "setX". When overloads exist, the first one returned by getMethods
	 * wins. A miss is not cached, so an unknown key is searched again each time, and an empty key
	 * always yields null.
	 */
	private static Method getSetter(Class type, String key) {
		synchronized (setters) {
			Map<String, MEntry> entries = setters.get(type);
			if (entries == null) {
				setters.put(type, entries = new HashMap<String, MEntry>());
			}
			MEntry entry = entries.get(key);
			Method m = (entry == null) ? null : entry.getMethod(type);
			if ((m == null) && (key.length() > 0)) {
				String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
				Method[] methods = type.getMethods();
				for (int i = 0; (m == null) && (i < methods.length); i++) {
					if (name.equals(methods[i].getName()) && (methods[i].getParameterTypes().length == 1)) {
						m = methods[i];
						entries.put(key, new MEntry(m, key));
					}
				}
			}
			return m;
		}
	}

	private static JSONException badData(Object json, Class type) {
		// The message is built from the offending JSON value and the target class name.
		return new JSONException(NLS.fmt(Messages.EXC_BAD_DATA, json, type.getName()));
	}
}
