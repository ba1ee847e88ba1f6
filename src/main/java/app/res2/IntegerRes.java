package app.res2;

// Each field is named after its resource's entry index within the type.
public abstract class IntegerRes
{
	/**
	 * Integer resources use type byte 0x0B, so the base is 0x7F0B0000 (2131427328). INTEGER_9 =
	 * 2131427328 + 9 = 2131427337.
	 */
	public static int INTEGER_9 = 2131427337;
	public static int INTEGER_12 = 2131427340;
	public static int INTEGER_13 = 2131427341;
	public static int INTEGER_15 = 2131427343;
	public static int INTEGER_55 = 2131427383;
	public static int INTEGER_78 = 2131427406;
	public static int INTEGER_79 = 2131427407;
	public static int INTEGER_80 = 2131427408;
	public static int INTEGER_81 = 2131427409;
	public static int INTEGER_85 = 2131427413;
}
