/*
 * Hosts an indoor map inside a React Native view. It relays the map fragment's map, path-finding
 * and positioning callbacks to bands, popups and dialogs, and emits location and store data to JS
 * as device events. When venue data arrive, onVenueInfoReady builds the floor control and the
 * source/destination search bar, caches the venue and sends the store list; two seconds later it
 * starts positioning if the shared vicinity flag says the user is nearby. A route request goes
 * through startWayfinding to mapFragment.findRoute, and the resulting segments fill a pager that
 * drives spoken steps and the distance, time and floor readouts. Fields such as currentFloor,
 * positioningFloor, userPosition and isNavigationOngoing are shared by all these callbacks, and
 * most UI work is posted to the main looper through mHandler.
 */
package com.bradalia;

import android.Manifest;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IARegion;
import com.syronix.listeners.SyronixMapListener;
import com.syronix.listeners.PathRenderingListener;
import com.syronix.models.FloorInfo;
import com.syronix.models.MapArea;
import com.syronix.models.Offer;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.models.PromoZone;
import com.syronix.models.SearchPOI;
import com.syronix.models.VenueInfo;
import com.syronix.ui.SyronixMapFragment;
import com.syronix.ui.PathOptions;
import com.syronix.ui.UiSettings;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.syronix.adapters.SyronixFloorListAddapter;
import com.jalmerex.syronix.libraryproject.adapters.MapSearchAutoSuggestAdapterV2;
import com.jalmerex.syronix.libraryproject.adapters.NavigationDetailPagerAdapterV2;
import com.jalmerex.syronix.libraryproject.common.CommonEnvironment;
import com.jalmerex.syronix.libraryproject.common.CommonMethods;
import com.jalmerex.syronix.libraryproject.components.CustomViewpager;
import com.jalmerex.syronix.libraryproject.components.FloorListView;
import com.jalmerex.syronix.libraryproject.components.MaterialRippleLayout;
import com.jalmerex.syronix.libraryproject.controls.ShimmerFrameLayout;
import com.jalmerex.syronix.libraryproject.interfaces.NavigationPagerHandler;
import com.jalmerex.syronix.libraryproject.ui.SearchScreen;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.model.cartography.Building;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native map view built on SyronixMapFragment. It relays map, path and positioning
 * callbacks to on-screen bands and dialogs and emits "onReceiveCurrentLocation" and
 * "onReceivedStores" to JS. mContainer, mapFragment and fragmentActivity must be set before
 * callbacks arrive. Most methods swallow their exceptions.
 */
public abstract class RCTSyronixMapView extends View implements SyronixMapListener, NavigationPagerHandler, PathRenderingListener, IALocationListener,IARegion.Listener,View.OnAttachStateChangeListener{

    /**
     * Context given to the constructor; it is used for inflating layouts, system services, toasts,
     * preferences and animations.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Every findViewById lookup for bands, pagers, icons and text fields in this class runs
     * against this group.
     */
    private ViewGroup mContainer;


    private String REACT_CLASS = "RCTSyronixMap";


    private static final String TAG = "MapActivity";

    /**
     * Security-line vertices for floor 0 and floor 1, filled from the security_line.json asset;
     * drawSecurityLine picks one of them by currentFloor.
     */
    private ArrayList<LatLng> arrivalsSecurityLine;
    private ArrayList<LatLng> departuresSecurityLine;
    /**
     * Polyline now on the map. drawSecurityLine removes it before adding a new one, so at most one
     * security line is drawn.
     */
    private Polyline securityLine = null;
    private ThemedReactContext mReactContext;

    /**
     * Created once in initializeTextToSpeech; speakOut does nothing while it is null.
     */
    private TextToSpeech textToSpeech;
    //User Position
    private LatLng userPosition;




    /**
     * navigationIcon is bound in initializeTopNavigationDetailBand and floorChangeIcon in
     * initializeCustomFloorBand, both only after venue info arrives; the methods that slide
     * floorChangeIcon's top margin depend on it being set.
     */
    private RelativeLayout navigationIcon,floorChangeIcon;
    /**
     * Kept between start and stop, so stopAlriRexSDK2 unregisters the same listener that
     * initializeAlriRexSDK2 registered.
     */
    private IALocationManager mLocationManager;
    private LocationListener locationListener;

    /**
     * Non-null exactly while a loader is on screen: showLoader won't build a second one, and
     * hideLoader nulls it after dismissing.
     */
    private ProgressDialog progressDialog;
    private TextView locationMessageTextView;
    private ImageView needleIcon;

    /**
     * calibrationDialog shows the location-fix messages and is nulled when its fade-out ends;
     * arrivalDialog is the destination-reached popup.
     */
    private Dialog calibrationDialog, arrivalDialog;
    private View calibrationDialogView;
    private AlertDialog reRouteDialogBox = null;

    private RelativeLayout offerBubble;
    private RelativeLayout mapAreaBand;
    private ImageView startMapAreaBandImage;
    private Button reCenter;
    private PopupWindow floorChangeRegionPopup;
    private RelativeLayout FloorlistContainer,navigationContainer;
    private AutoCompleteTextView sourceLocation = null;
    private AutoCompleteTextView destinationLocation = null;
    /**
     * Floor the map is showing. positioningFloor is the floor the blue dot belongs to;
     * recentering, the compass and the anchor icon act only when the two match.
     */
    private int currentFloor = 0;
    /**
     * Set for 20 s after the user closes the floor-change band.
     */
    private boolean delayShowOfFloorChangeBand = false;
    private int positioningFloor = 0;
    /**
     * Set when a fix arrives while the calibration dialog is up. A long press on the position icon
     * starts positioning only while it is false, and stopAlriRexSDK2 clears it.
     */
    private boolean positioningOnGoing = false;
    private ArrayList<JSONObject> zonePromotions = null;


    /**
     * Main-looper handler. SDK location callbacks, toasts and all delayed UI steps are posted
     * here, so shared fields are touched from one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private VenueInfo venueInfo;


    private TextView cameraPositionStatus;

    /**
     * searchPOI supplies the area for a searched point. Tapping POIMarker's info window starts
     * wayfinding to it, and removePOIMarker clears it on floor changes and when path rendering
     * starts.
     */
    private SearchPOI searchPOI;
    private Marker POIMarker = null;


    /**
     * True from the band's start button until the delayed reset in exitNavigation. While it is
     * true, map and marker clicks are ignored and recentering and compass updates are skipped.
     */
    private boolean isNavigationOngoing = false;
    /**
     * Guards onDestinationReached so a second arrival popup is not queued while one is on screen;
     * the dialog's dismiss listener clears it.
     */
    private boolean isArriveDialogVisible = false;


    /**
     * True while the reroute alert is showing; onUserPositionDeviatedFromPath checks it before
     * building a new alert.
     */
    private boolean isRerouteMessageVisible = false;
    /**
     * Set by startWayfinding when the route goes from a landside point to an airside one;
     * onPathRenderingComplete then shows the boarding-pass alert.
     */
    private boolean showAlertPostPathRendering = false;
    private RelativeLayout userPositionIcon;
    private ImageView search_icon;
    private RelativeLayout topNavigationDetailContainer;
    private ImageView startNavigationImage, stopNavigationImage;
    private LinearLayout navigationBackImageContainer;
    /**
     * Segments of the current route, replaced by updateNavigationPager. Pager page i always maps
     * to pathInfos.get(i).
     */
    private ArrayList<PathSegment> pathInfos;
    private Marker mapAreaMarker;

    /**
     * sourceAreas is a copy of the venue's map areas with a synthetic "My Location" entry at index
     * 0; destinationAreas is a plain copy without it.
     */
    ArrayList<MapArea> sourceAreas;
    ArrayList<MapArea> destinationAreas;
    private ImageView navigationVolumeButton, mapRotationIndicator;
    /**
     * destinationArea and sourceArea are the current route ends; the search fields, the area band
     * and the reroute flow set them, and clearing a field's text nulls its area.
     */
    private MapArea destinationArea;
    private MapArea sourceArea;
    private UiSettings uiSettings;
    private SyronixMapFragment mapFragment;
    private GoogleMap googleMap;
    private CustomViewpager navigationPager;


    private boolean isDialogAlreadyShown = false;



    /**
     * Direction word written by compareFloorforNavigation as a side result; updateNavigationFloor
     * reads it straight after that call.
     */
    private String comparedFloorPosition;

    FragmentActivity fragmentActivity;
    String floorPlanId = "";

    private int venueID;
    private String authToken = "";



    /**
     * Set by any touch on the interaction overlay; while it is true, reCenterUserWhilePositioning
     * leaves the camera alone.
     */
    private boolean isuserInteracting = false;
    private Handler intrctHandler = new Handler(Looper.getMainLooper());

    /**
     * Rescheduled on each touch so that it runs 15 s after the last one; its run body is empty.
     */
    Runnable userInterActRunable = new Runnable(){

        public void run() {



        }
    };

    /**
     * Keeps the context and, when it is a ThemedReactContext, also keeps it as mReactContext,
     * which sendEvent needs; with any other context mReactContext stays null.
     */
    public RCTSyronixMapView(Context context) {
        super(context);
        mContext = context;
        if (context instanceof ThemedReactContext) {
            mReactContext = (ThemedReactContext) context;
        }

        Toast.makeText(context, "Reached RCT MapView", Toast.LENGTH_LONG).show();
        setBackgroundColor(0xFFFFFF00);

    }

    /**
     * Speaks only when an engine exists, the stored voice-navigation setting is on, and nothing is
     * being spoken. Because of the isSpeaking check, a new message is skipped rather than cutting
     * off the current one, even though QUEUE_FLUSH is used. Errors are swallowed.
     */
    public void speakOut(String message) {


        try {
            if(textToSpeech != null) {


                if (CommonMethods.getEnableVoiceNavigation(mContext)) {
                    if (!textToSpeech.isSpeaking()) {
                        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            }
        }catch(Exception ex){

        }
    }

    /**
     * Wires the start and stop buttons of the navigation band and fills the header and first-step
     * readouts. It reads pathInfos and destinationArea, so onPathFindingCompleted calls it after
     * updateNavigationPager. pathInfos must hold at least one segment, since get(0) is read
     * without a guard.
     */
    private void initializeNavigationBand() {
        startNavigationImage = (ImageView) navigationContainer.findViewById(R.id.start_navigation);
        startNavigationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleStartNavigationFromBand();
            }
        });
        stopNavigationImage = (ImageView) navigationContainer.findViewById(R.id.stop_navigation);
        stopNavigationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitNavigation();
            }
        });

        TextView navigationDestinationDescription = (TextView) mContainer.findViewById(R.id.navigation_detail_description);
        // Html.fromHtml renders the destination name in bold after "To".
        navigationDestinationDescription.setText(Html.fromHtml("To <b>" + destinationArea.getName() + "</b>"));
        updateNavigationCurrentDetails(pathInfos.get(0), 0);

    }

    /**
     * Refreshes distance, time and floor for step pos. Remaining distance is the route total in
     * feet minus the feet of the segments before pos. For example, segments of 10, 20 and 30 m at
     * pos 1 give feet(60 m) minus feet(10 m). The walking time is derived from that remaining
     * figure.
     */
    private void updateNavigationCurrentDetails(PathSegment PathSegment,int pos) {
        TextView navigationTime = (TextView) mContainer.findViewById(R.id.navigation_time);
        TextView navigationDistance = (TextView) mContainer.findViewById(R.id.navigation_distance);
        TextView navigationFloor = (TextView) mContainer.findViewById(R.id.floor_descripter);

        try {
            int totalDistance = calculateTotalDistannce();
            int coveredDistance = calculateWalkedDistannce(pos);
            int remainingDistance = (totalDistance-coveredDistance);

            // timeToWalk takes the remaining distance in feet, as returned by the two calculate
            // helpers.
            int remainingTime = CommonMethods.timeToWalk(remainingDistance);
            updateNavigationDistance(navigationDistance, remainingDistance);
            updateNavigationTime(navigationTime, remainingTime);
            updateNavigationFloor(PathSegment,navigationFloor);

        }catch (Exception ex){

        }
    }

    /**
     * Reveals the volume toggle and sets its icon from the stored voice setting. Each click flips
     * the stored setting and isNavigationVolumeOn together, so speakOut obeys the new choice at
     * once. A new listener replaces the old one on each call.
     */
    private void HandleNavigationVolumeButton(){
        try{
            navigationVolumeButton = (ImageView) mContainer.findViewById(R.id.navigation_volume_button);
            CommonMethods.showCircularRevealAnimation(navigationVolumeButton);
            isNavigationVolumeOn = CommonMethods.getEnableVoiceNavigation(mContext);

            if(CommonMethods.getEnableVoiceNavigation(mContext)){
                if(!isNavigationVolumeOn){
                    navigationVolumeButton.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);

                }else{
                    navigationVolumeButton.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);

                }

            }
            navigationVolumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!isNavigationVolumeOn){
                        CommonMethods.setEnableVoiceNavigation(true, mContext);
                        navigationVolumeButton.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);
                        isNavigationVolumeOn = true;
                        navigationVolumeButton.invalidate();
                    }else{
                        CommonMethods.setEnableVoiceNavigation(false, mContext);
                        navigationVolumeButton.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);
                        isNavigationVolumeOn = false;
                        navigationVolumeButton.invalidate();
                    }

                }
            });

        }catch(Exception ex){

        }
    }
    /**
     * The value is already in feet, because the callers pass results of meterToFeet.
     */
    private void updateNavigationDistance(TextView navigationDistance, int distanceInFeet) {

        navigationDistance.setText(distanceInFeet + " feet");
    }

    /**
     * Sums getDistance of segments 0 to index-1 and converts the sum to feet once; index 0 gives
     * 0.
     */
    private int calculateWalkedDistannce(int index) {
        double WalkedDistanceInTotal = 0;
        for(int i=0;i< index ;i++)
        {
            PathSegment seg = pathInfos.get(i);
            WalkedDistanceInTotal += seg.getDistance();
        }
        return CommonMethods.meterToFeet(WalkedDistanceInTotal);
    }


    /**
     * Total of every segment's distance, converted to feet once at the end.
     */
    private int calculateTotalDistannce() {
        double remainingDistanceInMTS = 0;
        for(PathSegment PathSegment:pathInfos){
            remainingDistanceInMTS+=PathSegment.getDistance();
        }
        return CommonMethods.meterToFeet(remainingDistanceInMTS);
    }

    /**
     * Compares this step's floor with the floor of the last segment. On the same floor, the text
     * and the dot are hidden. Otherwise it shows, for example, " 2 levels up " for a step on floor
     * 0 of a route that ends on floor 2, and the singular "level" when the difference is 1.
     */
    private void updateNavigationFloor(com.syronix.models.PathSegment pathSegment, TextView navigationFloor) {
        ImageView imageDot1 = (ImageView) mContainer.findViewById(R.id.image_dot_1);
        int userFloor = pathSegment.getFloor();

        // compareFloorforNavigation must run before comparedFloorPosition is read below, because
        // it sets that field.
        int comparedFloor = compareFloorforNavigation(userFloor, pathInfos.get(pathInfos.size() - 1).getFloor());

        if (comparedFloor == 0) {
            navigationFloor.setVisibility(View.INVISIBLE);
            imageDot1.setVisibility(View.INVISIBLE);

        } else if (comparedFloorPosition.equalsIgnoreCase("up")) {
            imageDot1.setVisibility(View.VISIBLE);
            navigationFloor.setVisibility(View.VISIBLE);
            if (comparedFloor == 1) {
                navigationFloor.setText(" " + String.valueOf(comparedFloor) + " level up ");
            } else {
                navigationFloor.setText(" " + String.valueOf(comparedFloor) + " levels up ");
            }

        } else if (comparedFloorPosition.equalsIgnoreCase("down")) {
            imageDot1.setVisibility(View.VISIBLE);
            navigationFloor.setVisibility(View.VISIBLE);
            if (comparedFloor == 1) {
                navigationFloor.setText(" " + String.valueOf(comparedFloor) + " level down ");
            } else {
                navigationFloor.setText(" " + String.valueOf(comparedFloor) + " levels down ");
            }
        }

    }

    /**
     * Any value up to 1, including 0 or a negative value, shows "1 min away "; 5 shows "5 mins
     * away ".
     */
    private void updateNavigationTime(TextView navigationTime, int remainingTime) {
        if(remainingTime<=1){
            navigationTime.setText("1 min away ");
        }
        else {
            navigationTime.setText(String.valueOf(remainingTime) + " mins away ");
        }
    }

    /**
     * Returns the absolute floor difference and records the direction. User 1 with destination 3
     * gives 2 and "up"; user 3 with destination 1 gives 2 and "down". Equal floors return 0 and
     * leave the previous direction in place.
     */
    private int compareFloorforNavigation(int userFloor, int destFloor) {
        int level = 0;
        try {
            if (userFloor == destFloor) {
                return 0;
            } else if (userFloor < destFloor) {
                level = destFloor - userFloor;
                comparedFloorPosition = "up";
            } else {
                level = userFloor - destFloor;
                comparedFloorPosition = "down";
            }
        }catch (Exception ex){

        }
        return level;
    }

    /**
     * Stores the new segment list and rebuilds the pager adapter over it with one page per
     * segment. This view is passed as the NavigationPagerHandler, so pages can call onNextPage and
     * onPreviousPage. From then on, page selection drives step-by-step navigation.
     */
    private void updateNavigationPager(ArrayList<PathSegment> pathSegmentList) {
        try {
            pathInfos = pathSegmentList;
            NavigationDetailPagerAdapterV2 adapter = new NavigationDetailPagerAdapterV2(fragmentActivity.getSupportFragmentManager(), pathSegmentList.size(), pathSegmentList, this);
            navigationPager = (CustomViewpager) mContainer.findViewById(R.id.navigation_pager);
            navigationPager.setAdapter(adapter);
            navigationPager.getAdapter().notifyDataSetChanged();
            navigationPager.setPagingEnabled(true);
            navigationPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if(pathInfos!=null && !pathInfos.isEmpty()){
                        PathSegment pathSegment = pathInfos.get(position);
                        speakOut(pathInfos.get(position).getInstructions());
                        updateNavigationCurrentDetails(pathSegment,position);
                    }
                    mapFragment.stepToInstruction(position);
                    updateFloorData(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Tracks the floor of step position in currentFloor. The label is rewritten only when the
     * built-in floor selector is off, which customizeFloorBand arranges.
     */
    private void updateFloorData(int position) {
        if(pathInfos.get(position).getFloor()!=currentFloor){
            currentFloor = pathInfos.get(position).getFloor();
            if(!uiSettings.isFloorSelectorEnabled()){
                setSelectedFloorToText(currentFloor);
            }
        }
    }

    /**
     * Index of the next calibration message. It advances only up to length-2, so with five
     * messages the cycle stops on index 3; the last entry is shown only by
     * changeLocationFoundMessage.
     */
    private int location_message = 0;
    private String location_messages[] = new String[]{"Trying to locate you.",
            "Still trying to find you!",
            "Are you hiding from us?",
            "You seem close by!",
            "Yay! We found you!"};



    /**
     * Shows or updates the calibration dialog. If it is already on screen, only the text changes
     * and the method returns. Otherwise it builds a fresh dialog, sets the text, starts the needle
     * rotation and the shimmer, centres it and shows it, then wires the cancel icon to fade it
     * out. serviceInitialize calls this every 3 s.
     */
    private void showLocationFixMessage(String message) {
        try {
            //Show location posting dialog
            if (calibrationDialog != null && calibrationDialog.isShowing()) {

                locationMessageTextView.setText(message);
                return;
            } else {
                initializeCalibrationDialog();
                locationMessageTextView = (TextView) calibrationDialogView.findViewById(R.id.location_message);
                locationMessageTextView.setText(message);
                CommonMethods.setFontOpenSans(locationMessageTextView);
                Animation animRotate = AnimationUtils.loadAnimation(mContext, R.anim.si_in_lb__rotate_with_bounce);
                needleIcon = (ImageView) calibrationDialogView.findViewById(R.id.needle_icon);
                needleIcon.startAnimation(animRotate);
                ShimmerFrameLayout container = (ShimmerFrameLayout) calibrationDialogView.findViewById(R.id.lnl_location_fixmessage_container);
                container.startShimmerAnimation();
                setParamsToCalibrationDialog();
                calibrationDialog.show();
            }
            ImageView cancelIcon = (ImageView) calibrationDialogView.findViewById(R.id.cancel_icon);

            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (calibrationDialog != null && calibrationDialog.isShowing()) {
                            hideLocationFixMessage();

                        }
                    }catch (Exception ex){

                    }
                }
            });
        }catch(Exception ex){

        }
    }

    /**
     * Builds a new dialog on each call, replacing both calibrationDialog and
     * calibrationDialogView. Cancelling it, for example with the back key, fades it out and stops
     * positioning through stopAlriRexSDK2.
     */
    private void initializeCalibrationDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        calibrationDialogView = layoutInflater.inflate(R.layout.si_in_lb__convergence_dialog, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        calibrationDialogView.setLayoutParams(layoutParams);
        calibrationDialog = new Dialog(mContext, R.style.si_in_lb__SyronixDialogStyle);
        calibrationDialog.setCancelable(true);

        calibrationDialog.setContentView(calibrationDialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        calibrationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                hideLocationFixMessage();
                try{
                    stopAlriRexSDK2();
                }catch(Exception ex){

                }
            }
        });
    }

    private void setParamsToCalibrationDialog() {
        Window window = calibrationDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
    }

    /**
     * Posts the toast to the main looper, so callers on SDK or background threads can use it.
     */
    private void showMessageOnUI(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    System.err.println(ex);
                }
            }
        });
    }

    /**
     * Moves one page forward; the page change then fires onPageSelected, which speaks the step and
     * updates the readouts.
     */
    @Override
    public void onNextPage(int position) {
        navigationPager.setCurrentItem(position + 1);
    }

    /**
     * Moves one page back and goes through the same onPageSelected updates as onNextPage.
     */
    @Override
    public void onPreviousPage(int position) {
        navigationPager.setCurrentItem(position - 1);
    }

    /**
     * Switches the calibration dialog to its "found" state. It stops the 3 s message loop and the
     * shimmer, fades the needle out, then fades the tick in and shows the final message on a blue
     * footer. During navigation, rerouting is turned off and turned back on RerouteTimeInterval
     * (15000 ms) later.
     */
    private void changeLocationFoundMessage() {
        try{
            if (calibrationDialogView != null) {
                // Removing serviceInitialize stops showLocationFixMessage from overwriting the
                // found message on its next tick.
                mHandler.removeCallbacks(serviceInitialize);
                ShimmerFrameLayout container = (ShimmerFrameLayout) calibrationDialogView.findViewById(R.id.lnl_location_fixmessage_container);
                container.stopShimmerAnimation();
                final TextView textLocationMsg = (TextView) calibrationDialogView.findViewById(R.id.location_message);
                textLocationMsg.clearAnimation();
                final float scale = mContext.getResources().getDisplayMetrics().density;
                // Converts dp to px with rounding: 15 dp at density 2.0 gives (int)(30 + 0.5) = 30
                // px, and at density 1.5 gives (int)(22.5 + 0.5) = 23 px.
                int pixels = (int) (15 * scale + 0.5f);
                final ImageView tickIcon = (ImageView) calibrationDialogView.findViewById(R.id.done_icon);
                tickIcon.clearAnimation();
                tickIcon.setPadding(pixels,pixels,pixels,pixels);
                Animation animFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.si_in_lb__fadeout);
                final Animation animFadein = AnimationUtils.loadAnimation(mContext, R.anim.si_in_lb__fadein);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        needleIcon.setVisibility(View.INVISIBLE);
                        tickIcon.startAnimation(animFadein);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The needle fade-out starts the chain; its end listener hides the needle and
                // starts the tick fade-in, whose own end listener sets the final text and
                // background.
                needleIcon.setAnimation(animFadeOut);

                animFadein.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tickIcon.setVisibility(View.VISIBLE);
                        textLocationMsg.setText(location_messages[location_messages.length - 1]);
                        RelativeLayout root_container = (RelativeLayout)calibrationDialogView.findViewById(R.id.rel_location_message_container_bottom);
                        root_container.setBackgroundResource(R.drawable.si_in_lb__card_background_bottom_blue);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 2000);
            isDialogAlreadyShown = false;
            if(isNavigationOngoing){
                mapFragment.setReRouteEnable(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapFragment.setReRouteEnable(true);
                    }
                }, RerouteTimeInterval);

            }
        }catch(Exception ex){

        }
    }

    /**
     * Fades the dialog's container out; the end listener dismisses calibrationDialog and nulls it,
     * so showLocationFixMessage builds a fresh dialog next time. The message loop is removed only
     * when a dialog view exists.
     */
    private void hideLocationFixMessage() {
        try {
            Animation animFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.si_in_lb__fade_out_dialog);
            if (calibrationDialogView != null) {
                RelativeLayout rlContainer = (RelativeLayout)calibrationDialogView.findViewById(R.id.main_dialog_container);
                mHandler.removeCallbacks(serviceInitialize);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        calibrationDialog.dismiss();
                        calibrationDialog = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rlContainer.startAnimation(animFadeOut);
            }
        }catch(Exception ex){

        }
    }




    /**
     * Watches touches on the interaction overlay without consuming them (onTouch returns false),
     * so map gestures still get through. Each down or move event restarts the 15 s timer.
     */
    private void initializeUserInteractView() {
        try{
            View view = mContainer.findViewById(R.id.userInteractionView);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        isuserInteracting = true;
                        //Remove swipe callback then re-post
                        intrctHandler.removeCallbacks(userInterActRunable);
                        intrctHandler.postDelayed(userInterActRunable,15000);
                    }
                    return false;
                }
            });
        }catch(Exception ex){

        }
    }

    /**
     * Pans to the blue dot, keeping bearing, tilt and zoom, only when the dot is on the shown
     * floor, a map and a position exist, no navigation runs, no touch has been recorded, and the
     * dot lies outside the padded visible area. If getPaddedLatLngBounds returns null, contains
     * throws and the catch skips the pan.
     */
    private void reCenterUserWhilePositioning() {
        try {
            if (positioningFloor == currentFloor && googleMap != null && userPosition != null && !isNavigationOngoing && !isuserInteracting) {
                boolean isUserLocationInVisibleArea = getPaddedLatLngBounds().contains(userPosition);
                if (!isUserLocationInVisibleArea) {
                    CameraPosition cameraPosition1 = new CameraPosition.Builder().target(userPosition)
                            .bearing(googleMap.getCameraPosition().bearing)
                            .tilt(googleMap.getCameraPosition().tilt)
                            .zoom(googleMap.getCameraPosition().zoom)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));

                }
            }
        }catch(Exception ex){

        }
    }


    /**
     * Shrinks the visible region into an inner box by moving each screen corner inward. The sides
     * move in by 55 dp, the near (bottom) corners up by 55 dp, and the far (top) corners down by
     * 155 dp. Each point is projected back to LatLng and the bounds of all four are returned. The
     * result is null when there is no map or a projection call throws.
     */
    private LatLngBounds getPaddedLatLngBounds(){
        LatLngBounds bounds = null;
        try {
            if (googleMap != null) {

                Point leftSide = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().nearLeft);
                Point newLeftSide = new Point(leftSide.x + CommonMethods.dpToPx(mContext, 55), leftSide.y - CommonMethods.dpToPx(mContext, 55));
                Point leftSide1 = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().farLeft);
                Point newLeftSide1 = new Point(leftSide1.x + CommonMethods.dpToPx(mContext, 55), leftSide1.y + CommonMethods.dpToPx(mContext, 155));


                Point rightSide = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().nearRight);
                Point newRightSide = new Point(rightSide.x - CommonMethods.dpToPx(mContext, 55), rightSide.y - CommonMethods.dpToPx(mContext, 55));

                Point rightSide1 = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().farRight);

                Point newRightSide1 = new Point(rightSide1.x - CommonMethods.dpToPx(mContext, 55), rightSide1.y + CommonMethods.dpToPx(mContext, 155));

                // Seeded with one corner as both southwest and northeast, so each including() call
                // below grows the box; including newLeftSide1 again at the end leaves it
                // unchanged.
                bounds = new LatLngBounds(googleMap.getProjection().fromScreenLocation(newLeftSide1),
                        googleMap.getProjection().fromScreenLocation(newLeftSide1));

                bounds = bounds.including(googleMap.getProjection().fromScreenLocation(newLeftSide));
                bounds = bounds.including(googleMap.getProjection().fromScreenLocation(newRightSide1));
                bounds = bounds.including(googleMap.getProjection().fromScreenLocation(newRightSide));
                bounds = bounds.including(googleMap.getProjection().fromScreenLocation(newLeftSide1));
            }
        }catch(Exception ex){

        }
        return bounds;
    }


    /**
     * Reads asset entries of the form {floorNumber, lineCoordinates:[[a,b],...]}, taking index 0
     * as latitude and index 1 as longitude. Floor 0 fills arrivalsSecurityLine and floor 1 fills
     * departuresSecurityLine; a later entry for the same floor replaces the earlier list.
     */
    private void initiailizeSecurityLineCoordinates() {
        try {
            String jsonStr = CommonMethods.readFromAssetFile("security_line.json", mContext);
            JSONArray securityLineCoords = new JSONArray(jsonStr);
            for (int i = 0; i < securityLineCoords.length(); i++) {
                JSONObject jsonObj = securityLineCoords.getJSONObject(i);

                if (jsonObj.getInt("floorNumber") == 0) {
                    JSONArray lineArray = jsonObj.getJSONArray("lineCoordinates");
                    arrivalsSecurityLine = new ArrayList<>();
                    for (int j = 0; j < lineArray.length(); j++) {
                        LatLng lineCoordinate = new LatLng(lineArray.getJSONArray(j).getDouble(0), lineArray.getJSONArray(j).getDouble(1));
                        arrivalsSecurityLine.add(lineCoordinate);
                    }
                }
                if (jsonObj.getInt("floorNumber") == 1) {
                    JSONArray lineArray = jsonObj.getJSONArray("lineCoordinates");
                    departuresSecurityLine = new ArrayList<>();
                    for (int j = 0; j < lineArray.length(); j++) {
                        LatLng lineCoordinate = new LatLng(lineArray.getJSONArray(j).getDouble(0), lineArray.getJSONArray(j).getDouble(1));
                        departuresSecurityLine.add(lineCoordinate);
                    }
                }
            }

            // toString on a list that no entry filled throws NullPointerException, which the catch
            // absorbs; a list that was already parsed is kept.
            arrivalsSecurityLine.toString();
            departuresSecurityLine.toString();
        }catch(Exception ex){

        }
    }


    private ArrayList<LatLng> departuresAirside;

    /**
     * Loads the floor-1 airside polygon from key airsideCoordinates in the 2f_airside.json asset.
     * Any failure, including a missing floor-1 entry (which makes the toString below throw),
     * leaves departuresAirside as an empty list rather than null, and the search adapters and
     * doesLocationBelongToAirside receive that list.
     */
    private void initializeAirsideCoordinates(){
        try {
            String jsonStr = CommonMethods.readFromAssetFile("2f_airside.json", mContext);
            JSONArray airsideCoords = new JSONArray(jsonStr);
            for(int i=0;i<airsideCoords.length();i++){
                JSONObject jsonObj = airsideCoords.getJSONObject(i);
                if(jsonObj.getInt("floorNumber") == 1){
                    JSONArray lineArray = jsonObj.getJSONArray("airsideCoordinates");
                    departuresAirside = new ArrayList<>();
                    for(int j=0;j<lineArray.length();j++){
                        LatLng lineCoordinate = new LatLng(lineArray.getJSONArray(j).getDouble(0),lineArray.getJSONArray(j).getDouble(1));
                        departuresAirside.add(lineCoordinate);
                    }
                }
            }
            departuresAirside.toString();
        }catch(Exception ex){
            departuresAirside = new ArrayList<>();
        }
    }
    private Building selectedBuilding;

    /**
     * Fetches buildings asynchronously from the building SDK and keeps the one whose identifier
     * matches, ignoring case; if several match, the last one wins. On failure, selectedBuilding is
     * left as it was.
     */
    private void fetchZaltarenBuildingInformation(){
        try{
            ZaltarenSdk.communicationManager().fetchBuildings( new es.zaltaren.sdk.utils.Handler<Collection<Building>>() {
                @Override public void onSuccess(Collection<Building> buildings) {
                    for (Building building: buildings) {
                        if(building.getIdentifier().equalsIgnoreCase("2482")){
                            selectedBuilding = building;

                        }
                    }
                }
                @Override public void onFailure(es.zaltaren.sdk.error.Error error) { }
            });
        }catch(Exception ex){

        }

    }

    /**
     * Maps a floor-plan id to its floor number, ignoring case. -99 means no floor matched,
     * venueInfo was missing, or a lookup threw.
     */
    private int getFloorFromRegionId(String regionId){
        try {
            for (FloorInfo floorInfo : venueInfo.getFloors()) {
                if(floorInfo.getFloorPlanId().equalsIgnoreCase(regionId)){
                    return floorInfo.getFloorNumber();
                }
            }
        }catch(Exception ex){

        }
        return -99;
    }


    /**
     * Request code for SearchScreen; it has the same value, 101, as PROXIMITY_OFFER_LIST_INTENT.
     */
    private int INTENT_SEARCH = 101;
    private boolean isNavigationVolumeOn = false;

    /**
     * Copies the launching activity's storeID extra into locateStoreID. onVenueInfoReady passes it
     * to locateStore 300 ms after venue data arrive; without the extra it stays empty and nothing
     * is located.
     */
    private void initialializeIntentData() {
        try {
            if(fragmentActivity.getIntent().hasExtra("storeID")) {
                locateStoreID = fragmentActivity.getIntent().getExtras().getString("storeID");
            }
        }catch(Exception ex){

        }
    }

    /**
     * Creates and configures the map fragment once, registering this view as its listener, then
     * sets the blue-dot image on every call. That last step also caches uiSettings, which later
     * floor-label checks read.
     */
    private void initializeMapData(ThemedReactContext context) {
        try {
            setStatusBarColor(R.color.si_in_lb__black);
            if (mapFragment == null) {
                mapFragment = new SyronixMapFragment();
                mapFragment.setMapListener(this);

                //The following code is the Customisation code, which can be used to style your own map. All uiSettings related methods lie here.
                mapFragment.getUiSettings().setLabelHighlightStrokeWidth(0);
                mapFragment.getUiSettings().setEnableDefaultMarkerClickBehaviour(true);
                mapFragment.getUiSettings().setLabelFontPath("fonts/AvenirLTStd-Medium.otf");    //Custom Font implementation
                mapFragment.getUiSettings().setShowAreaHighlightMarker(true);

            }
            customizeUserPositionMarker();

        } catch (Exception ex) {

        }


    }

    private FloorListView customDropDownFloorlist;
    private PopupWindow floorPopupUpWindow;

    /**
     * Opens the floor dropdown under the floor container. With more than 5 floors the height is
     * capped at 200 dp; otherwise it is 40 dp per floor, so 3 floors give 120 dp. With no floors
     * the height is 0 and the list is hidden. A single tap switches floors only if changeFloor
     * accepts; a long tap just closes the popup.
     */
    private void bindFloorlistPopupMenu() {
        // venueInfo must be set before this call, because this read sits outside the try.
        ArrayList<FloorInfo> floorItemList = venueInfo.getFloors();
        try {
                LayoutInflater layoutInflater
                        = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.si_in_lb__floor_list_popup, null, false);

                int height=0;
                if(floorItemList.size()>0) {
                    if (floorItemList.size() > 5) {
                        height = CommonMethods.dpToPx(mContext, 200);
                    } else {
                        height = floorItemList.size() * 40;
                        height = CommonMethods.dpToPx(mContext, height);
                    }
                }
                floorPopupUpWindow = new PopupWindow(
                        popupView,
                        CommonMethods.dpToPx(mContext, 50),
                        height,
                        true);
                floorPopupUpWindow.setContentView(popupView);
                floorPopupUpWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.si_in_lb__transparent)));
                floorPopupUpWindow.setOutsideTouchable(true);
                floorPopupUpWindow.setAnimationStyle(R.style.si_in_lb__floorAnimation);
                floorPopupUpWindow.showAsDropDown(mContainer.findViewById(R.id.rel_floorlist_container), 0, 1);

                customDropDownFloorlist = (FloorListView) popupView.findViewById(R.id.floor_list);
                if (floorItemList.size() > 0) {
                    SyronixFloorListAddapter dataAdapter = new SyronixFloorListAddapter(mContext,
                            R.layout.si_in_lb__custom_popup_floorlist_item, floorItemList, currentFloor, positioningFloor);
                    customDropDownFloorlist.setOnItemLongClickListener(new FloorListView.OnItemLongTapListener() {
                        @Override
                        public void OnLongTap(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                floorPopupUpWindow.dismiss();
                            } catch (Exception ex) {

                            }
                        }

                        @Override
                        public void OnSingleTap(AdapterView<?> parent, View view, int position, long id) {


                            try {
                                hideMapAreaBandAndMarker();
                                if (!uiSettings.isFloorSelectorEnabled()) {
                                    setSelectedFloorToText(currentFloor);
                                }
                                // currentFloor changes only when the fragment reports that the
                                // floor switch succeeded, so a refused change leaves the shown
                                // floor and this field in step.
                                if (currentFloor != (venueInfo.getFloors().get(position).getFloorNumber())) {
                                    if (mapFragment.changeFloor(venueInfo.getFloors().get(position).getFloorNumber())) {
                                        currentFloor = (venueInfo.getFloors().get(position).getFloorNumber());
                                    }
                                }
                                floorPopupUpWindow.dismiss();

                            } catch (Exception ex) {

                            }

                        }
                    });
                    customDropDownFloorlist.setAdapter(dataAdapter);
                } else {
                    customDropDownFloorlist.setVisibility(View.INVISIBLE);
                }
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }

    /**
     * Plays the pattern once: wait 100 ms, vibrate 200, pause 300, vibrate 400, pause 500 (the
     * first value is a delay, then on and off times alternate).
     */
    private void vibrate() {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        long[] pattern = {100, 200, 300, 400, 500};

        // -1: play the pattern once, no repeat
        v.vibrate(pattern, -1);

    }

    /**
     * Binds the controls that need no venue data. Most of these initializers look up views without
     * a catch, so a missing view in an earlier one stops the later ones.
     */
    private void initiailizeActivityControls() {
        initializeAreaBand();
        initializeOfferBubble();
        initializeUserPositionIcon();
        initializeSearchIcon();
        initializeMapRotationIcon();
        initializeTextToSpeech();
        initializeNavigationPager();
        try {
            cameraPositionStatus = (TextView) mContainer.findViewById(R.id.camera_position_status);
        } catch (Exception ex) {

        }
    }

    /**
     * The band's start icon routes to currentMapArea through handleNavigateToStore.
     */
    private void initializeAreaBand() {
        mapAreaBand = (RelativeLayout) mContainer.findViewById(R.id.map_area_info_container);
        startMapAreaBandImage = (ImageView) mContainer.findViewById(R.id.start_map_area_icon);
        startMapAreaBandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNavigateToStore();
            }
        });

    }

    private void initializeOfferBubble() {
        offerBubble = (RelativeLayout) mContainer.findViewById(R.id.offerBubble);

    }

    /**
     * A tap centres the blue dot at zoom 18.1. A long press starts positioning on the main looper
     * unless positioningOnGoing is set. onLongClick returns false, leaving the long press
     * unconsumed, so the tap handler can also run when the finger lifts.
     */
    private void initializeUserPositionIcon() {
        userPositionIcon = (RelativeLayout) mContainer.findViewById(R.id.user_position_anchor);
        userPositionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapFragment.centerBlueDot(18.1f);

            }
        });
        userPositionIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(!positioningOnGoing) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                initializeAlriRexSDK2();
                            }catch(Exception ex){

                            }
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Closes the area band and any navigation before opening the search screen with empty text.
     */
    private void initializeSearchIcon() {
        search_icon = (ImageView) mContainer.findViewById(R.id.search_icon);
        search_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMapAreaBandAndMarker();
                exitNavigation();
                openSearchScreen("");

            }
        });

    }

    /**
     * A tap shows the north icon, resets its rotation, and fades it out after 2 s. When a position
     * exists, it also turns the camera to bearing 0 around the user.
     */
    private void initializeMapRotationIcon() {
        mapRotationIndicator = (ImageView) mContainer.findViewById(R.id.map_rotation_indicator);
        mapRotationIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapRotationIndicator.setImageResource(R.drawable.si_in_lb__ic_compass_north);
                mapRotationIndicator.setRotation(0);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommonMethods.hideView(mapRotationIndicator, R.anim.si_in_lb__fadeout, mContext);
                    }
                }, 2000);
                if (userPosition != null) {
                    unRotateMap();
                }
            }
        });
    }

    /**
     * Creates the engine once. setLanguage(Locale.US) runs only after onInit reports a status
     * other than ERROR.
     */
    private void initializeTextToSpeech() {
        try {
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
                        if (status != TextToSpeech.ERROR) {
                            // Set preferred language to US english.
                            try {
                                // Note that a language may not be available, and the result will indicate this.
                                textToSpeech.setLanguage(Locale.US);
                            } catch (Exception ex) {

                            }
                        }
                    }
                });
            }
        }catch(Exception ex){

        }
    }

    /**
     * The re-centre button resumes following in the map fragment, hides itself, and brings the
     * navigation band back; onNavigationInterrupted is what shows it.
     */
    private void initializeNavigationPager() {
        navigationContainer = (RelativeLayout) mContainer.findViewById(R.id.navigation_detail_container);
        reCenter = (Button) mContainer.findViewById(R.id.recenter);
        reCenter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mapFragment.resumeNavigation();
                    CommonMethods.hideCircularRevealAnimation(view);
                    CommonMethods.showCircularRevealAnimation(navigationContainer);
                }
            });
    }

    /**
     * Reverses handleShowTopNavigationDetailLayout: it hides the source/destination bar, shows the
     * main icons, and slides the floor control back to a 10 dp top margin.
     */
    private void handleHideTopNavigationDetailLayout() {
        setStatusBarColor(R.color.si_in_lb__black);
        CommonMethods.hideCircularRevealAnimation(topNavigationDetailContainer);

        CommonMethods.showCircularRevealAnimation(navigationIcon);
        CommonMethods.showCircularRevealAnimation(search_icon);
        CommonMethods.showCircularRevealAnimation(userPositionIcon);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams();
        animateViewHeightFromTop(floorChangeIcon, params.topMargin, CommonMethods.dpToPx(mContext, 10));
    }

    /**
     * Hides the navigation controls, tells the fragment to exit, and returns the floor control to
     * 10 dp. The source/destination reset and isNavigationOngoing=false run 250 ms later, so
     * callbacks in that window still see navigation as ongoing.
     */
    private void exitNavigation() {
        CommonMethods.hideCircularRevealAnimation(navigationPager);
        CommonMethods.hideCircularRevealAnimation(navigationVolumeButton);
        CommonMethods.hideView(navigationContainer, R.anim.si_in_lb__fadeout_bottom, mContext);
        CommonMethods.showCircularRevealAnimation(userPositionIcon);
        CommonMethods.showCircularRevealAnimation(navigationIcon);
        CommonMethods.showCircularRevealAnimation(search_icon);
        CommonMethods.hideCircularRevealAnimation(reCenter);
        hideFloorChangeMessageBand();
        setStatusBarColor(R.color.si_in_lb__black);
        mapFragment.exitNavigation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams();
        animateViewHeightFromTop(floorChangeIcon, params.topMargin, CommonMethods.dpToPx(mContext, 10));

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    resetSourceDestinationArea();
                    startNavigationImage.setVisibility(View.VISIBLE);
                    stopNavigationImage.setVisibility(View.GONE);
                    isNavigationOngoing = false;
                } catch (Exception ex) {

                }
            }
        }, 250);
    }

    /**
     * Animates the view's top margin, not its height, over 200 ms with margin = (end - start) * t
     * + start. Going from 10 px to 110 px, the margin is 60 px at t = 0.5. The view's layout
     * params must be RelativeLayout params.
     */
    private void animateViewHeightFromTop(final View view, int startHeight, int endHeight) {
        if (view != null) {
            try {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.topMargin = (int) ((endHeight - startHeight) * interpolatedTime + startHeight);
                        view.setLayoutParams(layoutParams);
                    }
                };
                a.setDuration(200);
                a.setInterpolator(new AccelerateDecelerateInterpolator());
                view.startAnimation(a);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Clears the destination. If a position exists, the source is set back to "My Location";
     * otherwise the source is cleared. The adapter is detached while the text is set, so setting
     * the text does not run the suggestion filter, and is then reattached.
     */
    private void resetSourceDestinationArea() {
        try {

            destinationArea = null;
            destinationLocation.setText("");
            if (userPosition != null) {
                sourceArea = sourceAreas.get(0);
                MapSearchAutoSuggestAdapterV2 adapter = (MapSearchAutoSuggestAdapterV2) sourceLocation.getAdapter();
                sourceLocation.setAdapter(null);
                sourceLocation.setText(sourceArea.getName());
                sourceLocation.setAdapter(adapter);
            } else {
                sourceArea = null;
                sourceLocation.setText("");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Hides the info window before removing the marker, then nulls the field so later equals
     * checks against POIMarker fail.
     */
    private void removePOIMarker() {
        if (POIMarker != null) {
            if (POIMarker.isInfoWindowShown()) {
                POIMarker.hideInfoWindow();
            }
            POIMarker.remove();
            POIMarker = null;
        }
    }

    /**
     * Ignored during navigation. Tapping an area shows its band and drops a titled marker
     * (locateStore true); tapping empty map removes the POI marker and closes the band.
     */
    @Override
    public void onMapClick(LatLng clickCoordinate, MapArea mapArea) {
        try{
            if(isNavigationOngoing){
                return;
            }
            if (mapArea != null) {

                handleAreaDetailBand(mapArea, true);

            } else {
                removePOIMarker();
                handleHideMapAreaDetailBand();

            }
        }catch(Exception ex){

        }
    }

    /**
     * Treats a long press as a manual fix. It sets userPosition, sets positioningFloor to the
     * shown floor, emits onReceiveCurrentLocation with lat and long as strings, and draws the blue
     * dot with accuracy 10. Since the two floors now match, recentering and the compass become
     * active on this floor.
     */
    @Override
    public void onMapLongClick(LatLng clickCoordinate, MapArea mapArea) {
        try{
            userPosition = clickCoordinate;
            positioningFloor = currentFloor;
            WritableMap params = Arguments.createMap();
            params.putString("lat", String.valueOf(clickCoordinate.latitude));
            params.putString("long", String.valueOf(clickCoordinate.longitude));
            sendEvent(mReactContext, "onReceiveCurrentLocation", params);
            mapFragment.setBlueDot(userPosition,currentFloor,10);
        }catch (Exception ex){

        }
    }

    /**
     * Sets bearing 0 and keeps the zoom; tilt is not copied, so it takes the builder's default of
     * 0.
     */
    private void unRotateMap() {
        try {
            CameraPosition cameraPosition1 = new CameraPosition.Builder().target(userPosition)
                    .bearing(0)
                    .zoom(googleMap.getCameraPosition().zoom)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));

        }catch(Exception ex){

        }
    }


    /**
     * Follows the fragment's floor. It stores the floor, updates the label when the built-in
     * selector is off, removes the POI marker, redraws the security line for the new floor and
     * toasts the floor name.
     */
    @Override
    public void onFloorChanged(int floor) {

        try {

            currentFloor = floor;
            if (!uiSettings.isFloorSelectorEnabled()) {
                try {
                    setSelectedFloorToText(currentFloor);
                } catch (Exception ex) {

                }
            }
            removePOIMarker();
            drawSecurityLine();
            Toast.makeText(mContext,"You are on "+ CommonMethods.getFloorName(floor) + " level",Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {

        }
    }

    /**
     * Replaces the dashed red line for currentFloor: floor 0 uses the arrivals list, floor 1 the
     * departures list, and other floors add a line with no points. Below zoom 17.5 the line starts
     * hidden, and onCameraMove toggles it at the same threshold. The pattern is a 4 px gap
     * followed by an 8 px dash.
     */
    private void drawSecurityLine() {
        try{
        removeSecurityLine();
        PolylineOptions coords = new PolylineOptions();
        coords.jointType(JointType.ROUND);
        coords.color(mContext.getResources().getColor(android.R.color.holo_red_light));
        coords.geodesic(true);
        coords.width(10);
            if (googleMap.getCameraPosition().zoom < 17.5) {
                coords.visible(false);
            }else{
                coords.visible(true);

            }
        coords.pattern(Arrays.<PatternItem>asList(new Gap(4), new Dash(8)));
        // If the chosen list was never loaded, addAll throws and the catch leaves no line on the
        // map, because the old one was already removed.
        switch (currentFloor) {
            case 0:
                coords.addAll(arrivalsSecurityLine);
                break;
            case 1:
                coords.addAll(departuresSecurityLine);
                break;
            default:
                break;
        }
        securityLine = googleMap.addPolyline(coords);
        }catch(Exception ex){

        }
    }

    private void removeSecurityLine() {
        try {
            if (securityLine != null) {
                securityLine.remove();
                securityLine = null;
            }
        }catch(Exception ex){

        }
    }

    @Override
    public void onFloorListItemClick(int floor) {
        currentFloor = floor;
    }

    /**
     * Routes to the area shown on the band. With no source chosen it falls back to "My Location"
     * (index 0 of sourceAreas), which needs a position. navigateSourceToDestination returns true
     * only in the no-position case, so the band stays open then and is hidden otherwise.
     */
    private void handleNavigateToStore() {
        destinationArea = currentMapArea;
        if (sourceArea == null) {
            if (userPosition == null) {
                showMessageOnUI("Oops! Looks like you are invisible on the map.");
                return;
            } else {
                sourceArea = sourceAreas.get(0);

            }
        }
        if (navigateSourceToDestination(sourceArea, destinationArea)) return;
        hideMapAreaBandAndMarker();
    }

    /**
     * Declares the long-pressed floor as the positioning floor as well as the shown one, so later
     * fixes in onLocationChanged are drawn on it.
     */
    @Override
    public void onFloorListItemLongClick(int floor) {
        positioningFloor = floor;
        currentFloor = floor;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Puts the UI into active navigation and tells the fragment to start. The floor control slides
     * to pager height + 10 dp; if the pager has not been laid out yet, its height reads as 0.
     */
    private void handleStartNavigationFromBand() {
        isNavigationOngoing = true;

        CommonMethods.hideCircularRevealAnimation(startNavigationImage);
        CommonMethods.hideCircularRevealAnimation(mapRotationIndicator);
        CommonMethods.hideCircularRevealAnimation(search_icon);
        CommonMethods.showCircularRevealAnimation(stopNavigationImage);
        setStatusBarColor(R.color.pager_status_color);
        CommonMethods.showCircularRevealAnimation(navigationPager);
        HandleNavigationVolumeButton();
        mapFragment.startNavigation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams();
        animateViewHeightFromTop(floorChangeIcon, params.topMargin, navigationPager.getHeight() + CommonMethods.dpToPx(mContext, 10));

    }

    /**
     * Opens the source/destination bar with fresh fields, hides the directions and position icons,
     * and slides the floor control below the bar (bar height + 10 dp).
     */
    private void handleShowTopNavigationDetailLayout() {
        try {
            resetSourceDestinationArea();
            setStatusBarColor(R.color.dark_navy_blue_color_navigation);
            CommonMethods.showCircularRevealAnimation(topNavigationDetailContainer);
            CommonMethods.hideCircularRevealAnimation(navigationIcon);
            CommonMethods.hideCircularRevealAnimation(userPositionIcon);
            animateViewHeightFromTop(floorChangeIcon, ((RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams()).topMargin, (topNavigationDetailContainer.getHeight() + CommonMethods.dpToPx(mContext, 10)));
        }catch(Exception ex){

        }
    }

    /**
     * Keeps the GoogleMap and installs an info window that shows the marker's title.
     * getInfoContents is not consulted while getInfoWindow returns a view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

    this.googleMap = googleMap;
    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    View v = fragmentActivity.getLayoutInflater().inflate(R.layout.si_in_lb__info_window, null);

                    TextView mapAreaName = v.findViewById(R.id.map_area_name);
                    mapAreaName.setText(marker.getTitle());
                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

        });
    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            //Now based on this marker u can navigate to destination you want.
            if(POIMarker != null && marker.equals(POIMarker)) {
                if(userPosition == null){
                    showMessageOnUI("Oops! Looks like you are invisible on the map.");
                    return;
                }
                // setName changes the MapArea object held by searchPOI itself, not a copy.
                destinationArea = searchPOI.getArea();
                destinationArea.setName(POIMarker.getTitle());
                startWayfinding(userPosition, POIMarker.getPosition(), positioningFloor, destinationArea.getFloor(), false);
            }
        }
    });

    }

    /**
     * Starts SearchScreen for a result with request code INTENT_SEARCH and no transition; the
     * result goes to the hosting FragmentActivity.
     */
    private void openSearchScreen(String preFilledText) {
        try{
            Intent searchIntent = new Intent(mContext,SearchScreen.class);
            searchIntent.putExtra("searchedText", preFilledText);
            fragmentActivity.startActivityForResult(searchIntent,INTENT_SEARCH);
            fragmentActivity.overridePendingTransition(0, 0);
        }catch(Exception ex){

        }
    }

    @Override
    public void onVenueInfoReady(VenueInfo venueInfo) {

        // Order matters. The floor band and the search bar are built from the fresh venueInfo, and
        // getVenueDataFromCache then also emits onReceivedStores. After 300 ms, a pending storeID
        // is located, the security line is drawn, the camera is set to zoom 18.5 and tilt 0 at its
        // current target, and the loader is hidden. After 2 s, positioning may start.
        try {
            this.venueInfo = venueInfo;
            // The fresh venueInfo is always saved to the cache, and getVenueDataFromCache() below
            // reloads this.venueInfo from that copy.
            currentFloor = venueInfo.getDefaultFloor();


            customizeFloorBand();
            initializeTopNavigationDetailBand();
            CommonMethods.saveClassObjectPreferences(mContext, "venueData", this.venueInfo);
            getVenueDataFromCache();

            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {

                    if (mapFragment != null) {
                                // locateStoreID starts as "" and is only replaced by an intent
                                // extra, so an empty value means nothing to locate.
                                if (!locateStoreID.isEmpty()) {
                                    mapFragment.locateStore(locateStoreID);
                                }
                        if (googleMap != null) {
                                    drawSecurityLine();
                                    CameraPosition.Builder camera = new CameraPosition.Builder();
                                    camera.zoom(18.5f);
                                    camera.tilt(0);
                                    camera.target(googleMap.getCameraPosition().target);
                                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
                        }
                    }
                    hideLoader();
                }
            },300);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isUserWithInVicinity();

                }
            },2000);


        }catch(Exception ex){

        }
    }

    /**
     * Uses the vicinity stored in CommonEnvironment: only IN_VICINITY (0) starts positioning, and
     * any other value shows a toast.
     */
    private void isUserWithInVicinity() {
        try {
            if (CommonEnvironment.userVicinity == IN_VICINITY) {
                initializeAlriRexSDK2();
            } else {
                Toast.makeText(mContext, "User location found outside of venue", Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){

        }
    }

    /**
     * Also caches uiSettings, which every isFloorSelectorEnabled check reads, so this must run
     * before the floor-label code.
     */
    private void customizeUserPositionMarker() {
        uiSettings = mapFragment.getUiSettings();
        uiSettings.setBlueDotImageResource(R.drawable.user_location_1);

    }

    /**
     * Turns off the fragment's own floor selector, so this class's label and popup take over; the
     * label checks elsewhere depend on this flag.
     */
    private void customizeFloorBand(){

        if(venueInfo != null) {
            mapFragment.getUiSettings().setEnableFloorSelector(false);
            currentFloor = venueInfo.getDefaultFloor();
            initializeCustomFloorBand();
        }
    }

    /**
     * The directions icon opens the source/destination bar, and its back image closes it; the
     * bar's fields are bound last.
     */
    private void initializeTopNavigationDetailBand() {
        navigationIcon = (RelativeLayout) mContainer.findViewById(R.id.rel_get_directions);
        navigationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                handleShowTopNavigationDetailLayout();
            }
        });
        navigationBackImageContainer = (LinearLayout) mContainer.findViewById(R.id.navigation_image_container);
        navigationBackImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleHideTopNavigationDetailLayout();
            }
        });

        initializeTopNavigationBarControls();
    }

    /**
     * Shows the floor container with the current floor's label; a tap on the outer floor icon
     * opens the dropdown built in bindFloorlistPopupMenu.
     */
    private void initializeCustomFloorBand() {
        FloorlistContainer= (RelativeLayout) mContainer.findViewById(R.id.rel_floorlist_container);
        FloorlistContainer.setVisibility(View.VISIBLE);
        if(!uiSettings.isFloorSelectorEnabled()){
            setSelectedFloorToText(currentFloor);
        }
        floorChangeIcon = (RelativeLayout) mContainer.findViewById(R.id.rel_outer_floorList_container);
        floorChangeIcon.setVisibility(View.VISIBLE);
        floorChangeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindFloorlistPopupMenu();
            }
        });
    }

    /**
     * Builds the source and destination autocomplete fields. The source list is a shallow clone of
     * the venue's areas with a synthetic "My Location" (id -99) first; the destination list is a
     * clone without it. Suggestions open after 2 typed characters. Picking an item sets that end
     * and routes at once when both ends are set.
     */
    private void initializeTopNavigationBarControls() {
        try {

            //Make my location as a source
            destinationArea = new MapArea();
            sourceArea = new MapArea();
            sourceArea.setName("My Location");
            sourceArea.setAreaId("-99");
            sourceAreas = (ArrayList<MapArea>) venueInfo.getMapAreas().clone();
            sourceAreas.add(0, sourceArea);
            destinationAreas = (ArrayList<MapArea>) venueInfo.getMapAreas().clone();
            topNavigationDetailContainer = (RelativeLayout) mContainer.findViewById(R.id.top_navigation_detail_container);
            sourceLocation = (AutoCompleteTextView) mContainer.findViewById(R.id.source_location);
            sourceLocation.setThreshold(2);
            sourceLocation.setText(sourceAreas.get(0).getName());
            CommonMethods.setFontOpenSans(sourceLocation);
            CommonMethods.hideKeyboard(mContext, sourceLocation);
            MapSearchAutoSuggestAdapterV2 sourceAdapter = new MapSearchAutoSuggestAdapterV2(mContext, R.layout.si_in_lb__search_list_item, sourceAreas, venueInfo, departuresAirside);
            sourceLocation.setAdapter(sourceAdapter);
            sourceLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The adapter keeps each row's MapArea in a ViewHolder stored as the
                        // view's tag, so the picked area is read from there rather than from
                        // position i.
                        MapArea mapArea = ((MapSearchAutoSuggestAdapterV2.ViewHolder) view.getTag()).viewData;

                        sourceLocation.setText(mapArea.getName());
                        sourceArea = mapArea;
                        CommonMethods.hideKeyboard(mContext, sourceLocation);
                        if (navigateSourceToDestination(sourceArea, destinationArea)) return;
                    } catch (Exception ex) {
                        System.err.println(ex);
                    }
                }
            });
            // Clearing the source text nulls sourceArea, so handleNavigateToStore falls back to
            // "My Location" again.
            sourceLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().equalsIgnoreCase("")) {
                        sourceArea = null;
                    }
                }
            });

            destinationLocation = (AutoCompleteTextView) mContainer.findViewById(R.id.destination_location);
            destinationLocation.setThreshold(2);
            CommonMethods.setFontOpenSans(destinationLocation);
            if (destinationArea != null) {
                destinationLocation.setText(destinationArea.getName());
            }
            MapSearchAutoSuggestAdapterV2 destinationAdapter = new MapSearchAutoSuggestAdapterV2(mContext, R.layout.si_in_lb__search_list_item, destinationAreas, venueInfo, departuresAirside);
            destinationLocation.setAdapter(destinationAdapter);
            destinationLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        MapArea mapArea = ((MapSearchAutoSuggestAdapterV2.ViewHolder) view.getTag()).viewData;
                        // Shows the destination as a grey "to" followed by the trimmed name.
                        String destinationText = "<font color=#A6A6A6>to</font>  ".concat(mapArea.getName().trim());
                        destinationLocation.setText(Html.fromHtml(destinationText));
                        destinationArea = mapArea;
                        CommonMethods.hideKeyboard(mContext, destinationLocation);
                        if (navigateSourceToDestination(sourceArea, destinationArea)) return;

                    } catch (Exception ex) {
                        System.err.println(ex);
                    }
                }
            });
            destinationLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().equalsIgnoreCase("")) {
                        destinationArea = null;
                    }
                }
            });
        }catch(Exception ex){
            System.err.println(ex);
        }
    }

    /**
     * Shows "LEVEL " plus the name of the floor whose number matches; if no floor matches, the
     * previous text stays. A white shadow of radius 1 offset by 3,3 px is drawn under it.
     */
    private void setSelectedFloorToText(int currentFloor) {
        try{
            TextView selectedFloor = (TextView)mContainer.findViewById(R.id.selected_level);
            if (selectedFloor.getVisibility() == View.GONE) {
                selectedFloor.setVisibility(View.VISIBLE);
            }
            for (FloorInfo floorInfo: venueInfo.getFloors()) {
                if (floorInfo.getFloorNumber() == currentFloor) {
                    selectedFloor.setText("LEVEL " + floorInfo.getName());
                }
            }

            selectedFloor.setShadowLayer(1, 3, 3, mContainer.getResources().getColor(R.color.si_in_lb__white));
        }catch(Exception ex){
            try{System.err.println(ex);}catch(Exception ex2){ System.err.println(ex2); }
        }
    }

    /**
     * Returns true only when the source is "My Location" and no position exists (after a toast).
     * In every other case it returns false, even when an end is null and nothing starts. "My
     * Location" is matched by name and routes from userPosition on positioningFloor with
     * isMapAreaSource false; any other source routes from its bounds centre on its own floor with
     * true.
     */
    private boolean navigateSourceToDestination(MapArea sourceArea, MapArea destinationArea) {
        if(sourceArea != null && destinationArea != null) {
            if (sourceArea.getName().equals("My Location")) {
                if (userPosition == null) {
                    showMessageOnUI("Oops! Looks like you are invisible on the map.");
                    return true;
                } else {

                    startWayfinding(userPosition, destinationArea.getBounds().getCenter(), positioningFloor, destinationArea.getFloor(), false);
                }
            } else {

                startWayfinding(sourceArea.getBounds().getCenter(), destinationArea.getBounds().getCenter(), sourceArea.getFloor(), destinationArea.getFloor(), true);
            }
        }
        return false;
    }

    @Override
    public void onCameraIdle() {
    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

    @Override
    public void onCameraMoveCanceled() {

    }



    /**
     * When the map is rotated, the dot is on the shown floor and no navigation runs, it shows the
     * needle compass and turns it to the camera bearing; for example, bearing 90 turns the icon 90
     * degrees. Bearing 0 leaves the icon as it is.
     */
    @Override
    public void onCameraChanged(CameraPosition cameraPosition) {
        if (userPosition != null) {
            try {
                float angle = cameraPosition.bearing;
                if (angle != 0 && currentFloor==positioningFloor && !isNavigationOngoing) {
                    mapRotationIndicator.setImageResource(R.drawable.si_in_lb__ic_compass_needle);
                    mapRotationIndicator.setVisibility(View.VISIBLE);
                    animateCompass(mapRotationIndicator,angle,500);

                }
            }catch(Exception ex){

            }
        }
    }

    /**
     * With one target value, ObjectAnimator animates "rotation" from the view's current rotation
     * to rotateValue.
     */
    private void animateCompass(ImageView compassIcon, float rotateValue, int duration) {
        try {
            ValueAnimator animator = ObjectAnimator.ofFloat(compassIcon, "rotation", rotateValue);
            animator.setDuration(duration);
            animator.setEvaluator(new FloatEvaluator());
            animator.start();
        }catch(Exception ex){
            System.err.println(ex);
        }
    }

    /**
     * Ignored during navigation. The POI marker closes the area band and shows its own window. Any
     * other area marker opens the band without adding a marker, is remembered as mapAreaMarker,
     * and gets currentMapArea's name as its title, which handleAreaDetailBand has just set.
     */
    @Override
    public void onMarkerClicked(Marker mapAreaMarker, MapArea mapArea) {

        try {
            if(isNavigationOngoing){
                return;
            }
            if(POIMarker != null && mapAreaMarker.equals(POIMarker)) {
                hideMapAreaBandAndMarker();
                POIMarker.showInfoWindow();
            } else if (mapArea != null) {
                handleAreaDetailBand(mapArea, false);
                this.mapAreaMarker = mapAreaMarker;
                mapAreaMarker.setTitle(currentMapArea.getName());
            } else {
                handleHideMapAreaDetailBand();
            }
        }catch(Exception ex){

        }

    }

    @Override
    public void onFloorChangeRegionEntered(String floorChangeDetail) {
        showFloorChangeRegionUI(floorChangeDetail);
    }

    /**
     * Replaces any showing floor-change popup with a new full-screen one. Its image is chosen from
     * the detail text, ignoring case, checking escalator, then elevator, then stairs; other text
     * leaves the image unset. The popup is focusable (last constructor argument true) and is shown
     * centred on root_container.
     */
    private void showFloorChangeRegionUI(String floorChangeDetail) {
        try {
            LayoutInflater layoutInflater
                    = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.floor_change_region_layout, null);

            if (floorChangeRegionPopup != null && floorChangeRegionPopup.isShowing()) {
                floorChangeRegionPopup.dismiss();
            }
            floorChangeRegionPopup = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true);

            ImageView transitImage = (ImageView) popupView.findViewById(R.id.travel_mode_image);
            if(floorChangeDetail.toLowerCase().contains("escalator")) {
                transitImage.setBackgroundResource(R.drawable.baro_escalator);
            } else if(floorChangeDetail.toLowerCase().contains("elevator")) {
                transitImage.setBackgroundResource(R.drawable.baro_elevator);
            } else if(floorChangeDetail.toLowerCase().contains("stairs")) {
                transitImage.setBackgroundResource(R.drawable.baro_stairs);
            }

            Animation animFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.repeate_scale_animation);
            transitImage.setAnimation(animFadeIn);

            TextView floorChangeCallOut = (TextView)popupView.findViewById(R.id.change_floor_text);

            CommonMethods.setFontHelvetica(floorChangeCallOut);
            if (!floorChangeRegionPopup.isShowing()) {
                floorChangeRegionPopup.showAtLocation((View) mContainer.findViewById(R.id.root_container), Gravity.CENTER, 0, 0);
            }
            floorChangeRegionPopup.setOutsideTouchable(true);

        }catch(Exception ex){

        }
    }




    /**
     * Hides the area marker's window and fades the band out; the marker itself stays on the map.
     */
    private void hideMapAreaBandAndMarker(){
        try {
            if(mapAreaMarker != null) {
                mapAreaMarker.hideInfoWindow();
            }
            CommonMethods.hideView(mapAreaBand, R.anim.si_in_lb__fadeout_bottom, mContext);
        }catch(Exception ex){

        }
    }

    /**
     * Closes the floor-change popup if one is showing; the region exit needs no other state
     * change.
     */
    @Override
    public void onFloorChangeRegionExited() {

        try {
            if (floorChangeRegionPopup != null && floorChangeRegionPopup.isShowing()) {
                floorChangeRegionPopup.dismiss();
            }
        }catch(Exception ex){

        }
    }





    /**
     * Fills the offer bubble, slides it in, and hides it 5 s later; hideOfferNotificationBubble
     * acts only if the bubble is still visible then.
     */
    @Override
    public void onPromoZoneEntered(PromoZone promoZoneData) {
        try{
            initializeOfferLAyout(promoZoneData, promoZoneData.getOffers());

            CommonMethods.showView(offerBubble, R.anim.si_in_lb__fadein_left, mContext);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideOfferNotificationBubble();
                }
            }, 5000);

        }catch (Exception ex){

        }
    }



    /**
     * Sets a random coloured background and a random phrase after the offer count, for example "3
     * great deals nearby"; tapping the bubble hides it.
     */
    private void initializeOfferLAyout(final PromoZone promoZoneData, final ArrayList<Offer> offerInfoList) {
        try {
            ImageView offerLayoutContainer = (ImageView) mContainer.findViewById(R.id.offer_bubble_container);
            offerLayoutContainer.setImageResource(getOfferResourceID());
            TextView offerText = (TextView) mContainer.findViewById(R.id.offer_bubble_text);
            offerText.setText(String.valueOf(promoZoneData.getOffers().size()) + " " + getOfferMessage(promoZoneData));
            offerBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    offerBubble.setVisibility(View.INVISIBLE);
                }
            });

        } catch (Exception ex) {

        }
    }
    private void hideOfferNotificationBubble() {
        try {
            RelativeLayout layout = (RelativeLayout) mContainer.findViewById(R.id.offerBubble);
            if (layout.getVisibility() == View.VISIBLE) {
                layout.clearAnimation();
                layout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }


    /**
     * nextInt(5) returns 0 to 4, one per colour; default shares case 0's branch.
     */
    private int getOfferResourceID(){
        int resourceId = 0;
        try {
            Random random = new Random();

            int diff = random.nextInt(5);
            switch (diff) {
                default:
                case 0:
                    resourceId = R.drawable.offer_band_blue;
                    break;
                case 1:
                    resourceId = R.drawable.offer_band_green;
                    break;
                case 2:
                    resourceId = R.drawable.offer_band_orange;
                    break;
                case 3:
                    resourceId = R.drawable.offer_band_pink;
                    break;
                case 4:
                    resourceId = R.drawable.offer_band_purple;
                    break;
            }
        }catch (Exception ex){

        }
        return resourceId;
    }

    /**
     * nextInt(6) picks one of six phrases. The plural form is used for more than one offer, so 1
     * offer, and also 0, get the singular.
     */
    private String getOfferMessage(PromoZone promoZone){
        String message = "";
        try {
            Random random = new Random();
            int diff = random.nextInt(6);
            switch (diff) {
                default:
                case 0:
                    message = (promoZone.getOffers().size() > 1) ? "awesome offers nearby" : "awesome offer nearby";
                    break;
                case 1:
                    message = (promoZone.getOffers().size() > 1) ? "awesome deals nearby" : "awesome deal nearby";
                    break;
                case 2:
                    message =  (promoZone.getOffers().size() > 1) ? "great offers nearby" : "great offer nearby";
                    break;
                case 3:
                    message = (promoZone.getOffers().size() > 1) ? "exciting offers nearby" : "exciting offer nearby";
                    break;
                case 4:
                    message = (promoZone.getOffers().size() > 1) ? "great deals nearby" :  "great deal nearby";
                    break;
                case 5:
                    message = (promoZone.getOffers().size() > 1) ?  "exciting deals nearby" : "exciting deal nearby";
                    break;

            }
        }catch(Exception ex){

        }
        return message;
    }

    /**
     * Replaces the bubble's click handler with one that toasts the offer count, for example "4
     * offers near you!".
     */
    private void updateOfferData(final ArrayList<Offer> offerInfoList) {
        offerBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    showMessageOnUI(offerInfoList.size() + " offers near you!");
            }
        });
    }

    /**
     * Pulses the bubble's alpha from 1 to 0.1 and back without end: 600 ms each way with REVERSE,
     * so one full cycle takes 1.2 s.
     */
    private void startOfferBlinkingAnimation() {
        try {
            RelativeLayout offerNotificationBubble = (RelativeLayout) mContainer.findViewById(R.id.offer_notification_bubble);
            ValueAnimator animator = ObjectAnimator.ofFloat(offerNotificationBubble, "alpha", 1, 0.1f);

            animator.setDuration(600);
            animator.setEvaluator(new FloatEvaluator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
        }catch(Exception ex){
            System.err.println(ex);
        }
    }

    /**
     * Fades the bubble out to the left; the 5 s hide posted on entry may still run afterwards and
     * finds it already hidden.
     */
    @Override
    public void onPromoZoneExited(PromoZone promoZoneData) {
        CommonMethods.hideView(offerBubble, R.anim.si_in_lb__fadeout_left, mContext);

    }

    /**
     * A located store opens the band and drops a titled marker, like a tap on an area; a null
     * result is ignored.
     */
    @Override
    public void onLocateStore(MapArea locatedArea) {
        if (locatedArea != null) {
            try {
                handleAreaDetailBand(locatedArea, true);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Writes zoom, bearing and tilt to the status text when it exists, shows or hides the security
     * line at zoom 17.5 to match drawSecurityLine, and refreshes the position-anchor icon.
     */
    @Override
    public void onCameraMove() {
        try {
            if (googleMap != null) {
                if(cameraPositionStatus != null) {
                    cameraPositionStatus.setText("Z: " + googleMap.getCameraPosition().zoom + "\nR: " + googleMap.getCameraPosition().bearing + "\nT: " + googleMap.getCameraPosition().tilt);
                }
            }
            if (securityLine != null) {
                if (googleMap.getCameraPosition().zoom < 17.5) {
                    securityLine.setVisible(false);
                }else{
                    securityLine.setVisible(true);

                }
            }
            updateUserAnchorDrawable();

        }catch(Exception ex){

        }
    }

    private boolean isFloorChangeMessageBandShowing = false;
    /**
     * Shows the floor-change band. When the navigation band or the area band is visible, the
     * floor-change band is raised to a 70 dp bottom margin. Closing it sets
     * delayShowOfFloorChangeBand for 20 s.
     */
    private void showFloorChangeMessageBand() {
        try {
            final RelativeLayout floorChangeMessageBand = (RelativeLayout) mContainer.findViewById(R.id.floor_change_band);
            ImageView floorChangeMessageBandClose = (ImageView) mContainer.findViewById(R.id.floor_change_band_close);
            floorChangeMessageBandClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFloorChangeMessageBand();
                    delayShowOfFloorChangeBand = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            delayShowOfFloorChangeBand = false;
                        }
                    }, 20000);
                }
            });
            if ((navigationContainer.getVisibility() == View.VISIBLE) || (mapAreaBand.getVisibility() == View.VISIBLE) ) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floorChangeMessageBand.getLayoutParams();
                layoutParams.bottomMargin = CommonMethods.dpToPx(mContext,70);
                floorChangeMessageBand.setLayoutParams(layoutParams);
            }
            if (floorChangeMessageBand.getVisibility() != View.VISIBLE) {
                isFloorChangeMessageBandShowing = true;
                CommonMethods.showCircularRevealAnimation(floorChangeMessageBand);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Hides the band only when it is visible and clears isFloorChangeMessageBandShowing at the
     * same time.
     */
    private void hideFloorChangeMessageBand() {
        try {
            final View view = mContainer.findViewById(R.id.floor_change_band);
            if (view.getVisibility() == View.VISIBLE) {
                CommonMethods.hideCircularRevealAnimation(view);
                isFloorChangeMessageBandShowing = false;
            }
        } catch (Exception ex) {

        }
    }



    private MapArea currentMapArea;

    /**
     * Stores the area as currentMapArea, which handleNavigateToStore and onMarkerClicked read
     * later, fills its name and hours, then shows the band.
     */
    private void handleAreaDetailBand(MapArea mapArea, boolean locateStore) {
        try {

            currentMapArea = mapArea;
            TextView areaName = (TextView) mContainer.findViewById(R.id.map_area_name);
            TextView areaHours = (TextView) mContainer.findViewById(R.id.map_area_timing);
            areaName.setText(mapArea.getName());
            areaHours.setText(mapArea.getHours());
            showMapArea(locateStore);
        }catch(Exception ex){
        }
    }

    /**
     * Hides the position and directions icons, shows the band, and animates the camera to the
     * area's centre at the map's maximum zoom. When locateStore is true, it replaces mapAreaMarker
     * with a marker that has a blank-text icon and the area name as title, and opens its window.
     */
    private void showMapArea(boolean locateStore) {
        CommonMethods.hideCircularRevealAnimation(userPositionIcon);
        CommonMethods.hideCircularRevealAnimation(navigationIcon);
        CommonMethods.showView(mapAreaBand, R.anim.si_in_lb__fadein_bottom, mContext);
        if(locateStore){
            if(mapAreaMarker != null){
                mapAreaMarker.remove();
            }
            mapAreaMarker = googleMap.addMarker(new MarkerOptions()
                    .position(currentMapArea.getBounds().getCenter())
                    .icon(BitmapDescriptorFactory.fromBitmap(CommonMethods.textAsBitmap(mContext, "", 12, Color.BLACK)))
                    .title(currentMapArea.getName()));
            mapAreaMarker.showInfoWindow();
        }
        CameraPosition.Builder camera = new CameraPosition.Builder();

        camera.target(currentMapArea.getBounds().getCenter());
        camera.zoom(googleMap.getMaxZoomLevel());
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera.build()));

    }

    /**
     * Mirror of showMapArea: it hides the band, brings back the three icons, and closes the area
     * marker's window.
     */
    private void handleHideMapAreaDetailBand() {
        CommonMethods.hideView(mapAreaBand, R.anim.si_in_lb__fadeout_bottom, mContext);
        CommonMethods.showCircularRevealAnimation(userPositionIcon);
        CommonMethods.showCircularRevealAnimation(navigationIcon);
        CommonMethods.showCircularRevealAnimation(search_icon);
        mapAreaMarker.hideInfoWindow();

    }


    @Override
    public void onPathFindingStarted() {
        showLoader();
    }

    /**
     * The pager is filled first, because initializeNavigationBand reads pathInfos. Then the loader
     * goes away, the top bar and icons are hidden, the floor control returns to 10 dp, and the
     * floor label follows step 0. The navigation band itself appears in onPathRenderingComplete.
     */
    @Override
    public void onPathFindingCompleted(PathSegments pathSegments) {
        updateNavigationPager(pathSegments.getPathSegmentList());
        initializeNavigationBand();
        hideLoader();
        CommonMethods.hideCircularRevealAnimation(topNavigationDetailContainer);
        CommonMethods.hideCircularRevealAnimation(userPositionIcon);
        CommonMethods.hideCircularRevealAnimation(navigationIcon);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floorChangeIcon.getLayoutParams();
        animateViewHeightFromTop(floorChangeIcon, params.topMargin, CommonMethods.dpToPx(mContext, 10));
        updateFloorData(0);

    }

    /**
     * Content is set after show(), so it replaces the layout the dialog installs when first shown.
     * Touching outside or pressing back can cancel it, but progressDialog stays non-null until
     * hideLoader runs.
     */
    private void showLoader() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext,
                        R.style.si_in_lb__MyDialogStyle);
                progressDialog.show();
                progressDialog.setContentView(R.layout.si_in_lb__loader_layout_black);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setCancelable(true);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the loader and any navigation UI before telling the user that no route was found.
     */
    @Override
    public void onPathFindingFailed(String error) {
        hideLoader();
        exitNavigation();
        showMessageOnUI("No route Found!");
    }

    private void hideLoader() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the searched-point marker before the route is drawn.
     */
    @Override
    public void onPathRenderingStarted() {
        removePOIMarker();

    }

    @Override
    public void onPathFindingCompletedForDev(ArrayList<List<LatLng>> arrayList) {

    }

    /**
     * Shows the navigation band and, for a landside-to-airside route, the boarding-pass alert 1000
     * ms later.
     */
    @Override
    public void onPathRenderingComplete() {
        CommonMethods.showView(navigationContainer, R.anim.si_in_lb__fadein_bottom, mContext);

        if(showAlertPostPathRendering){
            showAlert("Your destination requires you to have a valid boarding pass. Please make sure you have all the required documents.", 1000);
        }

    }

    @Override
    public void onPathRenderingFailed(String error) {
        showMessageOnUI("something went wrong!");
        exitNavigation();
    }

    /**
     * Queues the popup 1 s later unless one is already marked visible;
     * showArrivalAtDestinationPopup checks again, since several calls can be queued within that
     * second.
     */
    @Override
    public void onDestinationReached() {
        if (!isArriveDialogVisible) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showArrivalAtDestinationPopup();
                }
            }, 1000);
        }
    }

    /**
     * Builds a bottom-anchored dialog whose OK button exits navigation and dismisses it. Any
     * dismissal clears isArriveDialogVisible, and cancelling also goes through dismiss.
     */
    private void showArrivalAtDestinationPopup() {
        try {
            if(arrivalDialog != null && arrivalDialog.isShowing()){
                return;
            }
            arrivalDialog = new Dialog(mContext,
                    R.style.si_in_lb__SyronixDialogStyle);
            arrivalDialog.setCanceledOnTouchOutside(true);
            arrivalDialog.setCancelable(true);

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = layoutInflater.inflate(R.layout.si_in_lb__arrived_at_destn_dialog, null);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(layoutParams);
            CommonMethods.setFontHelvetica((TextView) contentView.findViewById(R.id.notification_message));
            CommonMethods.setFontHelvetica((TextView) contentView.findViewById(R.id.txtExitNavigation));

            MaterialRippleLayout OK_Button = (MaterialRippleLayout) contentView.findViewById(R.id.ok_button);
            OK_Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        exitNavigation();
                        arrivalDialog.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });

            arrivalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isArriveDialogVisible = false;
                }
            });

            arrivalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    arrivalDialog.dismiss();
                }
            });

            setLayoutParamsToArriveDialog(contentView);

            arrivalDialog.show();

            isArriveDialogVisible = true;

        } catch (Exception ex) {

        }
    }

    /**
     * Content is set first, then the window gravity is set to BOTTOM through its layout
     * attributes.
     */
    private void setLayoutParamsToArriveDialog(View contentView) {
        arrivalDialog.setContentView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        Window window = arrivalDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

    }

    /**
     * A step change from the fragment moves the pager. When the index differs from the current
     * page, onPageSelected fires and gives the same speech and readout updates as a swipe.
     */
    @Override
    public void onIndexChanged(int index,PathSegment pathSegment) {
        navigationPager.setCurrentItem(index);
    }

    /**
     * Time of the last reroute prompt in epoch ms; 0 means never shown.
     */
    private long lastShownReroutePopUpTime = 0l;

    /**
     * Shows the prompt when none is visible and either no prompt was ever shown or more than 15000
     * ms have passed since the last one. Shown at t=0, a deviation at 10 s is ignored, and one at
     * 16 s shows again.
     */
    @Override
    public void onUserPositionDeviatedFromPath() {
        if (!isRerouteMessageVisible && (lastShownReroutePopUpTime == 0l ||
                System.currentTimeMillis() - lastShownReroutePopUpTime > RerouteTimeInterval))
        {
            ShowRerouteMessage();
            lastShownReroutePopUpTime =  System.currentTimeMillis();
        }
    }

    /**
     * Bottom-anchored alert. "Exit Navigation" ends navigation. "Reroute" ends navigation and, if
     * a position exists, starts wayfinding again from it to the same destination 500 ms later. Any
     * dismissal resets isRerouteMessageVisible.
     */
    private void ShowRerouteMessage() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.si_in_lb__RerouteDialogStyle);
            builder.setMessage("Oops! Looks like you are heading some place else!");
            builder.setPositiveButton("Exit Navigation", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    exitNavigation();
                    dialogInterface.dismiss();
                    isRerouteMessageVisible = false;
                }
            });
            builder.setNegativeButton("Reroute", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    try {
                        // The destination is captured before exitNavigation, because its 250 ms
                        // delayed reset nulls destinationArea; the 500 ms restart runs after that
                        // and restores it.
                        final MapArea currentDestination = destinationArea;
                        exitNavigation();
                        if (userPosition == null) {
                            Toast.makeText(mContext,"Oops! Looks like you are invisible on the map.",Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            isRerouteMessageVisible = true;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    destinationArea = currentDestination;
                                    startWayfinding(userPosition, destinationArea.getBounds().getCenter(), positioningFloor, destinationArea.getFloor(), false);
                                }
                            }, 500);
                        }
                    } catch (Exception ex) {

                    }
                }
            });

            reRouteDialogBox = builder.create();
            setLayoutParamsToRerouteDialog();
            reRouteDialogBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isRerouteMessageVisible = false;
                }
            });
            if (!isRerouteMessageVisible) {
                reRouteDialogBox.show();
                isRerouteMessageVisible = true;
            }
        }catch(Exception ex){

        }

    }

    private void setLayoutParamsToRerouteDialog() {
        Window window = reRouteDialogBox.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
    }

    @Override
    public void onNavigationInterrupted() {
        if (reCenter.getVisibility() != View.VISIBLE) {
            CommonMethods.showCircularRevealAnimation(reCenter);
            CommonMethods.hideCircularRevealAnimation(navigationContainer);
        }
    }

    /**
     * Codes stored in CommonEnvironment.userVicinity and returned by getUserVicinity; only
     * IN_VICINITY starts positioning.
     */
    private static final int IN_VICINITY = 0;
    private static final int OUT_OF_VICINITY = 1;
    private static final int UNDETECTED = 2;
    private static final int PROXIMITY_OFFER_LIST_INTENT = 101;
    /**
     * Used in milliseconds, both for the gap between reroute prompts and for the pause in
     * rerouting after a fix during navigation.
     */
    private static final int RerouteTimeInterval = 15000;

    /**
     * Fixed reference point that getUserVicinity measures the device's last known location
     * against.
     */
    private double latitude = 49.005274;
    private double longitude = 2.576930;

    /**
     * Measures the distance from the last known device location to the reference point. Over 1000
     * m gives OUT_OF_VICINITY and 1000 m or less gives IN_VICINITY, so 1200 m is out and 800 m is
     * in. No location or an error gives UNDETECTED.
     */
    private int getUserVicinity(){
        int vicinity = UNDETECTED;
        try {
            Location venueLocation = new Location("gps");
            venueLocation.setLatitude(latitude);
            venueLocation.setLongitude(longitude);
            Location userLocation = getUserPosition();

            if (userLocation != null) {

                float meterDistance = userLocation.distanceTo(venueLocation);
                if (meterDistance > 1000) {
                    vicinity = OUT_OF_VICINITY;
                } else {
                    vicinity = IN_VICINITY;
                }
            }

        } catch (Exception ex) {
            System.err.println(ex);
        }
        return vicinity;
    }

    /**
     * Returns null without fine or coarse location permission. It prefers the last GPS fix when
     * that provider is enabled and falls back to the network provider's last fix; either can be
     * null.
     */
    private Location getUserPosition() {
        Location location = null;
        try {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if(location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }catch(Exception ex){
            System.err.println(ex);
        }
        return location;
    }


    /**
     * Routes from an airside point to a landside one are refused with an alert after 500 ms.
     * Landside-to-airside routes go ahead but flag the boarding-pass alert for after rendering.
     * The route is requested with a 10 px path, descriptive floor-change markers using a custom
     * callout layout, and this view as the rendering listener.
     */
    private void startWayfinding(LatLng sourcePoint, LatLng destinationPoint, int sourceFloor, int destinationFloor, boolean isMapAreaSource) {
        try {
            boolean isSourceAirside = doesLocationBelongToAirside(sourcePoint, sourceFloor);
            boolean isDestinationAirside = doesLocationBelongToAirside(destinationPoint, destinationFloor);
            // Reset on each request, so a flag from an earlier route does not carry over to this
            // one.
            showAlertPostPathRendering = false;
            if (isSourceAirside && !isDestinationAirside) {
                showAlert("You cannot navigate to this location due to security reasons", 500);
                return;
            } else if (!isSourceAirside && isDestinationAirside) {
                showAlertPostPathRendering = true;
            }

            PathOptions pathOptions = new PathOptions(mContext);
            pathOptions.setShowDescriptiveFloorChangeMarker(true);
            pathOptions.setFloorChangeMarkerLayoutResourceId(R.layout.af_floor_change_callout);

            pathOptions.setPathWidth(10);
            mapFragment.findRoute(sourcePoint, destinationPoint, sourceFloor, destinationFloor, pathOptions, this, isMapAreaSource, true);
        }catch (Exception ex) {

        }
    }

    /**
     * Posts an alert with the app name as title and an OK button after delay ms. If posting
     * throws, the message is shown as a toast instead.
     */
    private void showAlert(final String message, int delay){
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertBuilder =
                            new AlertDialog.Builder(mContext,
                                    R.style.MyAlertDialogStyle);
                    alertBuilder.setTitle(mContext.getString(R.string.app_name));
                    alertBuilder.setMessage(message);
                    alertBuilder.setPositiveButton("OK", null);
                    alertBuilder.show();
                }
            }, delay);
        }catch(Exception ex){
            Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Floor 0 is never airside. On other floors the point is tested against the departuresAirside
     * polygon with geodesic edges; an empty polygon contains nothing, so every check is false when
     * the asset did not load.
     */
    private boolean doesLocationBelongToAirside(LatLng position,int floorNumber){
        boolean isAirside = false;
        if(floorNumber == 0)
            return isAirside;
        try {
            isAirside = PolyUtil.containsLocation(position, departuresAirside, true);
        }catch (Exception ex){

        }
        return isAirside;
    }

    /**
     * Saves one positioning sample to a Parse class in the background. The Floor column takes the
     * current positioningFloor, not a value from the sample, and exceptions while building the
     * object are swallowed.
     */
    private void putDatainParse(float accuracy,long timeStamp,ParseGeoPoint geoPoint,String activityType,String platformProvider,String s){
        try{
            ParseObject positioningLogger = new ParseObject("PositioningLog_2F_Zaltaren");
            positioningLogger.put("Platform","android");
            positioningLogger.put("DeviceID",CommonMethods.getWifiMACAddress(mContext));
            positioningLogger.put("Session",CommonMethods.getRandomUniqueID());
            positioningLogger.put("Venue","55");
            positioningLogger.put("IAKey","N/A");
            positioningLogger.put("Accuracy",accuracy);
            positioningLogger.put("TimeStamp",timeStamp);
            positioningLogger.put("Location",geoPoint);
            positioningLogger.put("Floor",positioningFloor);
            positioningLogger.put("ActivityType",activityType);
            positioningLogger.put("App",mContext.getPackageName());
            positioningLogger.put("DeviceTime",CommonMethods.getDate(timeStamp));
            positioningLogger.put("ReturnedFloorPlan","N/A");
            positioningLogger.put("Device",CommonMethods.getDeviceName());


            positioningLogger.saveInBackground();

        }catch(Exception ex){

        }
    }

    /**
     * Uses the blue anchor icon when the position is on screen and on the shown floor. Otherwise,
     * including when there is no position or no map, it uses the plain icon.
     */
    private void updateUserAnchorDrawable(){
        try {
            ImageView userAnchorcirclePoint = (ImageView) mContainer.findViewById(R.id.user_postion_anchor_point);
            if (userPosition != null && googleMap != null) {
                if (!googleMap.getProjection().getVisibleRegion().latLngBounds.contains(userPosition) || currentFloor != positioningFloor) {
                    userAnchorcirclePoint.setImageDrawable(mContext.getResources().getDrawable(R.drawable.si_in_lb__ic_user_position_icon, null));
                } else {
                    userAnchorcirclePoint.setImageDrawable(mContext.getResources().getDrawable(R.drawable.si_in_lb__ic_user_position_blue, null));
                }
            } else {
                userAnchorcirclePoint.setImageDrawable(mContext.getResources().getDrawable(R.drawable.si_in_lb__ic_user_position_icon, null));
            }
        }catch(Exception ex){

        }
    }






    /***********************************************SDK 2*************************************************/

    private void initializeAlriRexSDK2() {
        // serviceInitialize is posted to start the 3 s calibration-message loop before updates are
        // requested. This view is registered for both location and region callbacks on the same
        // manager.
        try {
            // Positioning starts silently only when location permission is granted (API 23+), GPS
            // is enabled and the required sensor is present. mLocationManager is created on first
            // use.
            if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            if (!CommonMethods.isGpsEnable(mContext)) {

                return;
            }
            if (!CommonMethods.isSensorPresent(mContext)) {

                return;
            }


            if (mLocationManager == null) {
                mLocationManager = IALocationManager.create(mContext);
            }
            mHandler.post(serviceInitialize);

            IALocationRequest iaLocationRequest = IALocationRequest.create();
            mLocationManager.requestLocationUpdates(iaLocationRequest, this);
            mLocationManager.registerRegionListener(this);
        } catch (Exception ex) {

            System.err.println(ex);
        }

    }

    /**
     * The first location callback after construction is dropped; the flag is never set back, so
     * only that one is skipped.
     */
    private boolean isFirstTimeLocationCalled = false;
    /**
     * Location updates and the region listener are unregistered here. positioningOnGoing is cleared so a long press
     * on the position icon can start positioning again.
     */
    private void stopAlriRexSDK2(){
        try {
            if (mLocationManager != null) {
                mLocationManager.removeLocationUpdates(this);
                mLocationManager.unregisterRegionListener(this);
            }
            positioningOnGoing = false;
        } catch (Exception ex) {
            System.err.println(ex);
        }
    }
    /**
     * Runs on the main looper. The first callback only sets the flag. While the calibration dialog
     * is open, a fix switches it to "found", marks positioning as ongoing, and centres the blue
     * dot at zoom 18.1 after 4 s. Each later fix updates userPosition, emits
     * onReceiveCurrentLocation, and draws the dot on positioningFloor with the fix accuracy, then
     * may recenter.
     */
    @Override
    public void onLocationChanged(final IALocation iaLocation) {

        try {


            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(!isFirstTimeLocationCalled){
                            isFirstTimeLocationCalled = true;
                            return;
                        }
                        if (calibrationDialog != null && calibrationDialog.isShowing()) {
                            changeLocationFoundMessage();
                            positioningOnGoing = true;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mapFragment.centerBlueDot(18.1f);

                                }
                            }, 4000);
                        }
                        userPosition = new LatLng(iaLocation.getLatitude(), iaLocation.getLongitude());

                        //Send event to JS

                        WritableMap params = Arguments.createMap();
                        params.putString("lat", String.valueOf(userPosition.latitude));
                        params.putString("long", String.valueOf(userPosition.longitude));
                        sendEvent(mReactContext, "onReceiveCurrentLocation", params);


                        //Send location to map

                        int detectedFloor = positioningFloor;
                        mapFragment.setBlueDot(userPosition, detectedFloor, iaLocation.getAccuracy());

                        reCenterUserWhilePositioning();
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Shows the zoom value as text and makes the zoom view visible the first time.
     */
    private void showMapZoom(float zoom) {
        try {
            TextView zoomText = (TextView) mContainer.findViewById(R.id.zoom_text);
            if (zoomText.getVisibility() != View.VISIBLE) {
                zoomText.setVisibility(View.VISIBLE);
            }
            zoomText.setText(String.valueOf(zoom));
        } catch (Exception ex) {

        }
    }

    /**
     * Reschedules itself every 3 s until changeLocationFoundMessage or hideLocationFixMessage
     * removes it, and shows the next message unless the activity is finishing. Starting from index
     * 0, ticks show messages 0, 1, 2, then message 3 on every tick after that. The index is not
     * reset between sessions.
     */
    Runnable serviceInitialize = new Runnable() {
        @Override
        public void run() {

            if (!fragmentActivity.isFinishing()) {
                showLocationFixMessage(location_messages[location_message]);
            }
            if (location_message < location_messages.length - 2) {
                location_message++;
            }
            mHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Re-checks recentering and schedules itself again 2 s later through a fresh main-looper
     * Handler on each pass.
     */
    Runnable reCenterUserLoop  = new Runnable() {
        @Override
        public void run() {
            try {
                reCenterUserWhilePositioning();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(reCenterUserLoop, 2000);

            } catch (Exception ex) {

            }
        }
    };


    @Override public void onStatusChanged(String s, int i, Bundle bundle) { }

    @Override
    public void onEnterRegion(final IARegion iaRegion) {
    }

    @Override public void onExitRegion(final IARegion iaRegion) {
    }

    /**
     * Reloads venueInfo from the preference cache, turns each map area into JSON with Gson and
     * then into a React map, and sends all of them as "stores" in one onReceivedStores event. If
     * any step throws, the event is not sent.
     */
    private void getVenueDataFromCache(){
        try {
            venueInfo = (VenueInfo) CommonMethods.getPreferences(mContext, "venueData", 3);
            mapAreas = venueInfo.getMapAreas();

            WritableMap params = Arguments.createMap();
            WritableArray stores = new WritableNativeArray();
            Gson gson= new Gson();
            for (MapArea mapArea: mapAreas) {
               JSONObject mapAreaObj = new JSONObject(gson.toJson(mapArea));
               WritableMap storeData = convertJsonToMap(mapAreaObj);
               stores.pushMap(storeData);
            }
            params.putArray("stores", stores);
            sendEvent(mReactContext, "onReceivedStores", params);
        } catch (Exception ex) {

        }
    }

    private boolean isSyronixLocationConnected = false;

    private String locateStoreID = "";
    private List<MapArea> mapAreas;

    /**
     * Reads the venue id (an int) and the auth token from the app's manifest meta-data. The id is
     * checked first, and a RuntimeException names whichever key is missing.
     */
    private void initializeMetadataValues() throws IllegalStateException, PackageManager.NameNotFoundException {
        ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = ai.metaData;
        if (metaData.containsKey("com.syronix.VENUE_ID")) {
            venueID = metaData.getInt("com.syronix.VENUE_ID");
        } else {
            throw new RuntimeException("venueID is not set");
        }

        if (metaData.containsKey("com.syronix.AUTH_TOKEN")) {
            authToken = metaData.getString("com.syronix.AUTH_TOKEN");
        } else {
            throw new RuntimeException("authToken is not set");
        }
    }

    private void setStatusBarColor(int colorResId) {
    }

    private JSONArray airsideCoorinates = new JSONArray();
    /**
     * Keeps the raw airside asset array for search use; on any failure the field keeps its
     * previous value, which starts as an empty array.
     */
    private void initializeAirsideCoordinatesSearch(){
        try {
            String jsonStr = CommonMethods.readFromAssetFile("2f_airside.json", mContext);
            airsideCoorinates = new JSONArray(jsonStr);

        }catch(Exception ex){

        }
    }

    /**
     * Emits through RCTDeviceEventEmitter. It needs a ReactContext, and mReactContext is one only
     * when the constructor received a ThemedReactContext.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Converts a JSONObject into a WritableMap by runtime type. Nested objects and arrays recurse,
     * and Boolean, Integer, Double and String keep their types. Anything else, such as a Long or
     * JSONObject.NULL, is stored as its toString, so a Long value 5 becomes the string "5".
     */
    private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String)  {
                map.putString(key, (String) value);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Applies the same type rules as convertJsonToMap to each element, in index order.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String)  {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    @ReactProp(name = "isComponentUnMount")
    public void isComponentUnMounted(View view, boolean isComponentUnMount) {
    }

    @Override
    public void onFocusBuildingChanged(int buildingIndex) {
    }

    @Override
    public void onSearchedPOISelected(MapArea mapArea) {
    }

    @Override
    public void onUserBearingChanged(double bearing, int i) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    @Override
    public void sensorReading(float pressure, float altitude, float altitudeChange, float referencePressure) {
    }
}
