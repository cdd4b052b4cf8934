package fr.rennomex.io;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import fr.rennomex.EGSInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpClient class is used to configure and execute HTTP API Requests and Downloads.
 */
public class HttpClient extends DefaultHttpClient {
	// Context
	private Context context;
	
	private String useragent;

	private String mutex = "";

	// Default Charset Name
	public static final String DEFAULT_CHARSETNAME = "ISO-8859-1";
	
	// Http Content Type contents
	public static final String JPEGPICTURE_FILECONTENTTYPE = "image/jpeg";
	public static final String GIFPICTURE_FILECONTENTTYPE = "image/gif";
	public static final String HTML_FILECONTENTTYPE = "text/html";
	public static final String ZIP_FILECONTENTTYPE = "text/html";
		
	/**
	 * The HTTPClient running the HTTP Requests
	 * @param context Application context
	 */
	public HttpClient(Context context) {
		super();
		this.context = context;
		useragent = initUserAgent();
	}

	/**
	 * Launch an http request and save it to a file and return its Content Type from the Http Header
	 * @param input_url the HTTP input_url to reach
	 * @param dest the file whose name is used for the private application file to be written
	 * @return The content type returned in the HTTP Header of the API request
	 */
	public synchronized String storeFile(String input_url, File dest) {
		synchronized (mutex) {
			String contenttype = null;

			if ((input_url != null) && (dest != null) && (context != null)) {
				HttpResponse response;
	
				EGSInstance.log("URL request : " + input_url);
		
				// Effectue la requete vers l'url
				response = getResponse(input_url);	
				FileOutputStream fos = null;
				
				try {
					// ouverture du stream de cache
					fos = context.openFileOutput(dest.getName(), Context.MODE_PRIVATE);
					
					// Si fichier cache ouvert
					if ((fos != null) && (checkResponse(response) == true)) {
						if (
							(response != null)
							&& (response.getEntity() != null)
							&& (response.getEntity().getContentType() != null)
						) {
							contenttype = response.getEntity().getContentType().getValue();
							// lecture et écriture des données
							response.getEntity().writeTo(fos);
						}
						fos.flush();
						fos.close();
					}
					
				} catch (FileNotFoundException e) {
					dest.delete();
					e.printStackTrace();
				} catch (IOException e) {
					contenttype = null;
					dest.delete();
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (response != null) {
						if (response.getEntity() != null) {
							// Consume le contenu
							finishEntity(response.getEntity());	
						}
					}
				}
			} else {
				if (input_url == null) {
					EGSInstance.log("HTTP storeFile URL is NULL");
				}
				if (dest == null) {
					EGSInstance.log("HTTP storeFile dest is NULL");
				}
				if (context == null) {
					EGSInstance.log("HTTP storeFile context is NULL");
				}
			}
			
			return contenttype;
		}
	}
	
	/**
	 * Get result string of the http request
	 * @param url input_url to reach
	 * @return the result string of the http request
	 */
	public synchronized String getString(String url) {
		synchronized (mutex) {
			String flux = null;
			if (url == null) {
				EGSInstance.log("HTTP getString URL is null ");
			} else {
				HttpResponse response;
				EGSInstance.log("URL request : " + url);
	
				// Effectue la requete vers l'url
				response = getResponse(url);	
				if (checkResponse(response) == true) {
					try {
						flux = getString(response.getEntity().getContent(), getEncoding(response));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Consume le contenu
						finishEntity(response.getEntity());
					}
				}	
			}
			
			return flux;
		}
	}
	
	/**
	 * Get result string of the http request
	 * @param url input_url to reach
	 * @param lat Latitude of the user
	 * @param lon Longitude of the user
	 * @return the result string of the http request
	 */
	public synchronized String getString(String url, Double lat, Double lon) {
		String flux = null;
		
		synchronized (mutex) {

		
		if (url == null) {
			EGSInstance.log("HTTP getString URL is null ");
		} else {
			HttpResponse response;
            JSONObject filtre = new JSONObject();
			JSONObject position = new JSONObject();
			try {
				
				position.put("latitude", lat);
				position.put("longitude", lon);
				filtre.put("position", position);			
				filtre.put("os", "androidSDK");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			Map<String, String> params = new HashMap<String, String>();
			params.put("filtre", filtre.toString());
			System.out.println(filtre.toString());		

			// Effectue la requete vers l'url	
			response = getResponsePost(url, params);
			if (checkResponse(response) == true) {
				try {
					flux = getString(response.getEntity().getContent(), getEncoding(response));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Consume le contenu
					finishEntity(response.getEntity());
				}
			}	
			Log.v("post", "FLUX :" + flux);
			
		}
		
		}
		return flux;
	}
	

	/**
	 * Get the result string of the http request
	 * @param input Input stream of the http request
	 * @param encoding Encoding type of the http response
	 * @return Flux of the Http response, or null if the stream cannot be read with this encoding
	 */
	private String getString(InputStream input, String encoding) {
		if ((input != null) && (encoding != null)) {
			StringBuilder flow = new StringBuilder();
			
			try {
				InputStreamReader read = new InputStreamReader(input, encoding);
		        BufferedReader buffer = new BufferedReader(read, 1);

		        try {
		        	int i;
		        	while ((i = buffer.read()) != -1 ) {
		        		flow.append((char)i);
			        }
		        } catch (IOException e) {
		        	e.printStackTrace();
		        } finally {
		        	try {
		        		buffer.close();
		        	} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		try {
	        			read.close();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}	
		        }
				
				return flow.toString();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Http response of the http request
	 * @param input_url the input_url to reach
	 * @return The Http response
	 */
	private HttpResponse getResponse(String input_url) {
		HttpGet httpget;
		httpget = new HttpGet(input_url);
		httpget.addHeader("Content-Type", HTML_FILECONTENTTYPE);
		httpget.addHeader("User-Agent", useragent);
		
		return getResponse(httpget);
	}
	
	private HttpResponse getResponsePost(String input_url, Map<String, String> params) {
		HttpPost httppost;
		httppost = new HttpPost(input_url);
		httppost.addHeader("User-Agent", useragent);
			
		// Ajout des parametres si existant
		if (params != null) {
			if (params.size() > 0) {		
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.size());

				for (String key : params.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
				}

				try {
					UrlEncodedFormEntity ent;
					ent = new UrlEncodedFormEntity(nameValuePairs);
					httppost.setEntity(ent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}
		}	
		return getResponsePost(httppost);
	}
	
	/**
	 * Http response of the http get request
	 * @param getrequest http get request
	 * @return Http response
	 */
	private HttpResponse getResponse(HttpUriRequest getrequest){
		HttpResponse response = null;
		
		try {
			// Execute la requete HTTP
			response = execute(getrequest);
		} catch (Error e) {
			e.printStackTrace();
			// Annule la requete si possible
			if (getrequest != null) {
				if (getrequest.isAborted() == false) {
					getrequest.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Annule la requete si possible
			if (getrequest != null) {
				if (getrequest.isAborted() == false) {
					getrequest.abort();
				}
			}
		}
		
		return response;
	}
	
	private HttpResponse getResponsePost(HttpPost postrequest){
		HttpResponse response = null;
		
		try {
			// Execute la requete HTTP
			response = execute(postrequest);
		} catch (Error e) {
			e.printStackTrace();
			// Annule la requete si possible
			if (postrequest != null) {
				if (postrequest.isAborted() == false) {
					postrequest.abort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Annule la requete si possible
			if (postrequest != null) {
				if (postrequest.isAborted() == false) {
					postrequest.abort();
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Return the encoding of the http response
	 * @param response The Http response
	 * @return Encoding type
	 */
	private String getEncoding(HttpResponse response) {
		String encoding = null;
		
		if (
			(response != null)
			&& (response.getEntity() != null)
			&& (response.getEntity().getContentType() != null)
		) {
			encoding = EntityUtils.getContentCharSet(response.getEntity());
		}
		
		if (encoding == null) {
			encoding = DEFAULT_CHARSETNAME;
		}
		
		return encoding;
	}
	
	/**
	 * Check if the http response is good
	 * @param response The http response to check
	 * @return True if response is valid, false otherwise
	 */
	private boolean checkResponse(HttpResponse response) {
		boolean connexion = false;
		
		if ((response == null)
				|| (response.getEntity() == null)
				|| (response.getStatusLine() == null)) {
			EGSInstance.log("HTTP FAIL");
		} else {
			int lastcode = response.getStatusLine().getStatusCode();
			EGSInstance.log("HTTP RESPONSE CODE " + lastcode);

			if (lastcode != 200) {				
				// Libere la connexion pour les requetes suivantes
				finishEntity(response.getEntity());
				connexion = false;
			} else {
				connexion = true;
			}		
		}
		
		return connexion;
	}
	
	/**
	 * Consume the content of the http entity
	 * @param entity the http entity
	 */
	private void finishEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Initialization of the user agent
	 * @return The user agent string sent with each request
	 */
	private String initUserAgent() {
		StringBuffer useragent = new StringBuffer();
		String androidversion = Build.VERSION.RELEASE;

		// GET LANGUAGE & COUNTRY INFORMATION
		Locale mylocal = Locale.getDefault();

		// OBTAIN DEVICE AND MODEL
		String devicename = Build.BRAND;
		String devicemodel = Build.MODEL;
		String deviceid = Build.ID;

		useragent.append("RennoMex-SDK 0.8 (Linux; U; Android ");
		useragent.append(androidversion);
		useragent.append("; ");
		useragent.append(mylocal.getLanguage());
		useragent.append("-");
		useragent.append(mylocal.getCountry());
		useragent.append("; ");
		useragent.append(devicename);
		useragent.append(" ");
		useragent.append(devicemodel);
		useragent.append(" Build/");
		useragent.append(deviceid);
		useragent.append(")");

		return useragent.toString();
	}
}
