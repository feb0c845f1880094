package org.zenterel.framework;

import java.io.File;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.zenterel.framework.core.JConfig;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.hs.PropertiesBean;

/**
 * Test helper: deploys the exploded web app (target/zenterel, as the start command does) in an
 * embedded Jetty, with its web.xml, listeners and servlet, and plays the browser.
 */
public class WebApp {

	public static Server server;
	public static int port;

	/** Starts the web app once per test JVM (each test class runs in its own JVM). */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setWar(new File("target/zenterel").getAbsolutePath());
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	/** Sets a main configuration value in memory (before start() for values read at start-up). */
	public static void config(String key, String value) {
		JConfig.getInstance().configmap.put(key, value);
	}

	/** Sets a value of a JConfigEx file (watch, redis, fileupload) in memory. */
	public static void config(String code, String key, String value) {
		JConfigEx.getInstance(code);
		((PropertiesBean) JConfigEx.properties_map.get(code)).pmap.put(key, value);
	}

	public static void stop() throws Exception {
		server.stop();
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** A browser: keeps its own cookies (and so its session). */
	public static CloseableHttpClient browser() {
		return HttpClients.custom().disableRedirectHandling().build();
	}

	public static Response get(CloseableHttpClient client, String path) throws Exception {
		return call(client, new HttpGet(url(path)));
	}

	public static Response get(String path) throws Exception {
		try (CloseableHttpClient client = browser()) {
			return get(client, path);
		}
	}

	public static Response post(CloseableHttpClient client, String path, String... pairs) throws Exception {
		HttpPost post = new HttpPost(url(path));
		java.util.List<NameValuePair> form = new java.util.ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return call(client, post);
	}

	public static Response call(CloseableHttpClient client, HttpUriRequest request) throws Exception {
		try (CloseableHttpResponse response = client.execute(request)) {
			Response r = new Response();
			r.status = response.getStatusLine().getStatusCode();
			r.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			r.raw = response;
			return r;
		}
	}

	public static class Response {
		public int status;
		public String body;
		public org.apache.http.HttpResponse raw;

		public String header(String name) {
			return raw.getFirstHeader(name) == null ? null : raw.getFirstHeader(name).getValue();
		}
	}
}
