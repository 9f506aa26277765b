package com.renravo.Tools.directions;

import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class TaggedPolyline {
    public Polyline polyline;
    public String tag;

    // Removes the first polyline with the given tag from the map and from the list.
    public static List<TaggedPolyline> removeByTag(List<TaggedPolyline> source, String tag) {
        if (source != null) {
            for (TaggedPolyline tp : source) {
                if (tp.tag.equals(tag)) {
                    tp.polyline.remove();
                    // The break is required: going on with the for-each loop after removing from
                    // source would throw ConcurrentModificationException. Only the first match is
                    // removed, and a null list is returned unchanged.
                    source.remove(tp);
                    break;
                }
            }
        }
        return source;
    }

    public TaggedPolyline(Polyline polyline, String tag) {
        this.polyline = polyline;
        this.tag = tag;
    }
}
