/*
 * Holds one public static int resource identifier as a fixed literal, reassignable because it is
 * not final.
 */
package app.res2;

public abstract class ResourceIdsSecondary {

    public static int resIdA = 0x7f0f0000;
}
