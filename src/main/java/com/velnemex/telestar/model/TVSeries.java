/*
 * Models a TV series read from a msgpack map and fetches its artworks, videos, seasons and airings
 * over HTTP. Each fetch method builds a URL from the series id and hands a listener to the shared
 * TVHttpClient download. The listener casts the result to a msgpack Value, passes it to the
 * matching parse method, and forwards the outcome to the callback. It forwards null instead when
 * the result is missing or has the wrong type. A static path downloads the whole series list and
 * builds each entry through the Dict constructor. selectSerie stores those series in a shared LRU
 * cache keyed by id.
 */
package com.velnemex.telestar.model;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.ui.screens.tvshow.TVShowLoadingData;
import com.velnemex.util.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.msgpack.template.Templates;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Converter;

public class TVSeries implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "TVSeries";

	/**
	 * Server identifier. It is the only input to equals, hashCode and the series cache key, and it
	 * is part of every request URL built below.
	 */
	public int id;
	public int startYear;
	public int runtime;
	public String title;
	public String summary;
	public List<String> countries;
	public int artworksCount;
	public int videoCount;
	/**
	 * Season ids announced by the server. season() refuses to request any id that is not listed
	 * here.
	 */
	public List<Integer> seasonIDs;
	public TVProgramCategory type;
	public TVArtwork poster;
	private List<TVArtwork> mArtworksResult;
	/**
	 * Lower-cased tag strings, or null when reading the tags array threw, which keeps that case
	 * apart from an empty list.
	 */
	public List<String> tag;
	public List<String> twitterTags;
	public URL officialLink;
	public URL facebookLink;
	public URL wikipediaLink;
		
	/**
	 * JSON data format
	 * {
	 *   "id": 1,
	 *   "title": "Title",
	 *   "summary": "",
	 *   "start": 2012,
	 *   "seasons": [
	 *     1
	 *   ],
	 *   "runtime": 0,
	 *   "category": "tvshow",
	 *   "countries": "fra",
	 *   "artworks": 2,
	 *   "videos": 2,
	 *   "www":"http://www.",
	 *   "wikipedia":"http://en.wikipedia.org/wiki/",
	 *   "facebook": "http://www.facebook.com/"
	 * }
	 * @param dict - dictionary from JSON
	 */
	public TVSeries(Dict dict) {
		// An IOException from any step ends construction early. The object is still created, and
		// the fields after the failing key keep their defaults (0 or null).
		try {
			this.id = dict.getInt("id");
			this.title = dict.getString("title");
			this.summary = dict.optString("summary");
			this.startYear = dict.optInt("start");

			ArrayValue array = dict.getArray("seasons");
			// The msgpack template converter turns the seasons array into a List of Integer.
			this.seasonIDs = new Converter(array).read(Templates.tList(Templates.TInteger));

			this.runtime = dict.getInt("runtime");
			this.artworksCount = dict.getInt("artworks");
			this.videoCount = dict.getInt("videos");

			// TVArtwork.artwork receives this partly built object; type, countries, tag and the
			// links are not assigned yet at this point.
			this.poster = TVArtwork.artwork(this);
			this.type = TVProgramCategory.mondadoriCategory(dict, "category", "genre");

			this.countries = new ArrayList<String>();
			// countries is first read as an array. If that throws any Exception, the code falls
			// back to a single string, so "fra" gives a one-element list.
			try {
				ArrayValue countries = dict.getArray("countries");
				for (final Value tcountry : countries) {
					String country = tcountry.asRawValue().getString();
					// Translate the country
					final String strCountry = getLocalizedCountryString(country);
					this.countries.add(strCountry);
				}
			} catch (Exception e) {
				// Sometimes API returns "countries" as a string
				try {
					// If the string form also throws IOException, countries stays an empty list.
					String country = dict.getString("countries");
					String strCountry = getLocalizedCountryString(country);
					this.countries.add(strCountry);
				} catch (IOException e2) {
				}
			}

			this.tag = new ArrayList<String>();
			// Any Exception while walking the tags drops the whole list to null, even if some tags
			// were already added.
			try {
				ArrayValue tags = dict.optArray("tags");
				for (final Value tag : tags) {
					this.tag.add(tag.asRawValue().getString().toLowerCase());
				}
			} catch (Exception e) {
				this.tag = null;
			}
			this.twitterTags = dict.valueAsListOfStrings("twitter");
			this.officialLink = dict.optURL("www");
			this.wikipediaLink = dict.optURL("wikipedia");
			this.facebookLink = dict.optURL("facebook");

		} catch (IOException e) {
			Log.i(TAG, "::TVSeries:" + e.getMessage());
		}
	}

	/**
	 * Looks for a string resource whose name equals the code in the app package. getIdentifier
	 * returns 0 when there is none, and then the raw code is returned unchanged.
	 */
	private String getLocalizedCountryString(String code) {
		Context applicationContext = TelestarApplication.getAppContext();
		// Try to translate:
		int iStrCountry = applicationContext.getResources()
				.getIdentifier(code, "string", applicationContext.getPackageName());
		if (iStrCountry!=0) {
			return applicationContext.getString(iStrCountry);
		} else {
			// Translation failed...
			return code;
		}
	}

	/**
	 * When the series reports no artworks, the callback gets null synchronously and no request is
	 * made. Otherwise the callback runs later from the download listener.
	 */
	public void artworks(final Callbacks.ArtworksCallback callback) {
		if (artworksCount <= 0) {
			callback.run(null);
			return;
		}

		// For example, id 42 gives API_BASE + "/tvseries/42/artworks" + API_SUFFIX. The same
		// string, prefixed with API_HOST, is the cache key removed on a bad response.
		final String url = String.format("%s/tvseries/%d/artworks%s", TVHttpClient.API_BASE, id, TVHttpClient.API_SUFFIX);
		Log.i(TAG, "::artworks:URL: " + url);

		TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
			@Override
			public void onResponse(Object result) {
				if (result != null) {
					try {
						// A result that is not a msgpack Value throws ClassCastException here.
						// Removing its cache entry makes the next call download again instead of
						// reusing the same result.
						callback.run(artworks_parse((Value) result));
					}catch (ClassCastException e) {
						e.printStackTrace();
						//Remove cache since the Template aren't the good ones
						TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
						callback.run(null);
					}
				}
				else {
					callback.run(null);
				}
			}
		};

		TVHttpClient.getInstance().download(url, listener);
	}

	/**
	 * JSON data format
	 * {
	 *   "version": 1,
	 *   "artworks": [
	 *     {
	 *       "artworkId": 1,
	 *       "caption": "this is the caption associated with artwork #1"
	 *     },
	 *     {
	 *       "artworkId": 2,
	 *       "caption": "this is the caption associated with artwork #2"
	 *     }
	 *   ]
	 * }
	 * @param v_root - local root dictionary
	 * @return - list of artworks in array
	 */
	protected List<TVArtwork> artworks_parse(Value v_root) {
		// On IOException this returns an empty list rather than a partial one. The version value
		// is only logged.
		List<TVArtwork> artworks;
		// Parse response root
		try {
			Dict root = new Dict(v_root.asMapValue());
			int version = root.getInt("version");
			ArrayValue arrType = root.getArray("artworks");
			artworks = new ArrayList<TVArtwork>(arrType.size());


			// Parse artworks from array
			for (final Value type : arrType) {
				Dict dict = new Dict(type.asMapValue());
				TVArtwork ta = TVArtwork.artwork(dict.getInt("artworkId"), dict.getString("caption"));
				// Entries for which TVArtwork.artwork returns null are skipped, so the list can be
				// shorter than the array.
				if (ta != null) {
					artworks.add(ta);
				}
			}

			Log.i(TAG, "::artworks_parseRawBytes:version:1=" + version +
					":artworks:count=" + artworks.size());

		} catch (IOException e) {
			Log.i(TAG, "::artworks_parseRawBytes:" + id + ":ERROR msgpack:" + e.getMessage());
			artworks = new ArrayList<TVArtwork>();
		}

		return artworks;
	}
	
	/**
	 * Same flow as artworks: a count of zero or less answers null at once, and a response of the
	 * wrong type clears its cache entry.
	 */
	public void videos(final Callbacks.VideosCallback callback) {
		if (videoCount <= 0) {
			callback.run(null);
			return;
		}
		final String url = String.format("%s/tvseries/%d/videos%s", TVHttpClient.API_BASE, id, TVHttpClient.API_SUFFIX);
		Log.d(TAG, "::videos:URL: " + url);

		TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
			@Override
			public void onResponse(Object result) {
				if (result != null) {
					try {
						callback.run(videos_parse((Value) result));
					} catch (ClassCastException e) {
						e.printStackTrace();
						//Remove cache since the Template aren't the good ones
						TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
						callback.run(null);
					}
				}
				else {
					callback.run(null);
				}
			}
		};

		TVHttpClient.getInstance().download(url, listener);
	}



	/**
	 * JSON data format
	 * {
	 *   "version": 1,
	 *   "videos": [
	 *     {
	 *       "title": "Title",
	 * 	 "md_id": 1234,
	 * 	 "ps_id": "5678",
	 *     }
	 *   ]
	 * }
	 * @param v_root - local root dictionary from binary msgpack buffer
	 * @return - list of videos
	 */
	protected List<TVProgramVideo> videos_parse(Value v_root) {
		List<TVProgramVideo> videos = null;
		// Parse response root
		try {
			// This placeholder is replaced once the array size is known. On IOException an empty
			// list is returned instead.
			videos = new ArrayList<TVProgramVideo>();

			Dict root = new Dict(v_root.asMapValue());
			ArrayValue arrVideos = root.getArray("videos");
			videos = new ArrayList<TVProgramVideo>(arrVideos.size());

			// Parse videos from array
			for (final Value type : arrVideos) {
				Dict dict = new Dict(type.asMapValue());
				// md_id is read as an int and ps_id as a string, matching the payload above.
				TVProgramVideo ta = TVProgramVideo.video(
						dict.getString("title"),
						dict.getInt("md_id"),
						dict.getString("ps_id"));
				if (ta != null) {
					videos.add(ta);
				}
			}

		} catch (IOException e) {
			Log.i(TAG, "::artworks_parseRawBytes:" + id + ":ERROR msgpack:" + e.getMessage());
			videos = new ArrayList<TVProgramVideo>();
		}

		return videos;
	}
	
	
	/**
	 * Checks seasonId against seasonIDs before any request, treating a null list as empty. For
	 * example, with seasonIDs [1, 2], asking for 3 logs a warning and answers null without
	 * touching the network.
	 */
	public void season(final int seasonId, final Callbacks.SeasonCallback callback) {
		Boolean sid_exists = false;
		for (Integer sid: seasonIDs != null ? seasonIDs : new ArrayList<Integer>()) {
			// sid is unboxed here, so the comparison is by value, not by Integer identity.
			if (sid == seasonId) {
				sid_exists = true;
				break;
			}
		}
		if (!sid_exists) {
			Log.w(TAG, String.format("Asking for an unknown season ID %d", seasonId));
			callback.run(null);
			return;
		}
		
		final String url = String.format("%s/tvseries/%d/seasons/%d%s", TVHttpClient.API_BASE, id, seasonId, TVHttpClient.API_SUFFIX);
		Log.d(TAG, "::season:url:" + url);
		
		TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
			@Override
			public void onResponse(Object result) {
				if (result != null) {
					try {
						// The requested seasonId is passed through, so the built season carries it
						// rather than a value read from the payload.
						callback.run(season_parse((Value) result, seasonId));
					}catch (ClassCastException e) {
						e.printStackTrace();
						//Remove cache since the Template aren't the good ones
						TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
						callback.run(null);
					}
				}
				else {
					callback.run(null);
				}
			}
		};

		TVHttpClient.getInstance().download(url, listener);
	}

	/**
	 * Parsing msgpack data
	 * {
	 *   "version": 1,
	 *   "episodes": [
	 *     {
	 *       "title": "Title",
	 *       "summary": "",
	 *       "season": 1,
	 *       "episode": 1,
	 *       "md_id": 12345,
	 *       "ps_id": "abcde",
	 *       "runtime": 0,
	 *       "artworkId": 0,
	 *       "caption": "",
	 *       "category": "comedy",
	 *       "genre": "comedy",
	 *       "countries": "fra",
	 *       "airdates": [
	 *         {
	 *           "province": "Global",
	 *           "date": "2014-06-01"
	 *         }
	 *       ]
	 *     }
	 *   ]
	 * }
	 * @param v_root - local root dictionary from binary msgpack buffer
	 * @param seasonId - season ID to lookup
	 * @return - the season, or null on a parsing error
	 */
	protected TVSeason season_parse(Value v_root, int seasonId) {
		// Unlike artworks_parse and videos_parse, this returns null on IOException.
		TVSeason season = null;
		// Parse response root
		try {
			Dict root = new Dict(v_root.asMapValue());
			int version = root.getInt("version");
			ArrayValue arrEpisodes = root.getArray("episodes");

			List<TVProgram> episodes = new ArrayList<TVProgram>(arrEpisodes.size());

			// Parse episodes from array
			for (Value episode: arrEpisodes) {
				Dict subdict = new Dict(episode.asMapValue());
				TVProgram tvProgram = TVProgram.createProgram(subdict);
				// Episodes for which createProgram returns null are left out of the season.
				if(null != tvProgram){
					episodes.add(tvProgram);
				}
			}

			season = TVSeason.createSeason(this, seasonId, episodes);
		} catch (IOException e) {
			Log.e(TAG, "::season_parseRawBytes:ERROR msgpack:" + e.getMessage());
		}

		return season;
	}
		
	/**
	 * Unlike artworks and videos, there is no count check, so the request is always made. The
	 * lineup is captured for resolving channel ids while parsing.
	 */
	public void airings(final TVChannelLineup lineup, final Callbacks.SeriesAiringsCallback callback) {
		final String url = String.format("%s/tvseries/%d/airings%s", TVHttpClient.API_BASE, id, TVHttpClient.API_SUFFIX);

		TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
			@Override
			public void onResponse(Object result) {
				if (result != null) {
					try {
						callback.run(airings_parse((Value) result, lineup));
					}catch (ClassCastException e) {
						e.printStackTrace();
						//Remove cache since the Template aren't the good ones
						TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
						callback.run(null);
					}
				}
				else {
					callback.run(null);
				}
			}
		};

		TVHttpClient.getInstance().download(url, listener);
	}

	/**
	 * Parsing msgpack data
	 * {
	 *   "version": 1,
	 *   "airings": [
	 *     {
	 *       "season": 1,
	 *       "episode": 1,
	 *       "airtime": 93600,
	 *       "channel": 1
	 *     }
	 *   ]
	 * }
	 */
	protected List<TVSeriesAiring> airings_parse(Value v_root, TVChannelLineup lineup) {
		List<TVSeriesAiring> airings = null;
		// Parse response root
		try {
			Dict root = new Dict(v_root.asMapValue());
			int version = root.getInt("version");
			Log.i(TAG, "::airings_parseRawBytes:version:1=" + version);
			ArrayValue arrAiring = root.getArray("airings");
			airings = new ArrayList<TVSeriesAiring>(arrAiring.size());

			// Parse airings from array
			for (Value tairing : arrAiring) {
				Dict dict = new Dict(tairing.asMapValue());
				int channelId = dict.getInt("channel");
				// An airing whose channel id has no match in the lineup is dropped. For example, a
				// lineup without channel 1 drops the sample airing above.
				TVChannel channel = lineup.channelForId(channelId);
				if (channel != null) {
					TVSeriesAiring airing = new TVSeriesAiring(channel, dict);
					airings.add(airing);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "::airings_parseRawBytes:ERROR msgpack:" + e.getMessage());
			// Any IOException discards the airings already collected and returns null.
			airings = null;
		}

		return airings;
	}

	public static void availableTVSeries(final Callbacks.SeriesCallback callback) {
		final String url = String.format("%s/tvseries/all%s", TVHttpClient.API_BASE, TVHttpClient.API_SUFFIX);
		Log.i(TAG, "::availableTVSeries:URL: " + url);

		TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
			@Override
			public void onResponse(Object result) {
				if (result != null) {
					try {
						callback.run(availableTVSeries_parse((Value) result));
					} catch (ClassCastException e) {
						e.printStackTrace();
						//Remove cache since the Template aren't the good ones
						TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
						callback.run(null);
					}
				}
				else {
					callback.run(null);
				}
			}

		};
		TVHttpClient.getInstance().download(url, listener);
	}

	/**
	 * Parsing msgpack data
	 * {
	 *   "version": 1,
	 *   "tvseries": [
	 *     {
	 * 	 "id": 1,
	 * 	 "title": "Name of the TV series",
	 * 	 "summary": "First sentences of the description",
	 * 	 "start": 2012,
	 * 	 "seasons": [
	 * 	   1, 2
	 * 	 ],
	 * 	 "runtime": 0,
	 * 	 "category": "tvshow",
	 * 	 "genre": "Romance",
	 * 	 "countries": "fra",
	 * 	 "artworks": 4,
	 * 	 "videos": 2,
	 * 	 "www": "http://www.",
	 * 	 "wikipedia": "http://en.wikipedia.org/wiki/",
	 * 	 "facebook": "http://www.facebook.com/"
	 *     }
	 *   ]
	 * }
	 * @param v_root - local root dictionary from binary msgpack buffer
	 * @return - list of TV series
	 */
	protected static TVShowLoadingData availableTVSeries_parse(Value v_root) {
		// Always returns a TVShowLoadingData. On IOException it is emptied through resetAll
		// instead of being returned partly filled.
		TVShowLoadingData globalList = new TVShowLoadingData();

		// Parse response root
		try {
			Dict root = new Dict(v_root.asMapValue());
			ArrayValue arrTVSeries = root.getArray("tvseries");
			globalList.setSeriesList(arrTVSeries.size());
			// Parse series from array
			for (Value value : arrTVSeries) {
				Dict serie = new Dict(value.asMapValue());
				// The Dict constructor swallows its own IOException, so a malformed entry still
				// yields a series with default fields rather than aborting the list.
				TVSeries tvSerie = new TVSeries(serie);
				globalList.addSerie(tvSerie);
			}

			// Genres are read from the root tags array after the series loop. An IOException here
			// also resets the series that were already added.
			ArrayValue arrGenre = root.getArray("tags");
			globalList.setGenreList(arrGenre.size());
			// Parse genres from array
			for (Value value : arrGenre) {
				String genre = value.toString();
				globalList.addGenre(genre);
			}


		} catch (IOException e) {
			Log.i(TAG, "::availableTVSeries_parseRawBytes:ERROR msgpack:" + e.getMessage());
			globalList.resetAll();
		}

		return globalList;
	}

	/**
	 * Shared cache of up to 100 series keyed by id. It is created on the first selectSerie call
	 * and refilled from each full download.
	 */
	private static LruCache<Integer, TVSeries> sSeriesCache;
	/**
	 * A cached hit is passed to the callback at once, but the cache is still cleared and the full
	 * list downloaded again. The callback then runs a second time with the fresh match, or with
	 * null.
	 */
	public static void selectSerie(final int id, final Callbacks.SerieCallback callback) {
		if (sSeriesCache != null) {
			TVSeries series = sSeriesCache.get(id);
			if (series != null) {
				callback.run(series);
			}
			sSeriesCache.evictAll();
		} else {
			sSeriesCache = new LruCache<Integer, TVSeries>(100);
		}


		TVSeries.availableTVSeries(new Callbacks.SeriesCallback() {
			@Override
			public void run(TVShowLoadingData videos) {
				TVSeries ret = null;
				try {
					// videos is null when the download failed or had the wrong type. The resulting
					// NullPointerException is caught below and reported as null.
					if (videos.sizeSeriesList() != 0) {
						// go ahead:
						for (TVSeries series : videos.getSeriesList()) {
							// Every series in the list is cached, not only the one requested. ret
							// ends up as the last series whose id matches.
							sSeriesCache.put(series.id, series);

							if (series.id == id) {
								ret = series;
							}
						}
					}
					callback.run(ret);
				} catch (NullPointerException e) {
					Log.i(TAG, "Error in series parsing: " + e);
					callback.run(null);
				}
			}
		});
	}

	@Override
	public String toString()
	{
		return String.format("<TVSeries #%d: '%s'>", id, title);
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality uses the id only, which matches hashCode returning the id.
		if (o instanceof TVSeries) {
			TVSeries ts = (TVSeries)o;
			return (id == ts.id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
