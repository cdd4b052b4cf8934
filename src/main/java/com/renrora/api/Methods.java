package com.renrora.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.renrora.api.pojo.Comment;
import com.renrora.api.pojo.Item;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Methods {

	protected String user, password, format = "xml", host = "www.api-host.example";
	protected Document document = null;

	public Methods(String user, String password) {
		super();
		this.user = user;
		this.password = password;
	}
	
	public Methods() {
        super();
    }

	/**
	 * Returns the body stream only when the Status header value is exactly "200". Any other value,
	 * a missing header (getValue on null throws inside the try) or any other exception gives null.
	 * The caller must close the stream.
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		InputStream isXml = null;
		HttpClient httpClient;
		HttpGet httpGet;
		URI uri;
		HttpResponse httpResponse;
		Header h;

		try {
			httpClient = new DefaultHttpClient();
			httpGet = new HttpGet();
			uri = new URI(url);
			httpGet.setURI(uri);
			httpResponse = httpClient.execute(httpGet);
			// This reads a header named Status, not the HTTP status line.
			h = httpResponse.getFirstHeader("Status");
			if (h.getValue().equals("200")) {
				isXml = httpResponse.getEntity().getContent();

			} else {
				// No body is handed on, so the connection goes now.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			// Nothing todo
			e.printStackTrace();
		}
		return isXml;
	}

	/**
	 * Returns null for a malformed URL, an I/O error, or data that BitmapFactory cannot decode.
	 */
	public static Bitmap downloadImage(String url) {
		Bitmap bitmap = null;
		URL aURL = null;
		try {
			 aURL = new URL(url);
	
	            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();

			 InputStream is = conn.getInputStream();
			 bitmap = BitmapFactory.decodeStream(is);
			 is.close();
		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * read a inputstream and return a string representing it
	 * @param is the stream to read
	 * @return the lines of the stream, each followed by a newline
	 */
	public static String parseISToString(InputStream is) {
		DataInputStream din = new DataInputStream(is);

		StringBuffer sb = new StringBuffer();
		try {

			String line = null;
			// Exceptions are swallowed, so a read failure returns the lines read before it.
			while ((line = din.readLine()) != null) {
				sb.append(line+"\n");
			}
		} catch (Exception ex) {
			ex.getMessage();
		}
		return sb.toString();
	}

	/**
	 * read a string and convert it to an InputStream
	 * @param string the text to convert, trimmed before use
	 * @return a UTF-8 stream of the text, or null
	 */
	public static InputStream parseStringToIS(String string) {

		InputStream is = null;
		try {
			if (string == null) {
				is = null;
			} else {
				is = new ByteArrayInputStream(string.trim().getBytes("UTF-8"));
			}
		} catch (Exception ex) {
		}
		return is;
	}

	/**
	 * Unlike getInputStreamFromUrl, this returns the body for any status and lets exceptions reach
	 * the caller, who must close the stream.
	 */
	public InputStream processMethod(String url) throws Exception {
		HttpClient httpClient;
		HttpGet httpGet;
		URI uri;
		HttpResponse httpResponse;

		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet();
		uri = new URI(url);
		httpGet.setURI(uri);

		httpResponse = httpClient.execute(httpGet);

		return httpResponse.getEntity().getContent();

	}
	
	  /**
     * Retrieve all items that is on the url passed in parameter
     *
     * @param the api url to send the GET request to it.
     * @return list of items
     */
    public static ArrayList<Item> retrieveItems(String apiUrl) {
        // Null means no usable response or a parse failure; an empty list means a response with no
        // items. The stream is closed in finally on every path.
        ArrayList<Item> items = null;
        InputStream isXml = null;
        try {
            isXml = getInputStreamFromUrl(apiUrl);
            // si oon a une réponse valable, on parse et on edite la liste d'item
            if (isXml != null) {
                items = parse(isXml,"item");
            }
        } catch (Exception e) {
        	String mess = e.getMessage();
            // Log.e rejects a null message, so a missing exception message is logged as an empty
            // string.
            Log.e("Methods.retrieveItems", (mess != null) ? mess : "");
            e.printStackTrace();
        } finally { 
        	if(isXml!=null){
        		try {
					isXml.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
        	}
        }
        return items;
    }
    
    /**
     * Retrieve all comments that are on the url passed in parameter
     *
     * @param the api url to send the GET request to it.
     * @return list of comments
     */
    public static ArrayList<Comment> retrieveComments(String apiUrl) {
    	// The cast is unchecked and cannot fail at runtime. A failed request yields null.
    	return (ArrayList<Comment>) retrieve(apiUrl,"comment");
    }
    
    /**
     * Retrieve all resources that are on the url passed in parameter
     *
     * @param the api url to send the GET request to it.
     * @param the Ressource to retrieve Item/Comment
     * @return list of items or comments
     */
    public static ArrayList retrieve(String apiUrl, String ressource) {
        ArrayList ret = null;
        InputStream isXml = null;
        try {
            isXml = getInputStreamFromUrl(apiUrl);
            // si oon a une réponse valable, on parse et on edite la liste d'item
            if (isXml != null) {
            	// Any resource other than "item" or "comment" still fetches and closes the
            	// response but returns null.
            	if(ressource.equals("item")){
            		ret = parse(isXml,"item");
            	}else if(ressource.equals("comment")){
            		ret = parse(isXml,"comment");
            	}
            }
        } catch (Exception e) {
        	String mess = e.getMessage();
            Log.e("Methods.retrieveItems", (mess != null) ? mess : "");
            e.printStackTrace();
        } finally { 
        	if(isXml!=null){
        		try {
					isXml.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
        	}
        }
        return ret;
    }

    public static String createComment(String url, final String login, final String password, final String itemId, final String body,final String from ) throws UnsupportedEncodingException, IOException, ClientProtocolException {
        String ret = "";
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        // add header
        String strAuth = login+":"+password;
        // Basic authentication joins login and password with ':' and turns them into bytes with
        // the platform default charset.
        String encoding = Base64.encodeBytes(strAuth.getBytes());
        post.setHeader("Authorization", "Basic " + encoding);

        MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
               
        multipart.addPart("item_id", new StringBody(itemId, "text/plain", Charset.forName("UTF-8")));
        multipart.addPart("body", new StringBody(body, "text/plain", Charset.forName("UTF-8")));
        multipart.addPart("from", new StringBody(from, "text/plain", Charset.forName("UTF-8")));
               
        post.setEntity(multipart);
        
        HttpResponse response = client.execute(post);
        // A response without a Status header makes getValue throw NullPointerException to the
        // caller.
        String status = response.getFirstHeader("Status").getValue();
        System.out.println("Response Status = " + status);
        // Returns "" for 200 or 201. Any other status returns the text of the <error> elements,
        // which is also "" when the body has none, so "" alone does not prove success.
        if (!status.equals("200") && !status.equals("201")) {
            //on lit ce qu'il y a dans la reponse
            ret = ApiHelpers.extractErrors(response);
        }
        client.getConnectionManager().shutdown();
        return ret;
    }

    public static String post(String uri, final String login, final String password, final Bundle params) throws UnsupportedEncodingException, IOException, ClientProtocolException {
        String ret = "";
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(uri);
        // add header
        String strAuth = login+":"+password;
        String encoding = Base64.encodeBytes(strAuth.getBytes());
        post.setHeader("Authorization", "Basic " + encoding);

        
        MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
               
        // Keys follow the Bundle's own order. Every key starting with "image" holds a file path
        // and is sent as a file part named "image", so "image1" and "image2" both become "image"
        // parts. Other keys become UTF-8 text parts under their own names. Values must be Strings,
        // since getString returns null for other types.
        for (String key : params.keySet()) {
        	if(key.startsWith("image")){
        		File fImage = new File(params.getString(key));
            	multipart.addPart("image", new FileBody(fImage));
        	}else{
        		multipart.addPart(key, new StringBody(params.getString(key), "text/plain", Charset.forName("UTF-8")));
        	}
        	
        }
               
        post.setEntity(multipart);
        
        HttpResponse response = client.execute(post);
        String status = response.getFirstHeader("Status").getValue();
        System.out.println("Response Status = " + status);
        if (!status.equals("200") && !status.equals("201")) {
            //on lit ce qu'il y a dans la reponse
            ret = ApiHelpers.extractErrors(response);
        }
        client.getConnectionManager().shutdown();
        return ret;
    }
	

	public static ArrayList parse(InputStream isXml, String ressource) throws Exception {
		// instanciate sax and parsing xml document
		Reader reader = new InputStreamReader(isXml, "UTF-8");
		InputSource source = new InputSource(reader);
		source.setEncoding("UTF-8");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		XMLReader r = saxParser.getXMLReader();
		// do not resolve external entities
		r.setFeature("http://xml.org/sax/features/external-general-entities", false);
		r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ResourcesParser parser = new ResourcesParser();
		r.setContentHandler(parser);
		r.parse(source);
		ArrayList ret = null;
		// The whole document is parsed before the resource name is checked, so a name other than
		// "item" or "comment" still pays for the parse and returns null.
		if(ressource.equals("item")){
			ret = parser.getItems();
		}else if(ressource.equals("comment")){
			ret = parser.getComments();
		}
		return ret;
	}

    /**
     * Copies in 1024-byte chunks until end of stream. Neither stream is closed or flushed, and
     * exceptions are swallowed, so a partial copy gives no signal.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (;;) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Joins key=value pairs with '&' and adds no leading '?': a bundle {a="x y"} gives "a=x+y".
     * The single-argument URLEncoder.encode uses the platform default charset, and pair order
     * follows the Bundle's key set.
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first)
                first = false;
            else
                sb.append("&");
            sb.append(URLEncoder.encode(key) + "=" +
                      URLEncoder.encode(parameters.getString(key)));
        }
        return sb.toString();
    }

}
