/**
 * Public int masks, single bits and two-bit pairs; none is final, so any class can change their
 * values.
 */
public class Flags {
    public static int BIT_1 = 1;
    public static int BIT_2 = 2;
    public static int BIT_8 = 8;

    public static int FLAGS_0900 = 2304;
    public static int FLAGS_0404 = 1028;
    public static int FLAGS_1010 = 4112;
    public static int FLAGS_2040 = 8256;
    public static int FLAGS_4020 = 16416;
    public static int FLAG_8000 = 32768;
    public static int FLAG_10000 = 65536;
}
