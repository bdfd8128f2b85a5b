/*
 * Host stand-in: the phone's storage volumes as an app sees them. Robolectric's context lists only
 * the primary storage among the app's external files folders; a phone with an SD card in it
 * (SdCard.insert) lists the card's Android/data/<package>/files folder after it. Installed through
 * robolectric.properties, never named by main code.
 */
package com.calvenor.soundifya.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneStorage extends ShadowContextImpl {

    /** The root of the SD card in the phone, if there is one. */
    static File sdCard;

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        sdCard = null;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] primary = super.getExternalFilesDirs(type);
        if (sdCard == null) {
            return primary;
        }
        File card = new File(sdCard, "Android/data/" + org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageName() + "/files" + (type == null ? "" : "/" + type));
        card.mkdirs();
        return new File[]{primary[0], card};
    }
}
