/*
 * Gives the widget code's names to generated dimension resource ids. Each field holds a resource
 * id, not a size, so a reader must resolve it through Resources to get pixels. Every field is
 * public and assignable, so any code may point a name at another dimension for all later readers.
 */
package com.alletia.meemo.appwidget;

/**
 * Dimensions under the names the widget code reads. Static, non-final fields, like the other id
 * holders.
 */
public abstract class DimenIds {
    /**
     * Read once when the class is initialised; later reads see any value assigned since.
     */
    public static int calendarCardTopMargin = R.dimen.widget_calendar_card_top_margin;
    public static int cardCornerRadius = R.dimen.widget_card_corner_radius;
    public static int cardDefaultTextSize = R.dimen.widget_card_default_text_size;
    public static int cardIconHeight = R.dimen.widget_card_icon_height;
    public static int cardIconWidth = R.dimen.widget_card_icon_width;
    public static int cardTitleSpace = R.dimen.widget_card_title_space;
    public static int curSegmentIconSize = R.dimen.widget_cur_segment_icon_size;
    public static int goalImageHeight = R.dimen.widget_goal_image_height;
    public static int goalImageWidth = R.dimen.widget_goal_image_width;
    public static int historySegmentIconSize = R.dimen.widget_history_segment_icon_size;
    public static int messageBoardTopMargin = R.dimen.widget_message_board_top_margin;
    public static int msgCardHeaderSize = R.dimen.widget_msg_card_header_size;
    public static int statIconHeight = R.dimen.widget_stat_icon_height;
    public static int statIconWidth = R.dimen.widget_stat_icon_width;
}
