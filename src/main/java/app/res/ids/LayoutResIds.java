/*
 * Holds three fixed layout resource id constants.
 */
package app.res.ids;

public final class LayoutResIds {
    public static final int firstLayout = 2130968619;
    public static final int secondLayout = 2130968830;
    public static final int thirdLayout = 2130968962;
}
