/*
 * Holds nine public static int resource identifiers, six as fixed literals and three taken from
 * R.style; none is final, so any caller can reassign them.
 */
package app.res2;

public abstract class ResourceIdsQuaternary {

    public static int resIdA = 0x7f140000;
    public static int resIdB = 0x7f14000c;
    public static int resIdC = 0x7f14012c;
    public static int resIdD = 0x7f14013e;
    public static int resIdE = 0x7f14013f;
    public static int resIdF = 0x7f140169;
    public static int dialogAnimation = R.style.dialogAnimation;
    public static int dialogTheme = R.style.dialogTheme;
    public static int tutorialStyle = R.style.tutorialStyle;
}
