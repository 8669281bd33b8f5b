/*
 * Stand-in for the LED controller card, a device that is not rebuilt here. It listens on
 * 127.0.0.1:25622 and answers as the app expects of the card:
 *   aa 55 aa 55 00 00 08 / 09 / 07     screen open / close / timing, no answer
 *   aa 55 aa 55 00 00 78 04            answers 0x03, then takes one frame (3-byte length, that many
 *                                      bytes) and answers 0x88 when its checksum holds, 0xEE if not;
 *                                      any bytes after the frame are kept and counted too
 *   aa 55 aa 55 00 00 79 04            firmware upload: every later byte of the connection
 *   aa 55 aa 55 00 00 77 n + n bytes   new Wi-Fi password, answered with one byte
 * It prints what reached it. Start it with: java stubs/ControllerCard.java
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControllerCard implements Runnable {
	/** What reached the card, a line each, as printed. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** The bytes of every frame, what followed it, and every firmware upload received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ServerSocket server;

	public ControllerCard() throws IOException {
		server = new ServerSocket(25622, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		System.out.println("controller card listening on 127.0.0.1:25622");
		new ControllerCard().run();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void say(String line) {
		System.out.println(line);
		log.add(line);
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[7];
			while (true) {
				in.readFully(head);
				int cmd = head[6] & 0xff;
				if ((head[0] & 0xff) != 0xaa || head[1] != 0x55 || (head[2] & 0xff) != 0xaa || head[3] != 0x55) {
					say("not a command, connection dropped");
					return;
				}
				if (cmd == 0x08 || cmd == 0x09 || cmd == 0x07) {
					say(cmd == 0x08 ? "open" : cmd == 0x09 ? "close" : "timing");
					continue;
				}
				int n = in.readUnsignedByte();
				if (cmd == 0x78) {
					say("command 0x78");
					out.write(0x03);
					out.write(frame(in) ? 0x88 : 0xEE);
					stream(s, in, "after the frame");
				} else if (cmd == 0x79) {
					say("firmware upload");
					stream(s, in, "firmware");
				} else if (cmd == 0x77) {
					byte[] password = new byte[n];
					in.readFully(password);
					say("wifi password " + new String(password, "US-ASCII"));
					out.write(0x77);
				} else {
					say("unknown command 0x" + Integer.toHexString(cmd));
				}
			}
		} catch (IOException e) {
			// the app closed or dropped the connection
		}
	}

	/** Reads one frame and tells whether its checksum holds. */
	private boolean frame(DataInputStream in) throws IOException {
		byte[] f = new byte[3];
		in.readFully(f);
		int length = (f[0] & 0xff) << 16 | (f[1] & 0xff) << 8 | (f[2] & 0xff);
		byte[] frame = new byte[length + 3];
		System.arraycopy(f, 0, frame, 0, 3);
		in.readFully(frame, 3, length);
		synchronized (received) {
			received.write(frame, 0, frame.length);
		}
		int end = frame.length - 4, sum = 0;
		for (int i = 3; i < end; i++)
			sum += frame[i] & 0xff;
		int check = (frame[end] & 0xff) << 24 | (frame[end + 1] & 0xff) << 16 | (frame[end + 2] & 0xff) << 8 | (frame[end + 3] & 0xff);
		boolean ok = frame.length > 16 && frame[end - 1] == 4 && sum == check;
		say("frame length " + length + ", width " + ((frame[9] & 0xff) << 8 | (frame[10] & 0xff))
				+ ", height " + ((frame[11] & 0xff) << 8 | (frame[12] & 0xff))
				+ ", checksum " + (ok ? "ok" : "bad"));
		return ok;
	}

	/** Takes the rest of the connection: its bytes are kept and counted whenever the app pauses. */
	private void stream(Socket s, DataInputStream in, String what) throws IOException {
		s.setSoTimeout(500);
		byte[] b = new byte[1024];
		int total = 0;
		while (true) {
			int n;
			try {
				n = in.read(b);
			} catch (SocketTimeoutException e) {
				if (total > 0)
					say(what + " " + total + " bytes");
				total = 0;
				continue;
			}
			if (n < 0)
				break;
			synchronized (received) {
				received.write(b, 0, n);
			}
			total += n;
		}
		if (total > 0)
			say(what + " " + total + " bytes");
	}
}
