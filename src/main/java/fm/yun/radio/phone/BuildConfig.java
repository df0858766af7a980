package fm.yun.radio.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
