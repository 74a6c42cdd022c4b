package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in servers' common part (not part of the app): plain-JVM HTTP and HTTPS listeners on this machine.
 * The HTTPS certificate is self-signed, made once with the JDK's keytool under {@link #dir()} for the host
 * names of the hosts file (stubs/hosts); runs trust it through -Djavax.net.ssl.trustStore={@link #dir()}/trust.p12.
 * The build makes it before the tests start ({@link #main}), since a JVM reads its trust store only once.
 */
public class Listener {

	public static final String PASSWORD = "standin";

	/** Where the stand-ins keep their files: -Dstandin.dir, by default target/standin. */
	public static File dir() {
		File dir = new File(System.getProperty("standin.dir", "target/standin"));
		dir.mkdirs();
		return dir;
	}

	public static HttpServer http(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		return server;
	}

	/** Makes the certificate and the trust store unless they exist. */
	public static void main(String[] args) throws Exception {
		tls();
	}

	public static HttpsServer https(int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		return server;
	}

	private static synchronized SSLContext tls() throws Exception {
		File keys = new File(dir(), "keys.p12");
		File trust = new File(dir(), "trust.p12");
		if (!keys.exists() || !trust.exists()) {
			StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
			for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
				String[] names = line.trim().split("\\s+");
				for (int i = 1; i < names.length && !line.trim().startsWith("#"); i++) {
					san.append(",dns:").append(names[i]);
				}
			}
			File cert = new File(dir(), "standin.cer");
			keys.delete();
			trust.delete();
			keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=standin", "-ext", san.toString(), "-keystore", keys.getPath(), "-storetype", "PKCS12",
					"-storepass", PASSWORD, "-keypass", PASSWORD);
			keytool("-exportcert", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore", trust.getPath(),
					"-storetype", "PKCS12", "-storepass", PASSWORD);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getInputStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", command));
		}
	}
}
