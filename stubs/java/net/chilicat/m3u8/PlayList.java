/*
 * Stand-in for the m3u8 parser library's net.chilicat.m3u8.PlayList (not served by any registry):
 * reads an HLS playlist (RFC 8216) into its entries. Each URI line is one Element; a URI that
 * follows #EXT-X-STREAM-INF (a master playlist's variant stream) carries its BANDWIDTH.
 */
package net.chilicat.m3u8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayList {

	private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");

	private final List<Element> mElements;

	private PlayList(List<Element> elements) {
		mElements = Collections.unmodifiableList(elements);
	}

	public List<Element> getElements() {
		return mElements;
	}

	public static PlayList parse(InputStream in) throws IOException, ParseException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		List<Element> elements = new ArrayList<Element>();
		String line = reader.readLine();
		if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
			throw new ParseException("not an M3U8 playlist: missing #EXTM3U", 0);
		}
		PlayListInfo info = null;
		int lineNumber = 1;
		while ((line = reader.readLine()) != null) {
			lineNumber++;
			line = line.trim();
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				Matcher m = BANDWIDTH.matcher(line.substring("#EXT-X-STREAM-INF:".length()));
				if (!m.find()) {
					throw new ParseException("#EXT-X-STREAM-INF without BANDWIDTH", lineNumber);
				}
				info = new PlayListInfo(Integer.parseInt(m.group(1)));
			} else if (line.length() > 0 && !line.startsWith("#")) {
				try {
					elements.add(new Element(new URI(line), info));
				} catch (URISyntaxException e) {
					throw new ParseException("bad URI: " + line, lineNumber);
				}
				info = null;
			}
		}
		return new PlayList(elements);
	}
}
