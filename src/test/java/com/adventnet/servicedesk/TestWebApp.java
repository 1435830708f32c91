/*
 * Starts the web application once in an embedded Jetty on loopback and sends GET and POST requests
 * to QueueDef.do with Basic authentication for the realm's test users. base() is synchronized and
 * caches host and port. Because get and post call base() themselves, tests share one server and
 * need no setup step.
 */
package com.adventnet.servicedesk;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in an in-process Jetty on loopback, as mvn jetty:run serves it (web.xml, struts-config,
 * realm, JSPs, the compiled classes scanned for endpoints), started once; and requests as a browser sends them.
 */
public class TestWebApp {
    /**
     * Basic credentials are built from these pairs, so they must match the realm file; a user
     * missing here sends the password text null.
     */
    public static final Map<String, String> PASSWORDS = Map.of("administrator", "adminpw", "sara", "sarapw", "tom", "tompw");
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;

    public static synchronized String base() throws Exception {
        if (base == null) {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            // Port 0 takes any free port, and the real one is read back after start.
            connector.setPort(0);
            server.addConnector(connector);
            // These paths are relative to the working directory, which must sit beside src and
            // hold a classes folder of compiled code.
            server.addBean(new HashLoginService("ServiceDesk", "../src/main/jetty/realm.properties"));
            // Inserting AnnotationConfiguration before JettyWebXmlConfiguration makes Jetty scan
            // annotations and container initializers, which the websocket endpoint needs in order
            // to be deployed.
            Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration");
            WebAppContext webapp = new WebAppContext();
            webapp.setContextPath("/");
            webapp.setResourceBase("../src/main/webapp");
            webapp.setParentLoaderPriority(true);
            webapp.setThrowUnavailableOnStartupException(true);
            webapp.setTempDirectory(new File("jetty-test-tmp"));
            webapp.getMetaData().setWebInfClassesDirs(List.of(Resource.newResource(new File("classes"))));
            server.setHandler(webapp);
            server.start();
            // base is set only after a successful start, so a failed start is tried again on the
            // next call.
            base = "127.0.0.1:" + connector.getLocalPort();
        }
        return base;
    }

    public static String authorization(String user) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + PASSWORDS.get(user)).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /QueueDef.do?query as the user. */
    public static String get(String user, String query) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + base() + "/QueueDef.do?" + query)).header("Authorization", authorization(user)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** POST /QueueDef.do with the form fields (name, value, name, value, ...) as the user. */
    public static String post(String user, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded, so the value x y is sent as x+y. An odd argument count
            // throws ArrayIndexOutOfBoundsException on the last name.
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + base() + "/QueueDef.do")).header("Authorization", authorization(user))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
