/*
 * Holds the series and genre lists built while loading. Both lists start null and are created on
 * first add, by the setters, or by resetAll. The size methods return 0 for a null list, but the
 * getters can return null.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import com.velnemex.telestar.model.TVSeries;

import java.util.ArrayList;
import java.util.List;

public class TVShowLoadingData{

    private List<TVSeries> seriesList=null;
    private List<String> genreList=null;

    /**
     * Replaces any existing list with an empty one; the argument is only an initial capacity, not
     * a size.
     */
    public void setSeriesList(int num_tvseries)
    {
        this.seriesList = new ArrayList<>(num_tvseries);
    }
    public void setGenreList(int num_genre)
    {
        this.genreList = new ArrayList<>(num_genre);
    }

    public List<String> getGenreList() {
        return genreList;
    }
    public List<TVSeries> getSeriesList() {
        return seriesList;

    }

    public int sizeGenreList() {

        return genreList !=null ? genreList.size():0;
    }
    public int sizeSeriesList() {

        return seriesList !=null ? seriesList.size():0;
    }

    public void addSerie(TVSeries serie)
    {
        if(seriesList==null)
            seriesList = new ArrayList<>();

        seriesList.add(serie);
    }
    public void addGenre(String genre)
    {
        if(genreList==null)
            genreList = new ArrayList<>();

        genreList.add(genre);
    }
    /**
     * After this both getters return empty, non-null lists, and earlier contents are dropped.
     */
    public void resetAll()
    {
        seriesList=new ArrayList<>();
        genreList=new ArrayList<>();
    }
}
