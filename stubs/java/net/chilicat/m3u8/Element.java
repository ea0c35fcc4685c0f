/*
 * Stand-in for the m3u8 parser library's net.chilicat.m3u8.Element: one URI entry of a playlist.
 */
package net.chilicat.m3u8;

import java.net.URI;

public final class Element {

	private final URI mUri;
	private final PlayListInfo mPlayListInfo;

	Element(URI uri, PlayListInfo playListInfo) {
		mUri = uri;
		mPlayListInfo = playListInfo;
	}

	public URI getURI() {
		return mUri;
	}

	/** The variant stream's attributes, or null when this entry is a media segment. */
	public PlayListInfo getPlayListInfo() {
		return mPlayListInfo;
	}
}
