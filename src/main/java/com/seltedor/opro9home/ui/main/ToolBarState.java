/*
 * Describes how the toolbar should look: an optional title, bit-flag types for the left and right
 * sides, and a layer number. Fragments build one and set it on the shared toolbar LiveData.
 */
package com.seltedor.opro9home.ui.main;

import androidx.annotation.Nullable;

public class ToolBarState {

    /**
     * Each type is a single bit, so several can be OR-ed into one side. For example, TYPE_VISIBLE |
     * TYPE_BACK = 0x03.
     */
    public static final int TYPE_NONE = 0x00;
    public static final int TYPE_VISIBLE = 0x01;
    public static final int TYPE_BACK = 0x02;
    public static final int TYPE_CREATE_HOME = 0x04;
    public static final int TYPE_CREATE_ROOM = 0x08;
    public static final int TYPE_HOME_MANAGE = 0x10;
    public static final int TYPE_ROOM_MANAGE = 0x20;
    public static final int TYPE_HOME_ADD_DEVICE = 0x40;
    public static final int TYPE_ROOM_ADD_DEVICE = 0x80;

    /**
     * Layer starts at 0, and both sides are boxed from int, so those three getters never return
     * null even though they are marked nullable; only the title can be null.
     */
    public ToolBarState(@Nullable String title, int leftType, int rightType) {
        this.title = title;
        this.leftType = leftType;
        this.rightType = rightType;
        this.layer = 0;
    }

    @Nullable
    private String title;

    @Nullable
    public Integer getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    @Nullable
    public Integer getLeftType() {
        return leftType;
    }

    @Nullable
    public Integer getRightType() {
        return rightType;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) { this.title = title; }

    @Nullable
    private Integer layer;

    @Nullable
    private Integer leftType;

    @Nullable
    private Integer rightType;

}
