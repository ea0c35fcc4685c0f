/*
 * Stand-in for the m3u8 parser library's net.chilicat.m3u8.PlayListInfo: a variant stream's
 * attributes from #EXT-X-STREAM-INF (the getter keeps the library's spelling).
 */
package net.chilicat.m3u8;

public final class PlayListInfo {

	private final int mBandwidth;

	PlayListInfo(int bandwidth) {
		mBandwidth = bandwidth;
	}

	public int getBandWitdh() {
		return mBandwidth;
	}
}
