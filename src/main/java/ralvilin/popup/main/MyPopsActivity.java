/*
 * Shows the user's pops. A background fetch of the service list copies each entry that has an id
 * into the pops list, then refreshes the adapter built on that same list. loadPops starts a fetch
 * only when the network is reachable and no earlier fetch is pending or running; without a network
 * it shows a retry/close alert instead. onCreate must set helper, pops and the adapter before its
 * first loadPops. A RESULT_OK return for request code 1 reloads the list. onProfileLoaded opens
 * the add-pop link when the profile is complete, or shows a cached prompt to edit it.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.MyPopsAdapter;
import ralvilin.popup.function.PopupBaseActivity;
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

public class MyPopsActivity extends PopupBaseActivity implements AppSession.ProfileCallback {

    Context context;
    /**
     * ContentValues rows shared with the adapter; the task clears and refills this same instance
     * so the adapter's reference stays valid.
     */
    ArrayList pops;
    AppSession helper;
    private MyPopsAdapter adapter;
    private ListView listView;
    /**
     * Null until the first load; checked so a second fetch never starts while one is pending or
     * running.
     */
    private ServiceListTask loadTask = null;
    /**
     * Built on the first incomplete-profile call and reused by every later one.
     */
    private AlertDialog profileDialog;

    private final class ServiceListTask extends AsyncTask {

        private ServiceListTask() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            return fetchServices();
        }

        @Override
        protected final void onPostExecute(Object content) {
            // Null means fetchServices failed; the loading indicator is still hidden, but the list
            // keeps its previous entries.
            String result = (String) content;
            if (!isCancelled()) {
                AppSession.hideLoading(context);
                if (result != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // Cleared only after the reply parses as an array, so malformed JSON
                        // leaves the old list showing; a failure inside the loop leaves a partly
                        // filled list and skips notifyDataSetChanged.
                        pops.clear();
                        int i = 0;
                        while (jsonArray.length() > i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Entries without an id key are skipped; for example
                            // [{"id":"7"},{"name":"x"}] yields one row.
                            if (jsonObject.has("id")) {
                                addService(jsonObject);
                            }
                            i++;
                        }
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

        private String fetchServices() {
            String response = null;
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                // Connection timeout in milliseconds comes from the apiTimeout preference, 30000
                // when unset; only connecting is limited, not reading.
                HttpConnectionParams.setConnectionTimeout(httpParams, AppSession.getIntPref(context, "apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                // The base address comes from the DYNAMIC_URL preference with a built-in default,
                // and the command travels as a query parameter.
                HttpPost httpPost = new HttpPost(new StringBuilder(String.valueOf(AppSession.getStringPref(context, "DYNAMIC_URL", "https://m.service.example"))).append("/api?cmd=ServiceList").toString());
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
                multipartEntity.addPart("appBundleID", new StringBody(helper.bundleId));
                multipartEntity.addPart("UUID", new StringBody(helper.uuid));
                httpPost.setEntity(multipartEntity);
                // A null charset lets EntityUtils fall back to the response's own charset or its
                // default; any exception above leaves response null.
                response = EntityUtils.toString(httpClient.execute(httpPost).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Copies every key of the entry through getString, so a numeric id arrives in the adapter
         * as text such as "7".
         */
        private void addService(JSONObject jsonObject) throws JSONException {
            ContentValues contentValues = new ContentValues();
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                contentValues.put(key, jsonObject.getString(key));
            }
            pops.add(contentValues);
        }
    }

    final void loadPops() {
        AlertDialog.Builder builder;
        if (AppSession.isNetworkAvailable(context)) {
            // An AsyncTask runs only once, so a finished one is replaced by a new task; while one
            // is pending or running the call does nothing.
            if (this.loadTask == null || this.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                AppSession.showLoading(this.context);
                this.loadTask = new ServiceListTask();
                // On Honeycomb and later, a fresh cached pool runs this fetch without waiting
                // behind other tasks on the default executor.
                if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    this.loadTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                    return;
                } else {
                    this.loadTask.execute(new Void[0]);
                    return;
                }
            }
            return;
        }
        builder = AppSession.createDialogBuilder(this.context);
        builder.setTitle("Alert");
        builder.setMessage("Network connection fail.");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // With cancel disabled, back and outside taps do nothing; one of the two buttons must be
        // pressed.
        builder.setCancelable(false);
        builder.setPositiveButton("retry", new MyPopsRefreshDialogListener(this));
        builder.setNegativeButton("close", new MyPopsEmptyDialogListener(this));
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = View.inflate(this, R.layout.my_pops, null);
        setContentView(rootView);
        // helper must be set before loadPops, because fetchServices reads its bundleId and uuid.
        helper = AppSession.getInstance(this);
        this.context = this;
        this.pops = new ArrayList();
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.title_bar_view);
        titleBar.setRightButtonOnClickListener(new MyPopsAddClickListener(this));
        this.listView = (ListView) findViewById(R.id.myPopsListView);
        // The adapter receives the same pops instance that ServiceListTask refills.
        this.adapter = new MyPopsAdapter(this, this.pops);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new MyPopsItemClickListener(this));
        loadPops();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads; any other result leaves the list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadPops();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onProfileLoaded() {
        AlertDialog.Builder builder;
        // With a complete profile the add-pop link opens at once and no dialog is built.
        if (AppSession.isProfileComplete(this.context)) {
            AppSession.openUrl("popup://addpop", this.context, null);
            return;
        }
        if (this.profileDialog == null) {
            builder = AppSession.createAlertDialogBuilder(this.context, null, AppSession.getStringRes(this.context, R.string.Please_fill_in_all_items_in_the_profile_in_order_to_add_pop));
            builder.setNegativeButton(R.string.CANCEL, null);
            builder.setPositiveButton(R.string.OK, new MyPopsEditDialogListener(this));
            this.profileDialog = builder.create();
        }
        this.profileDialog.show();
    }
}
