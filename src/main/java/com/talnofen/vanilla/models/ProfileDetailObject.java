package com.talnofen.vanilla.models;

/**
 * One option of a profile detail (e.g. a gender) in the missing-profile prompts: the server's id,
 * the text shown, and whether it is the selected one.
 */
public class ProfileDetailObject {
    private int Id;
    private String Value;
    private boolean Chosen;

    public ProfileDetailObject(int id, String value, boolean chosen) {
        this.Id = id;
        this.Value = value;
        this.Chosen = chosen;
    }

    public int getId() {
        return Id;
    }

    public String getValue() {
        return Value;
    }

    public boolean isChosen() {
        return Chosen;
    }

    public void setChosen(boolean chosen) {
        Chosen = chosen;
    }
}
