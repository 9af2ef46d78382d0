package co.uk.calnolin.traffeek;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
