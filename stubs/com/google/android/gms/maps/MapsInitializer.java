// Stand-in for Google Play services maps v2 (not served by a registry): nothing to load, so it always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public static int initialize(Context context) {
        // Always SUCCESS here; the real call returns an error code when Google Play services is
        // unavailable.
        return ConnectionResult.SUCCESS;
    }
}
