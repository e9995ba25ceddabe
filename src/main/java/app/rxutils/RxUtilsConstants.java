/*
 * Empty holder for shared constants that cannot be instantiated from outside the class.
 */
package app.rxutils;

public final class RxUtilsConstants {
    private RxUtilsConstants() {
        //不建议被实例化
    }
}
