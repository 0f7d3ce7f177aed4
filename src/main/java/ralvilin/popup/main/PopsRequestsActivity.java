/*
 * Shows a user's requests under received and sent tabs and lets the user respond to a request, ask
 * for a review, or post a star-rated review. Each network action runs as an AsyncTask that posts a
 * multipart form carrying locale, bundle id and UUID to a base URL read from preferences. It then
 * handles the JSON reply on the UI thread. List loads refill the shared items list behind the
 * adapter, update the tab labels with pending counts, and open the overlay review box when a row
 * matches the review id from the launching intent. The tasks share currentTab, one field per task
 * kind that stops a second task of that kind from starting, and a Handler for delayed banner
 * dismissal.
 */
package ralvilin.popup.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.push.ChatDetails;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.function.ImageDownloader;
import ralvilin.popup.function.PopRequestsAdapter;
import ralvilin.popup.function.PopupBaseActivity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.util.EntityUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate sets up appHelper, context, the adapter and the review box, and everything else reads
 * them. sendResponse, requestReview and postReview are not called inside this class, so they serve
 * as entry points for other objects that hold this activity.
 */
public class PopsRequestsActivity extends PopupBaseActivity {
	AppSession appHelper;
	Context context;
    private ListView listView;
    private PopRequestsAdapter requestAdapter;
    /**
     * Raw list of ContentValues rows. The adapter is built with this same list, and applyRequests
     * clears and refills it before calling notifyDataSetChanged.
     */
    private ArrayList items;
	private String reviewId = null; // review request id passed in with the intent extras

	ImageDownloader imageLoader;
	
	/**
	 * Holds "received" or "sent". It is sent to the server as the type field and compared with the
	 * type a list task was started for.
	 */
	String currentTab = "received";
	
	View reviewBox;
	EditText reviewEditText;
	
	/**
	 * The star count last chosen in the review box; showReviewBox resets it to 0 each time the box
	 * opens.
	 */
	int rating = 0;
	
	// callback implementation for reviewBox rate event
	public void rateOnClick(View view) {
		// The tapped star's tag holds its number as text, so a tag of "3" sets the rating to 3; a
		// tag that is not a number makes Integer.valueOf throw.
		setRating(Integer.valueOf(view.getTag().toString()).intValue());
	}

	// helper method for setting rating stars in reviewBox to given rating
	private void setRating(int rating) {
		this.rating = rating;
		LinearLayout stars = (LinearLayout) this.reviewBox.findViewById(R.id.reviewBoxReviewRate);
		stars.setVisibility(View.VISIBLE);
		// Walks the stars from the last child to the first and turns off the first 5 - rating it
		// meets. With rating 2 and five stars, offCount is 3, so children 5, 4 and 3 get star_off
		// and children 2 and 1 get star_on.
		int offCount = 5 - rating;
		int childCount = stars.getChildCount();
		for (int i = childCount; i > 0; i--) {
			RelativeLayout star = (RelativeLayout) stars.getChildAt(i - 1);
			ImageView img = (ImageView) star.getChildAt(0);
			if (offCount > 0) {
				img.setImageResource(R.drawable.star_off);
				offCount--;
			} else {
				img.setImageResource(R.drawable.star_on);
			}
		}
	}

	// opens the review box for the given request
	void showReviewBox(ContentValues values) {
		// Clears the stars first so a rating from an earlier request does not carry over into this
		// one.
		setRating(0);
		reviewBox.setVisibility(View.VISIBLE);
		reviewEditText.requestFocus();
		imageLoader.display(values.getAsString("userImageURL"),
				(ImageView) reviewBox.findViewById(R.id.reviewBoxUserImageView));
		((EditText) reviewBox.findViewById(R.id.reviewBoxReviewEditText)).setText("");
		((TextView) reviewBox.findViewById(R.id.reviewBoxUserName)).setText(
				values.getAsString("userName"));
		((TextView) reviewBox.findViewById(R.id.reviewBoxServiceName)).setText(
				values.getAsString("serviceName"));
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard for the review text as soon as the box appears.
		imm.toggleSoftInputFromWindow(reviewEditText.getApplicationWindowToken(),
				InputMethodManager.SHOW_FORCED, 0);
		String requestId = values.getAsString("id");
		// A new listener is set on each opening, binding the submit button to this request's id
		// and replacing the one left from any earlier request.
		reviewBox.findViewById(R.id.reviewBoxSubmitBtn).setOnClickListener(
				new SubmitReviewClickListener(PopsRequestsActivity.this, requestId));
	}

	/**
	 * One listener serves both tabs and the review overlay. A click on a view whose id is
	 * reviewBoxContainer hides the keyboard and closes the box.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.receivedTab: 
					// currentTab changes before loadRequests, so a list task still running for the
					// other tab sees the new value when it finishes and reloads.
					currentTab = "received";
					((TextView) findViewById(R.id.receivedTab)).setTextColor(context.getResources().getColor(R.color.green_color2));
					((TextView) findViewById(R.id.sentTab)).setTextColor(context.getResources().getColor(R.color.black));
					loadRequests(currentTab);
					break;
				case R.id.sentTab: 
					currentTab = "sent";
					((TextView) findViewById(R.id.sentTab)).setTextColor(context.getResources().getColor(R.color.green_color2));
					((TextView) findViewById(R.id.receivedTab)).setTextColor(context.getResources().getColor(R.color.black));
					loadRequests(currentTab);
					break;
				case R.id.reviewBoxContainer:
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// The window token is null while the edit text is not attached to a window, so
					// the keyboard is hidden only when there is one.
					if (reviewEditText.getWindowToken() != null) {
						imm.hideSoftInputFromWindow(reviewEditText.getWindowToken(), 0);
					}
					int reviewVisibility = reviewBox.getVisibility();
					if (reviewVisibility == View.VISIBLE) {
						reviewBox.setVisibility(View.GONE);
					}
					break;
			}
		}
    };
    
	@Override
	public void onBackPressed() {
		// A visible success banner is hidden and its pending dismiss runnables are cleared, then
		// the code still falls through to the default back action. A visible review box is only
		// closed, and the screen stays open.
		View successView = findViewById(R.id.succeed_block);
		if (successView != null && successView.getVisibility() == View.VISIBLE) {
			appHelper.hideSuccessBanner(context);
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		} else if (reviewBox != null && reviewBox.getVisibility() == View.VISIBLE) {
			reviewBox.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}
	
	//*** life cycle methods **********************************************************************
    
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pops_requests);
        
        appHelper = AppSession.getInstance(this);
		imageLoader = new ImageDownloader(this);

		// The tasks, dialogs and listeners use this field for preferences, resources and system
		// services.
		this.context = this;
		
		Intent callIntent = getIntent();
		if (callIntent != null) {
			Bundle callExtras = callIntent.getExtras();
			if (callExtras != null) {
				// A "reviewID" extra opens the sent tab and stores the id, so that row's review
				// box opens once the list arrives.
				if (callExtras.containsKey("reviewID")) {
					reviewId = callExtras.getString("reviewID");
					currentTab = "sent";
					((TextView) findViewById(R.id.sentTab)).setTextColor(context.getResources().getColor(R.color.green_color2));
					((TextView) findViewById(R.id.receivedTab)).setTextColor(context.getResources().getColor(R.color.black));
				}
			}
		}
		
		this.listView = (ListView) findViewById(R.id.popsRequestsListView);
    	this.items = new ArrayList();
    	requestAdapter = new PopRequestsAdapter(this, items);
		requestAdapter.setListener(new RequestItemActionListener(this));
		this.listView.setAdapter(requestAdapter);
        // The list load starts before reviewBox is created below. Its onPostExecute, which may
        // call showReviewBox, runs on the UI thread only after onCreate returns, so reviewBox
        // exists by then.
        this.loadRequests(currentTab);

		findViewById(R.id.receivedTab).setOnClickListener(tabClickListener);
		findViewById(R.id.sentTab).setOnClickListener(tabClickListener);

		reviewBox = View.inflate(context, R.layout.review_box, null);
		// The box is inflated with no parent and sized to match the screen, so it covers the whole
		// list as an overlay.
		reviewBox.setOnClickListener(tabClickListener);
		reviewBox.setVisibility(View.GONE);
		reviewEditText = (EditText) reviewBox.findViewById(R.id.reviewBoxReviewEditText);
		// addContentView stacks the box above the pops_requests layout instead of replacing it.
		addContentView(reviewBox, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel task and nullify it
		if(requestListTask != null && requestListTask.getStatus() != AsyncTask.Status.FINISHED) {
			requestListTask.cancel(true);
			requestListTask = null;
		}
		// the other tasks and the banner's delayed post touch views or open screens too
		if (responseTask != null) responseTask.cancel(true);
		if (requestReviewTask != null) requestReviewTask.cancel(true);
		if (reviewPostTask != null) reviewPostTask.cancel(true);
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}
	
    //*** methods *********************************************************************************

    private RequestListTask requestListTask = null;

    /**
     * With no network, a dialog offers retry, which reloads the same tab, and close, which
     * finishes the activity.
     */
    void loadRequests(String tab) {
        if(AppSession.isNetworkAvailable(this)) {

			// showLoading runs before the running-task check, so it also runs when no new task
			// starts; the running task's onPostExecute calls hideLoading.
			appHelper.showLoading(this);

			// Only one list load runs at a time. If a load is still running, this call starts
			// nothing; when the running task ends on another tab than currentTab, it loads
			// currentTab instead of showing its own rows.
			if(requestListTask == null || requestListTask.getStatus() == AsyncTask.Status.FINISHED) {
                requestListTask = new RequestListTask();
	        	if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
	        		// From Honeycomb on, execute runs AsyncTasks one after another on a shared
	        		// serial executor. A fresh cached thread pool lets this load run without
	        		// waiting behind other tasks.
	        		requestListTask.executeOnExecutor(Executors.newCachedThreadPool(), tab);
	   			} else {
	   				requestListTask.execute(tab);
	   			}
			}
        } else {
        	AlertDialog.Builder dialog = AppSession.createDialogBuilder(this);
    		dialog.setTitle("Alert");
    		dialog.setMessage("Network connection fail.");
    		dialog.setIcon(android.R.drawable.ic_dialog_alert);
    		dialog.setCancelable(false);
    		// The retry listener keeps the tab passed to this call and not currentTab.
    		dialog.setPositiveButton("retry", new ReloadDialogListener(PopsRequestsActivity.this, tab));
    		dialog.setNegativeButton("close", new CancelDialogListener(PopsRequestsActivity.this));
    		dialog.show();
        }
    }

	// sends the user's response to a request
	void sendResponse(final ContentValues requestCV, final String response) {
		if(AppSession.isNetworkAvailable(context)) {
			appHelper.showLoading(context);
			String requestId = requestCV.getAsString("id");
			// While a response task is running, this call starts nothing, and the loading
			// indicator shown above stays until that task ends.
			if(responseTask == null || responseTask.getStatus() == AsyncTask.Status.FINISHED) {
				responseTask = new RequestResponseTask(requestCV);
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					responseTask.executeOnExecutor(Executors.newCachedThreadPool(), requestId, response);
				} else {
					responseTask.execute(requestId, response);
				}
			}
		} else {
			AlertDialog.Builder dialog = AppSession.createDialogBuilder(context);
			dialog.setTitle("Alert");
			dialog.setMessage("Network connection fail.");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setCancelable(false);
			dialog.setPositiveButton("retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Retry goes through the network check again with the same captured row and
					// response.
					sendResponse(requestCV, response);
				}
			});
			dialog.setNegativeButton("close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Close here only dismisses the dialog, unlike the list load's close, which
					// finishes the activity.
					dialogInterface.dismiss();
				}
			});
			dialog.show();
		}
	}

	// asks for a review of the given request
	void requestReview(final String requestID) {
		if(AppSession.isNetworkAvailable(context)) {
			appHelper.showLoading(context);
			if(requestReviewTask == null || requestReviewTask.getStatus() == AsyncTask.Status.FINISHED) {
				requestReviewTask = new RequestReviewTask();
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					requestReviewTask.executeOnExecutor(Executors.newCachedThreadPool(), requestID);
				} else {
					requestReviewTask.execute(requestID);
				}
			}
		} else {
			AlertDialog.Builder dialog = AppSession.createDialogBuilder(context);
			dialog.setTitle("Alert");
			dialog.setMessage("Network connection fail.");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setCancelable(false);
			dialog.setPositiveButton("retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					requestReview(requestID);
				}
			});
			dialog.setNegativeButton("close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			dialog.show();
		}
	}

	// posts a review with the given comment and rate for a request
	void postReview(final String comment, final String rate, final String requestID) {
		if(AppSession.isNetworkAvailable(context)) {
			appHelper.showLoading(context);
			if(reviewPostTask == null || reviewPostTask.getStatus() == AsyncTask.Status.FINISHED) {
				reviewPostTask = new ReviewPostTask();
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					reviewPostTask.executeOnExecutor(Executors.newCachedThreadPool(), comment, rate, requestID);
				} else {
					reviewPostTask.execute(comment, rate, requestID);
				}
			}
		} else {
			AlertDialog.Builder dialog = AppSession.createDialogBuilder(context);
			dialog.setTitle("Alert");
			dialog.setMessage("Network connection fail.");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setCancelable(false);
			dialog.setPositiveButton("retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					postReview(comment, rate, requestID);
				}
			});
			dialog.setNegativeButton("close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Keeps the tab to reload; its onClick reloads that tab, which may differ from currentTab by
	 * the time retry is tapped.
	 */
	private class ReloadDialogListener implements DialogInterface.OnClickListener {
		private String tab_id;
		public ReloadDialogListener(PopsRequestsActivity popsRequestsActivity, String tab){

			tab_id = tab;
		}

		public void onClick(DialogInterface dialog, int which) {
			loadRequests(tab_id);
		}
	}
	
	private class CancelDialogListener implements DialogInterface.OnClickListener {
		public CancelDialogListener(PopsRequestsActivity menusListActivity) {
		}

		public void onClick(DialogInterface dialog, int which) {
			// Closes the whole screen, since without a list there is nothing else to show.
			finish();
		}
	}

	
	/**
	 * Created on the first success banner. onBackPressed and onDestroy clear its queue so no
	 * pending dismissal runs afterwards.
	 */
	Handler handler;
	
	/**
	 * Keeps the row's values for the chat step. responseText is set in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after the background work ends.
	 */
	private final class RequestResponseTask extends AsyncTask {

		private ContentValues requestValues;
		private String responseText;
		
        public RequestResponseTask(ContentValues values) {
			this.requestValues = values;
		}
        protected final Object doInBackground(Object... params) {
            String requestContent = null;

            try {
                // parameter
                String requestID = (String) params[0];
                responseText = (String) params[1];

                BasicHttpParams httpParams = new BasicHttpParams();
                // "apiTimeout" sets only the connection timeout, in milliseconds, with a default
                // of 30000; it does not limit how long the reply takes to read.
                HttpConnectionParams.setConnectionTimeout(httpParams, appHelper.getIntPref(context,
                        "apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                // The base URL comes from the "DYNAMIC_URL" preference and the command is chosen
                // by the cmd query parameter; the other tasks follow the same pattern.
                HttpPost port = new HttpPost(appHelper.getStringPref(context,
                        "DYNAMIC_URL", "https://m.service.example") +
                        "/api?cmd=RequestResponse");

                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("locale",
                        new StringBody(AppSession.getLanguage2(context)));
                multipartEntity.addPart("appBundleID",
                        new StringBody(appHelper.bundleId));
                multipartEntity.addPart("UUID",
                        new StringBody(appHelper.uuid));
                multipartEntity.addPart("requestID",
                        new StringBody(requestID));
                // Only the response text is sent as UTF-8; the other parts use StringBody's
                // default charset.
                multipartEntity.addPart("response",
                        new StringBody(responseText, Charset.forName("UTF-8")));

                port.setEntity(multipartEntity);
                // With a null charset, EntityUtils uses the charset the entity declares, or the
                // library default when none is given.
                requestContent = EntityUtils.toString(httpClient.execute(port).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestContent;
        }

        protected final void onCancelled() {
            super.onCancelled();
        }

        // update the UI from results of doInBackground
        protected final void onPostExecute(Object result) {

            String resultStr = (String) result;

            // A cancelled task skips all UI work, hideLoading included. onDestroy cancels the
            // tasks this way so no views are touched after the activity is gone.
            if(!this.isCancelled()) {
            	appHelper.hideLoading(context);

                try {
                    if (resultStr != null) {
                        JSONObject jsonObject = new JSONObject(resultStr);

                        // Both result 1 and an "accept" response are needed. Any other result
                        // code, or result 1 with another response, sends the JSON to
                        // handleServerAction and does not reload the list. A missing "result" key
                        // throws JSONException, which is caught below.
                        if(jsonObject.getInt("result") == 1 && responseText.equals("accept")){

                                ChatDatabase chatDatabase = new ChatDatabase(context, AppSession.databaseName);

                                //insert user if not exist.
                                String userID = "";
                                String userName = "";

                                if(requestValues.containsKey("userName")){ userName =  requestValues.getAsString("userName");}
                                if(requestValues.containsKey("userID")){ userID =  requestValues.getAsString("userID"); }

                                // The chat step needs both a name and an id. If either is missing,
                                // it skips straight to the reload.
                                if(userName.length() > 0 && userID.length() > 0){
                                    // Inserts the user only when no row exists for this userID,
                                    // keeping one stored user per id.
                                    if(ChatDatabase.getUser(chatDatabase.getWritableDatabase(), userID) == null) {
                                        if(userID.length() > 0 && userName.length() > 0) {
                                            ContentValues userCV = new ContentValues();
                                            userCV.put("_userID", userID);
                                            userCV.put("imageURL", requestValues.getAsString("imageURL"));
                                            userCV.put("userName", userName);
                                            chatDatabase.insertUser(chatDatabase.getWritableDatabase(), userCV);
                                        }
                                    }
                                    //check if a chat room with this user exist.
                                    ContentValues chatCV = ChatDatabase.getChatByRef(chatDatabase.getReadableDatabase(), userID,  "0");

                                    //create new chat room.
                                    if (chatCV == null) {
                                        // A new chat uses refType "0" and refID set to the user
                                        // id, matching the lookup above. Its id is the last chat
                                        // id plus one, so a last id of 7 gives 8.
                                        chatCV = new ContentValues();
                                        chatCV.put("refType", "0");
                                        chatCV.put("refID", userID);
                                        chatCV.put("_chatID", ChatDatabase.getLastChatId(chatDatabase.getReadableDatabase()) + 1);
                                        chatDatabase.insertChat(chatDatabase.getWritableDatabase(), chatCV);
                                    }

                                    // Asks for messenger updates before the chat screen opens.
                                    AppSession.fetchMessengerUpdates(PopsRequestsActivity.this.context);

                                    // unread is set to 0 only on the values handed to the chat
                                    // screen; it is not written to the database here.
                                    chatCV.put("unread", 0);
                                    //call chat details
									Intent chatIntent = new Intent(PopsRequestsActivity.this, ChatDetails.class);
                                    chatIntent.putExtra("chat_cv", chatCV);
                                    chatIntent.putExtra("title", userName);
                                    // The full server reply goes to the chat screen as
                                    // generalJsonString.
                                    chatIntent.putExtra("generalJsonString", resultStr);
                                    PopsRequestsActivity.this.startActivity(chatIntent);
                                }

                                // Runs after the chat screen is started and refreshes the rows for
                                // whichever tab is current.
                                loadRequests(currentTab);
                                
                        } else{
                            appHelper.handleServerAction(context, context, jsonObject);
                        }

                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

	RequestResponseTask responseTask = null;
	
	/**
	 * Takes one parameter, the request id, and posts the RequestReview command.
	 */
	final class RequestReviewTask extends AsyncTask {
        final PopsRequestsActivity activity = PopsRequestsActivity.this;
        protected final Object doInBackground(Object... params) {
            String requestContent = null;

            try {
                // parameter
                String requestID = (String) params[0];
                
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, appHelper.getIntPref(context,
                		"apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost port = new HttpPost(appHelper.getStringPref(context,
                		"DYNAMIC_URL", "https://m.service.example") + 
                		"/api?cmd=RequestReview");

        		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        		multipartEntity.addPart("locale",
        				new StringBody(AppSession.getLanguage2(context)));
        		multipartEntity.addPart("appBundleID",
        				new StringBody(appHelper.bundleId));
        		multipartEntity.addPart("UUID",
        				new StringBody(appHelper.uuid));
        		multipartEntity.addPart("requestID",
        				new StringBody(requestID));

        		port.setEntity(multipartEntity);
                requestContent = EntityUtils.toString(httpClient.execute(port).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestContent;
        }

        protected final void onCancelled() {
            super.onCancelled();
        }

        // update the UI from results of doInBackground
        protected final void onPostExecute(Object result) {
            String resultStr = (String) result;

            if(!this.isCancelled()) {
            	appHelper.hideLoading(context);
            	if (resultStr != null) {
            		try {
            			JSONObject jsonObject = new JSONObject(resultStr);
            			// handleServerAction runs on every parsed reply before the result code is
            			// checked. RequestResponseTask, by contrast, calls it only on failure.
            			appHelper.handleServerAction(context, context, jsonObject);
            			int resultCode = jsonObject.getInt("result");
            			if (resultCode == 1) {
        					View succeedBanner = AppSession.showSuccessBanner(context,
        							AppSession.getStringRes(context,R.string.Succeed));
        					if (succeedBanner != null) {
        						succeedBanner.setOnClickListener(new PanelCloseListener(this));
        						if (handler == null) handler = new Handler();
        						// Posts RequestsBannerDismissRunnable 10 000 ms later. It is posted only when
        						// the banner was shown.
        						handler.postDelayed(new RequestsBannerDismissRunnable(PopsRequestsActivity.this), 10000);//delay 10 sec
        					}
        					// The list reloads on success whether or not a banner could be shown.
        					loadRequests(currentTab);
                        }
                    } catch (JSONException exception) {
                    	exception.printStackTrace();
                    }
                }
            }
        }
    }
	
	/**
	 * Takes comment, rate and requestID in that order and posts the PostReview command.
	 */
	final class ReviewPostTask extends AsyncTask {
        final PopsRequestsActivity activity = PopsRequestsActivity.this;
        protected final Object doInBackground(Object... params) {
        	String requestContent = null;

        	try {
        		// parameter
        		String comment = (String) params[0];
        		String rate = (String) params[1];
				String requestID = (String) params[2];

        		BasicHttpParams httpParams = new BasicHttpParams();
        		HttpConnectionParams.setConnectionTimeout(httpParams, appHelper.getIntPref(context,
        				"apiTimeout", 30000));
        		HttpClient httpClient = new DefaultHttpClient(httpParams);
        		HttpPost port = new HttpPost(appHelper.getStringPref(context,
        				"DYNAMIC_URL", "https://m.service.example") +
        				"/api?cmd=PostReview");

        		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        		multipartEntity.addPart("locale",
        				new StringBody(AppSession.getLanguage2(context)));
        		multipartEntity.addPart("appBundleID",
        				new StringBody(appHelper.bundleId));
        		multipartEntity.addPart("UUID",
        				new StringBody(appHelper.uuid));
        		multipartEntity.addPart("comment",
        				new StringBody(comment, Charset.forName("UTF-8")));
        		multipartEntity.addPart("rate",
        				new StringBody(rate));
				multipartEntity.addPart("requestID",
						new StringBody(requestID));

        		port.setEntity(multipartEntity);
        		requestContent = EntityUtils.toString(httpClient.execute(port).getEntity(), (Charset) null);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	return requestContent;
		}

        protected final void onCancelled() {
        	super.onCancelled();
		}

        // update the UI from results of doInBackground
        protected final void onPostExecute(Object result) {
        	String resultStr = (String) result;

        	if(!this.isCancelled()) {
				appHelper.hideLoading(context);
				if (resultStr != null) {
					try {
						JSONObject jsonObject = new JSONObject(resultStr);
						appHelper.handleServerAction(context, context, jsonObject);
						int resultCode = jsonObject.getInt("result");
						if (resultCode == 1) {
							// review succeed
							InputMethodManager imm = (InputMethodManager) getSystemService(
									Context.INPUT_METHOD_SERVICE);
							// On success the keyboard and review box close before the banner
							// appears; on failure the box stays open with its text, so the user
							// can submit again.
							if (reviewEditText.getWindowToken() != null) {
								imm.hideSoftInputFromWindow(reviewEditText.getWindowToken(), 0);
							}
							reviewBox.setVisibility(View.GONE);
							View succeedBanner = AppSession.showSuccessBanner(context, AppSession.getStringRes(context,R.string.Review_Sent));
							if (succeedBanner != null) {
								succeedBanner.setOnClickListener(new BannerCloseListener(this));
								if (handler == null) handler = new Handler();
								handler.postDelayed(new RequestsBannerDismissRunnable(PopsRequestsActivity.this), 10000);//delay 10 sec
							}
							loadRequests(currentTab);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        	}
        }
    }

	RequestReviewTask requestReviewTask = null;
	ReviewPostTask reviewPostTask = null;
	
	/**
	 * requestType records the tab this load was started for, so onPostExecute can tell whether the
	 * user has switched tabs since.
	 */
	private final class RequestListTask extends AsyncTask {
		private String requestType = "";

        protected final Object doInBackground(Object... params) {
            String requestContent = null;

            try {
                // parameter
                String type = (String) params[0];
                // Stored before the network call, so the tab comparison in onPostExecute works
                // even when the request fails.
                this.requestType = type;

                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, appHelper.getIntPref(context,
                		"apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParams);
                HttpPost port = new HttpPost(appHelper.getStringPref(context,
                		"DYNAMIC_URL", "https://m.service.example") + 
                		"/api?cmd=RequestList");

        		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        		multipartEntity.addPart("locale",
        				new StringBody(AppSession.getLanguage2(context)));
        		multipartEntity.addPart("appBundleID",
        				new StringBody(appHelper.bundleId));
        		multipartEntity.addPart("UUID",
        				new StringBody(appHelper.uuid));
        		multipartEntity.addPart("type",
        				new StringBody(type));
        		
        		port.setEntity(multipartEntity);
                requestContent = EntityUtils.toString(httpClient.execute(port).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return requestContent;
        }

        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Handles two kinds of array entries. One with "type" carries pending counts for the tab
         * labels, and one with "id" and "userID" becomes a list row. Entries with neither are
         * skipped.
         */
        private void applyRequests(JSONArray requests) throws JSONException {
        	items.clear();
			
	    	// The adapter is told which tab the rows belong to before they are added.
	    	requestAdapter.setFolder(requestType);
	    			    
	    	for(int i = 0; requests.length() > i; i++) {
	    		JSONObject item = requests.getJSONObject(i);
	    		
	    		if(item.has("type")) {
	    			String label;
	    			// received
	    			label = getResources().getString(R.string.Received);
	    			// A pending_received of 3 gives the Received text followed by " (3)"; a
	    			// missing count or one of 0 leaves the plain label.
	    			if(item.has("pending_received") && item.getInt("pending_received") > 0) {
	    				label += " (" + item.getString("pending_received") + ")";
	    			}
	    			if (findViewById(R.id.receivedTab) != null) {
						((TextView) findViewById(R.id.receivedTab)).setText(label);
					}
	    			// sent
	    			label = getResources().getString(R.string.Sent);
	    			if(item.has("pending_sent") && item.getInt("pending_sent") > 0) {
	    				label += " (" + item.getString("pending_sent") + ")";
	    			}
	    			if (findViewById(R.id.sentTab) != null) {
						((TextView) findViewById(R.id.sentTab)).setText(label);
					}
	    		} else if (item.has("id") && item.has("userID")) {
	    			// Every field is copied as a string, so numeric fields reach the adapter and
	    			// later callers as text.
	    			ContentValues values = new ContentValues();
	    			Iterator keys = item.keys();
	    			while (keys.hasNext()) {
	    				String key = (String)keys.next();
	    				values.put(key, item.getString(key));
	    			}
	    			// A null reviewId never matches, since equals(null) is false. The first
	    			// matching row opens the box, and clearing the id keeps later reloads from
	    			// opening it again.
	    			if (values.containsKey("id") && values.getAsString("id").equals(reviewId)) {
						reviewId = null;
						showReviewBox(values);
	    			}
					items.add(values);
	    		}
	    	}
	    	
	    	// The counts entry is not added to items, so a reply holding only counts still shows
	    	// the empty message.
	    	if (items.size() == 0) {
		    	findViewById(R.id.noItemTextView).setVisibility(View.VISIBLE);
	    	} else {
		    	findViewById(R.id.noItemTextView).setVisibility(View.GONE);
	    	}

	    	requestAdapter.notifyDataSetChanged();
	    	// Scrolls back to the first row after each refill.
	    	listView.setSelection(0);

        }
        
        // update the UI from results of doInBackground
        protected final void onPostExecute(Object result) {
            String resultStr = (String) result;

            if(!this.isCancelled()) {
            	// hideLoading runs before the tab check; when the load is redone, loadRequests
            	// shows the indicator again.
            	appHelper.hideLoading(context);
            	if (!requestType.equals(currentTab)) {
            		// The task's status is not yet FINISHED while onPostExecute runs, so the field
            		// must be cleared or loadRequests would start nothing. The stale result is
            		// dropped and currentTab is loaded.
            		requestListTask = null;
            		loadRequests(currentTab);
            		return;
            	}
            	// A failed request leaves the previous rows and labels in place.
            	if (resultStr != null) {
	        		try {
						applyRequests(new JSONArray(resultStr));
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }
        }
    }
}
