/*
 * Decodes the text as UTF-8 URL encoding, parses the result as a JSON array and copies its items
 * into a new list, which is returned even when nothing could be read.
 */
package com.renravo.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a URL-encoded JSON array of strings, as GetCarTypesListTask does; invalid JSON yields an
 * empty list.
 */
public class ListParser
{
    public static List<String> parse(String jsonStr)
    {
        List<String> list = new ArrayList<String>();

        try {
            String decoded = URLDecoder.decode(jsonStr, "UTF-8");

            JSONArray itemsJsonArray = new JSONArray(decoded);

            for (int i = 0; i < itemsJsonArray.length(); i++)
            {
                // The cast expects every item to be a JSON string; the two catches below cover
                // only encoding and JSON errors.
                list.add((String)itemsJsonArray.get(i));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }
}
