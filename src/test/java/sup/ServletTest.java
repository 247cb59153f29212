/*
 * Starts the web application from src/main/webapp in an embedded Jetty server once for the whole
 * class, sends HTTP requests to its getLanguage and webcity paths, and compares each response body
 * with an expected form-encoded string. The static server is shared by all tests: start runs
 * before them and stop after them, and call builds every URL by appending the path to
 * server.getURI().
 */
package sup;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServletTest {
	
	private static Server server=null;
	
	// Web-Anwendung wie im Container starten, web.xml registriert die Servlets
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the operating system pick a free port, and getURI later reports the port
		// actually bound.
		server=new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}
	
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}
	
	// Anfrage senden; ist post gesetzt, gehen die Parameter im Rumpf mit
	private static String call(String path, String query, boolean post) throws Exception {
		// For POST the query is kept out of the URL, so the servlet can only see the parameters in
		// the body.
		URL url=new URL(server.getURI() + path + (post ? "" : "?" + query));
		HttpURLConnection con=(HttpURLConnection) url.openConnection();
		if (post) {
			con.setDoOutput(true);
			OutputStream os=con.getOutputStream();
			os.write(query.getBytes("UTF-8"));
			os.close();
		}
		// getInputStream throws on an error status such as 404, so a failing servlet fails the
		// test instead of returning a body.
		InputStream in=con.getInputStream();
		// The delimiter matches only at the start of input, so next() returns the whole body as
		// one token; an empty body makes next() throw.
		String antwort=new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return antwort;
	}
	
	@Test
	public void getLanguageLiefertSchrittInSprache() throws Exception {
		assertEquals("startedLoading=1&title=Sign+up&next=Send&finishedLoading=1",
			call("getLanguage", "file=/language.xml&step=2&lang=en", false));
	}
	
	@Test
	public void webcityLiefertTexteUndLinks() throws Exception {
		// Link values arrive percent-encoded: "?p=1&q=2" becomes %3Fp%3D1%26q%3D2, so its "&" is
		// not read as a pair separator.
		assertEquals("startedLoading=1&home=Home&home_url=http%3A%2F%2Fwww.example.com%2F%3Fp%3D1%26q%3D2"
			+ "&contact=Contact&contact_url=http%3A%2F%2Fwww.example.com%2Fcontact&note=As+of+December&finishedLoading=1",
			call("webcity", "file=/links.xml&lang=en", false));
	}
	
	// Ohne step und lang gelten Schritt 1 und Deutsch
	@Test
	public void vorgabenOhneStepUndLang() throws Exception {
		assertEquals("startedLoading=1&title=Willkommen&next=Weiter&finishedLoading=1",
			call("getLanguage", "file=/language.xml", false));
		assertEquals("startedLoading=1&home=Startseite&home_url=http%3A%2F%2Fwww.example.com%2F%3Fp%3D1%26q%3D2"
			+ "&contact=Kontakt&contact_url=http%3A%2F%2Fwww.example.com%2Fcontact&note=Stand%3A+Dezember&finishedLoading=1",
			call("webcity", "file=/links.xml", false));
	}
	
	// Fehlende Datei gibt 404 statt der Daten einer früheren Anfrage
	@Test
	public void fehlendeDateiGibt404() throws Exception {
		String[] servlets={"getLanguage", "webcity"};
		for (int i=0;i<servlets.length;i++) {
			URL url=new URL(server.getURI() + servlets[i] + "?file=/fehlt.xml");
			// Reads only the status code, because call would throw at getInputStream on a 404.
			assertEquals(HttpURLConnection.HTTP_NOT_FOUND, ((HttpURLConnection) url.openConnection()).getResponseCode());
		}
	}
	
	// POST antwortet wie GET
	@Test
	public void postWieGet() throws Exception {
		String[][] anfragen={{"getLanguage", "file=/language.xml&step=2&lang=de"}, {"webcity", "file=/links.xml&lang=en"}};
		for (int i=0;i<anfragen.length;i++) {
			// The GET body is the expected value and the POST body the actual one, so a mismatch
			// is reported against the GET output.
			assertEquals(call(anfragen[i][0], anfragen[i][1], false), call(anfragen[i][0], anfragen[i][1], true));
		}
	}
}
