/*
 * Plain holder for one context-menu entry: an icon drawable resource id, a label, a numeric option
 * id and a Runnable to run. Values are set through the four-argument constructor or the setters.
 */
package com.talnofen.vanilla.models;

public class ContextMenuItem {

    private int iconDrawableId;
    private String option;
    private int optionId;
    private Runnable runnable;

    /**
     * Leaves both ids at zero and the label and Runnable null, so an item built this way has no
     * action until setRunnable is called.
     */
    public ContextMenuItem() {
        super();
    }

    public ContextMenuItem(int iconDrawableId, String option, int optionId, Runnable runnable) {
        this.iconDrawableId = iconDrawableId;
        this.option = option;
        this.optionId = optionId;
        this.runnable = runnable;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public int getIconDrawableId() {
        return iconDrawableId;
    }

    public void setIconDrawableId(int iconDrawableId) {
        this.iconDrawableId = iconDrawableId;
    }
}
