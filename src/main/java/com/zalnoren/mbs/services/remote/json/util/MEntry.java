/*
 * Holds a Method, its parameter types and its name, the first two through weak references so the
 * entry does not keep those classes loaded; getMethod hands back the cached Method or looks it up
 * again on a given class once the reference is cleared.
 */
package com.zalnoren.mbs.services.remote.json.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

final class MEntry {
	WeakReference<Method> methodRef;
	ArrayList<WeakReference<Class>> paramsRefs;
	final String key;
	final String name;
	static final Class[] EMPTY = new Class[0];

	MEntry(Method method, String key) {
		methodRef = new WeakReference<Method>(method);
		Class[] params = method.getParameterTypes();
		if (params.length > 0) {
			paramsRefs = new ArrayList<WeakReference<Class>>();
			for (int i = 0; i < params.length; i++) {
				paramsRefs.add(new WeakReference(params[i]));
			}
		}
		this.key = key;
		this.name = method.getName();
	}

	/**
	 * Returns null when a parameter class was collected or the lookup on c fails; a method found
	 * again is cached again.
	 */
	Method getMethod(Class c) {
		Method m = methodRef.get();
		if (m == null) {
			Class params[] = null;
			if (paramsRefs == null) {
				params = EMPTY;
			} else {
				params = new Class[paramsRefs.size()];
				for (int i = 0; i < params.length; i++) {
					WeakReference<Class> paramRef = paramsRefs.get(i);
					params[i] = paramRef.get();
					if (params[i] == null) {
						return null;
					}
				}
			}
			if (params != null) {
				try {
					m = c.getDeclaredMethod(name, params);
					methodRef = new WeakReference<Method>(m);
				} catch (Throwable t) {
				}
			}
		}
		return m;
	}
}
