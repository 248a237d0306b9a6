/*
 * Holds one value of each Java primitive type plus Object and String, once in static fields shared
 * class-wide and once in fields owned by each instance, and also per-instance arrays of the
 * primitives and Object. Each value has a public field, a getter returning it and a setter
 * overwriting it, with no checks, conversion or copying. Since the fields are public, a direct
 * write and a setter call act alike, and a getter sees whichever came last. No call order is
 * needed: an unset field reads as its default, such as 0, false, the zero char or null.
 */
package com.calronex.gritmobile;

public class TestJNI {
    //<editor-fold desc="Statics.">
    public static boolean mStaticBoolean;
    public static byte mStaticByte;
    public static char mStaticChar;
    public static double mStaticDouble;
    public static float mStaticFloat;
    public static int mStaticInt;
    public static long mStaticLong;
    public static Object mStaticObject;
    public static short mStaticShort;
    public static String mStaticString;

    /**
     * Static getters read class-wide state, so after SetStaticInt(5) every caller in the same
     * class loader gets 5 from GetStaticInt(), whichever object or thread set it.
     */
    public static boolean GetStaticBoolean() {
        return mStaticBoolean;
    }

    public static byte GetStaticByte() {
        return mStaticByte;
    }

    public static char GetStaticChar() {
        return mStaticChar;
    }

    /**
     * Method names are case-sensitive: the double and float accessors start with lowercase get,
     * unlike the others, so a lookup by exact name must match that.
     */
    public static double getStaticDouble() {
        return mStaticDouble;
    }

    public static float getStaticFloat() {
        return mStaticFloat;
    }

    public static int GetStaticInt() {
        return mStaticInt;
    }

    public static long GetStaticLong() {
        return mStaticLong;
    }

    public static Object GetStaticObject() {
        return mStaticObject;
    }

    public static short GetStaticShort() {
        return mStaticShort;
    }

    public static String GetStaticString() {
        return mStaticString;
    }

    /**
     * Each setter replaces the stored value outright; null is accepted for the Object and String
     * variants.
     */
    public static void SetStaticBoolean(boolean staticBoolean) {
        mStaticBoolean = staticBoolean;
    }

    public static void SetStaticByte(byte staticByte) {
        mStaticByte = staticByte;
    }

    public static void SetStaticChar(char staticChar) {
        mStaticChar = staticChar;
    }

    public static void SetStaticDouble(double staticDouble) {
        mStaticDouble = staticDouble;
    }

    public static void SetStaticFloat(float staticFloat) {
        mStaticFloat = staticFloat;
    }

    public static void SetStaticInt(int staticInt) {
        mStaticInt = staticInt;
    }

    public static void SetStaticLong(long staticLong) {
        mStaticLong = staticLong;
    }

    public static void SetStaticObject(Object staticObject) {
        mStaticObject = staticObject;
    }

    public static void SetStaticShort(short staticShort) {
        mStaticShort = staticShort;
    }

    public static void SetStaticString(String staticString) {
        mStaticString = staticString;
    }
    //</editor-fold>

    //<editor-fold desc="Primitives.">
    public boolean mBoolean;
    /**
     * Instance fields start at their defaults for every new object and are independent between
     * objects, unlike the static fields above.
     */
    public byte mByte;
    public char mChar;
    public double mDouble;
    public float mFloat;
    public int mInt;
    public long mLong;
    public Object mObject;
    public short mShort;
    public String mString;

    public boolean GetBoolean() {
        return mBoolean;
    }

    public byte GetByte() {
        return mByte;
    }

    public char GetChar() {
        return mChar;
    }

    /**
     * As with the static pair, these two getters begin with lowercase get.
     */
    public double getDouble() {
        return mDouble;
    }

    public float getFloat() {
        return mFloat;
    }

    public int GetInt() {
        return mInt;
    }

    public long GetLong() {
        return mLong;
    }

    public Object GetObject() {
        return mObject;
    }

    public short GetShort() {
        return mShort;
    }

    public String GetString() {
        return mString;
    }

    /**
     * Every instance setter uses this same parameter name and simply assigns it to the matching
     * field.
     */
    public void SetBoolean(boolean aReturn) {
        mBoolean = aReturn;
    }

    public void SetByte(byte aReturn) {
        mByte = aReturn;
    }

    public void SetChar(char aReturn) {
        mChar = aReturn;
    }

    public void SetDouble(double aReturn) {
        mDouble = aReturn;
    }

    public void SetFloat(float aReturn) {
        mFloat = aReturn;
    }

    public void SetInt(int aReturn) {
        mInt = aReturn;
    }

    public void SetLong(long aReturn) {
        mLong = aReturn;
    }

    public void SetObject(Object aReturn) {
        mObject = aReturn;
    }

    public void SetShort(short aReturn) {
        mShort = aReturn;
    }

    public void SetString(String aReturn) {
        mString = aReturn;
    }


    //</editor-fold>

    //<editor-fold desc="Arrays.">
    public boolean[] mArrayBoolean;
    /**
     * Arrays are held by reference: the setters store the caller's array and the getters hand back
     * that same object, so element changes made through either side are seen by both.
     */
    public byte[] mArrayByte;
    public char[] mArrayChar;
    public double[] mArrayDouble;
    public float[] mArrayFloat;
    public int[] mArrayInt;
    public long[] mArrayLong;
    public Object[] mArrayObject;
    public short[] mArrayShort;

    public boolean[] GetArrayBoolean() {
        return mArrayBoolean;
    }

    public byte[] GetArrayByte() {
        return mArrayByte;
    }

    public char[] GetArrayChar() {
        return mArrayChar;
    }

    /**
     * Again the double and float array getters begin with lowercase get.
     */
    public double[] getArrayDouble() {
        return mArrayDouble;
    }

    public float[] getArrayFloat() {
        return mArrayFloat;
    }

    public int[] GetArrayInt() {
        return mArrayInt;
    }

    public long[] GetArrayLong() {
        return mArrayLong;
    }

    public Object[] GetArrayObject() {
        return mArrayObject;
    }

    public short[] GetArrayShort() {
        return mArrayShort;
    }

    /**
     * Passing null clears the stored array; a zero-length array is kept as is and returned
     * unchanged.
     */
    public void SetArrayBoolean(boolean[] aReturn) {
        mArrayBoolean = aReturn;
    }

    public void SetArrayByte(byte[] aReturn) {
        mArrayByte = aReturn;
    }

    public void SetArrayChar(char[] aReturn) {
        mArrayChar = aReturn;
    }

    public void SetArrayDouble(double[] aReturn) {
        mArrayDouble = aReturn;
    }

    public void SetArrayFloat(float[] aReturn) {
        mArrayFloat = aReturn;
    }

    public void SetArrayInt(int[] aReturn) {
        mArrayInt = aReturn;
    }

    public void SetArrayLong(long[] aReturn) {
        mArrayLong = aReturn;
    }

    /**
     * Java arrays are covariant, so a String[] can be stored here; writing a non-String element
     * into the returned array would then throw ArrayStoreException.
     */
    public void SetArrayObject(Object[] aReturn) {
        mArrayObject = aReturn;
    }

    public void SetArrayShort(short[] aReturn) {
        mArrayShort = aReturn;
    }
    //</editor-fold>
}
