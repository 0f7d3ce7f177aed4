package ralvilin.popup.account;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.PopupBaseActivity;

import com.example.android.billing.util.BillingServiceConnection;
import com.example.android.billing.util.ConsumeTask;
import com.example.android.billing.util.IabHelper;
import com.example.android.billing.util.IabResult;
import com.example.android.billing.util.Purchase;
import com.facebook.CallbackManager;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends PopupBaseActivity {
	AppSession utils;
	Context context;
	private CallbackManager callbackManager;
	private GameRequestDialog gameRequestDialog;
	IabHelper billingHelper;
	String pendingSku = null;
	String pendingItemId = null;
	private TextView creditsView;
	private PurchaseConfirmTask purchaseConfirmTask;
	Handler handler;

	public static final class XorDecoder {

		/**
		 * @param cipher：原始密碼
		 * @param key：鑰匙密碼
		 * @return 每個位元組與循環的鑰匙做XOR後的結果
		 */
		static byte[] xorWithKey(byte[] cipher, byte[] key){
			byte[] out = new byte[cipher.length];
			for (int i = 0; i < cipher.length; i++) {
				out[i] = (byte) (cipher[i] ^ key[i%key.length]);
			}
			return out;
		}
	}

	/**
	* in-app billing listeners.
	*/
	
	IabHelper.OnPurchaseFinishedListener purchaseListener = new PurchaseFinishedListener(this);
	IabHelper.QueryInventoryFinishedListener inventoryListener = new InventoryQueryListener(this);
	IabHelper.OnConsumeFinishedListener consumeListener = new ConsumptionFinishedListener(this);

	public final void launchPurchase(Context mContext, Purchase purchase) {
		if (utils.isNetworkAvailable(this)) {
			if (purchaseConfirmTask == null || purchaseConfirmTask.getStatus() == AsyncTask.Status.FINISHED) {
				utils.showLoading(context);
				purchaseConfirmTask = new PurchaseConfirmTask(this, purchase);
				if(AppSession.getSdkVersion() >= 11){
					purchaseConfirmTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
				}else{
					purchaseConfirmTask.execute(new Void[0]);
				}
			}
		} else {
			AlertDialog.Builder adBuilder = utils.createDialogBuilder(this);
			adBuilder.setTitle("Alert");
			adBuilder.setMessage("Network connection fail.");
			adBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			adBuilder.setCancelable(false);
			adBuilder.setPositiveButton("retry", new RetryPurchaseListener(this, mContext, purchase));
			adBuilder.setNegativeButton("close", new CloseDialogListener(this));
			adBuilder.show();
		}
	}

	final boolean isOwnedByCurrentUser(Purchase purchase)
	{
		return (purchase.developerPayload.equalsIgnoreCase(utils.getStringPref(this, "userid" , "")));
	}

	/**
	* granting the verified purchase
	*/
	private final class PurchaseConfirmTask  extends AsyncTask<Object, Void, String> {
		private Context context;
		private Purchase purchase;

		public PurchaseConfirmTask (Context mContext, Purchase mPurchase) {
			this.context = mContext;
			this.purchase = mPurchase;
		}

		@Override
		protected final String doInBackground( final Object... arg0 ) {
			return sendConfirmRequest();
		}

		@Override
		protected final void onPostExecute(final String result) {
			if (!isCancelled()) {
				utils.hideLoading(StoreActivity.this.context );
				if (result != null) {
					try {
						JSONObject myJsonObject	= new JSONObject(result);
						if(myJsonObject.has("result")){
							int cResult = myJsonObject.getInt("result");

							// Method called with the server code and server data to preform action as directed

							utils.handleServerAction(StoreActivity.this.context , StoreActivity.this.context ,myJsonObject);

							if(1 == cResult){
								if(purchase != null){
									IabHelper helper = billingHelper;
									helper.checkNotDisposed();
									helper.checkSetupDone("consume");
									List<Purchase> purchases = new ArrayList<Purchase>();
									purchases.add(purchase);
									Handler consumeHandler = new Handler();
									helper.flagStartAsync("consume");
									new Thread(new ConsumeTask(helper, purchases, consumeListener, consumeHandler)).start();
								}
								if(myJsonObject.has("total_credits")){
									AppSession.setStringPref(context, "total_credits", myJsonObject.getString("total_credits"));		
									creditsView.setText(myJsonObject.getString("total_credits"));
								}
							}
						}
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

		/**
		 * Sends the purchase confirmation request to the server.
		 */
		private String sendConfirmRequest() {
			String result = null;
			try {
				// Setup the HttpClient.
				BasicHttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
					utils.getIntPref(context, "apiTimeout", 30000));
				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				// Set up the request with the needed api call
				String api = "/api?cmd=ConfirmPurchase";
				String baseURL = utils.getStringPref(context, "DYNAMIC_URL",
					"https://m.appserver.example");
				HttpPost post = new HttpPost(baseURL + api);

				// Build the entity that will be in the body of the request
				List nameValuePairs = new ArrayList();
				nameValuePairs
				.add(new BasicNameValuePair("UUID", utils.uuid));
				nameValuePairs
				.add(new BasicNameValuePair("appBundleID", utils.bundleId));
				nameValuePairs.add(new BasicNameValuePair("responseData", purchase.originalJson));
				nameValuePairs.add(new BasicNameValuePair("signature", purchase.signature));
				nameValuePairs.add(new BasicNameValuePair("locale", utils.getLanguage(context)));

				// Set the request parameters
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				result = EntityUtils
					.toString(httpClient
						.execute(post).getEntity(), (Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}


	public void fbInvite(View v) {
		// Start the create request dialog for facebook frinds

		// Create the message to be sent to facebook frind(s)
		GameRequestContent content = new GameRequestContent.Builder()
		.setMessage("Hi, download POPUP and try, pretty cool :)").build();

		gameRequestDialog.show(content);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("POPUP", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (billingHelper == null) {
			return;
		}
		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}else{
			Log.d("POPUP", "onActivityResult handled by IABUtil.");
		}
		// Pass the activity result to the facebook call back manager
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (findViewById(R.id.succeed_block) != null && findViewById(R.id.succeed_block).getVisibility() == View.VISIBLE) {
			utils.hideSuccessBanner(context);
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
		} else {
			super.onBackPressed();
		}
	}

	public void onBuyCreditsClicked(View view) {
		String userId = utils.getStringPref(this, "userid", "");
		if (TextUtils.isEmpty(userId)) return;
		String sku = null;
		if (view.getId() == R.id.credits_btn_2) {
			sku = "popupcredits.2";
		} else if (view.getId() == R.id.credits_btn_5) {
			sku = "popupcredits.5";
		}

		IabHelper helper = billingHelper;
		IabHelper.OnPurchaseFinishedListener listener = purchaseListener;

		helper.checkNotDisposed();
		helper.checkSetupDone("launchPurchaseFlow");
		helper.flagStartAsync("launchPurchaseFlow");

		if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
			IabResult result = new IabResult(-1009,
			"Subscriptions are not available.");
			helper.flagEndAsync();
			if (listener != null) listener.onPurchaseFinished(result, null);
			return;
		}

		try {
			helper.logDebug("Constructing buy intent for " + sku + ", item type: " + "inapp");
			Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp", userId);
			int response = helper.getResponseCodeFromBundle(buyIntentBundle);
			if (response != 0) {
				helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
				helper.flagEndAsync();
				IabResult result = new IabResult(response, "Unable to buy item");
				if (listener != null) listener.onPurchaseFinished(result, null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			helper.logDebug("Launching buy intent for " + sku + ". Request code: 10349");
			helper.requestCode = 10349;
			helper.purchaseListener = listener;
			helper.purchasingItemType = "inapp";
			startIntentSenderForResult(pendingIntent.getIntentSender(), 10349, new Intent(),
			Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}
		catch (IntentSender.SendIntentException e) {
			helper.logError("SendIntentException while launching purchase flow for sku " + sku);
			e.printStackTrace();
			helper.flagEndAsync();

			IabResult result = new IabResult(-1004, "Failed to send intent.");
			if (listener != null) listener.onPurchaseFinished(result, null);
		}
		catch (RemoteException e) {
			helper.logError("RemoteException while launching purchase flow for sku " + sku);
			e.printStackTrace();
			helper.flagEndAsync();

			IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
			if (listener != null) listener.onPurchaseFinished(result, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		utils = AppSession.getInstance(this);	
		context = this;

		callbackManager = CallbackManager.Factory.create();

		// Check to see if API services are available

		if (GameRequestDialog.canShow()) {

			gameRequestDialog = new GameRequestDialog(this);

			gameRequestDialog.registerCallback(callbackManager, new FacebookInviteCallback(this));
		}

		// set initial values for the textView on the page on page load
		String creditsTotal = utils.getStringPref(context, "total_credits", "0");
		// Set the Total Popup Credits from the preference count.
		// This will most likely up updated by other api calls but showing
		// cached amount here for display purposes.
		creditsView = (TextView) findViewById(R.id.popup_credits_total);
		creditsView.setText(creditsTotal);

		utils.showLoading(context);

		String publicKey;

		Log.d("POPUP", "Creating IAB helper.");

		XorDecoder xorDecoder = new XorDecoder();

		String key="key_pass";//Key必须一致,用以解密

		byte[] in = Base64.decode("JiwwHTkLMj0pAhIuGAoaNFISSR0xMDY1KiQ2HDEwSzImLDAdMwY4MCo0PB4ZFzUUWE4VMUgIJQcTVR07BBUqMl9cPBUmCTASKhIKDgQ7SwE/FA9sQhsfPRo/GD4JJR84GzIYCjhQNjo+XAA3RwUfWCFWDzEkAx1GLhE1MCgxG0UYSkxoAg0ZIAwNSjMIUgQ2OhYyMTEzBSYYUC8nPi4kJFsGHjYZC0IcLgAOKxUSSgpSNT4yIAorJQ4ALW5EDkQbI1ZPaDY2WBJENko+JBgpXCpWIA4SCAkyExBBNykzCioREio7CBQUKx0JLDNGUkUYOy8+Cik1IiU+PAE7RRY7GRwBCHRBUB5BGCoyNT8GFUY/FQw2OgBAFhwTFxojOFgkKQc7PEMvMEMOKD4QCSk/Rl8VQR0hCgcFCS0ubjMnGAAgIAAIPSYwQFMRNhcaEyMHXCILcBQPIgEZHE8xPlJKRQcqNjcBVEBLXiQIJgJKESo/EkwqMlkHKy0IGj5fOBgnJTQwGzEwMjE=",Base64.DEFAULT);
		byte[] passwd  = key.getBytes();
		// 进行解码
		byte[] out = xorDecoder.xorWithKey(in, passwd);

		publicKey = new String(out);

		if (!publicKey.contains("IBCgKCAQEAivFg3+ln8iVtx0dd")) {
			throw new RuntimeException("This is not my key");
		}

		// Create and setup the IAB helper object with the key
		billingHelper = new IabHelper(this, publicKey);

		// enable debug logging (for a production application, you should set this to false).
		billingHelper.checkNotDisposed();
		billingHelper.debugLogging = true;

		// Start the setup and pass on a listener to deal with what to do with setup
		Log.d("POPUP", "Starting setup.");
		IabHelper.OnSetupFinishedListener broadcastListener = new BillingSetupListener(this);
		IabHelper helper = billingHelper;
		helper.checkNotDisposed();
		if (helper.setupDone) throw new IllegalStateException("IAB helper is already set up.");

	   	// Connection to IAB service
		helper.logDebug("Starting in-app billing setup.");
		helper.serviceConnection = new BillingServiceConnection(helper, broadcastListener);
	   	Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	   	billingServiceIntent.setPackage("com.android.vending");

	   	// Check if Billing is supported
		if (!helper.context.getPackageManager().queryIntentServices(billingServiceIntent, 0).isEmpty()) {
			helper.context.bindService(billingServiceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
		}else{
			broadcastListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("POPUP", "Destroying helper.");
		if (billingHelper != null) {
			IabHelper helper = billingHelper;
			helper.logDebug("Disposing.");
			helper.setupDone = false;
			if (helper.serviceConnection != null) {
				helper.logDebug("Unbinding from service.");
				if (helper.context != null) {
					helper.context.unbindService(helper.serviceConnection);
				}
			}
			helper.disposed = true;
			helper.context = null;
			helper.serviceConnection = null;
			helper.service = null;
			helper.purchaseListener = null;
			billingHelper = null;
		}
	}


}
