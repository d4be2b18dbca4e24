/*
 * Starts SyncServer.java from stubs/server as a separate Java process on a free local port, and
 * blocks until that port accepts TCP connections; tests then reach it through url() or client().
 * As a JUnit ExternalResource, before() and after() bracket a test or a whole class. start() calls
 * before() directly and leaves stop() to the caller.
 */
package com.sylaria.testing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import odoo.helper.OdooClient;

/**
 * Runs the stand-in business server (stubs/server/SyncServer.java) as a child process on a free port for tests.
 * Usage: {@code @ClassRule public static final TestServer sServer = new TestServer();} (one server
 * per class), {@code @Rule} (one per test), or {@code TestServer.start(); ... stop()}.
 * The server's output goes to target/sync-server-PORT.log. A shutdown hook stops it if the test does not.
 */
public class TestServer extends ExternalResource {

    private Process mProcess;
    private int mPort;

    /** Starts a fresh server and returns it. */
    public static TestServer start() throws IOException, InterruptedException {
        TestServer server = new TestServer();
        server.before();
        return server;
    }

    /** Starts a fresh server (fresh seed data) and waits until it accepts connections. */
    @Override
    protected void before() throws IOException, InterruptedException {
        // basedir, when set, gives the project root; otherwise the working directory is used, and
        // both the server folder and the log are found under it.
        File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File dir = new File(root, "stubs/server");
        // Binding port 0 gets a free port from the system; the socket is closed straight away so
        // the child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            mPort = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(root, "target/sync-server-" + mPort + ".log");
        log.getParentFile().mkdirs();
        // Runs the source file directly with the same Java installation as the tests, passing the
        // server folder as a system property and the port as the only argument; output and errors
        // are appended to the per-port log.
        ProcessBuilder builder = new ProcessBuilder(java, "-Dsylaria.server.dir=" + dir.getAbsolutePath(),
                new File(dir, "SyncServer.java").getAbsolutePath(), String.valueOf(mPort))
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        mProcess = builder.start();
        // Registered on every start, so a server still running when the JVM exits is destroyed
        // then.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
        // Polls every 100 ms for up to 60 seconds; a process that has already exited fails at once
        // instead of waiting out the deadline.
        long deadline = System.currentTimeMillis() + 60000;
        while (!answers()) {
            if (!mProcess.isAlive() || System.currentTimeMillis() > deadline) {
                stop();
                throw new IllegalStateException("SyncServer did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        stop();
    }

    private boolean answers() {
        try (Socket socket = new Socket()) {
            // A 500 ms connect timeout keeps each poll short; any IOException counts as not ready
            // yet.
            socket.connect(new InetSocketAddress("127.0.0.1", mPort), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The host URL to log in with, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + mPort;
    }

    /** An RPC client logged in as admin. */
    public OdooClient client() throws Exception {
        OdooClient client = new OdooClient(url());
        client.authenticate("sylaria", "admin", "admin");
        return client;
    }

    /** The records of the model whose field equals the value, with all fields. */
    public static JSONArray searchRead(OdooClient client, String model, String field, Object value) throws Exception {
        return (JSONArray) client.callKw(model, "search_read",
                new JSONArray().put(new JSONArray().put(new JSONArray().put(field).put("=").put(value))),
                new JSONObject().put("fields", new JSONArray()));
    }

    /** Ends the server process (idempotent). */
    public void stop() {
        mProcess.destroy();
    }
}
