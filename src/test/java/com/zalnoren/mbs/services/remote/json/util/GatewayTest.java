/*
 * Exercises the gateway end to end. It starts an embedded Felix whose system bundle runs
 * PlatformActivator and this package's Activator, installs the Felix HTTP Jetty bundle, and
 * registers a calculator, a marshaller and a session service. Tests then call /rpc either as raw
 * HTTP through post, or through JSONRPCClient and its stubs. The static status and body are
 * overwritten by every post, so each test reads them right after its own call. Tests that register
 * extra services remove them in finally, so the other tests see the base set of services.
 */
package com.zalnoren.mbs.services.remote.json.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.platform.PlatformActivator;
import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;
import com.zalnoren.mbs.services.remote.json.client.JSONRPCClient;
import com.zalnoren.mbs.services.remote.json.util.IntrospectorTest.Color;
import com.zalnoren.mbs.services.remote.json.util.IntrospectorTest.Point;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.felix.framework.Felix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Calls the gateway over HTTP, started by its activator in an embedded Felix with HTTP Jetty.
 */
public class GatewayTest {
	/**
	 * listsMethods shows that system.listMethods reports only add and move of this interface, yet
	 * the tests also call the other methods remotely.
	 */
	public interface Calc {
		int add(int a, int b);
		Point move(Point p, int[] by);
		Map echo(Map m);
		Color next(Color c);
		void fail(String message) throws Exception;
		void deny();
		void busy() throws RemoteServiceException;
	}

	/**
	 * With remote.session.arguments.enabled set, the first parameter is filled from the HTTP
	 * session rather than from the request's params.
	 */
	public interface Session {
		Object get(Map session, String name);
	}

	static Calc calc;
	static Felix felix;
	static BundleContext context;
	static URL url;
	static JSONRPCClient client;
	static int status;

	@BeforeClass
	public static void start() throws Exception {
		// Binding to port 0 lets the OS choose a free port, which is then handed to Jetty through
		// org.osgi.service.http.port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Map config = new HashMap();
		// The activators run as part of the system bundle, so the gateway starts with the
		// framework without installing a bundle of its own.
		config.put("felix.systembundle.activators", Arrays.asList(new PlatformActivator(), new Activator()));
		// The servlet packages and the JavaServlet contract are exported from the classpath, so
		// the Jetty bundle can resolve against them.
		config.put("org.osgi.framework.system.packages.extra", "javax.servlet;version=3.1,javax.servlet.http;version=3.1,"
				+ "javax.servlet.annotation;version=3.1,javax.servlet.descriptor;version=3.1");
		config.put("org.osgi.framework.system.capabilities.extra", "osgi.contract;osgi.contract=JavaServlet;version:Version=3.1");
		config.put("org.osgi.service.http.port", String.valueOf(port));
		config.put("org.osgi.framework.storage", new File("target/test-felix-cache").getAbsolutePath());
		// The bundle cache is wiped on the first init, so bundles left from an earlier run are not
		// reused.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		// The felix.dir system property must name the directory that holds the Jetty bundle jar.
		context.installBundle(new File(System.getProperty("felix.dir"), "org.apache.felix.http.jetty.jar").toURI().toString())
				.start();

		// The marshalling pid "colors" links this service to the marshaller registered with that
		// pid just below. calc/add is exempted from the platform-state check.
		register(Calc.class, calc = new Calc() {
			public int add(int a, int b) { return a + b; }
			public Point move(Point p, int[] by) { p.setX(p.getX() + by[0]); return p; }
			public Map echo(Map m) { return m; }
			// Returns the next constant by ordinal. For example, RED gives GREEN in
			// mapsParametersAndResults.
			public Color next(Color c) { return Color.values()[c.ordinal() + 1]; }
			public void fail(String message) throws Exception { throw new Exception(message); }
			public void deny() { throw new SecurityException("denied"); }
			// reportsRequestErrors expects this call to produce HTTP 503 with the plain body
			// "busy".
			public void busy() throws RemoteServiceException { throw new RemoteServiceException(503, "busy", "text/plain"); }
		}, "calc", "remote.exported.methods", new String[] {"calc/add", "calc/move"}, "remote.json.marshalling.pid",
				"colors", "remote.exported.methods.ignorePlatformState", "calc/add");
		register(Marshaller.class, IntrospectorTest.MARSHALLER, "colors");
		register(Session.class, new Session() {
			public Object get(Map session, String name) { return session.get(name); }
		}, "session", "remote.session.arguments.enabled", "true", "remote.exported.methods", "session/get");

		url = new URL("http://localhost:" + port + "/rpc");
		// The shared client uses the same marshaller as the server, so Point and Color travel the
		// same way in both directions.
		client = new JSONRPCClient(url, new Introspector(IntrospectorTest.MARSHALLER, null));
		// the whiteboard serves the servlet a moment after the framework starts
		for (int i = 0; post("{}", null) != 200; i++) {
			// The whiteboard is polled up to 100 times, 100 ms apart, so about ten seconds before
			// setup fails.
			if (i == 100) fail("gateway not served");
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	/**
	 * props are read as alternating key and value pairs. Every registration is exported with "*"
	 * and gets the given service.pid.
	 */
	static ServiceRegistration register(Class type, Object service, String pid, Object... props) {
		Hashtable table = new Hashtable();
		table.put("service.exported.interfaces", "*");
		table.put("service.pid", pid);
		for (int i = 0; i < props.length; i += 2) {
			table.put(props[i], props[i + 1]);
		}
		return context.registerService(type.getName(), service, table);
	}

	/** Posts a body; status holds the HTTP status, the body is returned. */
	static String body;

	static int post(String data, String authorization) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		}
		c.getOutputStream().write(data.getBytes("UTF-8"));
		status = c.getResponseCode();
		// A 404 leaves body null. For statuses of 400 and above, the error stream is read instead
		// of the input stream.
		body = (status == 404) ? null : IOUtils.toString((status < 400) ? c.getInputStream() : c.getErrorStream(), "UTF-8");
		return status;
	}

	/**
	 * Returns 0 when the call succeeds, so a test can assert the expected error code directly.
	 */
	static int errorCode(String method, Object... params) throws Exception {
		try {
			client.invoke(method, params);
		} catch (RemoteServiceException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	@Test
	public void callsAMethod() throws Exception {
		assertEquals(200, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"calc/add\",\"params\":[2,3]}", null));
		// similar compares the two objects member by member, ignoring member order.
		assertTrue(new JSONObject("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":5}").similar(new JSONObject(body)));
		assertEquals(7, client.createStub("calc/", Calc.class).add(3, 4));
	}

	@Test
	public void answersABatchUntilACallSetsAStatus() throws Exception {
		String add = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"calc/add\",\"params\":[1,2]}";
		assertEquals(200, post("[" + add + "," + add + "]", null));
		assertEquals(2, new JSONArray(body).length());
		// The middle call throws SecurityException. The whole batch is answered with 401, but the
		// body is still the JSON array of all three replies.
		assertEquals(401, post("[" + add + ",{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"calc/deny\"}," + add + "]", null));
		JSONArray replies = new JSONArray(body);
		assertEquals(3, replies.getJSONObject(0).getInt("result"));
		assertEquals(-32000, replies.getJSONObject(1).getJSONObject("error").getInt("code"));
		// the call after it is not run and gets its error
		assertEquals(-32000, replies.getJSONObject(2).getJSONObject("error").getInt("code"));
		assertTrue(!replies.getJSONObject(2).has("result"));
	}

	@Test
	public void listsMethods() throws Exception {
		List names = ((JSONArray) client.invoke("system.listMethods", null)).toList();
		Collections.sort(names);
		// The names are sorted because the order of registered services is not fixed.
		assertEquals(Arrays.asList("calc/add", "calc/move", "session/get"), names);
	}

	@Test
	public void servesTheLaterServiceAndMarshallerOfAPid() throws Exception {
		// A second service and a second marshaller are registered under the same pids, and the
		// earlier registrations are then removed. The "green" result, rather than an enum name,
		// shows that the later marshaller wrote it.
		ServiceRegistration earlier = register(Calc.class, calc, "twin", "remote.json.marshalling.pid", "twins");
		// registered under two classes, exporting one of them as a single String
		Hashtable props = new Hashtable();
		props.put("service.exported.interfaces", Calc.class.getName());
		props.put("service.pid", "twin");
		props.put("remote.json.marshalling.pid", "twins");
		ServiceRegistration later = context.registerService(new String[] {Calc.class.getName(), Object.class.getName()},
				calc, props);
		ServiceRegistration earlierMarshaller = register(Marshaller.class, new Java5Marshaller(), "twins");
		ServiceRegistration laterMarshaller = register(Marshaller.class, IntrospectorTest.MARSHALLER, "twins");
		earlier.unregister();
		earlierMarshaller.unregister();
		try {
			assertEquals("green", client.invoke("twin/next", new Object[] {"RED"}));
		} finally {
			later.unregister();
			laterMarshaller.unregister();
		}
	}

	@Test
	public void reportsRequestErrors() throws Exception {
		// An unparsable body gives -32700. A wrong jsonrpc version, a missing method and a method
		// without a slash each give -32600.
		post("{oops", null);
		assertEquals(-32700, new JSONObject(body).getJSONObject("error").getInt("code"));
		post("{\"jsonrpc\":\"1.0\",\"id\":1,\"method\":\"calc/add\"}", null);
		assertEquals(-32600, new JSONObject(body).getJSONObject("error").getInt("code"));
		post("{\"jsonrpc\":\"2.0\",\"id\":1}", null);
		assertEquals(-32600, new JSONObject(body).getJSONObject("error").getInt("code"));
		assertEquals(-32600, errorCode("calc"));
		// An unknown module, and a known method called with argument types that fit no overload,
		// both give -32601.
		assertEquals(-32601, errorCode("nothing/add"));
		try {
			client.invoke("calc/add", new Object[] {"a", "b"});
			fail();
		} catch (RemoteServiceException e) {
			assertEquals(-32601, e.getErrorCode());
			assertEquals("Method 'add(string, string)' not found", e.getMessage());
		}
		try {
			// A checked exception thrown by the service arrives as -32001 carrying its own
			// message.
			client.createStub("calc/", Calc.class).fail("broken");
			fail();
		} catch (RemoteServiceException e) {
			assertEquals(-32001, e.getErrorCode());
			assertEquals("broken", e.getMessage());
		}
		assertEquals(503, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"calc/busy\"}", null));
		assertEquals("busy", body);
		// A SecurityException sets HTTP 401 and keeps its message in the JSON error.
		assertEquals(401, post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"calc/deny\"}", null));
		assertEquals("denied", new JSONObject(body).getJSONObject("error").getString("message"));
	}

	@Test
	public void refusesCallsOutsideTheRunningPlatformState() throws Exception {
		// Setting mbs.platform.state to 5 makes the gateway refuse calls with -32003, even for an
		// unknown module, except for methods listed in ignorePlatformState.
		System.setProperty("mbs.platform.state", "5");
		try {
			assertEquals(-32003, errorCode("calc/move", new Point(), new int[] {1}));
			assertEquals(-32003, errorCode("nothing/add"));
			// calc/add is listed in ignorePlatformState
			assertEquals(3, client.invoke("calc/add", new Object[] {1, 2}));
		} finally {
			System.clearProperty("mbs.platform.state");
		}
	}

	@Test
	public void letsARemoteServiceHandleItsRequests() throws Exception {
		// A RemoteService under pid "self" receives every method of that module along with its raw
		// params, which is why "any" and [1] give "any[1]".
		ServiceRegistration reg = register(RemoteService.class, new RemoteService() {
			public Object handleRequest(String methodName, JSONArray params, HttpServletRequest request) {
				return methodName + params;
			}
		}, "self");
		try {
			assertEquals("any[1]", client.invoke("self/any", new Object[] {1}));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void letsAnInvokerTakeOver() throws Exception {
		// A registered invoker receives calls to ordinary services too, together with the service
		// and method names.
		ServiceRegistration reg = context.registerService(RemoteServiceInvoker.class.getName(), new Invoker() {
			public Object handleRequest(RemoteService delegate, String serviceName, String methodName, JSONArray params,
					HttpServletRequest request) {
				return serviceName + "." + methodName + params;
			}
		}, null);
		try {
			assertEquals("calc.add[1,2]", client.invoke("calc/add", new Object[] {1, 2}));
		} finally {
			reg.unregister();
		}
	}

	/**
	 * Answers the Dictionary variant with null, so anonymous subclasses only need to override the
	 * HttpServletRequest variant.
	 */
	abstract static class Invoker implements RemoteServiceInvoker {
		public Object handleRequest(RemoteService delegate, String serviceName, String methodName, JSONArray params,
				Dictionary sessionProps) {
			return null;
		}
	}

	@Test
	public void mapsParametersAndResults() throws Exception {
		Calc calc = client.createStub("calc/", Calc.class);
		Point p = new Point();
		p.setX(1);
		p.setName("p");
		p.setColor(Color.RED);
		Point moved = calc.move(p, new int[] {2});
		assertEquals(3, moved.getX());
		assertEquals("p", moved.getName());
		assertSame(Color.RED, moved.getColor());
		// The nested list inside the map survives the round trip with its Integer and String
		// elements.
		Map m = Collections.singletonMap("a", Arrays.asList(1, "b"));
		assertEquals(m, calc.echo(m));
		assertSame(Color.GREEN, calc.next(Color.RED));
		// the service's marshaller, named by remote.json.marshalling.pid, wrote the result
		assertEquals("green", client.invoke("calc/next", new Object[] {"RED"}));
	}

	@Test
	public void passesTheSessionToTheFirstParameter() throws Exception {
		// an invoker stands for what fills the session, such as a login
		ServiceRegistration reg = context.registerService(RemoteServiceInvoker.class.getName(), new Invoker() {
			public Object handleRequest(RemoteService delegate, String serviceName, String methodName, JSONArray params,
					HttpServletRequest request) throws Exception {
				HttpSession session = request.getSession();
				Integer visits = (Integer) session.getAttribute("visits");
				session.setAttribute("visits", (visits == null) ? 1 : visits + 1);
				return delegate.handleRequest(methodName, params, request);
			}
		}, null);
		try {
			JSONRPCClient own = new JSONRPCClient(url);
			assertEquals(1, own.invoke("session/get", new Object[] {"visits"}));
			assertEquals(2, own.invoke("session/get", new Object[] {"visits"}));
			// the second response set no cookie, the stored one is still sent
			assertEquals(3, own.invoke("session/get", new Object[] {"visits"}));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void readsAResultBesideANullError() throws Exception {
		// as older servers send it
		ServiceRegistration reg = context.registerService(Servlet.class.getName(), new HttpServlet() {
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().write("{\"id\":0,\"result\":5,\"error\":null}");
			}
		}, new Hashtable(Collections.singletonMap("osgi.http.whiteboard.servlet.pattern", "/old")));
		try {
			assertEquals(5, new JSONRPCClient(new URL(url, "/old")).invoke("calc/add", null));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void findsTheIntrospectorOfATopic() throws Exception {
		// Topics are matched exactly or by a trailing wildcard; a topic that nothing matches
		// yields an introspector with a null marshaller.
		MarshallerTracker tracker = new MarshallerTracker(context, new Log());
		Marshaller exact = IntrospectorTest.MARSHALLER;
		ServiceRegistration r1 = context.registerService(Marshaller.class.getName(), exact,
				new Hashtable(Collections.singletonMap("event.topics", new String[] {"a/b"})));
		Marshaller wildcard = new Java5Marshaller();
		ServiceRegistration r2 = context.registerService(Marshaller.class.getName(), wildcard,
				new Hashtable(Collections.singletonMap("event.topics", new String[] {"c/*"})));
		try {
			assertSame(exact, tracker.findIntrospector("a/b").getMarshaller());
			assertSame(wildcard, tracker.findIntrospector("c/d").getMarshaller());
			assertNull(tracker.findIntrospector("a/c").getMarshaller());
			// without topics the marshaller is no longer tracked, and released
			r2.setProperties(new Hashtable());
			assertNull(tracker.findIntrospector("c/d").getMarshaller());
			assertNull(r2.getReference().getUsingBundles());
			tracker.close();
			assertNull(r1.getReference().getUsingBundles());
		} finally {
			r1.unregister();
			r2.unregister();
			tracker.close();
		}
	}

	@Test
	public void asksTheAuthenticator() throws Exception {
		// Only user "ann" with password "secret" is accepted.
		ServiceRegistration reg = context.registerService(RemoteAuthenticator.class.getName(), new RemoteAuthenticator() {
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String username,
					String password) {
				return "ann".equals(username) && "secret".equals(password);
			}
		}, null);
		String add = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"calc/add\",\"params\":[1,2]}";
		try {
			// Without credentials the call is refused with HTTP 401 and error -32000. Wrong
			// credentials are refused the same way.
			assertEquals(401, post(add, null));
			assertEquals(-32000, new JSONObject(body).getJSONObject("error").getInt("code"));
			assertEquals(401, post(add, "Basic " + Base64.getEncoder().encodeToString("ann:wrong".getBytes())));
			assertEquals(200, post(add, "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes())));
			assertEquals(3, new JSONObject(body).getInt("result"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void tellsListenersOfResponses() throws Exception {
		final List<JsonRPCData> calc = new ArrayList<JsonRPCData>();
		final List<JsonRPCData> gets = new ArrayList<JsonRPCData>();
		// r1 selects by the module property and r2 by an LDAP filter on the method, so calc/add
		// reaches only r1 and session/get reaches only r2.
		ServiceRegistration r1 = context.registerService(RemoteServiceListener.class.getName(), new Listener(calc),
				new Hashtable(Collections.singletonMap("module", "calc")));
		ServiceRegistration r2 = context.registerService(RemoteServiceListener.class.getName(), new Listener(gets),
				new Hashtable(Collections.singletonMap("filter", "(method=get)")));
		try {
			client.invoke("calc/add", new Object[] {2, 3});
			client.invoke("session/get", new Object[] {"x"});
			assertEquals(1, calc.size());
			JsonRPCData data = calc.get(0);
			// The pid equals the module because "calc" names a registered remote service.
			assertEquals("calc", data.pid());
			assertEquals("calc", data.module());
			assertEquals("add", data.method());
			assertEquals(Arrays.asList(2, 3), Arrays.asList(data.params()));
			assertEquals(5, data.result());
			assertEquals(1, gets.size());
			assertEquals("session", gets.get(0).module());
		} finally {
			r1.unregister();
			r2.unregister();
		}
	}

	/**
	 * Records only successful sends; failed sends are ignored.
	 */
	static class Listener implements RemoteServiceListener {
		final List<JsonRPCData> sent;

		Listener(List<JsonRPCData> sent) {
			this.sent = sent;
		}

		public void responseSent(JsonRPCData responseData) {
			sent.add(responseData);
		}

		public void responseSendingFailed(JsonRPCData responseData, Exception cause) {
		}
	}
}
