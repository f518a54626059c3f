package com.zalrafen.phone.ride.managers.capabilities.products;

import com.zalrafen.phone.ride.data.GlassesVersion;

public class RaptorPlusGlassesVersion extends GlassesVersion {

    //<editor-fold desc="Constructor">
    public RaptorPlusGlassesVersion(boolean img2048, int keysetBitmap, int buildNumber) {
        // The product is fixed at Raptor Plus, and the img2048 flag becomes 1 or 0 in the third argument.
        super(keysetBitmap, PRODUCT_RAPTOR_PLUS, img2048 ? 1 : 0, buildNumber);
    }
    //</editor-fold>

}
