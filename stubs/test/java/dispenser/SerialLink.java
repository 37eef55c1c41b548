/*
 * Stand-in for the serial cable: a pseudo-terminal pair made by socat. The driver opens port(),
 * and a thread hands every byte that arrives at the other end to the dispenser stand-in and
 * writes back what it answers.
 */
package dispenser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class SerialLink implements AutoCloseable {

	private final File dir;
	private final Process socat;
	private final FileInputStream in;
	private final FileOutputStream out;
	private final Thread server;
	private volatile boolean running = true;

	public SerialLink(Dispenser device) throws IOException, InterruptedException {
		dir = Files.createTempDirectory("k720pty").toFile();
		File host = new File(dir, "A"), end = new File(dir, "B");
		socat = new ProcessBuilder("socat", "pty,rawer,link=" + host, "pty,rawer,link=" + end)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 500 && !(host.exists() && end.exists()); i++)
			Thread.sleep(10);
		in = new FileInputStream(end);
		out = new FileOutputStream(end);
		server = new Thread(() -> serve(device), "dispenser");
		server.setDaemon(true);
		server.start();
	}

	public String port() {
		return new File(dir, "A").getPath();
	}

	private void serve(Dispenser device) {
		byte[] buf = new byte[512];
		try {
			while (running) {
				if (in.available() == 0) {
					Thread.sleep(1);
					continue;
				}
				int n = in.read(buf);
				for (int i = 0; i < n; i++) {
					byte[] answer = device.input(buf[i]);
					if (answer != null)
						out.write(answer);
				}
			}
		} catch (IOException | InterruptedException e) {
			running = false;
		}
	}

	@Override
	public void close() throws Exception {
		running = false;
		server.join(1000);
		in.close();
		out.close();
		socat.destroy();
		socat.waitFor();
		new File(dir, "A").delete();
		new File(dir, "B").delete();
		dir.delete();
	}
}
