/*
 * Holds two reassignable int identifiers, one a fixed literal and one taken from R.raw.
 */
package app.res2;

public abstract class ResourceIdsTertiary {

    public static int resIdA = 0x7f120008;
    public static int resultAnimation = R.raw.result_animation;
}
