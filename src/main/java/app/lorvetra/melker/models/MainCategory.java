package app.lorvetra.melker.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A main category of the cached get_categories answer, with its sub categories.
 */
public class MainCategory {
    private String id;
    private String name;
    @SerializedName("sub_categories")
    private List<SubCategory> subCategoryList;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubCategory> getSubCategoryList() {
        return subCategoryList;
    }
}
