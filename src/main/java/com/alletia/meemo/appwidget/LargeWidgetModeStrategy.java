/*
 * Defines the operations each large widget mode supplies: mode and flag checks on a reply,
 * deserialising and fallback content, fixing the widget type, and sending requests. Companion
 * exposes the single Factory. Each call to its create picks one of three implementations from
 * WidgetConfigMgr's flags.
 */
package com.alletia.meemo.appwidget;

import android.content.Context;
import android.content.Intent;

import com.alletia.meemo.appwidget.base.BaseWidgetReply;
import com.alletia.meemo.appwidget.base.WidgetConfigMgr;

public interface LargeWidgetModeStrategy {
    
    /**
     * Interface fields are implicitly public static final, so callers reach the factory as
     * LargeWidgetModeStrategy.Companion.
     */
    Factory Companion = Factory.instance;
    
    boolean getEnableCombineWidget();
    
    /**
     * 是不是一个智能组合的大组件
     */
    boolean getEnableSmartWidget();
    
    String getWidgetTypeString();
    
    boolean isWelcomeMode(BaseWidgetReply reply);
    
    boolean isLeisureMode(BaseWidgetReply reply);
    
    /**
     * 将接收的内容反序列化
     */
    BaseWidgetReply deserializeReply(String content, WidgetCommonType.WidgetInternalType widgetInternalType);
    
    /**
     * 兜底显示内容
     */
    String fallbackDefaultContent(WidgetCommonType.WidgetInternalType type);
    
    
    WidgetCommonType.WidgetInternalType tryFixCurWidgetType(Intent intent, BaseWidgetReply reply,
            WidgetCommonType.WidgetInternalType curWidgetType);
    
    void request(Context context, int widgetId, String reqFrom, WidgetCommonType.WidgetInternalType type);
    
    
    boolean isWowWidget(BaseWidgetReply widgetReply, WidgetCommonType.WidgetInternalType type);
    
    boolean isFriendWidget(BaseWidgetReply widgetReply, WidgetCommonType.WidgetInternalType type);
    
    
    public final static class Factory {
        /**
         * Package-private; code outside the package reaches it through Companion.
         */
        final static Factory instance = new Factory();
        
        private Factory() {
        }
        
        public final LargeWidgetModeStrategy create() {
            final WidgetConfigMgr configMgr = WidgetConfigMgr.INSTANCE;
            // Smart wins over combine: with both flags true the result is SmartWidgetStrategy, and
            // with neither it is IndependentWidgetStrategy. Each call builds a new object.
            return (configMgr.enableSmartWidget()) ? new SmartWidgetStrategy() : configMgr.combineWidget()
                    ? new CombineWidgetStrategy() : new IndependentWidgetStrategy();
        }
    }
}
