package app.lorvetra.melker.models;

import com.google.gson.annotations.SerializedName;

/**
 * A sub category, or a sub-sub category of get_ssub_categories. imgLink is a whole image URL; img
 * is an image name that goes after the answer's "extra" prefix.
 */
public class SubCategory {
    private String id;
    private String name;
    private String img;
    @SerializedName("img_link")
    private String imgLink;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getImgLink() {
        return imgLink;
    }
}
