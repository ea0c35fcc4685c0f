/*
 * Describes one image by a URL template containing a {width}x{height} placeholder. The template is
 * built by factory methods for channels, lineups, series and video artwork, or taken as given.
 * imagesUpdates fills in a concrete size, loads the image through the Volley ImageLoader from
 * TVHttpClient and reports through a BitmapCallback; the returned handle can be passed to
 * cancelUpdate. Video artwork is fitted to the TVAppConfig size list, and other artwork is scaled
 * by density.
 */
package com.velnemex.telestar.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.Serializable;

public class TVArtwork implements Serializable {
	private static final long serialVersionUID = 1;
	private static final String TAG = "TVArtwork";

	public String caption;

	private String template;
	/**
	 * Non-zero only when set by the video factory, and that is what switches imagesUpdates to the
	 * server size list.
	 */
	private long artworkId;

	private TVArtwork(String urlString, String captionString) {
		template = urlString;
		caption = captionString;
		artworkId=0;
	}

	private TVArtwork(String urlString, String captionString,long videoId) {
		template = urlString;
		caption = captionString;
		artworkId=videoId;
	}

	@Override
	public boolean equals(Object object) {
		// Compares templates only, so artworks with different captions but the same URL are equal;
		// a null template never matches.
		return object instanceof TVArtwork && object != null && template != null && template.equals(((TVArtwork)object).template);
	}

	public static TVArtwork artwork(TVChannel channel) {
		// logoId is used when it is non-zero, otherwise channelId.
		String urlTemplate = "" + TVHttpClient.API_BASE + "/channels/" +
			(channel.logoId != 0 ? channel.logoId : channel.channelId) + "/{width}x{height}.png";

		return new TVArtwork(urlTemplate, channel.name);
	}

	public static TVArtwork artwork(TVChannelLineup channelLineup) {
		String urlTemplate = "" + TVHttpClient.API_BASE + "/lineups/" +
			(channelLineup.logoID != 0 ? channelLineup.logoID : channelLineup.name) + "/{width}x{height}.png";

		return new TVArtwork(urlTemplate, channelLineup.name);
	}

	public static TVArtwork artwork(TVSeries tvseries) {
		String urlTemplate = ""+((TVAppConfig.getInstance() != null && TVAppConfig.getInstance().getUrlArtwork() != null)?TVAppConfig.getInstance().getUrlArtwork():"")+ TVHttpClient.API_BASE + "/tvseries/"+tvseries.id+"/{width}x{height}.png";

		return new TVArtwork(urlTemplate, tvseries.title);
	}

	public static TVArtwork artwork(long videoId , String caption) {


		// A videoId of zero or less yields a null template, so imagesUpdates only hands back the
		// placeholder and then null.
		String urlTemplate = (videoId>0)?(""+((TVAppConfig.getInstance() != null && TVAppConfig.getInstance().getUrlArtwork() != null)?TVAppConfig.getInstance().getUrlArtwork():"")+ TVHttpClient.API_BASE + "/artworks/"+videoId+"/{width}x{height}.jpg"):null;

		return new TVArtwork(urlTemplate, caption,videoId);
	}

	public static TVArtwork artwork(String urlTemplate, String caption) {
		return new TVArtwork(urlTemplate, caption);
	}

	@Override
	public String toString() {
		return String.format("<TVArtwork '%s'>", template);
	}

	public Object imagesUpdates(Point size, float density, final Bitmap placeholder, final Callbacks.BitmapCallback callback) {
        Point mSize=size;
		if (size.x >= 1 && size.y >= 1)
			Log.v(TAG, "Requesting " + size.x + "x" + size.y + " size for " + this);
		else
			Log.w(TAG, "Requesting " + size.x + "x" + size.y + " size for " + this);

		if (density == 0.0f) {
			// A zero density would turn the scaled request into 0x0.
			density = 1.0f;

			Log.w(TAG, "Requesting density 0.0 for " + this);
		}

		ImageLoader.ImageContainer imageContainer = null;

		if (template != null) {
			if(artworkId!=0 && TVAppConfig.getInstance().availableSizeImage().size()>0) {
					// Pick the server-side size closest to the requested width
					if(TVAppConfig.getInstance().availableSizeImage().get(0).x<=size.x) {
						// Example with widths 320, 640 and 1280. A request for 700 keeps 640,
						// because 1280 is 580 away but 640 only 60. A request for 1000 takes 1280,
						// which is 280 away against 360. Density is not applied on this path, and
						// the height comes from the list.
						for (Point s : TVAppConfig.getInstance().availableSizeImage()) {
                            if (s.x <= size.x) {
                                mSize = s;
                            } else {
                                if (s.x - size.x < size.x - mSize.x) {
                                    mSize = s;
                                }
                                break;
                            }

                        }
					}else{
						mSize = TVAppConfig.getInstance().availableSizeImage().get(0);
					}
			}else{
                // A new Point, so the caller's Point is not scaled in place. For example, 100x50 at
                // density 2.0 is requested as 200x100.
                mSize = new Point((int)(size.x * density), (int)(size.y * density));
            }


			String url = template.replace("{width}x{height}", mSize.x + "x" + mSize.y);

			if (!url.startsWith("http"))
				url = TVHttpClient.API_HOST + url;

			// A maximum width and height of 0 ask Volley not to downscale. Volley may call
			// onResponse first without a bitmap while loading, which forwards the placeholder, and
			// then again with the image.
			imageContainer = TVHttpClient.getInstance().getVolleyImageLoader().get(url, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(final ImageLoader.ImageContainer response, final boolean imageCached) {
					if (response.getBitmap() != null) {
						callback.run(response.getBitmap());
					} else
						callback.run(placeholder);
				}

				@Override
				public void onErrorResponse(final VolleyError error) {
					callback.run(null);
				}
			}, 0, 0);
		} else {
			callback.run(placeholder);
			callback.run(null);
		}
		return imageContainer;
	}

	public void cancelUpdate(Object callBackId) {
		// callBackId must be the value imagesUpdates returned. The null it returns when there is
		// no template is ignored here.
		final ImageLoader.ImageContainer container = (ImageLoader.ImageContainer) callBackId;
		if (container != null) {
			container.cancelRequest();
		}
	}
}
