// Stand-in for the camera SDK's com.whiftec.widget.Appearance (drawable ids the grouped rows use).
package com.whiftec.widget;

public class Appearance {
    /** Background of a clickable row; 0 leaves the platform default. */
    public static int app_button_selector = 0;
    /** Background of a row that is not clickable. */
    public static int app_group_view_backgroud = 0;
    /** Background of the whole group, drawn around its rows. */
    public static int app_group_view_border = 0;
}
