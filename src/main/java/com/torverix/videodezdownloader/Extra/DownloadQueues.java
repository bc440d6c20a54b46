/*
 * load() builds an instance from the stored text. insertToTop() changes only the in-memory array,
 * so save() must be called afterwards for an insert to last. getTopVideo() reads the newest entry.
 */
package com.torverix.videodezdownloader.Extra;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The queue of downloads, newest first, kept in SharedPreferences as a JSON array.
public class DownloadQueues {

    private JSONArray queue = new JSONArray();

    public static DownloadQueues load(Context context) {
        DownloadQueues queues = new DownloadQueues();
        try {
            // A missing key yields "[]", which gives an empty queue. Malformed stored text is
            // printed and also leaves the queue empty.
            queues.queue = new JSONArray(context.getSharedPreferences("DownloadQueues", Context.MODE_PRIVATE).getString("queue", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return queues;
    }

    public void insertToTop(String size, String type, String link, String name, String page, boolean chunked, String website) {
        try {
            // JSONArray cannot insert at the front, so a new array gets the new entry first and
            // the old entries appended after it. For example, [A,B] becomes [N,A,B].
            JSONArray list = new JSONArray().put(new JSONObject().put("size", size).put("type", type).put("link", link)
                    .put("name", name).put("page", page).put("chunked", chunked).put("website", website));
            for (int i = 0; i < queue.length(); i++)
                list.put(queue.get(i));
            queue = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void save(Context context) {
        context.getSharedPreferences("DownloadQueues", Context.MODE_PRIVATE).edit().putString("queue", queue.toString()).apply();
    }

    public JSONObject getTopVideo() {
        // Gives null when the queue is empty.
        return queue.optJSONObject(0);
    }
}
