/*
 * Looks up the downloadable streams of a web page through a JSON web API, shows them in a bottom
 * dialog and hands the chosen stream to the system DownloadManager. Start checks the page URL
 * against a block list, shows a progress dialog and launches the GetUrls task. Its background step
 * fills the static mItemList and mDuration, probing each stream's size and the first stream's
 * duration over the network. onPostExecute then dismisses the progress dialog and calls
 * GenerateUI, where a click picks a file extension from the stream label and calls downloading.
 * All state is static, so each Start replaces it and cancels any earlier task.
 */
package com.torverix.videodezdownloader.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torverix.videodezdownloader.Adapters.DownloadLinksAdaptor;
import com.torverix.videodezdownloader.Extra.DownloadQueues;
import com.torverix.videodezdownloader.R;
import com.torverix.videodezdownloader.model.DownloadLinkItem;
import com.torverix.videodezdownloader.util.AppApplication;
import com.torverix.videodezdownloader.util.JSONParser;
import com.torverix.videodezdownloader.util.iUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneratingDownloadLinks {

    /**
     * Start refuses any page URL that contains one of these entries. The match is a plain contains
     * test, so the text can sit anywhere in the URL.
     */
    private static final String[] DISABLE_DOWNLOADING = {"youtube.com"};

    /**
     * The %1$s receives the page URL unencoded. Start uses the api.url system property in place of
     * this template when that property is set.
     */
    private static final String API_URL = "https://www.saveitoffline.com/process/?url=%1$s&type=json";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String LABEL = "label";
    private static final String URLS = "urls";
    private static final String THUMBNAIL = "thumbnail";
    private static final String DOWNLOADING_MSG = "Generating download links";
    private static final String URL_NOT_SUPPORTED = "This url not supported or no media found!";
    private static final String WEB_DISABLE = "We cannot allow to download videos form this website.";
    private static String mPage;
    private static String mWebsite;
    private static String mTitle;
    private static String mDuration;
    private static String mBaseFolderPath;
    private static GetUrls mGetUrls;
    /**
     * 1 means the page is allowed and 0 means it matched DISABLE_DOWNLOADING; Start resets it to 1
     * on every call.
     */
    private static int error = 1;
    /**
     * Filled on the background thread by GetUrls and read on the UI thread by GenerateUI and its
     * click listener. Its positions follow the order of the response's urls array.
     */
    private static ArrayList<DownloadLinkItem> mItemList;
    private static ProgressDialog mProgressDialog;
    private static Activity mContext;
    private HashMap<String, JSONObject> mUrlHashMap = new HashMap<>();
    private static Dialog dialog;
    private static SSLSocketFactory defaultSSLSF;
    /**
     * Holds the id returned by the latest enqueue in downloading and is overwritten on each
     * download.
     */
    public static long downloadID;
    public static DownloadManager downloadManager;

    /**
     * Stores the caller's context and page details in static fields, then either starts a lookup
     * or shows a toast when the URL is blocked. The progress dialog is not cancelable, so it stays
     * until onPostExecute dismisses it.
     */
    public static void Start(Activity context, String url, String page, String title, SSLSocketFactory sslsf, String website) {
        error = 1;
        mContext = context;
        mTitle = title;
        mPage = page;
        defaultSSLSF = sslsf;
        mWebsite = website;

        for (String item : DISABLE_DOWNLOADING) {
            if (url.contains(item)) {
                error = 0;
            }
        }
        if (error == 1) {

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(DOWNLOADING_MSG);
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            startTask(String.format(System.getProperty("api.url", API_URL), url));
        } else {
            iUtils.ShowToast(mContext, WEB_DISABLE);
        }
    }

    /**
     * Cancels any earlier GetUrls before starting a new one. A cancelled AsyncTask skips
     * onPostExecute, so a stale result never opens a dialog over the newer lookup.
     */
    private static void startTask(String url) {
        if (mGetUrls != null) {
            mGetUrls.cancel(true);
            mGetUrls = null;
        }
        mGetUrls = new GetUrls();
        mGetUrls.execute(url);
    }




    private static class GetUrls extends AsyncTask<String, Void, JSONObject> {

        JSONParser jsonParser = new JSONParser();

        @Override
        protected JSONObject doInBackground(String... args) {
            // The fetch and every size and duration probe below run here, off the UI thread, one
            // stream after another, so the wait grows with the number of streams.
            JSONObject json = jsonParser.getOJSONFromUrl(args[0]);
            JSONArray urls = null;
            try {
                // Any failure here, including a null json or a missing urls key, is caught below
                // and json is still returned, leaving mItemList as far as it was built.
                // onPostExecute then decides what to show.
                urls = json.getJSONArray(URLS);
                String id, label;
                if (urls != null) {
                    int length = urls.length();
                    // mDuration is cleared before the loop so a failure in getDuration leaves an
                    // empty duration rather than one from an earlier lookup.
                    mItemList = new ArrayList<>();
                    mDuration = "";
                    for (int i = 0; i < length; i++) {
                        DownloadLinkItem item = new DownloadLinkItem();
                        JSONObject url = urls.getJSONObject(i);
                        if (url != null) {
                            label = url.getString(LABEL);
                            id = url.getString(ID);
                            // Only the displayed title changes. The raw label in the urls array
                            // keeps " webm", which the click handler later maps to .mp3.
                            if (label.contains("(audio - no video) webm")) {
                                label = label.replace("(audio - no video) webm", "mp3");
                            }
                            item.setTitle(label);
                            // Makes one network request per stream. A failed probe yields 0, which
                            // getStringSizeLengthFile shows as "0.00 KB".
                            long videoSize = getVideoSize(id);

                            String convertVideoSize = getStringSizeLengthFile(videoSize);
                            item.setSizeLong(String.valueOf(videoSize));
                            item.setUrl(id);
                            item.setSize(convertVideoSize);
                            mItemList.add(item);
                        }
                    }
                    // Duration is probed from the first stream only. An empty urls array makes
                    // getJSONObject(0) throw, which the catch absorbs, leaving mDuration empty.
                    mDuration = getDuration(urls.getJSONObject(0).getString(ID));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Runs on the UI thread. A null jsonObject, or one with no error key, leaves error
            // empty, so control falls through to GenerateUI; the exception GenerateUI then throws
            // produces the same not-supported toast.
            if (mContext != null) {
                String error = "";
                try {
                    error = jsonObject.getString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The response's error field is matched by substring against these three markers.
                if (error.contains("not-supported") || error.contains("no_media_found") || error.contains("miss")) {
                    mProgressDialog.dismiss();
                    iUtils.ShowToast(mContext, URL_NOT_SUPPORTED);
                } else {
                    try {
                        mProgressDialog.dismiss();
                        GenerateUI(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        iUtils.ShowToast(mContext, URL_NOT_SUPPORTED);
                    }
                }
            }
        }

    }

    /**
     * Reads the duration metadata of a remote media URL and formats it, always releasing the
     * retriever in finally. A stream without duration metadata makes Long.parseLong(null) throw
     * NumberFormatException, which reaches the caller.
     */
    private static String getDuration(String fileUrl) throws Exception {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        String duration;
        try {
            // The overload that takes a header map is used from API 14 on; older versions pass the
            // URL alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(fileUrl, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(fileUrl);

            duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            mediaMetadataRetriever.release();
        }
        return convertMillieToHMmSs(Long.parseLong(duration));
    }

    /**
     * Drops the milliseconds and splits the rest into hours, minutes and seconds. For example,
     * 3725000 becomes 3725 s, which is hour 1, minute 2, second 5, giving "01:02:05", while 125000
     * gives "02:05". Hours wrap at 24, so 90000 s shows as "01:00:00".
     */
    private static String convertMillieToHMmSs(long millie) {
        long seconds = (millie / 1000);

        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / (60 * 60)) % 24;

        String result = "";
        if (hour > 0) {
            result = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            result = String.format("%02d:%02d", minute, second);
        }
        return result;
    }


    /**
     * Takes the byte length from the response's Content-Length header without reading the body,
     * then closes the stream. getContentLength returns an int, or -1 when the header is absent,
     * and any exception leaves 0. The outer catch covers a malformed URL and the inner one covers
     * connection failures.
     */
    public static long getVideoSize(String sourceUrl) {
        long contentLength = 0;
        try {
            URL videoUrl = new URL(sourceUrl);
            try {
                URLConnection ucon = videoUrl.openConnection();
                ucon.connect();
                contentLength = ucon.getContentLength();
                ucon.getInputStream().close();
            } catch (Exception e) {

                e.printStackTrace();
                Log.d("TEST", "getVideoSize err==>" + Log.getStackTraceString(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TEST", "getVideoSize err==>" + Log.getStackTraceString(e));
        }

        return contentLength;
    }

    /**
     * Scales bytes into KB, MB or GB, picking the unit that keeps the value below 1024, with two
     * decimals. For example, 512 gives "0.50 KB", 1536 gives "1.50 KB" and 5242880 gives "5.00
     * MB". Sizes of 1024 GB and more fall through to an empty string.
     */
    private static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        if (size < sizeMb)
            return df.format(size / sizeKb) + " KB";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " MB";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " GB";

        return "";
    }

    /**
     * Builds and shows the bottom-sheet dialog from the lookup response: title, thumbnail,
     * duration and one list row per entry in mItemList. It throws JSONException when thumbnail,
     * title or urls is missing, and onPostExecute turns that into a toast.
     */
    public static void GenerateUI(JSONObject jsonObject) throws JSONException {
        final String imgURL = jsonObject.getString(THUMBNAIL);
        final String videoTitle = jsonObject.getString(TITLE);
        final JSONArray urls = jsonObject.getJSONArray(URLS);
        String videoDuration = "";
        if (urls != null) {
            JSONObject url = urls.getJSONObject(0);
            if (url != null) {
                String id = url.getString(ID);
                // The duration computed in the background is shown only when the first stream has
                // a non-empty id.
                if (!TextUtils.isEmpty(id)) {
                    videoDuration = mDuration;
                }
            }
        }
        dialog = new Dialog(mContext, R.style.MaterialDialogSheet);
        dialog.setContentView(R.layout.download_dialog);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        ImageView Image = dialog.findViewById(R.id.image);
        ListView listView = dialog.findViewById(R.id.ListView);
        TextView Duration = dialog.findViewById(R.id.duration);
        TextView Title = dialog.findViewById(R.id.text);
        Title.setText(videoTitle);
        Duration.setText(videoDuration);
        // An empty thumbnail URL skips Picasso. Otherwise the image is fetched asynchronously and
        // center-cropped to 100x100.
        if (!imgURL.equals("")) {
            Picasso.with(mContext).load(imgURL).resize(100, 100).centerCrop().into(Image);
        }
        listView.setAdapter(new DownloadLinksAdaptor(mContext, R.layout.download_item, mItemList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The clicked position indexes the raw urls array, which lines up with
                    // mItemList only when the background loop added every entry.
                    JSONObject url = urls.getJSONObject(position);
                    String ext;
                    // Labels are tested in this order and the first match wins, so " 360p - webm"
                    // must stay before the generic " webm" check. A label that matches nothing
                    // gets .mp4.
                    if (url.getString(LABEL).contains(" mp4")) {
                        ext = ".mp4";
                    } else if (url.getString(LABEL).contains(" mp3")) {
                        ext = ".mp3";
                    } else if (url.getString(LABEL).contains(" 360p - webm")) {
                        ext = ".webm";
                    } else if (url.getString(LABEL).contains(" webm")) {
                        // other webm entries are the audio-only streams
                        ext = ".mp3";
                    } else if (url.getString(LABEL).contains(" m4a")) {
                        ext = ".m4a";
                    } else if (url.getString(LABEL).contains(" 3gp")) {
                        ext = ".3gp";
                    } else if (url.getString(LABEL).contains(" flv")) {
                        ext = ".flv";
                    } else {
                        ext = ".mp4";
                    }
                    String title = mItemList.get(position).getTitle();
                    if (dialog != null)
                        dialog.dismiss();
                    // The file name joins the page title and the displayed stream title with a
                    // colon.
                    downloading(mContext, url.getString(ID), videoTitle + ":" + title, ext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Enqueues the stream in the system DownloadManager, which keeps running after the dialog
     * closes and shows a notification when done. Spaces, dots and slashes in the title become
     * hyphens before the extension is added. For example, "My clip.v2:720p mp4" with ".mp4" gives
     * "My-clip-v2:720p-mp4.mp4".
     */
    public static void downloading(Context context, String videoUrl, String videoTitle, String extension) {
        String filename = (videoTitle.replace(" ", "-").replace(".", "-").replace("/", "-") + extension);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
        request.setTitle(videoTitle);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        SharedPreferences settings = context.getSharedPreferences("Video Downloader", Context.MODE_PRIVATE);
        // "DEFAULT" marks that no folder was saved, in which case files go to all_video_downloader
        // under the external storage root. Otherwise the saved path is used as the folder.
        String path = settings.getString("path", "DEFAULT");
        if (path.equals("DEFAULT")) {
            mBaseFolderPath = Environment.getExternalStorageDirectory() + File.separator + "all_video_downloader";
        } else {
            mBaseFolderPath = settings.getString("path", "DEFAULT");
        }
        request.setDestinationUri(Uri.fromFile(new File(mBaseFolderPath, filename)));
        request.allowScanningByMediaScanner();
        downloadID = downloadManager.enqueue(request);
        Toast.makeText(context, "Downloading Start!", Toast.LENGTH_LONG).show();
    }

    /**
     * Pushes the stream to the top of the persisted DownloadQueues and restarts the download
     * service with it. The running service and its thread are stopped before the new extras are
     * put and the service is started again. The work runs on mContext's UI thread, and nothing
     * happens when mContext is null.
     */
    private static void startDownload(final String size, final String type, final String link, final String realname, final String vpage, final boolean chunked, final String website) {

        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadQueues queues = DownloadQueues.load(mContext);
                    queues.insertToTop(size, type, link, realname, vpage, chunked, website);
                    queues.save(mContext);
                    queues.getTopVideo();
                    Intent mIntent = AppApplication.getInstance().getDownloadService();
                    AppApplication.getInstance().stopService(mIntent);
                    com.torverix.videodezdownloader.Extra.DownloadManager.stopThread();
                    mIntent.putExtra("link", link);
                    mIntent.putExtra("name", realname);
                    mIntent.putExtra("type", type);
                    mIntent.putExtra("size", size);
                    mIntent.putExtra("page", vpage);
                    mIntent.putExtra("chunked", chunked);
                    mIntent.putExtra("website", website);
                    AppApplication.getInstance().startService(mIntent);
                }
            });
        }
    }

}
