/*
 * Converts enum constants to and from their names and StringBuilder to and from strings; for other
 * types both directions return null.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;

class Java5Marshaller implements Marshaller {

	public Object fromJson(Object json, Class type, MarshallingContext ctx) {
		if (StringBuilder.class == type) {
			return new StringBuilder(json.toString());
		} else {
			Object[] constants = type.getEnumConstants();
			if (constants != null) {
				for (int i = 0; i < constants.length; i++) {
					// Names match exactly and case-sensitively; an unknown name falls through to
					// null.
					if (json.equals(((Enum) constants[i]).name())) {
						return constants[i];
					}
				}
			}
		}
		return null;
	}

	public Object toJson(Object o, MarshallingContext ctx) {
		if (o instanceof Enum) {
			return ((Enum) o).name();
		}
		if (o instanceof StringBuilder) {
			return o.toString();
		}
		return null;
	}
}
