package com.al.game.events;

/**
 * Reports loading progress as a percentage.
 */
public interface LoadingProgress {

    /**
     * A percentage, so 100 means that loading is complete.
     */
    public int getLoadingPercent();
}
