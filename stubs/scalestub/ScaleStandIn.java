/*
 * Stand-in for a weighing scale reached over the network or Bluetooth. It speaks the scale's
 * serial/TCP command protocol (GTLD000101 and READ answered with a weight frame
 * "SS,KK,PPPPPPPP,UU", VER with "VER,<model>", anything else with ERR04) and answers the two
 * discovery probes the app sends to find scales: the Digi UDP probe and the SSDP M-SEARCH.
 *
 * Run: java scalestub.ScaleStandIn [tcp=host:port ...] [digi=host:port] [ssdp=host:port]
 * Defaults: tcp=127.0.0.1:23 tcp=127.0.0.2:2001 digi=127.0.0.1:2362 ssdp=127.0.0.2:1901.
 * The SSDP probe is answered from the ssdp host, so with it on 127.0.0.2 the app's searcher
 * sees two scales (one Digi, one SethDin) at two addresses. Point EthDevice's search fields at
 * the digi and ssdp pairs.
 */
package scalestub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScaleStandIn {
	private volatile String state = "ST", kind = "GS", weight = "0", unit = "kg", model = "SCALE 1.00";
	private volatile String terminator = "\r\n";
	private volatile boolean silent = false;
	private final List<Closeable> open = new CopyOnWriteArrayList<>();

	/** state: ST, US, OL, UL or TL; weight: the text of the weight (e.g. "-12.50"); unit: kg, g, t, lb. */
	public void set(String state, String weight, String unit) {
		this.state = state;
		this.weight = weight;
		this.unit = unit;
	}

	/** NT (net) or GS (gross). */
	public void setKind(String kind) { this.kind = kind; }

	/** While silent, commands are read and nothing is answered. */
	public void setSilent(boolean silent) { this.silent = silent; }

	/** The text answered after "VER,". */
	public void setModel(String model) { this.model = model; }

	/** Ends both commands and answers: "\r\n" (default), "\r" or "\n". */
	public void setTerminator(String terminator) { this.terminator = terminator; }

	/** Answers one command (given without terminator); null while silent. */
	private String answer(String command) {
		if (silent) return null;
		if (command.equals("GTLD000101") || command.equals("READ"))
			return state + "," + kind + "," + String.format("%8s", weight) + "," + unit;
		if (command.equals("VER")) return "VER," + model;
		return "ERR04";
	}

	/** Serves the protocol on a pair of streams until the input ends. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		StringBuilder command = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0) {
			command.append((char) b);
			String t = terminator;
			if (command.length() >= t.length() && command.substring(command.length() - t.length()).equals(t)) {
				String reply = answer(command.substring(0, command.length() - t.length()));
				command.setLength(0);
				if (reply != null) {
					out.write((reply + t).getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		}
	}

	/** Listens for TCP connections on host:port (0 = any free port), each served on its own thread; returns the bound port. */
	public int listenTcp(String host, int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		open.add(server);
		start(() -> {
			while (true) {
				final Socket client = server.accept();
				open.add(client);
				start(() -> {
					try { serve(client.getInputStream(), client.getOutputStream()); }
					finally { client.close(); open.remove(client); }
				});
			}
		});
		return server.getLocalPort();
	}

	/**
	 * Answers the Digi probe (UDP starting with "DIGI") received on digiHost:digiPort from that
	 * address, and the SSDP M-SEARCH received on ssdpHost:ssdpPort from that address with a reply
	 * naming the MDL-S2E model.
	 */
	public void listenProbes(String digiHost, int digiPort, String ssdpHost, int ssdpPort) throws IOException {
		listenUdp(digiHost, digiPort, "DIGI", new byte[] { 'D', 'I', 'G', 'I', 0, 2, 0, 0 });
		listenUdp(ssdpHost, ssdpPort, "M-SEARCH", ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n"
				+ "SERVER: MDL-S2E\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	private void listenUdp(String host, int port, final String prefix, final byte[] reply) throws IOException {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
		open.add(socket);
		start(() -> {
			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith(prefix))
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		});
	}

	private interface Loop { void run() throws IOException; }

	private static void start(final Loop loop) {
		Thread thread = new Thread(() -> {
			try { loop.run(); } catch (IOException e) { /* closed */ }
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes every listener and connection. */
	public void close() {
		for (Closeable c : open) {
			try { c.close(); } catch (IOException e) { }
		}
		open.clear();
	}

	public static void main(String[] args) throws Exception {
		ScaleStandIn scale = new ScaleStandIn();
		String[] digi = { "127.0.0.1", "2362" }, ssdp = { "127.0.0.2", "1901" };
		List<String[]> tcp = new CopyOnWriteArrayList<>();
		for (String arg : args) {
			String[] kv = arg.split("=", 2), hp = kv[1].split(":");
			if (kv[0].equals("tcp")) tcp.add(hp);
			else if (kv[0].equals("digi")) digi = hp;
			else if (kv[0].equals("ssdp")) ssdp = hp;
		}
		if (tcp.isEmpty()) {
			tcp.add(new String[] { "127.0.0.1", "23" });
			tcp.add(new String[] { "127.0.0.2", "2001" });
		}
		for (String[] hp : tcp)
			System.out.println("TCP " + hp[0] + ":" + scale.listenTcp(hp[0], Integer.parseInt(hp[1])));
		scale.listenProbes(digi[0], Integer.parseInt(digi[1]), ssdp[0], Integer.parseInt(ssdp[1]));
		System.out.println("Digi probe " + digi[0] + ":" + digi[1] + ", SSDP probe " + ssdp[0] + ":" + ssdp[1]);
		Thread.currentThread().join();
	}
}
