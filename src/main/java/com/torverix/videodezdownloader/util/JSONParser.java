/*
 * Fetches a URL and parses the whole body as one JSON object; the "\\A" delimiter makes Scanner
 * return all input at once. Any failure, including an empty body or a non-object reply, is printed
 * and gives null.
 */
package com.torverix.videodezdownloader.util;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

public class JSONParser {

    public JSONObject getOJSONFromUrl(String url) {
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
