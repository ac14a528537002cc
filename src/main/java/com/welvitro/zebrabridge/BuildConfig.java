package com.welvitro.zebrabridge;

/**
 * Automatisch erzeugte BuildConfig-Klasse.
 * Enthält Build-Informationen.
 */
public final class BuildConfig {

    /** Package-Name der App. */
    public static final String APPLICATION_ID = "com.welvitro.zebrabridge";

    /** Build-Typ: debug oder release. */
    public static final String BUILD_TYPE = "release";

    /** Debug-Flag für bedingte Code-Ausführung. */
    public static final boolean DEBUG = false;

    /** Produkt-Flavor der Anwendung. */
    public static final String FLAVOR = "basis";

    /** Versionscode der Anwendung. */
    public static final int VERSION_CODE = 633;

    /** Lesbarer Versionsname. */
    public static final String VERSION_NAME = "1.3.38-basis";
}
