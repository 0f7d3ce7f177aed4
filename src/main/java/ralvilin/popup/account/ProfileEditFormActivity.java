/*
 * Form for editing the user's profile fields. onCreate styles each field, fills it from the
 * AppSession cache and builds a gender picker whose choice is kept in selectedGender. Saving, from
 * the title bar's right button or the submit button's listener, collects every field into
 * ContentValues keyed by the field's tag. SaveProfileTask posts those values as multipart text
 * and, when the server answers with result 1, writes the same values back into AppSession. At most
 * one save runs at a time, and onDestroy cancels one that has not finished.
 */
package ralvilin.popup.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.PopupBaseActivity;
import ralvilin.popup.function.SelectableTextListAdapter;
import ralvilin.popup.function.TitleBarView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFormActivity extends PopupBaseActivity {
    
    /**
     * Obtained in onCreate; supplies bundleId, uuid, the loading indicator and server-action
     * handling.
     */
    AppSession helper;
    Context context;

    /**
     * Built once in onCreate with Male at index 0 and Female at index 1, matching the codes in
     * selectedGender.
     */
    Dialog genderDialog;
    /**
     * Each child other than the submit button must be a TextView with a tag, because both the
     * styling loop and collectFormValues treat it that way.
     */
    LinearLayout formLayout;
    
    /**
     * Builds the background for one field: the pressed and focused states share one drawable, and
     * every other state uses the normal one. Both have a border about 1% of the screen wide and
     * the given corner radius. A null background color leaves out that drawable's states, so with
     * no normal color nothing matches the default state.
     */
    private StateListDrawable createFieldDrawable(String pressedBgColor, String normalBgColor, String focusedStateBorder,
                                          String unfocusedStateBorder, float cornerRadius)
	{
		StateListDrawable states = new StateListDrawable();
		GradientDrawable pressed = new GradientDrawable();
		GradientDrawable normal = new GradientDrawable();
		pressed.setStroke(AppSession.percentOfScreen(1, context), Color.parseColor(focusedStateBorder));
		normal.setStroke(AppSession.percentOfScreen(1, context), Color.parseColor(unfocusedStateBorder));
		pressed.setCornerRadius(cornerRadius);
		normal.setCornerRadius(cornerRadius);
		
		if (pressedBgColor != null) {
			pressed.setColor(Color.parseColor(pressedBgColor));
			// StateListDrawable uses the first state set that matches, so the pressed and focused
			// entries must come before the catch-all one.
			states.addState(new int[] {android.R.attr.state_pressed}, pressed);
			states.addState(new int[] {android.R.attr.state_focused}, pressed);
		}
		if (normalBgColor != null) {
			normal.setColor(Color.parseColor(normalBgColor));
			// An empty state set matches any state, so it works as the fallback only when it is
			// added last.
			states.addState(new int[]{}, normal);
		}
		return states;
	}
    
    /**
     * values is final so the retry button can send the same values again after rechecking the
     * network.
     */
    private void saveProfile(final ContentValues values) {
        if (AppSession.isNetworkAvailable(context)) {
            /* call api to perform save */
            if (saveTask == null || saveTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                helper.showLoading(context);
                saveTask = new SaveProfileTask(values);
                if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and up a fresh cached pool is used, so the save does not wait
                    // behind other AsyncTasks on the default serial executor.
                    saveTask.executeOnExecutor(Executors.newCachedThreadPool());
                } else {
                    saveTask.execute();
                } 
            }
        } else {
            AlertDialog.Builder dialog = AppSession.createDialogBuilder(context);
            dialog.setTitle("Alert");
            dialog.setMessage("Network connection fail.");
            dialog.setIcon(android.R.drawable.ic_dialog_alert); 
            dialog.setCancelable(false);
            dialog.setPositiveButton("retry",  new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which){
                    saveProfile(values);
                }
            });
            dialog.setNegativeButton("close", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }
    
    // every form field carries its request parameter name as its tag
    private ContentValues collectFormValues() {
        ContentValues values = new ContentValues();
        for (int i = 0; formLayout.getChildCount() > i; i++) {
            TextView field = (TextView) formLayout.getChildAt(i);
            if (field.getId() != R.id.submit_btn) {
                String key = field.getTag().toString();
                String value = field.getText().toString();
                if (key.equals("gender")) {
                    if (selectedGender == 0) {
                        value = "m";
                    } else if (selectedGender == 1) {
                        value = "f";
                    }
                }
                // If two fields share a tag, the later child's value overwrites the earlier one.
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * Static entry points that reach the private save and collect methods of a given activity
     * instance.
     */
    static void saveProfile(ProfileEditFormActivity a, ContentValues values) { a.saveProfile(values); }
    static ContentValues collectFormValues(ProfileEditFormActivity a) { return a.collectFormValues(); }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(this, R.layout.profile_edit_form_page,null));
        helper = ralvilin.popup.function.AppSession.getInstance(this);
        context = this;
        
        // The submit button's listener receives this activity and so works with the same form and
        // task state as the title-bar save.
        findViewById(R.id.submit_btn).setOnClickListener(new ProfileEditFormSubmitListener(this));

        ((TitleBarView)findViewById(R.id.title_bar_view)).setLeftButtonOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
                finish();
        	}
        });

        ((TextView)((TitleBarView)findViewById(R.id.title_bar_view)).findViewById(R.id.title_bar_right_btn_tv)).setText(AppSession.getStringRes(context, R.string.Save));

        ((TitleBarView)findViewById(R.id.title_bar_view)).setRightButtonOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Fields are read at tap time, so edits made since onCreate are included.
        		saveProfile(collectFormValues());
        	}
        });

        formLayout = (LinearLayout)findViewById(R.id.form_linear_layout);
        // Gives every field except the submit button 10 dp of side padding, no vertical padding
        // and a white rounded background. The border is light grey normally and blue when pressed
        // or focused, with a 5 dp corner radius converted to pixels.
        for (int i = 0; formLayout.getChildCount() > i; i++) {
        	View v = formLayout.getChildAt(i);
            if (v.getId() != R.id.submit_btn) {
	        	int padding = (int)AppSession.scaleDp(10, context);
	        	v.setPadding(padding, 0, padding, 0);

				// setBackground exists only from API 16; older systems use the deprecated
				// setBackgroundDrawable, which is why onCreate suppresses deprecation warnings.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
				    v.setBackground(createFieldDrawable("#FFFFFF", "#FFFFFF", "#00bcf2", "#E6E6E6", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())));
				} else {
				    v.setBackgroundDrawable(createFieldDrawable("#FFFFFF", "#FFFFFF", "#00bcf2", "#E6E6E6", TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics())));
				}
            }
        }
        
        String temp = AppSession.getUserEmail(context);
        // An empty cached email leaves the field with its layout default.
        if (!temp.equals("")) ((TextView)findViewById(R.id.email_edit_text)).setText(temp);
        
        temp = AppSession.getUserGender(context);
        // Any gender code other than "m" or "f" leaves the selection at -1 and the gender view at
        // its layout text.
        selectedGender = -1;
        if (temp.equals("m")) {
        	selectedGender = 0;
        	((TextView)findViewById(R.id.gender_text_view)).setText(R.string.Male);
        } else if (temp.equals("f")) {
        	selectedGender = 1;
        	((TextView)findViewById(R.id.gender_text_view)).setText(R.string.Female);
        }
        
    	genderDialog = new Dialog(this);
        genderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View rootView = View.inflate(this, R.layout.custom_alert_listview, null);
        ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
        		AppSession.percentOfScreen(101, this));
        ListView listView = ((ListView)rootView.findViewById(R.id.ListView1));
        
        ArrayList<String> genderDialogItems = new ArrayList<String>();
        genderDialogItems.add(AppSession.getStringRes(this, R.string.Male));
        genderDialogItems.add(AppSession.getStringRes(this, R.string.Female));
        // The item order must match selectedGender: position 0 becomes "m" and position 1 becomes
        // "f" in collectFormValues.
        genderAdapter = new SelectableTextListAdapter(this, genderDialogItems);
        listView.setAdapter(genderAdapter);
        genderDialog.setContentView(rootView, rootParam);
        genderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Only a known gender is marked in the list, so with -1 the dialog opens with nothing
        // selected.
        if (selectedGender >= 0) 
        	genderAdapter.setSelectedIndex(selectedGender);
        
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((TextView)findViewById(R.id.gender_text_view)).setText((String)genderAdapter.getItem(position));
				// Stores the list position as the gender code, so a later save sends "m" or "f"
				// and not the localized label.
				selectedGender = position;
				genderAdapter.setSelectedIndex(position);
				if (genderDialog != null) genderDialog.dismiss();
			}
		});
        
        findViewById(R.id.gender_text_view).setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		genderDialog.show();
        	}
        });
        
        temp = AppSession.getUserFirstName(context);
        // The literal string "null" is what the cache holds for a missing value, so such fields
        // keep their layout defaults.
        if (!temp.equals("null")) ((TextView)findViewById(R.id.first_name_edit_text)).setText(temp);
        
        temp = AppSession.getUserLastName(context);
        if (!temp.equals("null")) ((TextView)findViewById(R.id.last_name_edit_text)).setText(temp);
        
        temp = AppSession.getUserPhone(context);
        if (!temp.equals("null")) ((TextView)findViewById(R.id.mobile_edit_text)).setText(temp);
        
        temp = AppSession.getUserAge(context);
        if (!temp.equals("null")) ((TextView)findViewById(R.id.age_edit_text)).setText(temp);

    }

    /**
     * Holds the submitted values, which are used both to build the request and, on success, to
     * update the cache, so what is stored matches what was sent.
     */
    private final class SaveProfileTask extends AsyncTask {
		
        private ContentValues values;
		
        private SaveProfileTask(ContentValues values) {
            this.values = values;
        }
		
        private String sendProfileRequest() {
            String responseBody = null;
			
            try {
                HttpParams params = new BasicHttpParams();
                int timeout = AppSession.getIntPref(context, "apiTimeout", 30000);
                HttpConnectionParams.setConnectionTimeout(params, timeout);
                HttpClient client = new DefaultHttpClient(params);
                String serverUrl = AppSession.getStringPref(context, "DYNAMIC_URL", "https://m.server.example");
                HttpPost request = new HttpPost(serverUrl+"/api?cmd=EditUserProfile");
                
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);            
                entity.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
                
	        	entity.addPart("appBundleID", new StringBody(helper.bundleId));
	        	entity.addPart("UUID", new StringBody(helper.uuid));
                
        		// Each entry becomes a UTF-8 text part named after its key, placed after the fixed
        		// locale and id parts.
        		if (values != null && values.size() != 0) {
            		Iterator iterator = values.valueSet().iterator();
            		while (iterator.hasNext()) {
            			Entry entry = (Entry) iterator.next();
            			String itemKey = entry.getKey().toString();
            			String itemValue = null;
            			if (entry.getValue() != null) itemValue = entry.getValue().toString();
            			entity.addPart(itemKey, new StringBody(itemValue, Charset.forName("UTF-8")));
	        		}
            	}

                request.setEntity(entity);
                HttpResponse response = client.execute(request);

                // A null charset makes EntityUtils use the charset the response declares, or
                // ISO-8859-1 if it declares none.
                responseBody = EntityUtils.toString(response.getEntity(), (Charset) null); // convert response entity to string and return it
                
            } catch (Exception e) { e.printStackTrace(); } 
			
            // Any exception, timeouts included, leaves this null, which onPostExecute reports as a
            // network failure.
            return responseBody;
        }
		
        @Override
        protected final Object doInBackground(Object... params) {
            return sendProfileRequest();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String responseBody = (String) result;
            if (!isCancelled()) {
				
                // Balances the showLoading in saveProfile; it runs for success, bad JSON and
                // network failure alike.
                helper.hideLoading(context);
                if (responseBody != null) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.has("result")) {
                            int resultVal = json.getInt("result");
                            // Every response that has a result field is passed to
                            // handleServerAction before its value is checked.
                            helper.handleServerAction(context, context, json);

                            // Only result 1 updates the cache, and only for the keys firstName,
                            // lastName, email, phone, gender and age; other submitted keys are
                            // sent but not stored.
                            if (resultVal == 1) {
                                // store the saved profile values
                                if (values.containsKey("firstName")) AppSession.setUserFirstName(context, values.getAsString("firstName"));
                                if (values.containsKey("lastName")) AppSession.setUserLastName(context, values.getAsString("lastName"));
                                if (values.containsKey("email")) AppSession.setUserEmail(context, values.getAsString("email"));
                                if (values.containsKey("phone")) AppSession.setUserPhone(context, values.getAsString("phone"));
                                if (values.containsKey("gender")) AppSession.setUserGender(context, values.getAsString("gender"));
                                if (values.containsKey("age")) AppSession.setUserAge(context, values.getAsString("age"));
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                } else {
                    AppSession.createAlertDialog(context, "Alert", "Network connection fail.").show();
                }
            }
        }
    }
    /**
     * Keeps saves to one at a time: a save requested while this task is pending or running is
     * ignored.
     */
    SaveProfileTask saveTask = null;
    /**
     * The gender code: 0 male, 1 female, -1 when the cache held neither and the user has not
     * picked one.
     */
    int selectedGender = -1;
    SelectableTextListAdapter genderAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an unfinished task is cancelled; with cancel(true) its thread may be interrupted,
        // and a cancelled task skips its cache updates.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // close current task
            saveTask.cancel(true);
            saveTask = null;
        }
    }
}
