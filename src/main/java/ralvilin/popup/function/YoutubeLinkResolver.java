/*
 * Turns a YouTube video id into a playable stream URL and hands it to an external video player.
 * play either reuses a URL cached in savedValues or starts a FetchPageTask. The task downloads the
 * watch page off the main thread and passes its HTML to extractStreamUrl. Back on the main thread,
 * it caches and plays any result that parses as a URL. Only one fetch runs at a time, and context
 * holds the context from the last play call that started a fetch.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class YoutubeLinkResolver {



    /**
     * Set only when play starts a fetch; a cache hit reuses the context from an earlier call.
     * startPlayback does nothing while this is still null.
     */
    private Context context;
    private FetchPageTask fetchTask;

    /**
     * Resolved stream URLs keyed by video id. Filled in when a {@link FetchPageTask} finishes.
     */
    ContentValues savedValues = new ContentValues();

    /**
     * Picks a stream URL out of a YouTube watch page, or returns an error text.
     */
    public static String extractStreamUrl(final String pageContent) {
        final ArrayList<ContentValues> formatList = new ArrayList<ContentValues>();

        // Known itags with their extension and quality label, separated by a comma
        final ContentValues formats = new ContentValues();
        formats.put("18", "mp4,High Quality (480p)");
        formats.put("36", "3gp,High Quality");
        formats.put("17", "3gp,Medium Quality");
        formats.put("13", "3gp,Low Quality");

        // Stream URLs by itag
        final ContentValues urlmap = new ContentValues();
        ContentValues values = new ContentValues();
        // Check if the page shows an age verification.

        if (pageContent.contains("verify-age-thumb")) {
            values.put("error", "Adult Video Detected");
        }

        if (pageContent.contains("das_captcha")) {
            values.put("error", "Captcha Found please run on different server");
        }

        // Cut the player config JSON out of the page.
        String stream_map = null;
        // The config is cut from just after "ytplayer.config = " up to the first "};" after it.
        // The cut drops the closing brace, so one is added back before parsing.
        final String fmtStreamMap = "ytplayer.config = ";
        final int idx = pageContent.indexOf(fmtStreamMap);
        final int last_idx = pageContent.indexOf("};", idx
                + fmtStreamMap.length());
        stream_map = pageContent.substring(idx + fmtStreamMap.length(),
                last_idx);
        stream_map = stream_map.substring(0, stream_map.length());
        stream_map = stream_map + "}";
        stream_map=stream_map.trim();
        // We've got the JSON data. Now extract the itags and URLs from the stream map
        try {
            final JSONObject json = new JSONObject(stream_map);
            final String url_encoded_fmt_stream_map = json.getJSONObject(
                    "args").getString("url_encoded_fmt_stream_map");
            // The map is a comma-separated list of streams, each an "&"-separated list of
            // key=value pairs. Only itag and the percent-decoded url are kept, and a stream
            // lacking either is skipped.
            final String[] stream_maps = url_encoded_fmt_stream_map.split(",");
            for (String stream : stream_maps) {
                // split them further.
                final String[] stream_data = stream.split("&");

                if (stream_data.length == 0) {
                    continue;
                }

                String url = null;
                String id = null;
                for (String index : stream_data) {
                    final String[] keyPair = index.split("=");

                    if (keyPair[0].equals("itag")) {
                        id = keyPair[1];
                    } else if (keyPair[0].equals("url")) {
                        url = URLDecoder.decode(keyPair[1], "UTF-8");
                    }
                }

                if (id != null && url != null) {
                    urlmap.put(id, url);
                }
            }
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        catch (final JSONException e) {
            // A page without a parsable config ends here with an error text instead of a URL.
            e.printStackTrace();
            return "Extract Failed";
        }

        // Only itags listed in formats survive, each with its extension, quality label, id and
        // URL. ContentValues keeps no fixed order, so formatList need not follow the order the
        // formats were put in.
        final Iterator<Map.Entry<String, Object>> formatIterator = formats.valueSet()
                .iterator();

        while (formatIterator.hasNext()) {
            final Map.Entry<String, Object> formatEntry = formatIterator.next();
            final String[] data = formatEntry.getValue().toString().split(",");
            final String id = formatEntry.getKey().toString();

            final ContentValues format = new ContentValues();
            format.put("ext", data[0]);
            format.put("type", data[1]);

            if (urlmap.containsKey(id)) {
                format.put("url", urlmap.getAsString(id));
                format.put("id", id);
                formatList.add(format);
            }

        }

        // An error text, not a URL, when none of the known itags was found.
        if (formatList.size() == 0) {
            return "No Url found!";
        }

        String playUrl = null;

        // Pick a stream, favouring itag 18 when present.
        int chosenItag = 0;

        // Every pass may replace the choice: 18 always wins, 36 replaces 17 or 13, 17 replaces 13,
        // and the first entry is taken when nothing is chosen yet. This gives 18 > 36 > 17 > 13
        // whatever the list order. Entries 17 then 36 pick 17 first and then switch to 36; entries
        // 36 then 17 keep 36.
        for (int i = 0; formatList.size() > i; i++) {

            if (formatList.get(i).getAsInteger("id") == 18) {
                chosenItag = formatList.get(i).getAsInteger("id");
                playUrl = formatList.get(i).getAsString("url");
            }

            if (chosenItag == 0 || (chosenItag == 17 || chosenItag == 13)
                    && formatList.get(i).getAsInteger("id") == 36) {
                chosenItag = formatList.get(i).getAsInteger("id");
                playUrl = formatList.get(i).getAsString("url");
            }

            if (chosenItag == 0 || chosenItag == 13
                    && formatList.get(i).getAsInteger("id") == 17) {
                chosenItag = formatList.get(i).getAsInteger("id");
                playUrl = formatList.get(i).getAsString("url");
            }

        }

        if (playUrl == null) {
            playUrl = formatList.get(formatList.size() - 1)
                    .getAsString("url");
        }

        return playUrl;
    }

    /**
     * Resolves the stream of the given video in the background and opens it in a video player.
     */
    public final void play(final Context context, final String url) {
        // A cached stream plays at once, with no network call.
        if(savedValues.containsKey(url)){
            startPlayback(savedValues.getAsString(url));
            return;
        }
        this.context = context;

        // A fetch still running is cancelled, so only the newest request can start playback.
        if (fetchTask != null) {
            if (fetchTask.getStatus() != FetchPageTask.Status.FINISHED) {
                fetchTask.cancel(true);
                fetchTask = null;
            }
        }
        fetchTask = new FetchPageTask();
        fetchTask.execute(url);

    }

    final void startPlayback(String videoURL) {
        if(context==null){
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoURL), "video/*");
        context.startActivity(intent);
    }

    public final class FetchPageTask extends AsyncTask<String, Void, HashMap> {
        @Override
        protected HashMap doInBackground(final String... params) {

            try {


                final HashMap info = fetchVideoInfo(params);
                // A cancelled task returns null; AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if (!isCancelled()) {
                    return info;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private HashMap fetchVideoInfo(final String... params) {
            // The argument is a video id, not a URL. It is appended to the watch page address and
            // also returned as ytvideoID, which becomes the cache key.
            final String url = params[0];

            try {


                // HTTP/1.1 and a desktop browser user agent are set on both the client and the
                // request, and max-age=0 asks for a fresh page.
                final org.apache.http.params.HttpParams httpParameters = new org.apache.http.params.BasicHttpParams();

                httpParameters.setParameter("http.protocol.version", org.apache.http.HttpVersion.HTTP_1_1);

                final org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(
                        httpParameters);

                httpClient
                        .getParams()
                        .setParameter(
                                "http.useragent",
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_4) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.46 Safari/536.5");
                String myUrl = "https://www.youtube.com/watch?v=" + params[0];

                final org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(myUrl);
                httpGet.setHeader("User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_4) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.46 Safari/536.5");
                httpGet.setHeader(
                        "Cache-Control",
                        "max-age=0");
                httpGet.setHeader("Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                httpGet.setHeader("Connection", "Keep-Alive");
                // Execute the request and read the HTML from the server
                final String body = org.apache.http.util.EntityUtils.toString(httpClient.execute(httpGet).getEntity(), (Charset) null);
                // The connection manager is shut down once the body is read, so each fetch uses
                // its own client.
                httpClient.getConnectionManager().shutdown();
                // The result, either a URL or an error text, travels with the id it belongs to,
                // since onPostExecute has no other way to know which video it was for.
                HashMap data=new HashMap();
                data.put("result",extractStreamUrl(body));
                data.put("ytvideoID",url);
                return data;

            } catch (Exception e) {
                // Network or read failures return null, which onPostExecute ignores.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(HashMap downloadResult) {
            if (downloadResult == null) {
                return;
            }

            String ytvideoID = (String) downloadResult.get("ytvideoID");
            String ytURL = (String) downloadResult.get("result");

            // An error text from extractStreamUrl is no URL: it is neither kept nor played.
            if (Uri.parse(ytURL).getScheme() == null) {
                return;
            }

            // Only successful results are cached, so a later play of the same id skips the fetch.
            savedValues.put(ytvideoID, ytURL);

            startPlayback(ytURL);
        }
    }


}
