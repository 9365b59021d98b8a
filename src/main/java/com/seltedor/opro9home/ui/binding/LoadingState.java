/*
 * Describes the loading overlay. The Boolean constructor sets only visibility and leaves state and
 * message null, while the state-and-message constructor always makes the overlay visible. A null
 * message passed to TextView.setText shows as empty text.
 */
package com.seltedor.opro9home.ui.binding;

import androidx.annotation.Nullable;

public class LoadingState {
    @Nullable
    private Boolean visible;
    @Nullable
    private Integer state;
    @Nullable
    private String message;

    @Nullable
    public String getMessage() {
        return message;
    }

    @Nullable
    public Integer getState() {
        return state;
    }

    @Nullable
    public Boolean getVisible() {
        return visible;
    }

    public LoadingState(@Nullable Boolean visible) {
        this.visible = visible;
    }

    public LoadingState(@Nullable Integer state, String message) {
        this.visible = true;
        this.state = state;
        this.message = message;
    }
}
