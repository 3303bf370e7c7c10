/*
 * This fragment shows one of two screens, chosen by an integer step in its arguments. Step 0, or
 * any value other than 1, is a splash screen that leads to login or to profile creation. Step 1 is
 * a form that creates or edits a location-sharing profile. Navigation is done by posting
 * OpenLinkEvent objects on the EventBus, not by fragment transactions. The form checks the stored
 * friends user from MeridianApplication to choose between create and update, calls
 * LocationSharing, saves the result through WhitelabelPrefsManager, uploads a picked photo if
 * there is one, then opens a pending invite link or the friends section.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.EmptyBackStackEvent;
import com.valrorio.appviewer.events.OnPickImageResultEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.Images;
import com.valrorio.appviewer.utils.Strings;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendsCreateProfileFragment extends BaseMainActivityFragment {
    /**
     * Argument keys: STEP holds the screen index read by onCreateView and addToBackStack, and
     * PENDING_LINK holds a serialized Link to open after the profile is saved.
     */
    private static final String STEP = "STEP";
    private static final String PENDING_LINK = "PENDING_LINK";

    /**
     * With no arguments, onCreateView reads step 0 and shows the splash screen, and addToBackStack
     * returns true.
     */
    public static FriendsCreateProfileFragment newInstance() {
        return new FriendsCreateProfileFragment();
    }

    public static FriendsCreateProfileFragment newInstance(Link pendingLink) {
        FriendsCreateProfileFragment fragment = newInstance();
        Bundle args = new Bundle();
        // Negative steps are clamped to 0. For example, getStep() of -3 stores 0, while 2 stores
        // 2, which onCreateView's default branch still shows as the splash screen.
        args.putInt(STEP, pendingLink.getStep() <= 0 ? 0 : pendingLink.getStep());
        // A non-empty invite key overrides any step with 1, going straight to the form. It also
        // stores the link, so a successful save opens that invite instead of the plain friends
        // link.
        if (!Strings.isNullOrEmpty(pendingLink.getInviteKey())) { // when user press accept pending invite
            args.putInt(STEP, 1);
            args.putSerializable(PENDING_LINK, pendingLink);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    protected boolean addToBackStack() {
        // Returns false only when no friends user is stored, arguments exist and the step is 1.
        // For example, a first-time user landing on the create form is not added; a user editing
        // an existing profile is.
        return MeridianApplication.getFriendsUser() != null || getArguments() == null || getArguments().getInt(STEP) != 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onPickImageResultEvent receive picked images. It is paired with
        // unregister in onDestroy so the bus holds no reference past the fragment's life.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Bundle.getInt returns 0 for a missing key, so arguments without STEP also give the
        // splash screen.
        int step = 0;
        if (getArguments() != null) {
            step = getArguments().getInt(STEP);
        }
        View view = null;
        switch (step) {
            // The default branch covers 0 and every value except 1.
            default:
                view = onCreateViewSplashScreen(inflater, container);
                setTitle(getString(R.string.section_friends_title));
                break;
            case 1:
                view = onCreateViewCreateProfile(inflater, container);
                // The title uses the same test as the save button: a stored friends user means
                // edit, none means create.
                if (MeridianApplication.getFriendsUser() == null) {
                    setTitle(getString(R.string.friends_location_sharing_create_profile));
                } else {
                    setTitle(getString(R.string.friends_location_sharing_edit_profile));
                }
                break;
        }
        return view;
    }

    /**
     * View references filled by onCreateView. userImage stays null until the form layout is
     * inflated, and onPickImageResultEvent relies on that. createProfileButton is reassigned by
     * whichever layout was inflated last.
     */
    ImageView userImage;
    EditText fullName;
    Button createProfileButton;
    Button revokeInvitesButton;
    Button deleteProfileButton;

    private View onCreateViewSplashScreen(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_friends_createprofile_1, container, false);
        TextView locationSharingTitle = (TextView) view.findViewById(R.id.ffcp_location_sharing_title);
        locationSharingTitle.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        createProfileButton = (Button) view.findViewById(R.id.ffcp_create_profile);
        createProfileButton.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        ViewUtils.tintBackground(createProfileButton, getResources().getColor(R.color.white));
        // When accounts are enabled, the main button opens the account link and the hidden guest
        // text is made visible. The guest text posts the same step-1 friends link that the other
        // branch binds to the button.
        if(MeridianApplication.getCurrentApp().isAccountEnabled()){ // Show login, and guest button
            createProfileButton.setText(getString(R.string.friends_location_sharing_login));
            createProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(Link.account()).post();
                }
            });

            TextView continueAsGuest = (TextView) view.findViewById(R.id.ffcp_continue_as_guest);
            continueAsGuest.setVisibility(View.VISIBLE);
            continueAsGuest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(Link.friends(1)).post();
                }
            });
        } else { // show only create profile button
            createProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(Link.friends(1)).post();
                }
            });
        }
        return view;
    }

    private View onCreateViewCreateProfile(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_friends_createprofile_2, container, false);
        final User currentUser = MeridianApplication.getFriendsUser();
        userImage = (ImageView) view.findViewById(R.id.ffcp2_placeholder);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When CropImage says the camera permission must be asked for explicitly, it is
                // requested with CropImage's own request code. Otherwise the picker starts on the
                // host activity, so the result goes to the activity and not to this fragment.
                if (CropImage.isExplicitCameraPermissionRequired(getActivity())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
                } else {
                    CropImage.startPickImageActivity(getActivity());
                }
            }
        });

        // An existing photo is loaded with a circle crop. The application context is passed to
        // Glide, so the request is not tied to this fragment's lifecycle.
        if (currentUser != null && !Strings.isNullOrEmpty(currentUser.getPhotoURL())) {
            Glide.with(userImage.getContext().getApplicationContext()).load(currentUser.getPhotoURL())
                    .bitmapTransform(new CropCircleTransformation(Glide.get(userImage.getContext()).getBitmapPool()))
                    .into(userImage);
        }

        // The name field is coloured and tinted with the app theme's primary colour, and is filled
        // in when editing an existing profile.
        fullName = (EditText) view.findViewById(R.id.ffcp2_full_name);
        fullName.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        ViewUtils.tintBackground(fullName, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        if (currentUser != null) {
            fullName.setText(currentUser.getFullName());
        }
        createProfileButton = (Button) view.findViewById(R.id.ffcp2_create_profile);
        createProfileButton.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        ViewUtils.tintBackground(createProfileButton, getResources().getColor(R.color.white));
        // The default button text is for creating. It is switched to the update text only when a
        // profile already exists.
        if (currentUser != null) {
            createProfileButton.setText(getString(R.string.friends_location_sharing_update_profile));
        }
        createProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = createProfileButton.getContext();
                String fullNameString = fullName.getText().toString();
                // An empty name shows an error dialog and skips all network calls.
                if (Strings.isNullOrEmpty(fullNameString)) {
                    Dialogs.message(context, getString(R.string.wl_error), getString(R.string.friends_location_sharing_full_name_required)).show();
                } else {
                    String message = MeridianApplication.getFriendsUser() == null ?
                            getString(R.string.friends_location_sharing_creating_profile) : getString(R.string.friends_location_sharing_updating_profile);
                    // The loading dialog is final so every callback below can dismiss it. Each
                    // success path dismisses it only after the last step, which is the photo
                    // upload when one is pending.
                    final Dialog creatingProfileDialog = Dialogs.loadingDialog(createProfileButton.getContext(), message);
                    creatingProfileDialog.show();

                    final Link linkToOpen;
                    // The target link is read when the button is clicked. A pending invite from
                    // newInstance(Link) wins; otherwise the friends section is opened.
                    if (getArguments() != null && getArguments().getSerializable(PENDING_LINK) != null) {
                        linkToOpen = (Link) getArguments().getSerializable(PENDING_LINK);
                    } else {
                        linkToOpen = Link.friends();
                    }

                    // The request object carries only the new name. For an update, the key and
                    // password are copied from the stored user so the service can match the
                    // existing account.
                    User user = new User();
                    user.setFullName(fullNameString);
                    if (MeridianApplication.getFriendsUser() != null){ // Update profile
                        user.setKey(MeridianApplication.getFriendsUser().getKey());
                        user.setPassword(MeridianApplication.getFriendsUser().getPassword());
                        LocationSharing.shared().updateUser(user, new LocationSharing.Callback<User>() {
                            @Override
                            public void onSuccess(User result) {
                                // On update, the stored user is changed in place and only its name
                                // is taken from the result, so key, password and photo URL are
                                // kept before it is saved back.
                                User friendsUser = MeridianApplication.getFriendsUser();
                                friendsUser.setFullName(result.getFullName());
                                WhitelabelPrefsManager.shared().setFriendsUser(friendsUser);
                                // userProfilePicUri is set only by onPickImageResultEvent. If it
                                // is non-null, a second request uploads the photo, and its
                                // returned URL is saved onto the same user object before
                                // navigating.
                                if (userProfilePicUri != null) {
                                    final User finalUserToSave = friendsUser;
                                    LocationSharing.shared().uploadUserPhoto(getActivity(), userProfilePicUri, new LocationSharing.Callback<User>() {
                                        @Override
                                        public void onSuccess(User result) {
                                            finalUserToSave.setPhotoURL(result.getPhotoURL());
                                            WhitelabelPrefsManager.shared().setFriendsUser(finalUserToSave);
                                            creatingProfileDialog.dismiss();
                                            OpenLinkEvent.link(linkToOpen).post();
                                        }

                                        @Override
                                        public void onError(LocationSharingException t) {
                                            // The guard keeps getString and the dialog from
                                            // running after the fragment has been removed while
                                            // the request was in flight.
                                            if (isAdded()) { // Avoid calling for dismissed fragments
                                                creatingProfileDialog.dismiss();
                                                // The error wording is chosen by whether a friends
                                                // user is stored at the moment the error arrives.
                                                String message = MeridianApplication.getFriendsUser() == null ?
                                                        getString(R.string.friends_location_sharing_error_creating_profile) :
                                                        getString(R.string.friends_location_sharing_error_updating_profile);
                                                Dialogs.message(createProfileButton.getContext(), message, getString(R.string.wl_error_generic)).show();
                                            }
                                        }
                                    });
                                } else {
                                    creatingProfileDialog.dismiss();
                                    OpenLinkEvent.link(linkToOpen).post();
                                }
                            }

                            @Override
                            public void onError(LocationSharingException t) {
                                // An update failure leaves the stored user untouched and shows the
                                // generic error under the create-or-update title.
                                if (isAdded()) { // Avoid calling for dismissed fragments
                                    creatingProfileDialog.dismiss();
                                    String message = MeridianApplication.getFriendsUser() == null ?
                                            getString(R.string.friends_location_sharing_error_creating_profile) :
                                            getString(R.string.friends_location_sharing_error_updating_profile);
                                    Dialogs.message(createProfileButton.getContext(), message, getString(R.string.wl_error_generic)).show();
                                }
                            }
                        });
                    } else { // Create new profile
                        LocationSharing.shared().createUser(user, new LocationSharing.Callback<User>() {
                            @Override
                            public void onSuccess(User result) {
                                // On create, the user returned by the service is stored whole,
                                // including whatever key it carries. The setFullName call sets the
                                // name to its own value.
                                User userToSave = result;
                                userToSave.setFullName(result.getFullName());
                                WhitelabelPrefsManager.shared().setFriendsUser(userToSave);
                                // The same optional photo upload as in the update path follows,
                                // after the new user has already been saved once.
                                if (userProfilePicUri != null) {
                                    final User finalUserToSave = userToSave;
                                    LocationSharing.shared().uploadUserPhoto(getActivity(), userProfilePicUri, new LocationSharing.Callback<User>() {
                                        @Override
                                        public void onSuccess(User result) {
                                            finalUserToSave.setPhotoURL(result.getPhotoURL());
                                            WhitelabelPrefsManager.shared().setFriendsUser(finalUserToSave);
                                            // The dialog is dismissed and navigation happens only
                                            // after the photo URL is saved, so the next screen
                                            // sees the saved photo.
                                            creatingProfileDialog.dismiss();
                                            OpenLinkEvent.link(linkToOpen).post();
                                        }

                                        @Override
                                        public void onError(LocationSharingException t) {
                                            if (isAdded()) { // Avoid calling for dismissed fragments
                                                creatingProfileDialog.dismiss();
                                                String message = MeridianApplication.getFriendsUser() == null ?
                                                        getString(R.string.friends_location_sharing_error_creating_profile) :
                                                        getString(R.string.friends_location_sharing_error_updating_profile);
                                                Dialogs.message(createProfileButton.getContext(), message, getString(R.string.wl_error_generic)).show();
                                            }
                                        }
                                    });
                                } else {
                                    creatingProfileDialog.dismiss();
                                    OpenLinkEvent.link(linkToOpen).post();
                                }
                            }

                            @Override
                            public void onError(LocationSharingException t) {
                                // A create failure stores nothing, and the form stays on screen so
                                // the user can try again.
                                if (isAdded()) { // Avoid calling for dismissed fragments
                                    creatingProfileDialog.dismiss();
                                    String message = MeridianApplication.getFriendsUser() == null ?
                                            getString(R.string.friends_location_sharing_error_creating_profile) :
                                            getString(R.string.friends_location_sharing_error_updating_profile);
                                    Dialogs.message(createProfileButton.getContext(), message, getString(R.string.wl_error_generic)).show();
                                }
                            }
                        });
                    }
                }
            }
        });

        LinearLayout createUpdateProfileContainer = (LinearLayout)view.findViewById(R.id.ffcp2_create_update_profile_container);
        LinearLayout loggedInContainer = (LinearLayout) view.findViewById(R.id.ffcp2_logged_in_user_container);
        revokeInvitesButton = (Button) view.findViewById(R.id.ffcp2_revoke_invites);
        deleteProfileButton = (Button) view.findViewById(R.id.ffcp2_delete_profile);
        // For a new user, the revoke and delete controls are hidden. For an existing user they are
        // shown, and the ALIGN_PARENT_BOTTOM rule is cleared by passing 0, so the form is no
        // longer pinned to the bottom above them.
        if(currentUser == null){
            loggedInContainer.setVisibility(View.GONE);
        } else {
            loggedInContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) createUpdateProfileContainer.getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

            ViewUtils.tintBackground(revokeInvitesButton, getResources().getColor(R.color.white));
            revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Revoking invites shows a blocking loading dialog until LocationSharing
                    // reports back.
                    final Dialog dialog = Dialogs.loadingDialog(revokeInvitesButton.getContext(), getString(R.string.friends_location_sharing_revoking));
                    dialog.show();
                    LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The dialog is dismissed whether or not the fragment is still added.
                            // Only the Snackbar, which needs getView(), is guarded.
                            dialog.dismiss();
                            if (isAdded()) { // Avoid calling for dismissed fragments
                                Snackbar.make(getView(), getString(R.string.friends_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(LocationSharingException t) {
                            dialog.dismiss();
                            if (isAdded()) { // Avoid calling for dismissed fragments
                                Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            ViewUtils.tintBackground(deleteProfileButton, getResources().getColor(R.color.white));
            deleteProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildDeleteAlertDialog().show();
                }
            });
        }
        return view;
    }

    /**
     * Builds the delete confirmation dialog. OK calls deleteProfile, and cancel, back or an
     * outside touch just closes the dialog.
     */
    private AlertDialog buildDeleteAlertDialog() {
        AlertDialog deleteAlertDialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(getResources().getString(R.string.mr_delete_profile_title))
                .setMessage(getResources().getString(R.string.mr_delete_profile_comment))
                .setPositiveButton(getResources().getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationSharing.shared().deleteProfile(getContext(), new LocationSharing.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // On success, the stored friends user is cleared first, then the
                                // back stack is emptied, then the friends section is opened fresh.
                                // This leaves no edit screen reachable with back.
                                WhitelabelPrefsManager.shared().setFriendsUser(null);
                                EmptyBackStackEvent.empty().post();
                                OpenLinkEvent.link(Link.friends()).post();
                            }

                            @Override
                            public void onError(LocationSharingException t) {
                                // A failed delete leaves the stored user in place and only reports
                                // the error if the fragment is still attached.
                                if (isAdded()) { // Avoid calling for dismissed fragments
                                    Dialogs.message(getActivity(), getString(R.string.wl_error), getString(R.string.wl_error_generic),
                                            "OK", null).show();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.mr_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Touching outside the dialog also dismisses it, along with the back key enabled by
        // setCancelable(true).
        deleteAlertDialog.setCanceledOnTouchOutside(true);
        return deleteAlertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. When both a friends user and a user session exist, the friends link
        // is posted at once. Otherwise, if a pending invite is waiting, a Snackbar says location
        // sharing will begin after the profile is created.
        if (MeridianApplication.getFriendsUser() != null && MeridianApplication.getUserSession() != null) {
            OpenLinkEvent.link(Link.friends()).post();
        } else if (getArguments() != null && getArguments().getSerializable(PENDING_LINK) != null && isAdded()) {
            Snackbar.make(getView(), getString(R.string.friends_location_sharing_will_begin), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * URI of the image picked in this fragment's lifetime. Null means no new photo, and saving
     * then skips the upload request.
     */
    Uri userProfilePicUri;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickImageResultEvent(OnPickImageResultEvent event) {
        // The event is ignored until the form has been inflated, for example while the splash
        // screen is showing.
        if (userImage != null) {
            userProfilePicUri = event.getPhotoUri();
            // The preview is rotated by the photo's camera orientation, then loaded from the media
            // store with the same circle crop used for the stored photo.
            userImage.setRotation(Images.getCameraPhotoOrientation(getContext().getApplicationContext(), event.getPhotoUri()));
            Glide.with(getContext().getApplicationContext()).fromMediaStore().load(event.getPhotoUri())
                    .bitmapTransform(new CropCircleTransformation(Glide.get(userImage.getContext()).getBitmapPool()))
                    .into(userImage);
        }
    }
}
