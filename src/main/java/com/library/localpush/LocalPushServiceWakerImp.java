/*
 * Exposes a native library to Java. The static block loads "localpushservice" when the class is
 * first used, and every method except recordData is native, with no Java body. If loading fails,
 * the error is printed and the class still initialises, so later native calls throw
 * UnsatisfiedLinkError instead.
 */
package com.library.localpush;

public class LocalPushServiceWakerImp {
    static {
        try {
            System.loadLibrary("localpushservice");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the string to record2 and returns its result. Any Throwable, including
     * UnsatisfiedLinkError after a failed library load, is printed and turned into false. Callers
     * therefore cannot tell a load failure apart from a native false.
     */
    public static boolean recordData(String jsonstr) {
        try {
            return record2(jsonstr);
        }catch(Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * These native calls depend on the library loaded above. Unlike recordData they are not
     * wrapped, so a missing library surfaces to the caller as UnsatisfiedLinkError.
     */
    public native static boolean init(Object ctx, String tkey, String rasstr, String tver);

    public native static boolean validate1(Object ctx, String url, int ver);

    public native static boolean validate2(Object ctx, String url, int ver, boolean byUser);

    public native static boolean validate3(Object ctx, String url, int ver, boolean byUser);

    public native static boolean validate100(Object ctx, int j);

    public native static boolean validate_rel(Object ctx, int i, int j, int fbdbis);

    public native static boolean factor_a();

    public native static boolean factor_b();

    public native static boolean factor_c();

    public native static boolean factor_d();

    public native static boolean factor_e(int fbdbis);

    public native static boolean factor_f(Object ctx);

    public native static boolean factor_g(int fbdbis);

    public native static boolean factor_h(int fbdbis);

    public native static boolean record1(Object ctx, String str1, String str2, String str3);

    public native static boolean record2(String str1);

    public native static boolean record11(String str1, boolean bstr1);

    public native static boolean record12(String str1, boolean bstr1);

    public native static String get_test_fbdb();

    public native static String get_test_keyarr();

    public native static String get_test_lv(Object ctx);

    public native static String get_test_sv(Object ctx);

    public native static String get_test_cv(Object ctx);

    public native static String get_test_headkey(Object ctx);

    public native static String get_test_head1key(Object ctx);

    public native static String get_test_pamkey(Object ctx);

    public native static String get_test_packey(Object ctx);

    public native static String get_test_akey(Object ctx);

    public native static String get_test_key1(Object ctx);

    public native static String get_test_f1v(Object ctx);

    public native static String get_test_f2v(Object ctx);

    public native static String get_test_params2(Object ctx, String key);

    public native static String get_test_params(Object ctx, String str1);
}
