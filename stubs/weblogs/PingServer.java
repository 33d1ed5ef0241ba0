// Stand-in for the weblogs.com ping server (rpc.weblogs.com/RPC2), which can't be reached from
// here. It answers weblogUpdates.ping(name, url) over XML-RPC with the flerror/message struct.
package weblogs;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class PingServer {
    // the pings recorded so far, each {name, url}
    public static final List<String[]> pings = Collections.synchronizedList(new ArrayList<String[]>());

    // starts the server on port, 0 for a free one; it answers whatever path is asked
    public static WebServer start(int port) throws Exception {
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.addHandler("weblogUpdates", WeblogUpdates.class);
        WebServer server = new WebServer(port);
        server.getXmlRpcServer().setHandlerMapping(mapping);
        server.start();
        return server;
    }

    // the handler; XML-RPC makes one for each request
    public static class WeblogUpdates {
        public Map<String, Object> ping(String name, String url) {
            String refused = null;
            if (name.trim().isEmpty())
                refused = "The weblog's name is empty.";
            else if (!isHttpUrl(url))
                refused = "Not an http or https URL: " + url;
            Map<String, Object> reply = new HashMap<String, Object>();
            reply.put("flerror", refused != null);
            if (refused != null) {
                reply.put("message", refused);
            } else {
                pings.add(new String[] { name, url });
                System.out.println("ping: " + name + " " + url);
                reply.put("message", "Thanks for the ping, " + name + " is recorded.");
            }
            return reply;
        }

        private static boolean isHttpUrl(String url) {
            try {
                URI uri = new URI(url);
                return uri.getHost() != null
                    && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
