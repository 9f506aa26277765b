package com.renravo.Tools.directions;

/**
 * One place suggestion: the shown name and the place id used to look up its location.
 */
public class CityItem {
    public String name;
    public String placeId;

    public CityItem(String name, String placeId) {
        this.name = name;
        this.placeId = placeId;
    }

    @Override
    public String toString() {
        return name;
    }
}
