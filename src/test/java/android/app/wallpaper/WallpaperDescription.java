package android.app.wallpaper;

/** Lets WallpaperManager load under Robolectric 4.18.1 on android-all 15, which lacks this class. */
public final class WallpaperDescription {
}
