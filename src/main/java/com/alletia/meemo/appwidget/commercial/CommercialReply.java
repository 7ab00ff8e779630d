package com.alletia.meemo.appwidget.commercial;

import com.alletia.meemo.appwidget.base.BaseWidgetReply;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of "widget/pcinfo": one info per tab. Java, so callers can use the setter form.
 */
public class CommercialReply extends BaseWidgetReply {
    private List<PCWidgetInfo> infos = new ArrayList<>();
    private PCWidgetInfo topInfo;

    public List<PCWidgetInfo> getInfos() {
        return infos;
    }

    public PCWidgetInfo getTopInfo() {
        return topInfo;
    }

    public void setTopInfo(PCWidgetInfo topInfo) {
        this.topInfo = topInfo;
    }
}
