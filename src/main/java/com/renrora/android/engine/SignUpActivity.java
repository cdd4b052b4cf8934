/*
 * Creates an account from a login, password and email, then signs the new user in and opens the
 * profile editor. onCreate shows an account text formatted with the current service's domain and
 * prepares a progress dialog the user cannot cancel. btnSubmitHandler reads the form and builds
 * the "from" tag. When a connection is available it shows the dialog and starts UserCreator. Its
 * background POST returns the HTTP response, or null on any exception, and onPostExecute passes
 * that to updateUI on the main thread. updateUI reads the Status header and then either shows the
 * server's errors or stores the session and moves on.
 */
package com.renrora.android.engine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.ApiHelpers;
import com.renrora.api.Renrora;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SignUpActivity extends Activity{
	/**
	 * Refers to the static client held by RenroraTabActivity, so setCurrentUser and saveSession
	 * below act on that shared object.
	 */
	private Renrora mRenrora = RenroraTabActivity.renrora;
	private TextView tvResponse;

	/**
	 * Form values are kept in fields because updateUI runs after the task returns and still needs
	 * login and password.
	 */
	private String login;
	private String password;
	private String email;
	private String from;
	
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.signup_tab);  

		LinearLayout ll = (LinearLayout) findViewById(R.id.llSignup);
 
		tvResponse = (TextView) findViewById(R.id.tvResponse);
		
		// The resource is a format pattern whose placeholder is filled with the service domain.
		String str = this.getString(R.string.account_speech);
		
		/* Retrieved and displayed domain name */
		TextView tvAccountSpeech = (TextView) findViewById(R.id.tvAccountSpeech);
		String domain = mRenrora.getCurrentService().getDomain();
		tvAccountSpeech.setText(String.format(str, domain));

		dialog = new ProgressDialog(this);
        dialog.setMessage("Chargement...");
        dialog.setCancelable(false);
	}

	/*
	 * Handler for submit Form button
	 */
	public void btnSubmitHandler(View v){
		ActivityHelper.closeKeyboard(this, v);
		
		// instanciate local variables
		EditText etLogin = (EditText) findViewById(R.id.etLogin);
		EditText etPassword = (EditText) findViewById(R.id.etPassword);
		EditText etEmail = (EditText) findViewById(R.id.etEmail);

		// Retrieved current value
		login = etLogin.getText().toString();
		password = etPassword.getText().toString();
		email = etEmail.getText().toString();
		
		String app_name;
		
		// The mashup flag is a string resource compared with "true"; in that case a fixed app name
		// is used. For example, an app name X yields a from value of "android_official_X".
		if(getResources().getString(R.string.mashup).equals("true"))
		{
			app_name = "Renrora";
		}
		else{
			app_name = mRenrora.getCurrentService().getAppName();
		}

		from = "android_official_"+app_name;
		
		if(ActivityHelper.checkConnexion(this)){
        	// The try keeps an exception from show from stopping the submission; it is printed and
        	// the task still starts.
        	try{
        		dialog.show();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
			new UserCreator().execute(login, password, email, from);
        }
	}
	
	public void updateUI(HttpResponse response){
		// Null means the request threw before any response existed, so the user is asked to retry.
		if(response == null){
			dialog.hide();
			Toast.makeText(this.getBaseContext(), "Problème de connexion veuillez rééessayer", Toast.LENGTH_LONG).show();
		}
		else{
			// Status comes from a "Status" response header; getFirstHeader returns null if the
			// header is absent, so it must be present. Only "200" and "201" count as success. Any
			// other value, such as "422", puts the prefix before the extracted errors.
			String status = response.getFirstHeader("Status").getValue();
			String errors = "";

			System.out.println("Response Status = " + status);

			if(!(status.equals("200") || status.equals("201"))){
				errors = "Veuillez corriger les erreurs suivantes:\n"; 
				errors += ApiHelpers.extractErrors(response);
			}

	    	dialog.dismiss();
	    	
	    	tvResponse.setText(errors);
	    	
			// An empty error text is the success signal. If parsing fails, the blank User created
			// here still receives the password and becomes the saved session.
			if(errors.equals("")){
				ActivityHelper.addPreference(this, "settings", "login", login);
				User u = new User();
				
				RenroraResponse objRenroraResponse = new RenroraResponse(response);
				boolean parseOK = objRenroraResponse.parse();
				
				if(parseOK){
					u = objRenroraResponse.getFirstUser();
				}
				
				u.setPassword(password);
	
				mRenrora.setCurrentUser(u);
				
				mRenrora.saveSession(this);
	
				Toast.makeText(this.getBaseContext(), "Bienvenue "+login+" !", Toast.LENGTH_SHORT).show();
				Toast.makeText(this.getBaseContext(), "Veuillez compléter votre profil.", Toast.LENGTH_LONG).show();

				Intent i = new Intent(this, UserEditActivity.class);
				Bundle extras = new Bundle();
				i.putExtra("screen1", "invite");
				i.putExtra("screen2", "follow");
				i.putExtras(extras);
		        startActivity(i);
		        
				finish();
		
				// The host switches to its first tab after this screen is finished and the editor
				// is started.
				RenroraTabActivity.tabs.setCurrentTab(0);
			}
    	}
	}
	
	private class UserCreator extends AsyncTask<String, Void, HttpResponse>{
		@Override
		protected HttpResponse doInBackground(String... params){
			// Stays null on any exception, which updateUI treats as a connection failure.
			HttpResponse resp = null;
			try{
				String host = "";

				String mashup = getResources().getString(R.string.mashup);

				if(mashup.equals("true")){
					host="www.social.example";
				}
				else{
					host = mRenrora.getCurrentService().getHost();
				}
								
				String url = "https://"+host+"/api/users.xml";
				System.out.println("URL : " + url);
				
				HttpClient httpclient = new DefaultHttpClient();
				
				// specify the URL you want to post to
				HttpPost httppost = new HttpPost(url);
				
				// create a list to store HTTP variables and their values
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

				// Indices follow the execute call order: login, password, email, from. mobile_id
				// is added separately from the device id.
				BasicNameValuePair bnvLogin = new BasicNameValuePair("login", params[0]);
				BasicNameValuePair bnvPassword = new BasicNameValuePair("password", params[1]);
				BasicNameValuePair bnvEmail = new BasicNameValuePair("email", params[2]);
				BasicNameValuePair bnvFrom = new BasicNameValuePair("from", params[3]);
				BasicNameValuePair bnvId = new BasicNameValuePair("mobile_id", ActivityHelper.getAndroidUniqueId(SignUpActivity.this));
								
				httpParams.add(bnvLogin);
				httpParams.add(bnvPassword);
				httpParams.add(bnvEmail);
				httpParams.add(bnvFrom);
				httpParams.add(bnvId);
				
				// URL-encodes the variables inside the list (important!)
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(httpParams);
				
				// tell the httppost object about the encoded URL variables
				httppost.setEntity(formEntity);
				
				// execute the HTTP POST request & receive the HTTP response
				
				resp = httpclient.execute(httppost);
				
			}catch(Exception e){
				e.printStackTrace();
			}	
			    
			return resp;
		}

		@Override
		protected void onPostExecute(HttpResponse resp){
			updateUI(resp);
		}	
	}
}
