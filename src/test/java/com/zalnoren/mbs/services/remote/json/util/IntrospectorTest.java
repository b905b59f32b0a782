/*
 * Tests Introspector in both directions: mapping a JSON parameter array onto Java parameter types,
 * and serializing results back to JSON. The first two tests check which values the static map call
 * accepts or rejects for each type. The others check that a supplied marshaller is asked before
 * the default handling and that reference cycles are cut. MARSHALLER returns null for anything
 * other than Color or Box, and the tests expect such values to get the default mapping.
 */
package com.zalnoren.mbs.services.remote.json.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class IntrospectorTest {
	public enum Color { RED, GREEN }

	public static class Point {
		private int x;
		private String name;
		private Color color;
		private Object next;

		public int getX() { return x; }
		public void setX(int x) { this.x = x; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Object getNext() { return next; }
		public String getURL() { return "u"; }
	}

	/** Marshalled by the test marshaller, which serializes the value through its context. */
	static class Box {
		Object value;
	}

	/**
	 * Shared by two tests and holds no state. Color is written as its lowercase name, and fromJson
	 * uppercases before valueOf, so "green" reads back as GREEN. Box nests its value through the
	 * context, so cycle tracking reaches inside it.
	 */
	static final Marshaller MARSHALLER = new Marshaller() {
		public Object toJson(Object obj, MarshallingContext c) {
			if (obj instanceof Color) return ((Color) obj).name().toLowerCase();
			return (obj instanceof Box) ? new JSONObject().put("boxed", c.serialize(((Box) obj).value)) : null;
		}

		public Object fromJson(Object json, Class clazz, MarshallingContext c) {
			return (clazz == Color.class) ? Color.valueOf(json.toString().toUpperCase()) : null;
		}
	};

	@Test
	public void mapsParameters() throws Exception {
		// There are twelve types but eleven values. With the first argument true, value i lands in
		// types[i + 1], so 2 goes to int, 3 to long and null to Integer.
		Class[] types = {Map.class, int.class, long.class, double.class, String.class, boolean.class, Integer.class,
				int[].class, List.class, Map.class, Point.class, Color.class};
		JSONArray params = new JSONArray("[2, 3, 1.5, 's', true, null, [1, 2], ['a', {k: 1}], {k: [1]},"
				+ " {x: 4, name: 'p', color: 'GREEN'}, 'RED']");
		// slot 0 is left for the session map
		Object[] args = Introspector.map(true, params, types, null, null, null);
		assertNull(args[0]);
		assertEquals(2, args[1]);
		assertEquals(3L, args[2]);
		assertEquals(1.5, args[3]);
		assertEquals("s", args[4]);
		assertEquals(Boolean.TRUE, args[5]);
		// A null for the boxed Integer maps to null, while the same null for primitive long is
		// rejected in the next test.
		assertNull(args[6]);
		assertArrayEquals(new int[] {1, 2}, (int[]) args[7]);
		assertEquals(Arrays.asList("a", Collections.singletonMap("k", 1)), args[8]);
		assertEquals(Collections.singletonMap("k", Arrays.asList(1)), args[9]);
		Point p = (Point) args[10];
		assertEquals(4, p.getX());
		assertEquals("p", p.getName());
		assertSame(Color.GREEN, p.getColor());
		assertSame(Color.RED, args[11]);
	}

	@Test
	public void rejectsValuesThatFitNoType() throws Exception {
		// Each pair is a JSON literal and a type it must not fit: a quoted number for int, null
		// for a primitive, an object for String, an unknown constant for the enum, mismatched
		// containers, and an interface.
		Object[][] cases = {{"'2'", int.class}, {"null", long.class}, {"{}", String.class}, {"'BLUE'", Color.class},
				{"1", List.class}, {"[1]", Map.class}, {"{}", Runnable.class}};
		// A case that maps without a JSONException fails, and the message names its literal and
		// type.
		for (int i = 0; i < cases.length; i++) {
			try {
				Introspector.map(false, new JSONArray("[" + cases[i][0] + "]"), new Class[] {(Class) cases[i][1]}, null,
						null, null);
				fail(cases[i][0] + " mapped to " + cases[i][1]);
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void marshallerAnswersFirst() throws Exception {
		Introspector introspector = new Introspector(MARSHALLER, null);
		assertEquals("red", introspector.serialize(Color.RED));
		assertSame(Color.GREEN, introspector.deserialize("green", Color.class));
		// without it, Java5Marshaller maps enums by name
		assertEquals("RED", new Introspector(null, null).serialize(Color.RED));
	}

	@Test
	public void serializesResults() throws Exception {
		Introspector introspector = new Introspector(MARSHALLER, null);
		Point p = new Point();
		p.setX(1);
		// Makes p refer to itself, so serializing next meets p again.
		p.next = p;
		JSONObject bean = (JSONObject) introspector.serialize(p);
		assertEquals(1, bean.getInt("x"));
		assertSame(JSONObject.NULL, bean.get("name"));
		// the cycle stops at the object met again
		assertSame(JSONObject.NULL, bean.get("next"));
		// With fix beans off, getURL gives the key "uRL". After setFixBeans(true) the key stays
		// "URL".
		assertEquals("u", bean.get("uRL"));
		introspector.setFixBeans(true);
		assertEquals("u", ((JSONObject) introspector.serialize(p)).get("URL"));

		assertEquals("{\"a\":[1,2]}", introspector.serialize(Collections.singletonMap("a", new int[] {1, 2})).toString());
		assertEquals("[\"x\",null]", introspector.serialize(Arrays.asList("x", null)).toString());
		assertSame(JSONObject.NULL, introspector.serialize(null));
		// a marshaller serializing nested values joins the cycle tracking
		Box box = new Box();
		// The list holds the box itself, so the inner box is cut to null and the result is
		// {"boxed":[null]}.
		box.value = Arrays.asList(box);
		assertEquals("{\"boxed\":[null]}", introspector.serialize(box).toString());

		JSONObject reply = new JSONObject();
		// A null result is written as an explicit JSON null under the key rather than left out.
		Introspector.toJSON(reply, "result", null, null, null, null);
		assertEquals("{\"result\":null}", reply.toString());
	}
}
