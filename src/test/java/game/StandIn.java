package game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

/**
 * Starts the game-server stand-in (stubs/GameServer.java) as its own process, once per JVM, and
 * points the server setting yujian.server at it; the process ends with the JVM. The stub.* settings
 * come from the build (pom.xml, surefire).
 */
public final class StandIn {
    public static synchronized String start() {
        // A value that is already set, by an earlier call or from outside, is returned as is, so
        // no second process is started.
        if (System.getProperty("yujian.server") != null) return System.getProperty("yujian.server");
        try {
            String host = System.getProperty("stub.host"), keystore = System.getProperty("stub.keystore");
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), System.getProperty("stub.source"),
                    host, keystore, System.getProperty("stub.password"));
            Process server = builder.redirectError(new File(keystore + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the child prints its first line, which must be "PORT <n>".
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            if (line == null || !line.startsWith("PORT ")) throw new IllegalStateException("stand-in did not start, see " + keystore + ".log");
            System.setProperty("yujian.server", "https://" + host + ":" + line.substring(5) + "/");
            return System.getProperty("yujian.server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
