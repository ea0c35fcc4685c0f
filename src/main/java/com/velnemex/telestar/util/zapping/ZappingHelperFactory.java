/*
 * Picks the helper subclass for a bouquet identifier, but only when the configuration reports that
 * bouquet's remote as enabled; an unknown identifier or a disabled remote yields null. bouquetID
 * must be non-null, because equals is called on it.
 */
package com.velnemex.telestar.util.zapping;

import android.content.Context;

import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.util.zapping.canalsat.CanalsatZappingHelper;
import com.velnemex.telestar.util.zapping.free.FreeboxZappingHelper;
import com.velnemex.telestar.util.zapping.nc.LaBoxZappingHelper;
import com.velnemex.telestar.util.zapping.orange.OrangeZappingHelper;
import com.velnemex.telestar.util.zapping.tnt.TNTZappingHelper;

public class ZappingHelperFactory {

	public static ZappingHelper createZappingHelper(Context ctx,
			String bouquetID) {
		// Checks run in order and the first match wins; "tnt" accepts either of two remote flags.
		if (bouquetID.equals("free")
				&& TVAppConfig.getInstance().isFreeRemoteActive()) {
			return new FreeboxZappingHelper(ctx);
		} else if (bouquetID.equals("tnt")
				&& (TVAppConfig.getInstance().isSamsungRemoteActive() || TVAppConfig
						.getInstance().isLGRemoteActive())) {
			return new TNTZappingHelper(ctx);
		} else if (bouquetID.equals("numericable")
				&& TVAppConfig.getInstance().isNumericableRemoteActive()) {
			return new LaBoxZappingHelper(ctx);
		} else if (bouquetID.equals("orange")
				&& TVAppConfig.getInstance().isOrangeRemoteActive()) {
			return new OrangeZappingHelper(ctx);
		} else if (bouquetID.equals("canalsat")
				&& TVAppConfig.getInstance().isCanalsatRemoteActive()) {
			return new CanalsatZappingHelper(ctx);
		}

		return null;
	}

}
