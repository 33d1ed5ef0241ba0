package com.cj.weblog;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.xmlrpc.webserver.WebServer;

import weblogs.PingServer;

/**
 * Starts the ping server stand-in on 8081 and an embedded Tomcat on 8080 serving example/.
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        start(8080, PingServer.start(8081)).getServer().await();
    }

    // Tomcat on port (0 for a free one), with example/ at "/" pinging the given server
    static Tomcat start(int port, WebServer pingServer) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        // Creates the default connector; without it Tomcat starts but listens on no port.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", new File("example").getAbsolutePath());
        // without this, Jasper's classes are not found and every page is a 404
        context.setParentClassLoader(Launcher.class.getClassLoader());
        // The pages read this context parameter as the ping endpoint, so they reach whatever port
        // the ping server got.
        context.addParameter("endpoint", "http://localhost:" + pingServer.getPort() + "/RPC2");
        tomcat.start();
        return tomcat;
    }
}
