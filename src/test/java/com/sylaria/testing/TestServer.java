package com.sylaria.testing;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the stand-in business server (stubs/server/SyncServer.java) as a child process on a free port for tests.
 * Usage: {@code TestServer server = TestServer.start(); ... server.url() ... server.stop();}
 * The server's output goes to target/sync-server-PORT.log. A shutdown hook stops it if the test does not.
 */
public class TestServer {

    private final Process mProcess;
    private final int mPort;

    private TestServer(Process process, int port) {
        mProcess = process;
        mPort = port;
    }

    /** Starts a fresh server (fresh seed data) and waits until it accepts connections. */
    public static TestServer start() throws IOException, InterruptedException {
        File root = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        File dir = new File(root, "stubs/server");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(root, "target/sync-server-" + port + ".log");
        log.getParentFile().mkdirs();
        ProcessBuilder builder = new ProcessBuilder(java, "-Dsylaria.server.dir=" + dir.getAbsolutePath(),
                new File(dir, "SyncServer.java").getAbsolutePath(), String.valueOf(port))
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        final TestServer server = new TestServer(builder.start(), port);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        long deadline = System.currentTimeMillis() + 60000;
        while (!server.answers()) {
            if (!server.mProcess.isAlive() || System.currentTimeMillis() > deadline) {
                server.stop();
                throw new IllegalStateException("SyncServer did not start, see " + log);
            }
            Thread.sleep(100);
        }
        return server;
    }

    private boolean answers() {
        try (Socket socket = new Socket()) {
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

    /** Ends the server process (idempotent). */
    public void stop() {
        mProcess.destroy();
    }
}
