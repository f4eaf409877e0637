// Stand-in for the ID-card platform a network reader relays to (a TCP server on 127.0.0.1 that
// answers each request with answer(request)) and for the firmware download site (an HTTP server on
// 127.0.0.1 serving the files a run gives it). Both take a free port.
package com.evtator.plsy.sim;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlatformServer implements Closeable {
	/** Every request the platform got, in order. */
	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private final ServerSocket server;
	private final HttpServer http;

	public PlatformServer() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(0, 4, local);
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.start();
		Thread accept = new Thread(this::accept, "platform-server");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Serves body at path over HTTP; returns its URL. */
	public String serve(String path, byte[] body) {
		http.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** The platform's answer: the request's bytes in reverse order, each XOR 0x5A. */
	public static byte[] answer(byte[] request) {
		byte[] out = new byte[request.length];
		for (int i = 0; i < request.length; i++) {
			out[i] = (byte) (request[request.length - 1 - i] ^ 0x5A);
		}
		return out;
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread session = new Thread(() -> session(socket), "platform-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] buf = new byte[2500];
			int n;
			while ((n = in.read(buf)) > 0) {
				byte[] request = Arrays.copyOf(buf, n);
				received.add(request);
				out.write(answer(request));
				out.flush();
			}
		} catch (IOException ignored) {
			// the reader closed the link
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		http.stop(0);
	}
}
