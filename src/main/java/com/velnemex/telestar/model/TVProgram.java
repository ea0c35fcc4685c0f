/*
 * Builds a program record from a msgpack dictionary whose fields may come as a single value, a map
 * or an array, and requests airings of similar programs from the HTTP API. The constructor reads
 * fields one by one, and for several of them tries the array or map form first and falls back to
 * the other form when that read throws. Reads made with get accessors outside such a try let
 * IOException escape, which the createProgram factories turn into a null result. Each TVBroadcast
 * points back to the program that created it.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.velnemex.util.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

public class TVProgram implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "TVProgram";
	/**
	 * Stays 0 when built through createProgram(Dict); it appears in toString and in the similars
	 * URL.
	 */
	private long programId;

	// ---------------------------------------------------- variables

	public String title;
	public String subtitle;
	public TVProgramCategory type;
	public int durationInMinutes;

	public Map<String, List<TVCredit>> credits;
	public String summary;
	public String review;
	public int season;
	public int episode;
	public int year;
	public List<TVArtwork> artworks;
	public List<TVProgramVideo> videos;
	public List<String> twitterTags;
	public List<TVBroadcast> broadcasts;

	// ---------------------------------------------------- Private -------------

	private TVProgram() {
	}

	public TVProgram(long aProgramId, Dict dict) throws IOException {
		this.programId = aProgramId;

		// ----------------- title
		// title n'est pas toujours un array!
		try {
			// An array title gives its first element; a non-array or an empty array throws and
			// falls back to the plain string.
			Iterator<Value> i = dict.getArray("title").iterator();
			this.title = i.next().asRawValue().getString();
		} catch (Exception e) {
			this.title = dict.getString("title");
		}

		// ----------------- subtitle
		// sub-title n'est pas toujours un array!
		try {
			Iterator<Value> i = dict.getArray("sub-title").iterator();
			this.subtitle = i.next().asRawValue().getString();
		} catch (Exception e) {
			// Uses optString here, where title uses getString, so a missing sub-title does not
			// abort the constructor.
			this.subtitle = dict.optString("sub-title");
		}
		// ----------------- duration

		this.durationInMinutes = dict.getInt("runtime");
		// ----------------- credits
		this.credits = new LinkedHashMap<String, List<TVCredit>>();
		// Each key names a credit section: a map value gives one credit, an array gives one per
		// element, and any other type leaves the section with an empty list.
		MapValue msgpack_credits = dict.optObject("credits");
		for (Map.Entry<Value, Value> entry : msgpack_credits.entrySet()) {

			Value key = entry.getKey();
			Value value = entry.getValue();
			String sectionName = key.asRawValue().getString();

			List<TVCredit> tvCredits = new ArrayList<TVCredit>();

			if (value.getType() == ValueType.MAP) {
				JSONObject object = (JSONObject) this.credits.get(sectionName);
				tvCredits.add(new TVCredit(new Dict(value.asMapValue())));

			} else if (value.getType() == ValueType.ARRAY) {
				Iterator<Value> j = value.asArrayValue().iterator();
				while (j.hasNext()) {
					tvCredits.add(new TVCredit(new Dict(j.next().asMapValue())));
				}
			}

			// The section is stored even when its list is empty.
			this.credits.put(sectionName, tvCredits);

		}
		// ----------------- summary
		// summary n'est pas toujours un array!
		try {
			ArrayValue array = dict.getArray("summary");
			// Takes the last array element, where title takes the first; an empty array throws and
			// falls to the string form.
			summary = array.get(array.size() - 1).asRawValue().getString();
		} catch (Exception e) {
			summary =  dict.optString("summary");
		}
		// ----------------- review
		// review n'est pas toujours un array!
		try {
			ArrayValue array = dict.getArray("review");
			// A period is appended only in the array form; the string form is kept as read.
			review = array.get(array.size() - 1).asRawValue().getString() + ".";
		} catch (Exception e) {
			review =  dict.optString("review");
		}
		// ----------------- artwork
		this.artworks = new ArrayList<TVArtwork>();
		
		// sometimes 'artworks' is a map, sometimes an array...
		Value msgpack_artworks;
		try {
			// A map gives a single artwork; if reading it as an object throws IOException, the
			// value is read as an array and each element adds one artwork.
			msgpack_artworks = dict.getObject("artworks");
			long id = new Dict(msgpack_artworks.asMapValue()).getLong("md_id");
			this.artworks.add(TVArtwork.artwork(id, null));
		} catch (IOException e) {
			Iterator<Value> j = dict.optArray("artworks").asArrayValue()
					.iterator();
			while (j.hasNext()) {
				long id = new Dict(j.next().asMapValue()).getLong("md_id");
				this.artworks.add(TVArtwork.artwork(id, null));
			}
		}
		// ----------------- videos
		this.videos = new ArrayList<TVProgramVideo>();
		
		// sometimes 'videos' is a map, sometimes an array...
		try{
			// Reuses the artworks variable for the videos value; a map gives one video and the
			// catch handles the array form, each with an empty first argument.
			msgpack_artworks = dict.getObject("videos");
			Dict videoDict = new Dict(msgpack_artworks.asMapValue());
			int mondadoriId = videoDict.getInt("md_id");
			String paristreamId = videoDict.getString("ps_id");
			this.videos.add(TVProgramVideo.video("", mondadoriId, paristreamId));
		} catch (IOException e) {
			Iterator<Value> j = dict.optArray("videos").asArrayValue().iterator();
			while (j.hasNext()) {
				Dict videoDict = new Dict(j.next().asMapValue());
			
				int mondadoriId = videoDict.getInt("md_id");
				String paristreamId = videoDict.getString("ps_id");
			
				this.videos.add(TVProgramVideo.video("", mondadoriId, paristreamId));
			}
		}
		// ----------------- season/episode

		this.year = dict.optInt("year");
		this.season = dict.optInt("season");
		this.episode = dict.optInt("episode");

		// ----------------- twitter tags

		this.twitterTags = new ArrayList<String>();

		/* 'twitter' may be missing */
		try {

			// Any exception is only logged, keeping the tags added before the failure.
			Iterator<Value> l = dict.optArray("twitter").iterator();
			while (l.hasNext()) {
				this.twitterTags.add(l.next().asRawValue().getString());
			}

		} catch (Exception e) {
			Log.i(TAG, "::TVProgram:twitterTags:ERROR:" + e.getMessage());
		}

		// ----------------- airing

		this.broadcasts = new ArrayList<TVProgram.TVBroadcast>();
		// airings
		try {
			// Same map-or-array handling as artworks; every broadcast built here gets duration 0.
			Value msgpack_airings = dict.getObject("airings");
			Dict airingDict = new Dict(msgpack_airings.asMapValue());

			int channelId = airingDict.getInt("channel");
			long startTime = airingDict.getLong("airtime");
			this.broadcasts.add(new TVBroadcast(this, channelId, startTime, 0));

		} catch (IOException e) {
			Iterator<Value> j = dict.optArray("airings").asArrayValue()
					.iterator();
			while (j.hasNext()) {
				Dict airingDict = new Dict(j.next().asMapValue());

				int channelId = airingDict.getInt("channel");
				long startTime = airingDict.getLong("airtime");
				this.broadcasts.add(new TVBroadcast(this, channelId, startTime,
						0));

			}

		}

	}

	// ---------------------------------------------------- Public --------------

	@Override
	public String toString() {
		// Produces for example "<TVProgram #12 [episode 3]: 'Title'>".
		return String.format("<%s #%d [episode %d]: '%s'>", "TVProgram",
				this.programId, this.episode, this.title);

	}

	/**
	 * Returns null when the constructor throws IOException; other exceptions still reach the
	 * caller.
	 */
	public static TVProgram createProgram(long aProgramId, Dict aDict) {
		TVProgram result = null;
		try {
			result = new TVProgram(aProgramId, aDict);
		} catch (IOException e) {
			Log.e(TAG, "::createProgram:ERROR:" + e.getMessage());
		}
		return result;
	}

	public static TVProgram createProgram(Dict aDict) {
		TVProgram result = null;
		try {
			result = new TVProgram(0, aDict);
		} catch (IOException e) {
			Log.e(TAG, "::createProgram:ERROR:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Asynchronously fetches the airings of programs similar to this one.
	 * 
	 * @param lineup
	 *            Channel lineup used to resolve the airings' channels
	 * @param callback
	 *            Callback invoked with the airings (possibly null)
	 * @return the download request
	 */
	public Request<?> spideoRecommendations(final TVChannelLineup lineup,
			final Callbacks.ProgramAiringsCallback callback) {
		final String url = String.format("%s/programs/%d/similars%s",
				TVHttpClient.API_BASE, this.programId, TVHttpClient.API_SUFFIX);
		return TVHttpClient.getInstance().download(url,
				new TVHttpClient.ResponseListener() {

					@Override
					public void onResponse(Object result) {

						// Stays null if parsing fails before the list is allocated; a failure
						// later in the loop passes on the partial list.
						ArrayList<TVProgramAiring> airings = null;

						if (result != null) {
							try {
								Value value = (Value) result;
								Dict d_root = new Dict(value.asMapValue());
								ArrayValue vAirings = d_root.getArray("airings");
								Iterator<Value> i = vAirings.iterator();
								airings = new ArrayList<TVProgramAiring>(
										vAirings.size());

								while (i.hasNext()) {
									Value msgpack_airing = i.next();
									Dict dict = new Dict(
											msgpack_airing.asMapValue());
									int channelId = dict.getInt("channel");
									TVChannel channel = lineup
											.channelForId(channelId);

									// Airings on channels the lineup cannot resolve are skipped.
									if (channel != null) {
										long start = dict.getLong("start");
										ArrayValue packed = dict
												.getArray("packed");
										TVProgramAiring airing = new TVProgramAiring(
												channel, start,
												packed);
										airings.add(airing);
									}
								}

							} catch (IOException e) {
								Log.e(TAG, "::spideoRecommendations:"
										+ TVProgram.this.programId
										+ ":ERROR msgpack:", e);
							} catch (ClassCastException e) {
								Log.e(TAG, "::spideoRecommendations:"
										+ TVProgram.this.programId
										+ ":ERROR cast:", e);

								// Removes the cached response for this URL from the Volley cache,
								// so the same unexpected body is not served from cache on the next
								// request.
								Cache cache = TVHttpClient.getInstance()
										.getVolleyRequestQueue().getCache();
								cache.remove(TVHttpClient.API_HOST + url);
							}

							// The callback receives the parsed list, a partial list or null,
							// depending on where parsing stopped.
							callback.run(airings);
						} else {
							callback.run(null);
						}
					}

				});
	}

	// ---------------------------------------------------------- Nested
	// -------------------

	static public class TVBroadcast implements Serializable {
		private static final long serialVersionUID = 1L;
		public TVProgram program;
		public int channelId;
		public long start;
		public long duration;

		TVBroadcast(TVProgram aProgram, int aChannelId, long aStart,
				long aDuration) {
			this.program = aProgram;
			this.channelId = aChannelId;
			this.start = aStart;
			this.duration = aDuration;
		}
	}

}
