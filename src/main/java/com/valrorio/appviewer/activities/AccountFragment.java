/*
 * Shows the account screen, which is either a login form or the signed-in user's profile,
 * depending on whether the application holds a user session when the view is created. On the login
 * path, credentials go to UserSession.login; on success the session is stored, LoggedInEvent is
 * posted and an OpenLinkEvent navigates onward. On the profile path, onStart calls refreshUI,
 * whose request result is posted as UpdateUIEvent and applied on the main thread by
 * onUpdateEventUI, which fills the views, feeds LinksAdapter and runs a slide-in animation the
 * first time. Avatar taps offer picking or removing a location-sharing photo, and a picked image
 * arrives later as OnPickImageResultEvent and is uploaded before refreshing again.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OnPickImageResultEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.OrganizationUserInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountFragment extends BaseEventedMainActivityFragment {

    /**
     * Argument key for the Link to open after a successful login; when absent, login navigates to
     * the account link instead.
     */
    private static final String REDIRECT_TO = "REDIRECT_TO";
    /**
     * Shared by both slide-in animations in animateViews.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * A newly constructed fragment has no arguments, so a fresh Bundle is normally created; a null
     * link is stored as is and leads login to fall back to Link.account().
     */
    public static AccountFragment newInstance(Link link) {
        AccountFragment fragment = new AccountFragment();

        Bundle args;

        if (fragment.getArguments() != null) {
            args = fragment.getArguments();
        } else {
            args = new Bundle();
        }

        args.putSerializable(REDIRECT_TO, link);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Login form views; they are bound only by setUpNotLoggedUser, so they stay null on the
     * profile layout.
     */
    EditText usernameField;
    EditText passwordField;

    Button loginButton;
    Button createAccountButton;
    Button forgotPasswordButton;

    /**
     * Root of whichever layout onCreateView inflated; refreshUI takes its request context from it,
     * so refreshUI must not run before onCreateView.
     */
    View container;

    @Override
    public void onStart() {
        super.onStart();

        // The user-info fetch runs only with a session, because only then does onViewCreated bind
        // the profile views that onUpdateEventUI writes to; the progress bar shown here is hidden
        // by either refreshUI listener.
        if (MeridianApplication.getUserSession() != null) {
            ProgressBarEvent.show().post();
            refreshUI();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the user-info request most recently started by refreshUI, which keeps it in the
        // request field.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same session check decides the layout here, the setup method in onViewCreated and
        // the fetch in onStart.
        if (MeridianApplication.getUserSession() == null) {
            this.container = inflater.inflate(R.layout.fragment_account_login, container, false);
        } else {
            this.container = inflater.inflate(R.layout.fragment_account, container, false);
        }

        return this.container;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getString(R.string.account_account));

        // Picks the setup that matches the layout inflated in onCreateView.
        if (MeridianApplication.getUserSession() == null) {
            setUpNotLoggedUser(view);
        } else {
            setUpLoggedUser(view);
        }
    }

    private void setUpNotLoggedUser(View view) {
        loginText = (TextView) view.findViewById(R.id.facc_login_text);
        loginText.setText(MeridianApplication.getCurrentApp().getOrganization().getLoginText());

        usernameField = (EditText) view.findViewById(R.id.facc_email);
        // Builds a string resource name from the organization's login label: lower-cased, trimmed,
        // then spaces turned into underscores, so a label "Employee ID" looks up
        // account_employee_id_hint; getIdentifier returns 0 when no such resource exists, and the
        // layout's own hint is then kept.
        if (MeridianApplication.getCurrentApp().getOrganization() != null && !Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel())) {
            int id = getResources().getIdentifier("account_"+MeridianApplication.getCurrentApp().getOrganization().getLoginNameLabel().toLowerCase().trim().replace(" ","_")+"_hint", "string", usernameField.getContext().getPackageName() );
            if (id != 0) {
                usernameField.setHint(id);
            }
        }


        passwordField = (EditText) view.findViewById(R.id.facc_password);

        loginButton = (Button) view.findViewById(R.id.facc_login_button);
        ViewUtils.tintBackground(loginButton, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is created before the request and captured, so the response callback
                // can dismiss it whatever the outcome.
                final ProgressDialog loadingDialog = Dialogs.loadingDialog(loginButton.getContext(), getString(R.string.loading));
                loadingDialog.show();

                // Hides the soft keyboard using the password field's window token before the
                // request starts.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                // Both credentials are trimmed, so surrounding spaces typed by the user are never
                // sent.
                final String username = usernameField.getText().toString().trim();
                final String password = passwordField.getText().toString().trim();

                UserSession.login(loginText.getContext(), username, password, new MeridianRequest.Listener<UserSession>() {
                    @Override
                    public void onResponse(UserSession userSession) {

                        loadingDialog.dismiss();

                        // A null session is the only failure signal handled here; any non-null
                        // session counts as logged in.
                        if (userSession != null) {
                            MeridianApplication.setUserSession(userSession);

                            // The event carries the same trimmed credentials that were sent; the
                            // fields are cleared only after the event is posted.
                            LoggedInEvent.loggedIn(username, password).post();
                            usernameField.setText("");
                            passwordField.setText("");

                            // Navigates to the Link passed through newInstance if one was stored,
                            // otherwise to the account link.
                            if (getArguments() != null && getArguments().getSerializable(REDIRECT_TO) != null) {
                                OpenLinkEvent.link((Link) getArguments().getSerializable(REDIRECT_TO)).post();
                            } else {
                                OpenLinkEvent.link(Link.account()).post();
                            }

                        } else {
                            // Clears any stored session on failure; the error dialog is shown only
                            // while the fragment is added, since getString needs an attached
                            // fragment.
                            MeridianApplication.setUserSession(null);
                            if (isAdded()) {
                                Dialogs.message(loginText.getContext(), getString(R.string.account_error), getString(R.string.account_error_logging_in)).show();
                            }
                        }
                    }
                });
            }
        });

        createAccountButton = (Button) view.findViewById(R.id.facc_create_account);
        // The button works only when the organization's create-account URL passes validation; it
        // then opens that URL as a hosted webpage, otherwise it is hidden.
        if (Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getCreateAccountURL())) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OpenLinkEvent.link(Link.forWebpage(getString(R.string.account_create_account), MeridianApplication.getCurrentApp().getOrganization().getCreateAccountURL(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = (Button) view.findViewById(R.id.facc_forgot_password);
        // Same rule as the create-account button, using the forgot-password URL.
        if (Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordURL())) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OpenLinkEvent.link(Link.forWebpage(getString(R.string.account_forgot_password), MeridianApplication.getCurrentApp().getOrganization().getForgotPasswordURL(), Link.Mode.HOSTED)).post();
                }
            });
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Profile views, bound only by setUpLoggedUser and written by onUpdateEventUI.
     */
    RelativeLayout userInfoLayout;
    ImageView avatarImage;
    TextView userName;
    RelativeLayout userBadgeShape;
    TextView userBadge;
    RelativeLayout userMoreInfoLayout;
    TextView userMoreInfoText;
    RecyclerView linksRecyclerView;
    LinksAdapter adapter;
    Button revokeInvitesButton;

    /**
     * Binds the profile layout and attaches an empty LinksAdapter, which reports zero rows until
     * onUpdateEventUI hands it user info.
     */
    private void setUpLoggedUser(View view) {
        userInfoLayout = (RelativeLayout) view.findViewById(R.id.facc_userinfo);
        avatarImage = (ImageView) view.findViewById(R.id.facc_avatar);
        userName = (TextView) view.findViewById(R.id.facc_name);
        userBadgeShape = (RelativeLayout) view.findViewById(R.id.facc_badge_shape);
        userBadge = (AutofitTextView) view.findViewById(R.id.facc_badge);
        userMoreInfoLayout = (RelativeLayout) view.findViewById(R.id.facc_more_info);
        userMoreInfoText = (TextView) view.findViewById(R.id.facc_more_info_text);
        linksRecyclerView = (RecyclerView) view.findViewById(R.id.facc_links);
        linksRecyclerView.setLayoutManager(new LinearLayoutManager(linksRecyclerView.getContext()));
        adapter = new LinksAdapter();
        linksRecyclerView.setAdapter(adapter);
        revokeInvitesButton = (Button) view.findViewById(R.id.facc_revoke_invites);
        // Revoking invites is offered only with location sharing enabled and a friends user
        // present; otherwise the button keeps the visibility set in the layout.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getFriendsUser() != null) {
            revokeInvitesButton.setVisibility(View.VISIBLE);
            revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = Dialogs.loadingDialog(revokeInvitesButton.getContext(), getString(R.string.friends_location_sharing_revoking));
                    dialog.show();
                    LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            dialog.dismiss();

                            // The view may be gone by the time the callback runs, so the snackbar
                            // is skipped then.
                            if (getView() != null) {
                                Snackbar.make(getView(), getString(R.string.friends_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(LocationSharingException t) {
                            dialog.dismiss();

                            showGenericError();
                            LOG.e("Error revoking invites", t);
                        }
                    });
                }
            });
        }
        // Sets an initial avatar before any user info arrives; with no URL this shows the friends
        // user photo when valid, or else the bundled default icon.
        setupAvatarImage(null);
    }

    TextView loginText;

    /**
     * Most recent user-info request, replaced on every refreshUI call and cancelled in onStop.
     */
    OrganizationUserInfoRequest request;

    /**
     * Only before the first update, hides both sections and moves them above their places: the
     * user info by its own height, the links by twice the info height plus their own, for example
     * info 200 px and links 600 px give -200 and -1000.
     */
    private void prepareViewsForAnimation() {
        if (firstTimeLoadingFragment) {
            userInfoLayout.setVisibility(View.INVISIBLE);
            linksRecyclerView.setVisibility(View.INVISIBLE);

            userInfoLayout.setTranslationY(-userInfoLayout.getHeight());
            linksRecyclerView.setTranslationY(-userInfoLayout.getHeight()*2 - linksRecyclerView.getHeight());
        }
    }

    /**
     * Slides both sections back to their laid-out position over 400 ms, the links starting 400 ms
     * after the user info; on later updates they already sit at 0, so nothing visibly moves.
     */
    private void animateViews() {
        userInfoLayout.setVisibility(View.VISIBLE);
        linksRecyclerView.setVisibility(View.VISIBLE);

        userInfoLayout.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);
        linksRecyclerView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(500)
                .setInterpolator(INTERPOLATOR);
    }

    /**
     * Fetches user info for the logged-in state. The result is posted as an UpdateUIEvent, so it
     * reaches onUpdateEventUI on the main thread instead of touching views from the request
     * callback. The request is kept in a field so onStop can cancel it. On error, the progress bar
     * shown in onStart is hidden and the error is shown.
     */
    public void refreshUI() {
        // The URL comes from the current organization's user-info setting.
        request = new OrganizationUserInfoRequest.Builder()
                .setURL(MeridianApplication.getCurrentApp().getOrganization().getUserInfoURL())
                .setContext(container.getContext())
                .setListener(new MeridianRequest.Listener<UserInfo>() {
                    @Override
                    public void onResponse(UserInfo userInfo) {
                        UpdateUIEvent.update(userInfo).post();
                        ProgressBarEvent.hide().post();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        LOG.e("Error retrieving info", throwable);
                        ProgressBarEvent.hide().post();
                        showGenericError();
                    }
                })
                .build();
        request.sendRequest();
    }

    /**
     * Runs on the main thread, in this order: hide and shift views if first time, fill them, then
     * animate, so filled views slide in rather than popping in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEventUI(UpdateUIEvent ev) {
        prepareViewsForAnimation();

        userName.setText(ev.userInfo.getName());

        // The badge is hidden for null, empty, or the literal text "null".
        if (Strings.isNullOrEmpty(ev.userInfo.getBadge()) || "null".equals(ev.userInfo.getBadge())) {
            userBadgeShape.setVisibility(View.GONE);
        } else {
            userBadge.setText(ev.userInfo.getBadge());
            userBadgeShape.setVisibility(View.VISIBLE);
        }

        // The server's image URL is used only as the fallback when no valid friends user photo
        // exists.
        setupAvatarImage(ev.userInfo.getImageURL());

        if (!Strings.isNullOrEmpty(ev.userInfo.getInfo())) {
            userMoreInfoLayout.setVisibility(View.VISIBLE);
            userMoreInfoText.setText(ev.userInfo.getInfo());
        } else {
            userMoreInfoLayout.setVisibility(View.GONE);
        }

        // The adapter reads links from this user info; notifyDataSetChanged rebinds every row.
        adapter.setUserInfo(ev.userInfo);
        adapter.notifyDataSetChanged();

        animateViews();

        // Cleared after the first update so later refreshes skip the hide-and-shift step.
        firstTimeLoadingFragment = false;
    }

    /**
     * A valid friends user photo takes precedence over the passed URL, and only with location
     * sharing enabled and a friends user present does the avatar get a tap menu; otherwise the
     * passed URL or the default icon is shown and no listener is set.
     */
    private void setupAvatarImage(String defaultPhotoUrl) {
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getFriendsUser() != null) {
            if (Validator.isURLValid(MeridianApplication.getFriendsUser().getPhotoURL())) {
                Glide.with(getContext().getApplicationContext()).load(MeridianApplication.getFriendsUser().getPhotoURL())
                        .bitmapTransform(new CropCircleTransformation(Glide.get(avatarImage.getContext()).getBitmapPool())).into(avatarImage);
            } else {
                setupDefaultAvatarImage(defaultPhotoUrl);
            }
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Option 0 picks a new picture, option 1 removes the current one; the order of
                    // the labels matches these indexes.
                    Dialogs.multipleOptions(v.getContext(), new String[]{getString(R.string.friends_location_sharing_select_picture), getString(R.string.friends_location_sharing_remove)}, new Dialogs.MultipleChoiceListener() {
                        @Override
                        public void onOption(int which) {
                            if (which == 0) {
                                // When camera permission is needed, the cropper's camera permission request code is sent
                                // and no picker is started here. Picking then depends on whoever
                                // handles that permission result.
                                if (CropImage.isExplicitCameraPermissionRequired(getActivity())) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                                } else {
                                    // Starts the cropper's picker through the hosting activity, so
                                    // the pick result is delivered to the activity, not to this
                                    // fragment.
                                    CropImage.startPickImageActivity(getActivity());
                                }

                            } else if (which == 1) {
                                // On success the returned user replaces the stored friends user
                                // and the profile is reloaded; a failure is only logged.
                                LocationSharing.shared().removeUserPhoto(new LocationSharing.Callback<User>() {
                                    @Override
                                    public void onSuccess(User result) {
                                        WhitelabelPrefsManager.shared().setFriendsUser(result);
                                        refreshUI();
                                    }

                                    @Override
                                    public void onError(LocationSharingException e) {
                                        LOG.e("Error deleting users image", e);
                                    }
                                });
                            }
                        }
                    }).show();
                }
            });
        } else {
            setupDefaultAvatarImage(defaultPhotoUrl);
        }
    }

    /**
     * With a URL, draws an oval in the theme's primary color behind the avatar and loads the URL
     * circle-cropped; with a null or empty URL, clears the background and loads the bundled avatar
     * icon. setBackground needs API 16, so older versions use setBackgroundDrawable.
     */
    private void setupDefaultAvatarImage(String photoUrl) {
        if (!Strings.isNullOrEmpty(photoUrl)) {
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setStrokeWidth(Dev.get().dpToPix(4));
            shape.getPaint().setColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                avatarImage.setBackground(shape);
            } else {
                avatarImage.setBackgroundDrawable(shape);
            }
            if (getContext() != null) { // in case it gets null when it's not visible
                Glide.with(getContext().getApplicationContext()).load(photoUrl)
                        .bitmapTransform(new CropCircleTransformation(Glide.get(avatarImage.getContext()).getBitmapPool())).into(avatarImage);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                avatarImage.setBackground(null);
            } else {
                avatarImage.setBackgroundDrawable(null);
            }
            if (getContext() != null) { // in case it gets null when it's not visible
                Glide.with(getContext().getApplicationContext()).load(R.drawable.ic_account_avatar)
                        .into(avatarImage);
            }
        }
    }

    /**
     * Carries user info from the request callback to onUpdateEventUI; the private constructor
     * means only update creates it.
     */
    private static class UpdateUIEvent extends BaseEvent {

        UserInfo userInfo;

        private UpdateUIEvent(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        public static UpdateUIEvent update(UserInfo userInfo) {
            return new UpdateUIEvent(userInfo);
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }
    }

    /**
     * Lists the links from the current user info; tapping one posts an OpenLinkEvent for that
     * link.
     */
    public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {

        private UserInfo userInfo;

        public void setUserInfo(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView linkName;

            ViewHolder(View v) {
                super(v);
                linkName = (TextView) v.findViewById(R.id.facc_link_name);
                // Link titles use the theme's secondary color.
                linkName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_links_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Binding happens only for positions below getItemCount, which is 0 unless user info
            // and its links are present, so the list is non-null here.
            final Link link = userInfo.getLinks().get(position);

            holder.linkName.setText(link.getTitle());
            holder.linkName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(link).post();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero when no user info has arrived yet or it has no link list.
            return userInfo != null && userInfo.getLinks() != null ? userInfo.getLinks().size() : 0;
        }
    }

    /**
     * Acts only when the profile layout is bound, a photo URI is present and location sharing is
     * enabled; the upload then replaces the stored friends user and refreshes the profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickImageResultEvent(OnPickImageResultEvent event) {
        if (avatarImage != null && event.getPhotoUri() != null && MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            final ProgressDialog loadingDialog = Dialogs.loadingDialog(getContext(), getString(R.string.friends_location_sharing_uploading_photo));
            loadingDialog.show();

            // Handle the picture
            LocationSharing.shared().uploadUserPhoto(avatarImage.getContext(), event.getPhotoUri(), new LocationSharing.Callback<User>() {
                @Override
                public void onSuccess(User result) {
                    // The returned user is stored even if the fragment has been detached; only
                    // dismissing the dialog and refreshing wait for it to be added.
                    WhitelabelPrefsManager.shared().setFriendsUser(result);
                    if (isAdded()) {
                        loadingDialog.dismiss();
                        refreshUI();
                    }
                }

                @Override
                public void onError(LocationSharingException t) {

                    // On failure the user sees only the dialog closing; no message is shown.
                    LOG.e("Error uploading users image", t);

                    if (isAdded()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }
}
