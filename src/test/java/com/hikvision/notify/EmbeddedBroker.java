package com.hikvision.notify;

import com.hikvision.notify.connection.NotifyConnection;
import com.hikvision.notify.connection.NotifyConnectionFactory;
import com.hikvision.notify.exception.NotifyException;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.SessionInfo;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * The real ActiveMQ broker, started once in the test JVM with tcp://, ssl:// and mqtt://
 * connectors on free local ports. The ssl connector and the library's SSL client both take a
 * self-signed localhost key pair, made here with keytool, from the javax.net.ssl.* properties.
 * The tests extend it to open connections as a caller would; each is closed after its test.
 */
public abstract class EmbeddedBroker {

    public static final int TCP = freePort();
    public static final int SSL = freePort();
    public static final int MQTT = freePort();

    /** The sessions the broker holds open, by client id. */
    public static final Map<String, Integer> SESSIONS = new ConcurrentHashMap<>();

    private static BrokerService broker;

    private final List<NotifyConnection> connections = new ArrayList<>();

    /** A started connection to the URL (none: the local agent), with the client id if one is given. */
    protected NotifyConnection connect(String url, String clientId) throws NotifyException {
        NotifyConnection connection = new NotifyConnectionFactory(url, null, null).createNotifyConnection();
        connections.add(connection);
        if (clientId != null) {
            connection.setClientId(clientId);
        }
        connection.start();
        return connection;
    }

    @After
    public void closeConnections() throws NotifyException {
        for (NotifyConnection connection : connections) {
            connection.close();
        }
    }

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (broker != null) {
            return;
        }
        File store = new File("target/test-keystore.p12");
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        for (String kind : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + kind, store.getAbsolutePath());
            System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
            System.setProperty("javax.net.ssl." + kind + "Type", "PKCS12");
        }
        broker = new BrokerService();
        broker.setBrokerName("notify-test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setPlugins(new BrokerPlugin[] {next -> new BrokerFilter(next) {
            @Override
            public void addSession(ConnectionContext context, SessionInfo info) throws Exception {
                super.addSession(context, info);
                SESSIONS.merge(context.getClientId(), 1, Integer::sum);
            }

            @Override
            public void removeSession(ConnectionContext context, SessionInfo info) throws Exception {
                super.removeSession(context, info);
                SESSIONS.merge(context.getClientId(), -1, Integer::sum);
            }
        } });
        broker.addConnector("tcp://localhost:" + TCP);
        broker.addConnector("ssl://localhost:" + SSL);
        broker.addConnector("mqtt://localhost:" + MQTT);
        broker.start();
        broker.waitUntilStarted();
    }

    /** Stops the broker and starts a new one on the same ports. */
    public static synchronized void restart() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
        broker = null;
        start();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
