/*
 * Extends User with profile details decoded from the same JSON object. Gson fills the inherited
 * fields too, so one object carries both the base user and these extras. Most details arrive
 * twice, as an int code and as a matching description string, and the class does not check that
 * the two agree. birth_date stays a raw String, and nothing here relates it to the inherited age.
 */
package com.talnofen.vanilla.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson rejects a class hierarchy in which two fields share one JSON name. A new field here must
 * therefore not reuse a key already bound in User, such as age or distance.
 */
public class UserWithDetails extends User {

    @SerializedName("about")
    private String About;

    public String getAbout() {
        return About;
    }

    /**
     * This is kept as the server's string, so callers parse it themselves. No format is enforced
     * here.
     */
    @SerializedName("birth_date")
    private String BirthDate;

    public String getBirthDate() {
        return BirthDate;
    }

    /**
     * Each of these int codes is paired with a description string further down, for example
     * body_hair with body_hair_description.
     */
    @SerializedName("body_hair")
    private int BodyHair;

    public int getBodyHair() {
        return BodyHair;
    }

    @SerializedName("body_type")
    private int BodyType;

    public int getBodyType() {
        return BodyType;
    }

    @SerializedName("eye_color")
    private int EyeColor;

    public int getEyeColor() {
        return EyeColor;
    }

    @SerializedName("hair_color")
    private int HairColor;

    public int getHairColor() {
        return HairColor;
    }

    @SerializedName("height")
    private int Height;

    public int getHeight() {
        return Height;
    }

    @SerializedName("sign")
    private int Sign;

    public int getSign() {
        return Sign;
    }

    @SerializedName("smoking")
    private int Smoking;

    public int getSmoking() {
        return Smoking;
    }

    @SerializedName("using_alcohol")
    private int UsingAlcohol;

    public int getUsingAlcohol() {
        return UsingAlcohol;
    }

    @SerializedName("race_type")
    private int RaceType;

    public int getRaceType() {
        return RaceType;
    }

    /**
     * The description fields hold server-provided text for the int codes above. They are null when
     * a key is absent, while the matching int reads 0.
     */
    @SerializedName("gender_description")
    private String OriginalGenderDescription;

    public String getOriginalGenderDescription() {
        return OriginalGenderDescription;
    }

    @SerializedName("body_type_description")
    private String OriginalBodyTypeDescription;

    public String getOriginalBodyTypeDescription() {
        return OriginalBodyTypeDescription;
    }

    @SerializedName("sexual_preference_description")
    private String OriginalSexualPreferenceDescription;

    public String getOriginalSexualPreferenceDescription() {
        return OriginalSexualPreferenceDescription;
    }

    @SerializedName("looking_for_description")
    private String OriginalLookingForDescription;

    public String getOriginalLookingForDescription() {
        return OriginalLookingForDescription;
    }

    @SerializedName("sign_description")
    private String OriginalSignDescription;

    public String getOriginalSignDescription() {
        return OriginalSignDescription;
    }

    @SerializedName("eye_color_description")
    private String OriginalEyeColorDescription;

    public String getOriginalEyeColorDescription() {
        return OriginalEyeColorDescription;
    }

    @SerializedName("hair_color_description")
    private String OriginalHairColorDescription;

    public String getOriginalHairColorDescription() {
        return OriginalHairColorDescription;
    }

    @SerializedName("body_hair_description")
    private String OriginalBodyHairDescription;

    public String getOriginalBodyHairDescription() {
        return OriginalBodyHairDescription;
    }

    @SerializedName("smoking_description")
    private String OriginalSmokingDescription;

    public String getOriginalSmokingDescription() {
        return OriginalSmokingDescription;
    }

    @SerializedName("using_alcohol_description")
    private String OriginalUsingAlcoholDescription;

    public String getOriginalUsingAlcoholDescription() {
        return OriginalUsingAlcoholDescription;
    }

    @SerializedName("race_type_description")
    private String OriginalRaceTypeDescription;

    public String getOriginalRaceTypeDescription() {
        return OriginalRaceTypeDescription;
    }

    /**
     * This is decoded as a plain int, and an absent user_visit_count reads 0.
     */
    @SerializedName("user_visit_count")
    private int userVisitCount;

    public int getUserVisitCount() {
        return userVisitCount;
    }
}
