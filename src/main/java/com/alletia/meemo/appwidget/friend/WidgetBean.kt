/*
 * Groups the enums and classes Gson fills from friend and smart widget replies: a widget's
 * accompany type, cards tagged by type with their raw JSON, and the message or calendar card
 * content with its button.
 */
package com.alletia.meemo.appwidget.friend

import com.google.gson.annotations.SerializedName

/**
 * Types of the friend and smart widget replies (parsed by Gson).
 */
class WidgetBean {

    enum class AccompanyWidgetType(val value: Int) {
        @SerializedName("0")
        AccompanyWidgetTypeUnknown(0),

        @SerializedName("1")
        AccompanyWidgetTypeFriend(1),

        @SerializedName("2")
        AccompanyWidgetTypeBattle(2),

        @SerializedName("3")
        AccompanyWidgetTypeWOW(3),

        @SerializedName("4")
        AccompanyWidgetTypeHide(4),
    }

    /**
     * Ordinals match the serialized numbers: 0 unknown, 1 message, 2 calendar.
     */
    enum class WidgetCardType {
        @SerializedName("0")
        WidgetCardTypeUnknown,

        @SerializedName("1")
        WidgetCardTypeMessage,

        @SerializedName("2")
        WidgetCardTypeCalendar,
    }

    class WidgetCard {
        var msgId: String = ""
        var cardType: WidgetCardType = WidgetCardType.WidgetCardTypeUnknown

        /**
         * The card's JSON, parsed by type into messageCard.
         */
        var body: String? = null
        var messageCard: MessageCard? = null
    }

    open class MessageCard {
        var jump: String? = null
        var btn: WidgetCardButton? = null
        var bgImage: String? = null
        var bgImageActive: String? = null
        var image: String? = null

        /**
         * 1 = no board padding.
         */
        var imageStyle: Int? = null
        var buttonPadding: Boolean? = null
    }

    /**
     * The message and calendar cards share MessageCard's jump, button and images, and add only
     * content.
     */
    class WidgetMessageCard : MessageCard() {
        var content: String? = null
    }

    class WidgetCalendarCard : MessageCard() {
        var content: String? = null
    }

    class WidgetCardButton {
        /**
         * 0 opens the url, 1 jumps to a widget page, 2 runs the card operation.
         */
        var action: Int? = null
        var icon: String? = null
        var iconActive: String? = null
    }
}
