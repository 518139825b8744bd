/*
 * Stand-in for the outside audio servers that the playlists name: a small HTTP server on this
 * machine. It serves the files under its root folder (remote tracks, playlists such as .m3u), a
 * live stream at /stream that loops its source file paced at its bitrate, and the stream's
 * SHOUTcast v1 status page /7.html, computed from its own live connections and the song it is
 * streaming. Tests and the README's runs start it on a localhost port.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AudioStandInServer {

	private final File root;
	private final ServerSocket serverSocket;
	private final List<Socket> listeners = new ArrayList<>();
	private final int maxListeners;
	private final int bitrateKbps;
	private volatile File streamSource;
	private int peakListeners;

	/** Starts serving {@code root} on the given localhost port (0 picks a free one). */
	public AudioStandInServer( File root, int port, File streamSource, int bitrateKbps, int maxListeners) throws IOException {
		this.root = root;
		this.streamSource = streamSource;
		this.bitrateKbps = bitrateKbps;
		this.maxListeners = maxListeners;
		serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread( this::acceptLoop, "AudioStandInServer");
		acceptor.setDaemon( true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The file the stream plays from now on; null takes the stream off the air. */
	public void setStreamSource( File source) {
		streamSource = source;
	}

	public void stop() throws IOException {
		serverSocket.close();
		synchronized (listeners) {
			for (Socket s : listeners) {
				s.close();
			}
		}
	}

	private void acceptLoop() {
		while (! serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread worker = new Thread( () -> serve( socket), "AudioStandInServer-client");
				worker.setDaemon( true);
				worker.start();
			}
			catch (IOException e) {
				return;
			}
		}
	}

	private void serve( Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			if (requestLine == null) {
				return;
			}
			for (String header = in.readLine(); header != null && ! header.isEmpty(); header = in.readLine()) {
				// Request headers are not needed.
			}
			String[] parts = requestLine.split( " ");
			String path = (parts.length > 1) ? parts[1].replaceFirst( "\\?.*", "") : "/";
			OutputStream out = s.getOutputStream();
			if (path.equals( "/7.html")) {
				byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status() + "</body></html>")
					.getBytes( StandardCharsets.UTF_8);
				respond( out, "200 OK", "text/html", body);
			}
			else if (path.equals( "/stream")) {
				stream( s, out);
			}
			else {
				File file = new File( root, path).getCanonicalFile();
				if (file.getPath().startsWith( root.getCanonicalPath()) && file.isFile()) {
					respond( out, "200 OK", contentType( file.getName()), Files.readAllBytes( file.toPath()));
				}
				else {
					respond( out, "404 Not Found", "text/plain", "not found".getBytes( StandardCharsets.UTF_8));
				}
			}
		}
		catch (IOException | InterruptedException e) {
			// The client went away.
		}
	}

	/** SHOUTcast v1: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
	private String status() {
		synchronized (listeners) {
			Set<InetAddress> unique = new HashSet<>();
			for (Socket s : listeners) {
				unique.add( s.getInetAddress());
			}
			File source = streamSource;
			String song = (source == null) ? "" : source.getName().replaceFirst( "\\.[^.]*$", "");
			return listeners.size() + "," + (source != null ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
				+ unique.size() + "," + bitrateKbps + "," + song;
		}
	}

	private void stream( Socket s, OutputStream out) throws IOException, InterruptedException {
		File source = streamSource;
		synchronized (listeners) {
			if (source == null || listeners.size() >= maxListeners) {
				respond( out, "503 Service Unavailable", "text/plain", "stream unavailable".getBytes( StandardCharsets.UTF_8));
				return;
			}
			listeners.add( s);
			peakListeners = Math.max( peakListeners, listeners.size());
		}
		try {
			out.write( ("HTTP/1.0 200 OK\r\nContent-Type: " + contentType( source.getName()) + "\r\nicy-br: " + bitrateKbps
				+ "\r\nConnection: close\r\n\r\n").getBytes( StandardCharsets.ISO_8859_1));
			int chunk = bitrateKbps * 1000 / 8 / 10;   // a tenth of a second of audio
			while (! s.isClosed() && streamSource != null) {
				byte[] bytes = Files.readAllBytes( streamSource.toPath());
				for (int offset = 0; offset < bytes.length; offset += chunk) {
					out.write( bytes, offset, Math.min( chunk, bytes.length - offset));
					out.flush();
					Thread.sleep( 100);
				}
			}
		}
		finally {
			synchronized (listeners) {
				listeners.remove( s);
			}
		}
	}

	private static void respond( OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write( ("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes( StandardCharsets.ISO_8859_1));
		out.write( body);
		out.flush();
	}

	private static String contentType( String name) {
		String n = name.toLowerCase();
		if (n.endsWith( ".mp3")) return "audio/mpeg";
		if (n.endsWith( ".ogg")) return "audio/ogg";
		if (n.endsWith( ".wav")) return "audio/wav";
		if (n.endsWith( ".m3u")) return "audio/x-mpegurl";
		if (n.endsWith( ".html") || n.endsWith( ".htm")) return "text/html";
		return "application/octet-stream";
	}
}
