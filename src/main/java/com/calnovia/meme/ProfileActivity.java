/*
 * Shows a user's profile screen: a header with avatar and name, three pager tabs for liked posts,
 * comments and uploaded posts, and, for the signed-in owner only, a radial create menu and a
 * settings button. onCreate wires the views and reads the intent extras, then loadProfile asks the
 * server for the profile. Its answer decides whether the owner controls appear or the login screen
 * opens instead, and it calls refreshProfile to fill the fragments and header. Create-menu choices
 * lead through image, video, clipboard-text or Instagram-link sources, and the routes that obtain
 * content end by starting CreateActivity with "BOOM", "IMG" and/or "TEXT" extras. The fields
 * selectedMenuIndex, mediaUri and pendingAction carry state from each launch to its
 * onActivityResult or onRequestPermissionsResult callback, while avatar upload, settings save and
 * logout are separate server round trips whose callbacks update this activity.
 */
package com.calnovia.meme;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nightonke.boommenu.BoomMenuButton;
import com.theartofdev.edmodo.cropper.CropImage;

import net.alhazmy13.mediapicker.Video.VideoPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * Both are the same fragment type, told apart by the mode that setupViewPager sets (1 for
     * liked, 2 for uploaded). They are created there, before the intent handling in onCreate
     * writes userId on them.
     */
    UserPostsFragment likedFragment, memesFragment;
    CommentsFragment commentsFragment;
    CircularImageView avatarView;
    AppBarLayout appBar;
    ImageButton openButton;
    BoomMenuButton boomMenu;
    TextView loginText;
    SharedPreferences prefs;
    ImageButton settingsButton;
    private FirebaseAnalytics analytics;
    /**
     * loadSettings fills these from preferences, the settings dialog overwrites name and email
     * with the edited text, and loadProfile overwrites name from the server response.
     */
    String email, nickname, name, token;
    /**
     * Media for the next CreateActivity launch. It is set by the video picker, by the image picker
     * or by the "IMG" extra, and it is cleared by pickImage. openCreateActivity reads it, and the
     * storage-permission callback only continues while it is non-null.
     */
    Uri mediaUri;
    /**
     * 0 means no user was given. loadProfile then requests uid=0, and when the response marks the
     * profile as the caller's own, it replaces this with the returned user_id.
     */
    int userId;
    /**
     * Tells onActivityResult what a pick/crop result is for: changeAvatar sets 2 to route the
     * result to the avatar upload, and pickImage sets 0 to route it to CreateActivity.
     */
    int pendingAction = 0;
    /**
     * Index of the create-menu button last clicked, or the "BOOM" extra. It is forwarded as the
     * "BOOM" extra on every CreateActivity launch and decides the branch taken in showMenu.
     */
    int selectedMenuIndex;
    /**
     * The offset listener updates this and openButton reads it: when true the button acts as back,
     * and when false it re-expands the bar.
     */
    boolean expanded = true;
    /**
     * Only loadProfile sets this true, when the response says the profile is the caller's own. It
     * gates the avatar change and the logout dialog.
     */
    boolean loggedIn = false;
    Handler handler;
    /**
     * Taken from the "ADD_FG" extra. loadProfile opens CreateActivity once after confirming the
     * owner, then clears this so later reloads do not reopen it.
     */
    boolean addPending;


    /**
     * overridePendingTransition takes effect for the finish that super.onBackPressed triggers, so
     * the bottom-in/top-out animation replaces the default exit.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_in_bottom, R.anim.anim_out_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);

        analytics = FirebaseAnalytics.getInstance(this);

        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBar = (AppBarLayout) findViewById(R.id.appBar);
        // verticalOffset is 0 when the bar is fully expanded and equals minus the total scroll
        // range when it is fully collapsed, so the difference below is zero only at full collapse.
        // Example: range 300 and offset -300 give 300 - 300 = 0, which counts as collapsed; offset
        // -120 gives -180, which counts as expanded. The icon is swapped only when the state
        // flips, not on every offset event.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int totalScrollRange = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange();
                if (totalScrollRange == 0) {
                    if (expanded) {
                        openButton.setImageResource(R.drawable.btn_expand);
                    }
                    expanded = false;
                }
                else {
                    if (expanded == false) {
                        openButton.setImageResource(R.drawable.btn_back);
                    }
                    expanded = true;
                }
            }
        });

        openButton = (ImageButton) findViewById(R.id.btn_open);
        // When collapsed, the button sets expanded true immediately instead of waiting for the
        // offset listener, so a second tap during the expand animation already goes back.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) onBackPressed();
                else {
                    expanded = true;
                    appBar.setExpanded(expanded);
                }
            }
        });

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(true);
        // setupViewPager must run before the intent block below, which dereferences the fragments
        // it creates, and before setupWithViewPager, which creates the tabs that addTab fills.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Each getTabAt(index) must already exist; setupWithViewPager made one tab per adapter
        // page, in the order liked, comments, uploaded.
        addTab(0, R.drawable.tab_liked, R.string.str_profile_liked);
        addTab(1, R.drawable.tab_comments, R.string.str_profile_comments);
        addTab(2, R.drawable.tab_uploaded, R.string.str_profile_memes);

        // Tab 0 starts as the selected tab, and the listener is attached only afterwards, so the
        // first tab is tinted by hand here.
        int col = getResources().getColor(R.color.colorGreenSelected);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        View view = tab.getCustomView();
        tintTab(view, col);

        // Every callback retints its tab and reloads that tab's fragment, onTabUnselected
        // included. Switching from tab 0 to tab 1 therefore reloads both the liked and the
        // comments lists.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int col = getResources().getColor(R.color.colorGreenSelected);
                View view = tab.getCustomView();
                // Logs the index plus one, e.g. position 0 logs "TAB1".
                logEvent("PROFILE", "TAB" + (tab.getPosition()+1));
                tintTab(view, col);
                refreshTabContent(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int col = getResources().getColor(R.color.colorGrey);
                View view = tab.getCustomView();
                tintTab(view, col);
                refreshTabContent(tab);
            }

            // onResume also lands here, because it calls select() on the tab that is already
            // selected; that is how the visible list reloads whenever the screen returns.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int col = getResources().getColor(R.color.colorGreenSelected);
                View view = tab.getCustomView();
                tintTab(view, col);
                refreshTabContent(tab);
            }
        });

        // Clicks on the avatar and on the name do nothing until loadProfile has set loggedIn for
        // the caller's own profile.
        avatarView = (CircularImageView) findViewById(R.id.imgAvatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) changeAvatar();
            }
        });

        loginText = (TextView) findViewById(R.id.txtLogin);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loggedIn) showLogoutDialog();
            }
        });

        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("PROFILE", "SETTINGS");
                showSettingsDialog();
            }
        });

        // "UID" defaults to 0. The fragments get 0 here, and refreshProfile later gives them the
        // resolved userId before loading. "BOOM" and "IMG" are read only when "ADD_FG" is true, so
        // a plain profile open leaves mediaUri null and selectedMenuIndex 0.
        userId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                userId = bundle.getInt("UID", 0);
                likedFragment.userId = 0;
                commentsFragment.userId = 0;
                memesFragment.userId = 0;

                addPending = bundle.getBoolean("ADD_FG", false);
                if (addPending) {
                    selectedMenuIndex = bundle.getInt("BOOM", 0);
                    mediaUri = (Uri)bundle.get("IMG");
                }
            }
        }

        // setupBoomMenu assigns boomMenu, and the next lines hide it, so this call has to come
        // first.
        setupBoomMenu();

        // The owner-only controls start hidden, with loggedIn false, until loadProfile's response
        // says the profile is the caller's own.
        loggedIn = false;
        boomMenu.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        
        loadProfile();
    }

    /**
     * Keeps the fragments and the titles in two parallel lists that only addFragment appends to,
     * together. getItem, getPageTitle and getCount all index the same pair, so a page at position
     * i always has a title at i.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * This page order (liked, comments, uploaded) is what the addTab indexes in onCreate and the
     * position checks in refreshTabContent assume. The titles are empty because addTab supplies
     * custom tab views with their own labels.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        likedFragment = new UserPostsFragment();
        likedFragment.mode = 1;
        commentsFragment = new CommentsFragment();
        memesFragment = new UserPostsFragment();
        memesFragment.mode = 2;
        adapter.addFragment(likedFragment, "");
        adapter.addFragment(commentsFragment, "");
        adapter.addFragment(memesFragment, "");
        viewPager.setAdapter(adapter);
    }

    /**
     * The inflated view keeps the ids tab_img and tab_txt, which tintTab later looks up to recolor
     * the selected and unselected tabs.
     */
    private void addTab(int index, int img, int text) {
        LinearLayout tab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView icon = (ImageView) tab.findViewById(R.id.tab_img);
        icon.setImageResource(img);
        TextView txt = (TextView) tab.findViewById(R.id.tab_txt);
        txt.setText(text);
        tabLayout.getTabAt(index).setCustomView(tab);
    }

    /**
     * The icon, label and position arrays are parallel: entry i describes menu button i. Each must
     * hold at least as many entries as getPiecePlaceEnum().pieceNumber() returns, or the loop
     * indexes past its end.
     */
    void setupBoomMenu() {
        PointF[] boomPointArray;
        int[] boomIcons = new int[] {R.drawable.btn_meme,R.drawable.btn_story,R.drawable.btn_pic,R.drawable.btn_gif,
                R.drawable.btn_video,R.drawable.btn_camera,R.drawable.btn_instagram,R.drawable.btn_cancel};
        int[] boomLabels = new int[] {R.string.str_boommenu_mem,R.string.str_boommenu_anekdot,R.string.str_boommenu_up_pic,
                R.string.str_boommenu_up_gif,R.string.str_boommenu_up_video,R.string.str_boommenu_camera,
                R.string.str_boommenu_instagram,R.string.str_boommenu_cancel};
        boomPointArray = new PointF[] {
                new PointF(-60F, 180F),
                new PointF(60F, 180F),
                new PointF(-120F, 60F),
                new PointF(0, 60F),
                new PointF(120F, 60F),
                new PointF(-600F, 0),
                new PointF(0, -60F),
                new PointF(0, -180F)
        };
        boomMenu = (BoomMenuButton) findViewById(R.id.bmb);
        boomMenu.setAutoHide(false);
        int margin = com.nightonke.boommenu.Util.dp2px(10);

        // Builders and custom positions are added in the same loop, so the button built at index i
        // is placed at position i and reports i in onClicked.
        for (int i = 0; i < boomMenu.getPiecePlaceEnum().pieceNumber(); i++) {
            com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder builder =
                    new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder()
                            .normalImageRes(boomIcons[i])
                            .imagePadding(new Rect(margin, margin, margin, margin))
                            .normalTextRes(boomLabels[i]).maxLines(2).textTopMargin(0)
                            .textWidth(com.nightonke.boommenu.Util.dp2px(100)).textHeight(com.nightonke.boommenu.Util.dp2px(40)).textSize(14);
            // START ellipsizing trims the beginning of a label that does not fit in two lines of
            // the 100 dp box.
            builder = builder.ellipsize(TextUtils.TruncateAt.START);
            boomMenu.addBuilder(builder);
            // Menu positions are given in dp and converted to pixels, with the y axis flipped
            boomMenu.getCustomButtonPlacePositions().add(
                    new PointF(com.nightonke.boommenu.Util.dp2px(boomPointArray[i].x),
                            com.nightonke.boommenu.Util.dp2px(-boomPointArray[i].y)));
        }
        // A tap on the background calls reboom, the same call the click branches use before
        // leaving the menu.
        boomMenu.setOnBoomListener(new com.nightonke.boommenu.OnBoomListener() {
            @Override
            public void onBackgroundClick() {
                boomMenu.reboom();
            }

            @Override
            public void onBoomWillHide() {

            }

            @Override
            public void onBoomDidHide() {

            }

            @Override
            public void onClicked(int index, com.nightonke.boommenu.BoomButtons.BoomButton piece) {
                // Every click is logged, cancel included, before the dispatch. The index is stored
                // first because later callbacks forward it as "BOOM". 7 only closes the menu; 4
                // and 5 open the video picker from the gallery or the camera; 6 reads a link from
                // the clipboard; 1 opens the text-source popup and leaves the menu open for its
                // buttons to close; 0, 2 and 3 fall through to pickImage(true).
                logEvent("PROFILE", "CREATE" + index);

                selectedMenuIndex = index;
                if (selectedMenuIndex == 7) {
                    boomMenu.reboom();
                    return;
                }
                if (selectedMenuIndex == 4) {
                    boomMenu.reboom();
                    openVideo(VideoPicker.Mode.GALLERY);
                    return;
                }
                if (selectedMenuIndex == 5) {
                    boomMenu.reboom();
                    openVideo(VideoPicker.Mode.CAMERA);
                    return;
                }
                if (selectedMenuIndex == 6) {
                    boomMenu.reboom();
                    pasteInstagramLink();
                    return;
                }
                if (selectedMenuIndex == 1) {
                    showMenu(piece.getImageView());
                    return;
                }
                boomMenu.reboom();
                pickImage(true);
            }

            @Override
            public void onBoomWillShow() {

            }

            @Override
            public void onBoomDidShow() {

            }
        });

    }

    /**
     * Only the video-picker code with RESULT_OK and the image-chooser code are handled; every
     * other result is ignored. When storage permission is missing, checkStoragePermission starts a
     * request and returns false, and onRequestPermissionsResult later calls openCreateActivity
     * with the mediaUri stored here.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == VideoPicker.VIDEO_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Serializable selectionResult = data.getSerializableExtra("EXTRA_VIDEO_PATH");
            List<String> paths = (List<String>) selectionResult;
            // Only the first entry of the returned path list is used.
            mediaUri = Uri.fromFile(new File(paths.get(0)));
            Log.i("***RESULY VIDEO", "PATH:" + mediaUri);
            if (checkStoragePermission()) openCreateActivity();
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) return;
            if (resultCode == Activity.RESULT_OK) {
                Log.i("***RESULT IMG", "IMG_STATE:" + pendingAction);
                // 2: the picked image becomes the new avatar
                if (pendingAction == 2) {
                    // The avatar route was launched through CropImageActivity, so its URI is read
                    // with getActivityResult. The content route below reads the raw pick with
                    // getPickImageResultUri.
                    Uri resultUri = CropImage.getActivityResult(data).getUri();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        Bitmap scaledBitmap = Utils.scaleBitmap(bitmap, 40000, 40000);
                        // The original bitmap is recycled after scaling; from here on only
                        // scaledBitmap is used, and saveBitmapToFile recycles that one after
                        // writing it.
                        bitmap.recycle();
                        uploadBitmap(scaledBitmap);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Uri resultUri = CropImage.getPickImageResultUri(this, data);
                    mediaUri = resultUri;
                    Log.i("***RESULT", "OK");
                    if (checkStoragePermission()) openCreateActivity();
                }
            }
        }
    }

    /**
     * Callers must set selectedMenuIndex and mediaUri first. This activity stays on the back stack
     * under CreateActivity.
     */
    void openCreateActivity() {
        Intent serviceIntent = new Intent(this, CreateActivity.class);
        serviceIntent.putExtra("BOOM", selectedMenuIndex);
        serviceIntent.putExtra("IMG", mediaUri);
        ProfileActivity.this.startActivity(serviceIntent);
    }

    /**
     * Returns true straight away below API 23 (M). On newer versions, a missing grant starts the
     * request and returns false, so the caller's action resumes only through
     * onRequestPermissionsResult.
     */
    boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Asked again after an earlier denial too: only the system dialog can grant it.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 201: storage permission, 2011: camera permission
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Continues only when a media URI is pending and the first grant result is positive;
            // any other outcome, an empty result array included, shows the no-permission toast.
            if (mediaUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCreateActivity();
            } else {
                Toast.makeText(this, R.string.crop_image_activity_no_permissions,Toast.LENGTH_LONG).show();
            }
        }
        // Calls pickImage(false) whatever the outcome. With gallery false, pickImage skips the
        // camera-permission check and opens the chooser directly, so this cannot loop.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            pickImage(false);
        }
    }

    /**
     * Re-selecting the current tab fires onTabReselected, which reloads that tab's list each time
     * the screen resumes, for example after returning from CreateActivity. If there is no tab at
     * that position, the resulting exception is caught and only logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            int selectedTabPosition = tabLayout.getSelectedTabPosition();
            tabLayout.getTabAt(selectedTabPosition).select();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * MP4 is requested from the chosen source. The result comes back to onActivityResult under
     * VideoPicker.VIDEO_PICKER_REQUEST_CODE with the path list in "EXTRA_VIDEO_PATH".
     */
    void openVideo(VideoPicker.Mode source) {
        Log.i("***OPEn VIDEO", "***");
        new VideoPicker.Builder(this)
                .mode(source)
                .directory(VideoPicker.Directory.DEFAULT)
                .extension(VideoPicker.Extension.MP4)
                .enableDebuggingMode(true)
                .build();
    }

    /**
     * Passes "FG" as true to LoginActivity and finishes, removing this unresolved profile from the
     * back stack.
     */
    void openLogin() {
        Intent serviceIntent = new Intent(this, LoginActivity.class);
        serviceIntent.putExtra("FG", true);
        ProfileActivity.this.startActivity(serviceIntent);
        finish();
    }

    /**
     * pendingAction must be 2 before the launch, because the avatar pick shares its request code
     * with content picking and onActivityResult tells them apart by this field alone.
     */
    void changeAvatar() {
        if (loggedIn == false) return;
        logEvent("PROFILE", "AVA");

        pendingAction = 2;
        Intent imgIntent = new Intent(this, CropImageActivity.class);
        startActivityForResult(imgIntent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Resetting pendingAction and mediaUri makes the next chooser result count as content, and
     * keeps the storage-permission callback from reusing an earlier URI. The camera permission is
     * requested only when gallery is true and the crop library reports that an explicit grant is
     * needed; the permission callback then re-enters with false.
     */
    @SuppressLint("NewApi")
    void pickImage(boolean gallery) {
        pendingAction = 0;
        mediaUri = null;
        if (CropImage.isExplicitCameraPermissionRequired(this) && gallery) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * Every event is sent as SELECT_CONTENT, with event as the content type and key as the item
     * id. For example, ("PROFILE", "SETTINGS") records item "SETTINGS" of type "PROFILE".
     */
    void logEvent(String event, String key) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, key);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Posts the current name and email fields to settings.php. A transport error shows the
     * connection error. Status OK with state 1 stores the values, closes the dialog and reloads
     * the profile. Status OK with any other state shows the first entry of the "error" array. A
     * non-OK status or a parse failure falls through to the unknown-error message. In every
     * failure case the dialog stays open.
     */
    void saveSettings(final android.support.v7.app.AlertDialog dialog) {
        String loginUrl = Utils.baseUrl + "/settings.php";
        Ion.with(this).load(loginUrl)
                .setBodyParameter("name",name)
                .setBodyParameter("email",email)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    Utils.showConnectionError(ProfileActivity.this);
                    return;
                }
                Log.i("***doSettings", "RESULT:" + result);
                try {
                    JSONObject reader = new JSONObject(result);
                    String status = reader.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        int state = reader.getInt("state");
                        if (state == 1) {
                            savePreferences();
                            if (dialog != null) dialog.dismiss();
                            loadProfile();
                            return;
                        }
                        else {
                            JSONArray errorArray = reader.getJSONArray("error");
                            String err = (String)errorArray.get(0);
                            Utils.showServerError(ProfileActivity.this, err);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.showUnknownError(ProfileActivity.this);
            }
        });
    }

    void showSettingsDialog() {
        // loadSettings runs first so the dialog shows the stored values. The save button copies
        // the edited text back into name and email before saveSettings reads them, and
        // saveSettings closes the dialog only on success.
        loadSettings();

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.settings_dialog, null);
        TextView txtLogin = (TextView)dialogView.findViewById(R.id.txtLogin);
        txtLogin.setText(name);
        TextView txtMail = (TextView)dialogView.findViewById(R.id.txtMail);
        txtMail.setText(email);

        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

        CardView btnLogin = (CardView) dialogView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txtLogin = (TextView)dialogView.findViewById(R.id.txtLogin);
                name = txtLogin.getText().toString();
                TextView txtMail = (TextView)dialogView.findViewById(R.id.txtMail);
                email = txtMail.getText().toString();

                saveSettings(dialog);
            }
        });

        TextView btnCancel = (TextView) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    void showLogoutDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.logout_dialog, null);
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();

        CardView btnLogin = (CardView) dialogView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout dismisses this dialog only after the server replies, so it stays up while
                // the request runs.
                logout(dialog);
            }
        });

        TextView btnCancel = (TextView) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Compares the tab's position with the page order set in setupViewPager; other values load nothing.
     */
    void refreshTabContent(TabLayout.Tab tab) {
        Log.i("***TAB", "POS:" + tab.getPosition());
        if (tab.getPosition() == 0) {
            likedFragment.loadPosts();
        }
        if (tab.getPosition() == 1) commentsFragment.loadComments();
        if (tab.getPosition() == 2) memesFragment.loadPosts();
    }

    /**
     * getString falls back to "" for missing keys. An empty stored name is replaced by the login
     * nickname: name "" and nickname "u1" give name "u1".
     */
    void loadSettings() {
        email = prefs.getString(Utils.userMailKey, "");
        nickname = prefs.getString(Utils.userLoginKey, "");
        name = prefs.getString(Utils.userNameKey, "");
        token = prefs.getString(Utils.userPassKey, "");
        if (name == null) name = nickname;
        if (name.length() == 0) name = nickname;
    }

    /**
     * Applies the same nickname fallback before writing. commit writes all four keys synchronously
     * before returning.
     */
    void savePreferences() {
        if (name == null) name = nickname;
        if (name.length() == 0) name = nickname;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Utils.userMailKey, email);
        editor.putString(Utils.userLoginKey, nickname);
        editor.putString(Utils.userNameKey, name);
        editor.putString(Utils.userPassKey, token);
        editor.commit();
    }



    /**
     * Transport errors close the screen through handleLoadError(0), and JSON errors through
     * handleLoadError(1). For status OK and state 1, the name is taken from "user". "me" == 1
     * adopts the returned user_id, shows the owner controls and runs a pending create once. "me"
     * == 0 with userId 0 opens the login screen; otherwise another user's profile is shown. Both
     * shown cases end in refreshProfile. Any other status or state opens the login screen.
     * Example: opened without "UID" and not signed in, uid=0 returns me 0, so login opens.
     */
    void loadProfile() {
        final String url = Utils.baseUrl + "/profile.php?uid=" + userId;
        Log.i("***PROFILE", "URL:" + url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    handleLoadError(0);
                    return;
                }
                Log.i("***checkLogin", "RESULT:" + result);
                try {
                    JSONObject reader = new JSONObject(result);
                    String status = reader.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        int state = reader.getInt("state");
                        if (state == 1) {
                            JSONObject user = reader.getJSONObject("user");
                            name = user.getString("name");
                            // loggedIn is reset before the "me" check, so a reload that no longer
                            // reports ownership drops owner rights; the controls already shown are
                            // not hidden again, though.
                            loggedIn = false;
                            boolean me = reader.getInt("me") == 1;
                            if (me) {
                                userId = user.getInt("user_id");
                                loggedIn = true;
                                boomMenu.setVisibility(View.VISIBLE);
                                settingsButton.setVisibility(View.VISIBLE);
                                if (addPending) {
                                    addPending = false;
                                    openCreateActivity();
                                }
                            }
                            else {
                                if (userId == 0) {
                                    openLogin();
                                    return;
                                }
                            }
                            refreshProfile(true);
                            return;
                        }
                    }
                    openLogin();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                handleLoadError(1);
            }
        });
    }

    /**
     * errorType 1 means the server answered but could not be parsed, and any other value means a
     * transport failure. The screen finishes in both cases.
     */
    void handleLoadError(int errorType) {
        if (errorType == 1) Utils.showUnknownError(this);
        else Utils.showConnectionError(ProfileActivity.this);
        finish();
    }

    // Adds the __a=1 query parameter to the post link
    String appendAjaxFlag(String url) {
        String url2;

        if (url.contains("?")) url2 = url + "&__a=1";
        else {
            if (url.endsWith("/")) url2 = url + "?__a=1";
            else url2 = url + "/?__a=1";
        }
        return url2;
    }

    /**
     * Both popup buttons start CreateActivity with the current selectedMenuIndex as "BOOM" plus a
     * "TEXT" extra. The clipboard button requires non-empty clipboard text, and the blank button
     * always passes "".
     */
    void showMenu(View view) {
        View popUpView = getLayoutInflater().inflate(R.layout.menu_source, null);
        TextView txtTitle = (TextView) popUpView.findViewById(R.id.txtMenu);
        Button btnMenu1 = (Button) popUpView.findViewById(R.id.btnMenu1);
        Button btnMenu2 = (Button) popUpView.findViewById(R.id.btnMenu2);

        final com.b.a.a_2 popup = new com.b.a.a_2(this)
                .a(popUpView)
                .c(Color.BLACK)
                .b(view)
                .a(350, 0.3f, 1.0f)
                .b(350, 1.0f, 0.0f)
                .b(true)
                .a(false);

        if (selectedMenuIndex == 0 || selectedMenuIndex == 1) {
            popup.a(1);
            popup.a(1, 500, new float[]{800, 100, -50, 50, 0});
            popup.b(1, 500, new float[]{0, 800});
        } else {
            popup.a(0);
            popup.a(1, 500, new float[]{-800, 100, -50, 50, 0});
            popup.b(1, 500, new float[]{0, -800});
        }

        txtTitle.setText(R.string.str_text_menu_title);
        btnMenu1.setText(R.string.str_text_menu_clipboard);
        btnMenu2.setText(R.string.str_text_menu_blank);

        btnMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = null;
                // A missing clip or item throws, and the exception is caught and logged; text then
                // stays null, becomes "", and triggers the empty-buffer toast.
                try {
                    ClipboardManager clipboard = (ClipboardManager) ProfileActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    text = "" + clipboard.getPrimaryClip().getItemAt(0).getText();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (text == null) text = "";
                if (text.length() == 0) {
                    Toast.makeText(ProfileActivity.this, R.string.str_error_buffer, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent serviceIntent = new Intent(ProfileActivity.this, CreateActivity.class);
                serviceIntent.putExtra("BOOM", selectedMenuIndex);
                serviceIntent.putExtra("TEXT", text);
                ProfileActivity.this.startActivity(serviceIntent);
                popup.b();
                boomMenu.reboom();
            }
        });
        btnMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(ProfileActivity.this, CreateActivity.class);
                serviceIntent.putExtra("BOOM", selectedMenuIndex);
                serviceIntent.putExtra("TEXT", "");
                ProfileActivity.this.startActivity(serviceIntent);
                popup.b();
                boomMenu.reboom();
            }
        });

        popup.a();
    }

    /**
     * Must run after loadProfile has resolved userId. It pushes that id into all three fragments
     * before loading any of them, then sets the header name and avatar.
     */
    void refreshProfile(boolean isNew) {
        likedFragment.userId = userId;
        commentsFragment.userId = userId;
        memesFragment.userId = userId;
        likedFragment.loadPosts();
        commentsFragment.loadComments();
        memesFragment.loadPosts();
        loginText.setText(name);
        Utils.loadAvatar(avatarView, userId);
    }

    /**
     * Needs clipboard text that starts with the instagram.com prefix. It appends the ajax flag,
     * fetches the JSON, and reads graphql.shortcode_media, which gives video_url for videos and
     * display_url otherwise. It then downloads that media into the app files directory and starts
     * CreateActivity with the file as "IMG" and "video" or "img" as "TEXT". Any failure in the
     * first request or the parsing, including a null result after a network error, lands in the
     * catch block and shows the link-error toast.
     */
    void pasteInstagramLink() {
        String text = null;
        try {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            text = "" + clipboard.getPrimaryClip().getItemAt(0).getText();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (text == null) text = "";
        if (text.length() == 0) {
            Toast.makeText(this, R.string.str_error_buffer, Toast.LENGTH_LONG).show();
            return;
        }
        String instaScript = "https://www.instagram.com";
        if (text.startsWith(instaScript) == false) {
            Toast.makeText(this, R.string.str_instagram_link_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog cannot be cancelled, so it stays up across both requests. It is then reused
        // as the download progress bar, with indeterminate mode switched off.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        progress.show();

        text = appendAjaxFlag(text);

        Ion.with(this).load(text).noCache().asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    JSONObject root = new JSONObject(result);
                    JSONObject graphql = root.getJSONObject("graphql");
                    JSONObject shortcodeMedia = graphql.getJSONObject("shortcode_media");

                    final boolean isVideo = shortcodeMedia.getBoolean("is_video");
                    String mediaUrl;
                    if (isVideo) mediaUrl = shortcodeMedia.getString("video_url");
                    else mediaUrl = shortcodeMedia.getString("display_url");

                    // The temp file is named after the current time in milliseconds, and
                    // deleteOnExit marks it for removal when the JVM exits.
                    final File tempFile = new File(getFilesDir(), System.currentTimeMillis() + ".tmp");
                    tempFile.deleteOnExit();

                    progress.setIndeterminate(false);
                    Ion.with(ProfileActivity.this).load(mediaUrl).noCache().progressDialog(progress).write(tempFile)
                            .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            progress.dismiss();
                            if (e != null) {
                                Utils.showConnectionError(ProfileActivity.this);
                                return;
                            }
                            Intent serviceIntent = new Intent(ProfileActivity.this, CreateActivity.class);
                            serviceIntent.putExtra("BOOM", selectedMenuIndex);
                            serviceIntent.putExtra("IMG", Uri.fromFile(tempFile));

                            String type = "img";
                            if (isVideo) type = "video";
                            serviceIntent.putExtra("TEXT", type);
                            ProfileActivity.this.startActivity(serviceIntent);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    progress.dismiss();
                    Toast.makeText(ProfileActivity.this, R.string.str_instagram_link_error, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });
    }

    /**
     * Writes a JPEG at quality 100 into the app files directory, named after the current time in
     * milliseconds. The bitmap is recycled after the write, so callers must not use it again. Any
     * exception returns null.
     */
    Uri saveBitmapToFile(Bitmap bmp) {
        try {
            File file = new File(this.getFilesDir(), System.currentTimeMillis() + ".jpg");
            if (file.exists()) {
                file.delete();
                Log.i("***SAVE BMP", "DELETE");
            }
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            file.deleteOnExit();
            bmp.recycle();

            return Uri.fromFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the file as the multipart field "filename". Success is detected only by "DONE"
     * appearing in the response body, which triggers refreshProfile to reload the avatar and
     * lists. The callback dismisses the dialog on every outcome. A failure before the request,
     * such as path resolution throwing, is only logged and leaves the dialog open.
     */
    void uploadAvatar(final ProgressDialog dialog, Uri fileUri) {
        String url = Utils.baseUrl + "/user_data/up_ava.php";
        Log.i("***UPLOAD", "URL:" + url);
        Log.i("***UPLOAD", "FILE:" + fileUri);
        try {
            File uploadFile = new File(PathUtils.getPath(this, fileUri));
            Ion.with(this).load(url).progressDialog(dialog)
                    .setMultipartFile("filename", "image/*", uploadFile)
                    .asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    if (dialog != null) dialog.dismiss();
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Log.i("***DONE", "RESULT:" + result);
                        if (result.contains("DONE")) refreshProfile(true);
                        else showToast(getString(R.string.str_upload_err));
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void uploadBitmap(Bitmap image) {
        // The progress dialog is created here and handed down, so Ion can report upload progress
        // on it and the upload callback can dismiss it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        uploadAvatar(dialog, saveBitmapToFile(image));
    }

    /**
     * The response body is not inspected: any reply without a transport error clears the login
     * state and finishes the screen. On a transport error the dialog stays open and the connection
     * error is shown.
     */
    void logout(final android.support.v7.app.AlertDialog dialog) {
        String url = Utils.baseUrl + "/logout.php";
        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    Utils.showConnectionError(ProfileActivity.this);
                    return;
                }
                Log.i("***doLogout", "RESULT:" + result);
                loggedIn = false;
                userId = 0;
                if (dialog != null) dialog.dismiss();

                finish();
            }
        });
    }

    /**
     * Looks up the same tab_img and tab_txt ids that addTab filled, and tints the icon and the
     * label with one color.
     */
    void tintTab(View view, int color) {
        ImageView img = (ImageView) view.findViewById(R.id.tab_img);
        img.setColorFilter(color);
        TextView txt = (TextView) view.findViewById(R.id.tab_txt);
        txt.setTextColor(color);
    }

    /**
     * Short-duration toast, used for the avatar upload failure message.
     */
    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
