/*
 * A plain holder, not bound to JSON, that pairs an option's label and id with a chosen label and
 * id, plus a Runnable. The class only stores and returns these values. It never runs the Runnable
 * and never checks that the chosen id matches the chosen label.
 */
package com.talnofen.vanilla.models;

public class UserDetailsListViewItem {

    private String option, chosenOption;
    private int optionId, chosenOptionId;
    private Runnable runnable;

    /**
     * Leaves both strings and the Runnable null and both ids 0 until the setters fill them.
     */
    public UserDetailsListViewItem() {
    }

    public UserDetailsListViewItem(String option, int optionId, String chosenOption, int chosenOptionId, Runnable runnable) {
        this.option = option;
        this.optionId = optionId;
        this.chosenOption = chosenOption;
        this.chosenOptionId = chosenOptionId;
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

    public String getChosenOption() {
        return chosenOption;
    }

    public void setChosenOption(String chosenOption) {
        this.chosenOption = chosenOption;
    }

    public int getChosenOptionId() {
        return chosenOptionId;
    }

    public void setChosenOptionId(int chosenOptionId) {
        this.chosenOptionId = chosenOptionId;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
}
