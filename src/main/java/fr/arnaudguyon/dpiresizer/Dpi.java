/*
 * Lists the screen densities, each with its scale from mdpi and the resource folder suffix it maps
 * to; the values() order, ldpi to xxxhdpi, is the order pictures are saved in.
 */
package fr.arnaudguyon.dpiresizer;

public enum Dpi {

    LDPI        (0.75f, "ldpi"),        // 120 / 160
    MDPI        (1.0f, "mdpi"),         // 160 / 160
    TVDPI       (1.3333334f, "tvdpi"),  // 213 / 160
    HDPI        (1.5f, "hdpi"),         // 240 / 160
    XHDPI       (2.0f, "xhdpi"),        // 320 / 160
    XXHDPI      (3.0f, "xxhdpi"),       // 480 / 160
    XXXHDPI     (4.0f, "xxxhdpi");      // 640 / 160

    private float mRatio;
    private String mDpiName;        // name used in drawable-{DpiName} or mipmap-{DpiName}

    Dpi(float ratioFromMDPI, String dpiName) {
        mRatio = ratioFromMDPI;
        mDpiName = dpiName;
    }

    public float getRatio() {
        return mRatio;
    }

    public String getDrawableFolder() {
        return "drawable-" + mDpiName;
    }

    public String getMipmapFolder() {
        return "mipmap-" + mDpiName;
    }

    /**
     * A 48 dp icon in pixels, truncated: hdpi gives 72, and tvdpi gives 48 × 1.3333334 =
     * 64.0000032, so 64.
     */
    public int getIconSize() {
        return (int)(48 * mRatio);
    }

}
