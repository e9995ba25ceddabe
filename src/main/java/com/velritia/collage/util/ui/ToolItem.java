/*
 * Contract for a tool entry: name, icon resource, pressed-dependent tint and order value.
 */
package com.velritia.collage.util.ui;

public interface ToolItem {
    public String name();
    public int getIconRes();
    public int getTintColor(boolean pressed);
    public int getOrder();
}
