package com.teldatro.module.shared;

import java.util.Locale;

/**
 * Locales that {@link Locale} has no constant for.
 */
public interface SharedLocale {

    Locale IN_ID = new Locale("in", "ID");

    Locale TH_TH = new Locale("th", "TH");

    Locale VI_VN = new Locale("vi", "VN");

    Locale ES_ES = new Locale("es", "ES");

    Locale CA_ES = new Locale("ca", "ES");

    Locale MS_MY = new Locale("ms", "MY");
}
