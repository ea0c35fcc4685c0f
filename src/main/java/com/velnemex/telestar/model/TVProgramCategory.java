/*
 * Wraps a (category id, genre id) pair and looks up its display names in the shared reference maps
 * of TVProgramCategoryList. Names are looked up lazily and cached per field. Until the maps have
 * loaded, the getters return null or an empty name and try again on later calls. The Dict factory
 * keeps one shared instance per id pair, while the int factory builds a new object every time.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.util.Dict;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TVProgramCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    private static String TAG = "TVProgramCategory";

    /**
     * Getting the list creates a new instance and starts the reference download when none exists
     * and a map is still null, so building a category can trigger a network request.
     */
    private TVProgramCategoryList listCategories = TVProgramCategoryList.getInstance();

    public int categoryId;
    public int genreId;
    public boolean censored;

    private String fullName;
    private String shortName;
    private String genre;

    private TVProgramCategory(int category_id, int genre_id) {
        categoryId = category_id;
        genreId = genre_id;

        shortName = null;
        genre = null;
        fullName = null;

        // Fills the name caches at construction when the category names have already loaded.
        if (listCategories.getCategories_array() != null)
            getFullName();

    }

    public String getShortName() {

        // Only ids in [1, getMaxCategorie()] are looked up. Outside that range, or before the list
        // loads, this returns null and tries again on the next call.
        if (shortName == null && listCategories.getCategories_array() != null && categoryId >= 1
                && categoryId <= listCategories.getMaxCategorie()) {
            shortName = listCategories.getCategories_array().get(categoryId);
        }

        return shortName;
    }

    public String getGenre() {
        // Genre ids below 3 are never resolved. Only ids in [3, getMaxGenre()] are looked up.
        if (genre == null && listCategories.getGenres_array() != null && genreId >= 3
                && genreId <= listCategories.getMaxGenre()) {
            genre = listCategories.getGenres_array().get(genreId);
        }

        return genre;
    }

    /**
     * Joins short name and genre with ", " only when both exist. "Film" and "Drama" give "Film,
     * Drama", a missing genre gives "Film", and neither gives "". The result is cached only once
     * both maps have loaded, so a name built from partial data is rebuilt on the next call.
     */
    public String getFullName() {
        if (fullName == null) {
            String name = ((getShortName() != null ? shortName : "") + (getShortName() != null && getGenre() != null ? ", "
                    : "") + (getGenre() != null ? genre : ""));
            if (listCategories.getCategories_array() != null && listCategories.getGenres_array() != null)
                fullName = name;
            return name;
        }

        return fullName;
    }


    public TVProgramCategory category(int genre_id) {
        return mondadoriCategory(this.categoryId, genre_id);
    }

    private TVProgramCategory categoryWithoutGenre() {
        return mondadoriCategory(this.categoryId, 0);
    }

    private boolean isCensored() {
        return (this.genreId == 4);
    }

    /**
     * Always allocates a fresh object and never touches the instances cache used by the Dict
     * overload.
     */
    public static TVProgramCategory mondadoriCategory(int categorie_id, int gre_id) {
        return new TVProgramCategory(categorie_id, gre_id);
    }

    /**
     * Keyed by "category_genre", so ids 12 and 3 give "12_3". The map is static and shared by
     * every caller of the Dict factory.
     */
    private static Map<String, TVProgramCategory> instances = new HashMap<String, TVProgramCategory>();

    public static TVProgramCategory mondadoriCategory(Dict d, String categoryKey, String genreKey) {
        TVProgramCategory plc = null;
        try {
            int cat = d.getInt(categoryKey);
            int gre = d.getInt(genreKey);
            String key = String.format("%d_%d", cat, gre);
            plc = instances.get(key);
            if (plc == null) {
                plc = new TVProgramCategory(cat, gre);
                instances.put(key, plc);
            }
        } catch (IOException e) {
            // A missing or unreadable key is logged and the method returns null, so callers must
            // handle a null category.
            Log.e(TAG, "::TVProgramCategory mondadoriCategory:ERROR" + e.getMessage());
        }
        return plc;
    }


    @Override
    public String toString() {
        return String.format("<TVProgramCategory #%d-%d>", this.categoryId, this.genreId);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TVProgramCategory && this.categoryId == ((TVProgramCategory) o).categoryId && this.genreId == ((TVProgramCategory) o).genreId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, which compares both ids. Genre 3 and category 12 hash to (3 << 6) +
        // 12 = 204.
        return (this.genreId << 6) + this.categoryId;
    }
}
