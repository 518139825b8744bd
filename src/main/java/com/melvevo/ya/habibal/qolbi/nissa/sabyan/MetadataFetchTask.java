package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port, into
 * StreamMetadata. A cancelled task calls nothing.
 */
final class MetadataFetchTask extends TrackInfoTask<Object, StreamMetadata> {

	/**
	 * Called on the UI thread. A failed fetch calls onError with the stream uri and -1 (I/O or HTTP
	 * failure) or -3 (a body not in the status form), then onDownloaded with StreamMetadata.empty().
	 */
	interface DownloadListener {
		void onDownloaded( StreamMetadata metadata);

		void onError( String uri, int code);
	}

	// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
	private static final Pattern STATUS = Pattern.compile( "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;
	private String uri;
	private int errorCode;

	MetadataFetchTask( DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground( Object... uris) {
		uri = (String) uris[0];
		errorCode = -1;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL( new URL( uri), "/7.html").openConnection();
			// SHOUTcast v1 serves its pages to browsers only; other clients get the stream itself.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				StringBuilder body = new StringBuilder();
				BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8"));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					body.append( line).append( '\n');
				}
				Matcher m = STATUS.matcher( body);
				if (! m.find()) {
					errorCode = -3;
					return null;
				}
				int[] v = new int[6];
				for (int i = 0; i < v.length; i++) {
					v[i] = Integer.parseInt( m.group( i + 1));
				}
				return new StreamMetadata( v[0], v[1], v[2], v[3], v[4], v[5], m.group( 7));
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute( StreamMetadata metadata) {
		if (metadata == null) {
			listener.onError( uri, errorCode);
			metadata = StreamMetadata.empty();
		}
		listener.onDownloaded( metadata);
	}
}
