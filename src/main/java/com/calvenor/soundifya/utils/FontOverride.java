/*
 * Swaps one of Typeface's static default faces for a font loaded from the app's assets, using
 * reflection to write the static field. A wrong field name or refused access is printed and
 * otherwise ignored, leaving the default unchanged.
 */
package com.calvenor.soundifya.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (DEFAULT, SANS_SERIF, SERIF, MONOSPACE) with a
 * font from the assets, so views that use that default draw with the asset font.
 */
public class FontOverride {

    /**
     * Views or styles that already hold a reference to the old Typeface object keep drawing with
     * it; only later reads of the field see the new face.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, typeface);
    }

    private static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            // getDeclaredField looks only at fields declared on Typeface itself, so the name must
            // match one of its statics exactly.
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
