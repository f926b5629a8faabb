/*
 * Tests the three HTTP tasks against a local HttpServer on a free port. Each task hands its result
 * to a command that stores it in reply and sets replied, and waitForReply polls the main looper
 * until that flag is set. The GET task sends a map as a query and hands on the body, or an error
 * text when the server is gone. The JSON and entity POST tasks hand on a JSONObject, or null for
 * an error status, a non-JSON body or an empty reply.
 */
package com.pridenix.android.mad.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pridenix.AA_Rescue.TestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpWebServiceTasksTest {
	private HttpServer server;
	private String url;
	private Activity activity;
	private Object reply;
	private boolean replied;

	/** Answers /get with its query string, /echo with the posted body as JSON, /text, /fail and /empty as named. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/empty")) {
					// Status 204 with a length of -1 sends no body, which is the /empty case.
					exchange.sendResponseHeaders(204, -1);
					exchange.close();
					return;
				}
				// getQuery returns the decoded query, so "two words" arrives with its space
				// whether or not the task encodes it; without a query the body is "query=null".
				String body = "query=" + exchange.getRequestURI().getQuery();
				// /fail sends the same plain body with status 500; /text and any other path get it
				// with status 200, which is not JSON.
				int status = path.equals("/fail") ? 500 : 200;
				if (path.equals("/echo")) {
					JSONObject echo = new JSONObject();
					try {
						// The echo reports the request's Content-Type and raw body, so the tests
						// can check how each task encodes what it sends.
						echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type")).put("body", read(exchange.getRequestBody()));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					body = echo.toString();
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at the end of the stream.
		for (int b; (b = in.read()) >= 0; )
			out.write(b);
		return out.toString("UTF-8");
	}

	private Object waitForReply() throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replied;
			}
		});
		// The flag is cleared so that the next wait cannot end on this reply.
		replied = false;
		return reply;
	}

	private IWebServiceCompleteCommand<Void> textCommand = new IWebServiceCompleteCommand<Void>() {
		public Void execute(String result) {
			reply = result;
			replied = true;
			return null;
		}
	};

	private IWebPostCompleteCommand<Void> jsonCommand = new IWebPostCompleteCommand<Void>() {
		public Void execute(JSONObject result) {
			reply = result;
			replied = true;
			return null;
		}
	};

	@Test
	@SuppressWarnings("unchecked")
	public void getSendsTheMapAsQueryAndHandsOnTheBodyOrTheError() throws Exception {
		// A LinkedHashMap keeps insertion order, which is why the query is expected as
		// a=1&b=2&c=....
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "1");
		params.put("b", "2");
		params.put("c", "two words");
		new HttpWebServiceTask(url + "/get", activity, textCommand).execute(params);
		assertEquals("query=a=1&b=2&c=two words", waitForReply());

		// Stopping the server makes the next request fail to connect; the task then passes the
		// error text to the same command.
		server.stop(0);
		new HttpWebServiceTask(url + "/get", activity, textCommand, "title", "message").execute(params);
		assertTrue(((String) waitForReply()).startsWith("There was a problem"));
	}

	@Test
	public void jsonPostHandsOnTheReplyOrNull() throws Exception {
		new HttpPostWebServiceTask(url + "/echo", activity, jsonCommand).execute(new JSONObject().put("x", 1));
		JSONObject echo = (JSONObject) waitForReply();
		// startsWith allows a charset to follow application/json in the header.
		assertTrue(echo.getString("type").startsWith("application/json"));
		assertEquals(1, new JSONObject(echo.getString("body")).getInt("x"));

		new HttpPostWebServiceTask(url + "/fail", activity, jsonCommand).execute(new JSONObject());
		// A 500 status, a body that is not JSON and an empty reply each give null.
		assertNull(waitForReply());
		new HttpPostWebServiceTask(url + "/text", activity, jsonCommand).execute(new JSONObject());
		assertNull(waitForReply());
		new HttpPostWebServiceTask(url + "/empty", activity, jsonCommand).execute(new JSONObject());
		assertNull(waitForReply());
	}

	@Test
	public void entityPostHandsOnTheJsonReplyOrNull() throws Exception {
		// This task takes no activity, and the entity's body reaches the server unchanged.
		new HttpPostEntityWebServiceTask(url + "/echo", jsonCommand).execute(new StringEntity("a=1&b=2"));
		assertEquals("a=1&b=2", ((JSONObject) waitForReply()).getString("body"));
		new HttpPostEntityWebServiceTask(url + "/empty", jsonCommand).execute(new StringEntity(""));
		assertNull(waitForReply());
	}
}
