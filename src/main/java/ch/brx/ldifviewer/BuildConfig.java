package ch.brx.ldifviewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
