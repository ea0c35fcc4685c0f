/*
 * Models one TV channel as it appears in a single lineup, filled either directly by createChannel
 * or from a decoded server record through the Dict constructor, and able to ask the zapping helper
 * to switch a device to it. Identity is the numeric channelId alone, so the same channel held in
 * several lineups with different zap codes compares equal and hashes alike. zap() picks a target
 * device from the helper's state and may finish later through listeners.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.util.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

public class TVChannel implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "TVChannel";

	public int channelId;
	public URL liveStream;
	public URL officialLink;
	public URL catchupLink;
	public String name;
	public long logoId;
	public TVArtwork logo;
	public TVChannelLineup lineup;
	public int zapCode;
	public boolean hasApplication;
	public List<String> twitterTags;
	public List<String> channelTags;

	/**
	 * Builds a channel with no URLs, logo, tags or artwork, as used for the hard-coded lineup;
	 * zapCode is its position number inside that lineup, which lineups sort on.
	 */
	public static TVChannel createChannel(int channelId, String name, TVChannelLineup lineup, int zapCode) {
		TVChannel result = new TVChannel();
		result.channelId = channelId;
		result.name = name;
		result.zapCode = zapCode;
		result.lineup = lineup;

		return result;
	}

	/**
	 * If one of the reads throws, the remaining assignments are skipped and the IOException is
	 * only logged, so the object can be left partly filled, e.g. channelId 0 and no name when
	 * reading "id" fails.
	 */
	public TVChannel(Dict dict, TVChannelLineup lineup, int zapCode) {
		try {
			this.channelId = dict.getInt("id");
			this.name = dict.getString("name");
			this.lineup = lineup;
			this.zapCode = zapCode;
			// Called once id, name, lineup and zapCode are assigned, so the artwork lookup sees
			// them.
			this.logo = TVArtwork.artwork(this);

			this.liveStream = dict.optURL("hls");


			this.officialLink = dict.optURL("www");

			this.catchupLink = dict.optURL("catchup");
			this.logoId = dict.optLong("logo");

			// twitter stuff
			this.twitterTags = dict.valueAsListOfStrings("twitter");

			// tags
			this.channelTags = dict.valueAsListOfStrings("tags");
		}catch (IOException e){
			Log.i(TAG,"::TVChannel:ERROR MSGPACK:"+e.getMessage());
		}
	}

	@Override
	public String toString() {
		return String.format("<TVChannel #%d: '%s' zap=%d>", this.channelId, this.name, this.zapCode);
	}

	// prevent instantiation of TVChannels outside of this class
	private TVChannel() {
	}

	@Override
	public int hashCode() {
		// Matches equals: both rely on channelId only.
		return channelId;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TVChannel) && (this.channelId == ((TVChannel) o).channelId);
	}

	public void redirectToApplication(){

	}

	/**
	 * Returns the result of zapToChannel only when a device is already active. When activation or
	 * the device picker is started instead, true is returned at once and the real zap happens
	 * later inside a listener. False means there is no helper or no known device.
	 */
	public boolean zap(){
		boolean didZap = true;
		ZappingHelper zappingHelper = ZappingHelper.getInstance();

		if(zappingHelper == null){
			didZap = false;
		}else{
			// test if we have an active device
			if(zappingHelper.getActiveDevice() != null){
				didZap = zappingHelper.getActiveDevice().zapToChannel(this);
			}else{
				// no active device
				// test if we have 1 device only
				if(zappingHelper.getDevices().size() == 1){
					ZappingDevice device = zappingHelper.getDevices().get(0);
					// With exactly one device it is made active, and the zap is sent only after
					// activation succeeds; a failed activation does nothing.
					zappingHelper.setActiveDevice(device, new ZappingHelper.OnDeviceActivationListener() {
						@Override
						public void onDeviceActivationSuccess(ZappingDevice device) {
							device.zapToChannel(TVChannel.this);
						}

						@Override
						public void onDeviceActivationFailure(ZappingDevice device) {
						}
					});
				}else if(zappingHelper.getDevices().size() > 1){
					// we have more than 1 device
					zappingHelper.showZappingDeviceListScreen(null, new ZappingHelper.OnDeviceSelectionListener(){
						@Override
						public void onDeviceSelected(ZappingDevice device) {
							// A null selection means no device was picked, so nothing is zapped.
							if(device != null){
								device.zapToChannel(TVChannel.this);
							}
						}
					});
				}else{
					// sorry, no devices
					didZap = false;
				}
			}
		}

		return didZap;
	}
}
