/*
 * Form for creating a new item through the shared renrora client, with the fields shown depending
 * on the inherited type flags isMagic, isPicture, isQuote and isLink. onCreate looks up the views,
 * and onStart fills the form from content shared in the launching intent and then calls refresh to
 * show the fields for the current type. The image picker fills strImageUri through
 * onActivityResult. On submit the fields are checked, the non-empty ones are packed into a Bundle
 * set on the client with the resource and method, and a BackgroundTask runs with code 3;
 * postExecuteItemsCreate then restores the form and closes it when no errors came back.
 */
package com.renrora.android.engine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrora.api.ApiHelpers;
import com.renrora.api.RenroraResponse;
import com.renrora.api.pojo.Item;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ItemsNewActivity extends RenroraActivity {

    public final static String TAG = "ItemNewActivity";

    /**
     * URI of the shared or chosen image, from EXTRA_STREAM in onStart or from the picker result.
     */
    public Uri uri;
    /**
     * File path of the chosen image, from the MediaStore DATA column or the path of a file URI;
     * the empty string means no image. Submit calls equals on it, and the cursor reads pass
     * through StringUtils.defaultString so a null column value becomes empty.
     */
    public String strImageUri = "";
    private TextView tvItemsNewMainTitle;

    private ProgressBar pbItemsNewLoading;

    private TextView tvItemsNewTitle;
    private EditText etItemsNewTitle;
    private TextView tvItemsNewImage;
    private TextView tvItemsNewImageInfo;
    private Button btnItemsNewImage;
    private TextView tvItemsNewUrl;
    private EditText etItemsNewUrl;
    private TextView tvItemsNewBody;
    private TextView tvItemsNewCounter;
    private EditText etItemsNewBody;
    private EditText etItemsNewTags;

    private Button btnItemsNewSubmit;
    private CheckBox cbItemsNewFacebook;

    /**
     * The layout id goes into the inherited iMainLayout here, so it is already set when the
     * inherited onCreate runs.
     */
    public ItemsNewActivity() {
        super();
        iMainLayout = R.layout.item_new;
    }

    /**
     * Instancie les éléments pour accéder à leur contenu
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupérer les éléments dont les valeurs seront à récupérer
        tvItemsNewMainTitle = (TextView) findViewById(R.id.tvItemsNewMainTitle);
        pbItemsNewLoading = (ProgressBar) findViewById(R.id.pbItemsNewProgress);
        
        tvItemsNewTitle = (TextView) findViewById(R.id.tvItemsNewTitle);
        etItemsNewTitle = (EditText) findViewById(R.id.etItemsNewTitle);

        tvItemsNewImage = (TextView) findViewById(R.id.tvItemsNewImage);
        btnItemsNewImage = (Button) findViewById(R.id.btnItemsNewImage);
        tvItemsNewImageInfo = (TextView) findViewById(R.id.tvItemsNewImageInfos);

        tvItemsNewUrl = (TextView) findViewById(R.id.tvItemsNewUrl);
        etItemsNewUrl = (EditText) findViewById(R.id.etItemsNewUrl);

        tvItemsNewBody = (TextView) findViewById(R.id.tvItemsNewBody);
        tvItemsNewCounter = (TextView) findViewById(R.id.tvItemsNewCounter);
        etItemsNewBody = (EditText) findViewById(R.id.etItemsNewBody);
        etItemsNewTags = (EditText) findViewById(R.id.etItemsNewTagNames);

        btnItemsNewSubmit = (Button) findViewById(R.id.btnItemsNewSubmit);
        cbItemsNewFacebook = (CheckBox) findViewById(R.id.cbItemsNewFacebook);

        // Valeur par default des différents champs
        pbItemsNewLoading.setVisibility(ProgressBar.INVISIBLE);
        tvItemsNewCounter.setVisibility(TextView.GONE);
        // The share-to-Facebook choice defaults to true; the checkbox is hidden right after, but
        // its checked state is still read and saved on every submit.
        boolean checkCbFb = ActivityHelper.getBooleanPreference(this, "settings", "auto_share_fb", true);
        cbItemsNewFacebook.setChecked(checkCbFb);
        cbItemsNewFacebook.setVisibility(CheckBox.GONE);
    }


    /**
     * Permet la récupération des données de l'activité
     */
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again each time the activity comes back to the foreground, for instance
        // after the image picker, so the extras are read on every start.
        CharSequence title, text;
        Bundle extras;
        Intent intent = getIntent();

        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                // A shared image arrives as EXTRA_STREAM; when present, title and text are ignored
                // and only the image path is taken.
                uri = (Uri) extras.get(android.content.Intent.EXTRA_STREAM);
                text = extras
                        .getCharSequence(android.content.Intent.EXTRA_TEXT);
                title = extras
                        .getCharSequence(android.content.Intent.EXTRA_TITLE);
                Log.d(TAG, "URI (stream) ! " + uri);
                Log.d(TAG, "TEXT ! " + text);
                Log.d(TAG, "TITLE ! " + title);

                if (uri != null) {
                    System.out.println("URI ==> " + uri.toString());

                    // The content URI is resolved to a file path through MediaStore; any failure,
                    // such as a null cursor or a missing column, is caught and leaves strImageUri
                    // as it was.
                    try {
                        String[] proj = { MediaStore.Images.Media.DATA };
                        Cursor cursor = managedQuery(uri, proj, null, null,
                                null);
                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        strImageUri = StringUtils.defaultString(cursor.getString(column_index));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only a non-empty path counts as an image, and the info label then tells the
                    // user one was retrieved.
                    if (strImageUri != null && !strImageUri.equals("")) {
                        Log.i(TAG, "Image uri !!!: " + strImageUri);
                        tvItemsNewImageInfo.setText("image récupérée");
                    }

                } else {
                    // For a quote, the shared title also becomes the body, the field a quote's
                    // text goes in.
                    if (title != null && title.length() > 0) {
                        etItemsNewTitle.setText(title);
                        
                        if (isQuote) {
                            etItemsNewBody.setText(title);
                        }
                    }
                    if (text != null && text.length() > 0) {
                        // Index 1 of the returned list is taken as the URL and index 0 as the
                        // remaining text; the text goes to the body only for links, and only when
                        // a URL was found.
                        ArrayList<String> textAndUrl = ApiHelpers
                                .extractUrlFromString(text.toString());
                        if (textAndUrl.get(1) != null
                                && textAndUrl.get(1).length() > 0) {
                            etItemsNewUrl.setText(textAndUrl.get(1));
                            if (isLink) {
                                etItemsNewBody.setText(textAndUrl.get(0));
                            }
                        }
                    }

                }
                // The shared text is read once: back from the image picker, onStart keeps what was
                // typed; the shared image stays, so that a recreated form gets it back.
                intent.removeExtra(Intent.EXTRA_TITLE);
                intent.removeExtra(Intent.EXTRA_TEXT);
            }
        }

        // Called on every start, so the heading and visible fields always follow the current
        // service and type.
        refresh(); // affiche les bons éléments
    }

    /**
     * Bouton création d'une image
     * 
     * @param view
     */
    public void onBtnItemImageClicked(View view) {
        // Request code 1 is what onActivityResult checks to recognise the picker's answer.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, 1);
    }

    @Override
    public void onBtnItemsNewClicked(View view) {
    }

    /**
     * Créer une news via Renrora
     * 
     * @param View
     */
    public void onBtnItemNewSubmitClicked(View view) {
        String title = etItemsNewTitle.getText().toString();
        String url = etItemsNewUrl.getText().toString();
        String body = etItemsNewBody.getText().toString();
        String tagNames = etItemsNewTags.getText().toString();
        boolean isCbFbChecked = cbItemsNewFacebook.isChecked();

        // Saved before the connection and session checks, so the choice is kept even when the
        // submit stops there.
        ActivityHelper.addBooleanPreference(this, "settings", "auto_share_fb",
                isCbFbChecked);

        if (!checkConnexion() || !checkSession())   // No internet or no session 
            return;

        // Validation by type: any chosen image passes, quotes and links always pass, and a magic
        // item needs both title and body. For example, a picture with no image, or a magic item
        // with an empty body, falls through to the Toast.
        if (!strImageUri.equals("") || isQuote
                || isLink
                ||(isMagic && !title.equals("") && !body.equals("")) ) {

            // Disabled and relabelled while the request runs, so a second tap cannot send the item
            // twice; postExecuteItemsCreate enables it again.
            btnItemsNewSubmit.setEnabled(false);
            btnItemsNewSubmit.setText("Envoi en cours...");
            pbItemsNewLoading.setVisibility(ProgressBar.VISIBLE);
            // params validated
            renrora.setResource("/api/items.xml");
            
            Bundle params = new Bundle();

            // Only non-empty fields are added, so the request carries no empty keys.
            if (!strImageUri.equals("")) {
                params.putString("image", strImageUri);
            }
            if (!title.equals("")) {
                // Links send their title under link_title; every other type uses title.
                if (isLink) {
                   params.putString("link_title", title);
                }
                else {
                    params.putString("title", title);
                }
            }
            if (!url.equals("")) {
                params.putString("link_url", url);
            }
            if (!body.equals("")) {
                params.putString("body", body);
            }
            if (!tagNames.equals("")) {
                params.putString("tag_names", tagNames);
            }
            // Resource, params and method are all set on the shared client before the task is
            // started.
            params.putString("from", renrora.getFrom());
            renrora.setParams(params);
            renrora.setMethod("POST");
            new BackgroundTask()
            // handled in postExecuteItemsCreate
            .execute(3);
        }
        else {
            Toast.makeText(this,
                    "Renseignez d'abord tous les champs obligatoire *.",
                    Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the picker started with request code 1 is handled; a cancelled pick leaves the
        // previous image in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            uri = data.getData();

            if (uri != null) {
                // content URIs are resolved through MediaStore and file URIs use their path
                // directly; any other scheme leaves strImageUri unchanged.
                String scheme = uri.getScheme();
                if (scheme.equals("content")) {
                    String[] proj = { MediaStore.Images.Media.DATA };
                    Cursor cursor = managedQuery(uri, proj, null, null, null);

                    // A null or empty cursor leaves the earlier path in place.
                    if (cursor != null && cursor.moveToFirst()) {

                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        strImageUri = StringUtils.defaultString(cursor.getString(column_index));
                        System.out.println("Image uri : " + strImageUri);
                    }
                } else if (scheme.equals("file")) {
                    strImageUri = uri.getPath();
                }
                if (!strImageUri.equals("")) {
                    tvItemsNewImageInfo.setText("image récupérée");
                }
            }
        }
    }
    
    @Override
    public void refresh() {
        Log.i(TAG, "refresh()");
        tvItemsNewMainTitle.setText("Créer un(e) "
                + renrora.getCurrentService().getItemName());

        // init
        btnItemsNewImage.setVisibility(TextView.GONE);
        tvItemsNewImage.setVisibility(TextView.GONE);
        tvItemsNewTitle.setVisibility(TextView.GONE);
        etItemsNewTitle.setVisibility(TextView.GONE);
        tvItemsNewUrl.setVisibility(TextView.GONE);
        etItemsNewUrl.setVisibility(TextView.GONE);
        
        if (isMagic){
            tvItemsNewImage.setText("Image");
            tvItemsNewTitle.setText("* Titre");
            tvItemsNewBody.setText("* Localisation");
            btnItemsNewImage.setVisibility(TextView.VISIBLE);
            tvItemsNewImage.setVisibility(TextView.VISIBLE);
            tvItemsNewTitle.setVisibility(TextView.VISIBLE);
            etItemsNewTitle.setVisibility(TextView.VISIBLE);
        } else if (isPicture) {
            btnItemsNewImage.setVisibility(TextView.VISIBLE);
            tvItemsNewImage.setVisibility(TextView.VISIBLE);
            tvItemsNewTitle.setVisibility(TextView.VISIBLE);
            etItemsNewTitle.setVisibility(TextView.VISIBLE);
        } else if (isQuote) {
            // Quotes keep title and URL hidden and only relabel the body as required.
            String label = getResources().getString(R.string.label);
            tvItemsNewBody.setText("* " + label);
            // character counter only for service 28
            if (renrora.getCurrentService().getId() == 28)
            {
                tvItemsNewCounter.setVisibility(TextView.VISIBLE);
                // refresh runs on every onStart, so this registration can repeat; the watcher only
                // recomputes the label from the current length, so repeated calls give the same
                // result.
                etItemsNewBody.addTextChangedListener(mTextEditorWatcher);
            }
        } else if (isLink) {
            tvItemsNewUrl.setVisibility(TextView.VISIBLE);
            etItemsNewUrl.setVisibility(TextView.VISIBLE);
            tvItemsNewTitle.setVisibility(TextView.VISIBLE);
            etItemsNewTitle.setVisibility(TextView.VISIBLE);
        }
    }
    

    /**
     * Shows how many of 140 characters are left in the body as the user types.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The count is advisory only: with 150 characters, remaining is -10 and shown in red, but
            // submission is not blocked.
            int remaining = 140 - s.length();
            if (remaining < 0) {
                tvItemsNewCounter.setTextColor(getResources().getColor(
                        R.color.red));
            } else {
                tvItemsNewCounter.setTextColor(getResources().getColor(
                        R.color.grey));
            }
            tvItemsNewCounter.setText(ActivityHelper.pluralize(remaining,
                    "%d caractère restant", "%d caractères restant"));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void postExecuteItemsCreate( RenroraResponse response) {
        // The inherited handling runs first; the form is restored whatever the outcome, so after
        // an error the user can correct it and send again.
        super.postExecuteItemsCreate(response);
        String errorMessage = response.getErrorsMessagesString();
        
        pbItemsNewLoading.setVisibility(ProgressBar.INVISIBLE);
        btnItemsNewSubmit.setEnabled(true);
        btnItemsNewSubmit.setText("Envoyer");
        // Only the first returned item is logged; it is not otherwise used here.
        Item item = response.getFirstItem();
        if (item != null) {
            Log.d(TAG, item.toString());
        }
        // An empty error string is taken as success and closes the form.
        if (errorMessage.equals("")) {
            closeActivity();
        }
    }

}
