/*
 * Adds a per-channel buzz score to a lineup, handed to a callback as a map in the lineup's channel
 * order.
 */
package com.velnemex.telestar.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class TVChannelLineupExtended extends TVChannelLineup {
   public void currentBuzz(Callbacks.BuzzsCallback callback) {
	   buzzAt(System.currentTimeMillis(), callback);
  }

  /**
   * The time argument is not used: even zap codes score 0, odd ones n*n+m with n and m random in
   * 0..249, so at most 249*249+249 = 62,250.
   */
  public void buzzAt(double time, Callbacks.BuzzsCallback callback) {
    Map<TVChannel, Integer> result = new LinkedHashMap<TVChannel, Integer>();
    Random r = new Random();

    for(TVChannel tvChannel : this.channels) {
      if (tvChannel.zapCode % 2 == 0) { 
        result.put(tvChannel, 0);
      } else {
        int fakeBuzz = r.nextInt(250);
        result.put(tvChannel, fakeBuzz * fakeBuzz + r.nextInt(250));
      }
    }

    callback.run(result);
  }
}
