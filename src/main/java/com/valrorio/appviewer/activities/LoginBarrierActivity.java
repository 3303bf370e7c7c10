/*
 * Builds a login screen styled from the current app's configuration, then signs the user in.
 * onCreate loads the logo and featured background image when their URLs validate, and otherwise
 * falls back to a minimum logo height or the theme's primary colour. The featured style picks the
 * overlay tint and the field colours. The login button calls UserSession.login; a non-null session
 * is stored, then a logged-in event and an open-location event are posted, the latter carrying the
 * launching intent's data URI when one exists. The create-account and forgot-password buttons open
 * organization URLs in a browser, or are removed.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

/**
 * Login screen shown before the app opens its content.
 */
public class LoginBarrierActivity extends BaseActivity {

    /**
     * These views are looked up once in onCreate, so the click listeners below rely on onCreate
     * having set them first.
     */
    TextView loginText;
    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    Button createAccountButton;
    Button forgotPasswordButton;

    ImageView backgroundImage;
    RelativeLayout backgroundTopLayer;

    ImageView imgLogo;

    /**
     * on activity create
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_barrier);

        // app logo
        imgLogo = (ImageView)findViewById(R.id.lb_logo);
        backgroundImage = (ImageView)findViewById(R.id.lb_background);
        backgroundTopLayer = (RelativeLayout)findViewById(R.id.lb_background_top_layer);
        if (Validator.isURLValid(MeridianApplication.getCurrentApp().getAppTheme().getLogoUrl())) {
            // The logo is limited to half the screen width and a tenth of its height; a 1080x1920
            // screen gives 540x192. This assumes dim[0] is the width and dim[1] the height.
            Integer[] dim = ViewUtils.screenDimensions(imgLogo.getContext());
            int imgWidth = (int)Math.round(dim[0] * 0.5);
            int imgHeight = (int)Math.round(dim[1] * 0.1);

            Glide.with(getApplicationContext())
                    .load(MeridianApplication.getCurrentApp().getAppTheme().getLogoUrl())
                    .override(imgWidth, imgHeight)
                    .into(imgLogo);
        } else {
            // Without a valid logo URL the logo view still reserves at least 64dp of height,
            // converted to pixels for this device.
            imgLogo.setMinimumHeight(Dev.get().dpToPix(64.0f));
        }

        if (Validator.isURLValid(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())) {
            // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads.
            Glide.with(getApplicationContext())
                    .load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
                    .thumbnail(0.1f)
                    .into(backgroundImage);
        } else {
            backgroundImage.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        }
        AppFeatured.Style style = MeridianApplication.getCurrentApp().getAppFeatured().getStyle();
        // A missing style is treated as CLASSIC, both here and in the field-colour switch at the
        // end, because switching on a null enum throws NullPointerException.
        if (style == null){
            style = AppFeatured.Style.CLASSIC;
        }
        switch (style) {
            case SMOKY_GLASS:
            case GLASS:
            case IMAGE_GRID:
                // The dark styles get black at alpha 179 of 255 (about 70% opacity). The light
                // styles get white at 128 (about 50%). Any other style gets a fully transparent
                // layer.
                backgroundTopLayer.setBackgroundColor(Color.argb(179, 0, 0, 0));
                break;
            case FROSTED_GLASS:
            case CLASSIC:
                backgroundTopLayer.setBackgroundColor(Color.argb(128, 255, 255, 255));
                break;
            default:
                backgroundTopLayer.setBackgroundColor(Color.argb(0, 0, 0, 0));
                break;
        }

        loginText = (TextView)findViewById(R.id.lb_login_text);
        if (MeridianApplication.getCurrentApp().getOrganization() != null) {
            loginText.setText(MeridianApplication.getCurrentApp().getOrganization().getLoginText());
        }

        usernameField = (EditText)findViewById(R.id.lb_email);
        if (MeridianApplication.getCurrentApp().getOrganization() != null) {
            if (!Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel())) {
                // The hint resource name is built from the label: lower-cased, trimmed, and with
                // spaces turned to underscores, so "Employee ID" becomes account_employee_id_hint.
                // getIdentifier returns 0 when no such string exists, and the layout's default
                // hint is then kept.
                int stringId = getResources().getIdentifier("account_" + MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel().toLowerCase().trim().replace(" ", "_")+"_hint", "string", usernameField.getContext().getPackageName());
                if (stringId != 0) {
                    usernameField.setHint(stringId);
                }
            }
        }

        passwordField = (EditText)findViewById(R.id.lb_password);

        loginButton = (Button)findViewById(R.id.lb_login_button);
        loginButton.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        ViewUtils.tintBackground(loginButton, getResources().getColor(R.color.white));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown before the request and is dismissed first thing in
                // the response listener, whatever the result.
                final ProgressDialog loadingDialog = Dialogs.loadingDialog(loginText.getContext(), getString(R.string.loading));
                loadingDialog.show();

                // Hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                final String username = usernameField.getText().toString().trim();
                // Both values are trimmed, so leading or trailing spaces in a password are dropped
                // before login and before the logged-in event.
                final String password = passwordField.getText().toString().trim();

                final MeridianRequest.Listener<UserSession> onResponse = new MeridianRequest.Listener<UserSession>() {
                    @Override
                    public void onResponse(final UserSession userSession) {
                        loadingDialog.dismiss();
                        // A null session is how a failed login reaches this listener. It clears
                        // any stored session and shows an error message instead of navigating.
                        if(null != userSession) {
                            //Erasing login fields on successful login
                            usernameField.setText("");
                            passwordField.setText("");

                            // The session is stored before the events are posted. The username and
                            // password still reach the event because they were captured in final
                            // locals before the fields were cleared.
                            MeridianApplication.setUserSession(userSession);
                            LoggedInEvent.loggedIn(username, password).post();
                            // If this activity was started with a data URI, the posted location
                            // opens that page; otherwise it opens the app's default location.
                            if (getIntent().getDataString() != null)
                                OpenLocationEvent.forAppKey(MeridianApplication.getCurrentAppKey()).openPage(getIntent().getData()).post();
                            else
                                OpenLocationEvent.forAppKey(MeridianApplication.getCurrentAppKey()).post();
                        } else {
                            MeridianApplication.setUserSession(null);
                            Dialogs.message(loginText.getContext(),getString(R.string.account_error),getString(R.string.account_error_logging_in)).show();
                        }
                    }
                };
                // The outcome is handled only in onResponse above; nothing after this call depends
                // on it.
                UserSession.login(loginText.getContext(), username, password, onResponse);
            }
        });

        createAccountButton = (Button)findViewById(R.id.lb_create_account);
        // Each link button is wired only when the organization exists and its URL validates.
        // Otherwise it is set to GONE, so it takes no space in the layout.
        if(MeridianApplication.getCurrentApp().getOrganization() != null && Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountURL())) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // The URL is read again at click time rather than captured here, so it comes
                    // from whatever app is current when the button is pressed.
                    browserIntent.setData(Uri.parse(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountURL()));
                    startActivity(browserIntent);
                }
            });
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = (Button)findViewById(R.id.lb_forgot_password);
        if(MeridianApplication.getCurrentApp().getOrganization() != null && Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordURL())) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordURL()));
                    startActivity(browserIntent);
                }
            });
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }
        // This reuses the style resolved above. CLASSIC and FROSTED_GLASS keep the layout's
        // default colours. Every other style, including the dark overlays, switches the text to
        // white and the hints and field backgrounds to white_05.
        switch (style) {
            case FROSTED_GLASS:
            case CLASSIC:
                break;
            default:
                usernameField.setTextColor(getResources().getColor(R.color.white));
                usernameField.setHintTextColor(getResources().getColor(R.color.white_05));
                ViewUtils.tintBackground(usernameField, getResources().getColor(R.color.white_05));
                passwordField.setTextColor(getResources().getColor(R.color.white));
                passwordField.setHintTextColor(getResources().getColor(R.color.white_05));
                ViewUtils.tintBackground(passwordField, getResources().getColor(R.color.white_05));
                loginText.setTextColor(getResources().getColor(R.color.white));
                break;
        }

    }
}
