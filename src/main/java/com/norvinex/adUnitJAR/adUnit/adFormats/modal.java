package com.norvinex.adUnitJAR.adUnit.adFormats;

import com.norvinex.adUnitJAR.adUnit.Ad;

/** Daily capping of an app, with the format ("modal", "modal_um", "ssm_gm", ...) it is shown in. */
public class modal {
    int daily = -1;
    String format;

    public int getDaily() {
        return daily;
    }

    public Ad.AFFlatAdType getFlatType() {
        Ad ad = new Ad();
        ad.getSupportedformats().add(format);
        for (Ad.AFFlatAdType type : Ad.AFFlatAdType.values())
            if (ad.isAdFormatOfType(type))
                return type;
        return Ad.AFFlatAdType.AFFlatAdTypeInvalid;
    }
}
