// Starts and stops the MQTT broker that stands in for the cloud broker the back end's request-url
// hands out: Moquette (io.moquette:moquette-broker) in-process on 127.0.0.1.
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

public final class BrokerLauncher {

    private final Server server;
    private final int port;

    private BrokerLauncher(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Starts a broker on a free 127.0.0.1 port. */
    public static BrokerLauncher start() throws IOException {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort(); // getPort() is the remote port, 0 for an unconnected socket
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", Integer.toString(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("netty.epoll", "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(props));
        return new BrokerLauncher(server, port);
    }

    /** The URL for clients and for the back end's request-url, e.g. tcp://127.0.0.1:PORT */
    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    /** Stops the broker (takes about 2 s). */
    public void stop() {
        server.stopServer();
    }
}
