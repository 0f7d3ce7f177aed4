/*
 * Lists the reviews of one service, whose id and display name arrive as intent extras read in
 * onCreate. loadReviews checks the network, then runs a ReviewListTask that posts the id to the
 * server in the background. The JSON array it returns is copied into the reviews list shared with
 * the adapter. An exact empty array shows the no-reviews view instead. A missing network shows a
 * retry/close alert that keeps the id for the retry.
 */
package ralvilin.popup.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.PopupBaseActivity;
import ralvilin.popup.function.ReviewListAdapter;
import ralvilin.popup.function.TitleBarView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPopsReview extends PopupBaseActivity {

    private ArrayList reviews;
    private Context context;
    private AppSession helper;
    private ReviewListAdapter adapter;
    private ListView listView;
    private ReviewListTask loadTask = null;

    private final class ReviewListTask extends AsyncTask {

        private ReviewListTask() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            // The cast holds because loadReviews always executes with a String[], so the varargs
            // array itself is a String[] and args[0] is the service id.
            return fetchReviews((String[]) args);
        }

        @Override
        protected final void onPostExecute(Object content) {
            String json = (String) content;
            if (!isCancelled()) {
                AppSession.hideLoading(context);
                if (json != null) {
                    // An exact "[]" reply is checked as text before parsing; the reviews list is
                    // left untouched and the no-reviews view becomes visible.
                    if (json.equals("[]")) {
                        MyPopsReview.this.adapter = null;
                        findViewById(R.id.no_reviews).setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        JSONArray array = new JSONArray(json);
                        // Parsing comes before addReviews clears the list, so a malformed reply
                        // keeps the old reviews; a failure inside addReviews leaves a partial list
                        // and skips the refresh.
                        addReviews(array);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        private void addReviews(JSONArray bodyArray) throws JSONException {
            int addCount = 0;
            reviews.clear();
            while (bodyArray.length() > addCount) {
                JSONObject reviewObject = bodyArray.getJSONObject(addCount);
                // Entries without an id are skipped but still advance addCount, which indexes the
                // array rather than counting added rows.
                if (reviewObject.has("id")) {
                    ContentValues reviewContentValues = new ContentValues();
                    Iterator ks = reviewObject.keys();
                    while (ks.hasNext()) {
                        String key = (String) ks.next();
                        Object obj = reviewObject.get(key);
                        // Each value is stored through toString, so a number like 4 becomes "4"
                        // and a nested object becomes its JSON text.
                        reviewContentValues.put(key, obj == null?null:obj.toString());
                    }
                    MyPopsReview.this.reviews.add(reviewContentValues);
                }
                addCount++;
            }
        }

        private String fetchReviews(String... args) {
            String response = null;
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                // Same timeout and endpoint scheme as the service list, with ReviewList as the
                // command.
                HttpConnectionParams.setConnectionTimeout(httpParams, AppSession.getIntPref(context, "apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost httpPost = new HttpPost(new StringBuilder(String.valueOf(AppSession.getStringPref(context, "DYNAMIC_URL", "https://m.service.example"))).append("/api?cmd=ReviewList").toString());
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
                multipartEntity.addPart("appBundleID", new StringBody(helper.bundleId));
                multipartEntity.addPart("UUID", new StringBody(helper.uuid));
                // serviceID is the only part that differs from the service-list request; it
                // carries the id from the intent extras.
                multipartEntity.addPart("serviceID", new StringBody(args[0]));
                httpPost.setEntity(multipartEntity);
                // Any exception is printed and leaves response null, which onPostExecute answers
                // only by hiding the loading indicator.
                response = EntityUtils.toString(httpClient.execute(httpPost).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    final void loadReviews(String id) {
        AlertDialog.Builder builder;
        if (AppSession.isNetworkAvailable(context)) {
            // A finished task can't be run again, so a new one is created; while one is pending or
            // running, this call does nothing and the id is dropped.
            if (this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                AppSession.showLoading(this.context);
                this.loadTask = new ReviewListTask();
                if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    // The id travels as the task's only argument, so each task carries its own
                    // service id.
                    this.loadTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{id});
                    return;
                } else {
                    this.loadTask.execute(new String[]{id});
                    return;
                }
            }
            return;
        }
        builder = AppSession.createDialogBuilder(this.context);
        builder.setTitle("Alert");
        builder.setMessage("Network connection fail.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        // The id goes to the retry listener because the activity keeps no field holding it.
        builder.setPositiveButton("retry", new MyPopsReviewDialogListener(this, id));
        builder.setNegativeButton("close", new MyPopsReviewEmptyDialogListener(this));
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = View.inflate(this, R.layout.my_pops_review, null);
        setContentView(rootView);
        helper = AppSession.getInstance(this);
        this.context = this;
        this.reviews = new ArrayList();
        this.listView = (ListView) findViewById(R.id.myPopsReviewListView);
        this.adapter = new ReviewListAdapter(this, this.reviews);
        this.listView.setAdapter(this.adapter);
        ((TitleBarView)findViewById(R.id.title_bar_view)).setTitle(getIntent().getExtras().getString("serviceName"));
        // Loading starts only after the adapter is attached, so the first result can refresh it.
        loadReviews(getIntent().getExtras().getString("id"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
