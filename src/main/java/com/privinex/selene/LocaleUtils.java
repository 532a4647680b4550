/*
 * Reports whether the device's default locale uses the Japanese language, comparing language codes
 * only.
 */
package com.privinex.selene;

import java.util.Locale;

public class LocaleUtils {

    public static boolean isJapanese() {
        Locale locale = Locale.getDefault();
        return locale != null && locale.getLanguage().equals(Locale.JAPAN.getLanguage());
    }

}
