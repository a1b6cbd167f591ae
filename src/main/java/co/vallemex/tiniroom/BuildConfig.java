package co.vallemex.tiniroom;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
