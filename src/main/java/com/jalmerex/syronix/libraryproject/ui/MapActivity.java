package com.jalmerex.syronix.libraryproject.ui;

import android.Manifest;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.alrirex.android.sdk.IALocation;
import com.alrirex.android.sdk.IALocationListener;
import com.alrirex.android.sdk.IALocationManager;
import com.alrirex.android.sdk.IALocationRequest;
import com.alrirex.android.sdk.IARegion;
import com.syronix.listeners.FindPOIListener;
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
import com.syronix.ui.NavigationStatusUpdate;
import com.syronix.ui.PathOptions;
import com.syronix.ui.UiSettings;
import com.jalmerex.syronix.libraryproject.R;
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

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as listener for the map fragment's map, floor, camera and promo callbacks, for the
 * pager's next and previous requests, for path rendering, and for the IALocationManager's location
 * and region events; several of these callbacks are left with empty bodies.
 */
public class MapActivity extends FragmentActivity implements
		SyronixMapListener, NavigationPagerHandler, PathRenderingListener,
		IALocationListener, IARegion.Listener {

	private static final String TAG = "MapActivity";
	/**
	 * Both fields are created in initializeTopNavigationBarControls, so they stay null until venue
	 * info has arrived; resetSourceDestinationArea touches them inside a try for that reason.
	 */
	private AutoCompleteTextView sourceLocation = null,
			destinationLocation = null;
	private GoogleMap googleMap;
	private ImageView needleIcon;
	private ImageView startMapAreaBandImage, startNavigationImage,
			stopNavigationImage, navigationVolumeButton;
	private TextToSpeech textToSpeech;
	private RelativeLayout userPositionIcon, FloorlistContainer,
			offerBubble, navigationIcon;
	private LinearLayout navigationBackImageContainer;
	/**
	 * currentFloor is the floor the map is showing; positioningFloor is the floor that user fixes
	 * are drawn on. Re-centring, the blue anchor icon and the compass only react when the two are
	 * equal.
	 */
	private int currentFloor = 0, positioningFloor = 0;
	/**
	 * Set true when a fix arrives while the calibration dialog is showing and cleared by
	 * stopAlriRexSDK2; the long press on the position icon starts positioning only while it is
	 * false.
	 */
	private boolean positioningOnGoing = false;
	private SyronixMapFragment mapFragment;
	private RelativeLayout floorChangeIcon;
	private RelativeLayout navigationContainer;
	/**
	 * sourceArea and destinationArea are the endpoints of the route being set up. currentMapArea
	 * is the area last shown in the detail band, and handleNavigateToStore uses it as the
	 * destination.
	 */
	private MapArea sourceArea, destinationArea, currentMapArea;
	private RelativeLayout mapAreaBand;
	private Marker mapAreaMarker;
	
	
	/**
	 * sourceAreas is a copy of the venue's areas with a "My Location" placeholder inserted at
	 * index 0. destinationAreas is the same copy without the placeholder.
	 */
	ArrayList<MapArea> sourceAreas, destinationAreas;
	private TextView locationMessageTextView;
	private ImageView mapRotationIndicator;
	private ArrayList<JSONObject> zonePromotions = null;
	private CustomViewpager navigationPager;
	private ProgressDialog progressDialog;
	/**
	 * Most delayed UI work in this activity is posted here. onDestroy removes only
	 * serviceInitialize, so other runnables still pending after destruction still run.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Index into location_messages. serviceInitialize advances it up to 3, and it is reset to 0
	 * after a fix; the last entry, index 4, is shown only by changeLocationFoundMessage.
	 */
	private int location_message;
	private String[] location_messages = { "Trying to locate you.",
			"Still trying to find you!", "Are you hiding from us?",
			"You seem close by!", "Yay! We found you!" };
	private Dialog calibrationDialog;
	private ImageView search_icon;
	/**
	 * Each run shows the current message and reposts itself 3000 ms later. The index stops at 3,
	 * so the messages shown are indexes 0, 1, 2, 3, 3, 3 and so on until removeCallbacks in
	 * changeLocationFoundMessage, hideLocationFixMessage or onDestroy stops the loop. The first
	 * run is posted without delay by initializeAlriRexSDK2.
	 */
	Runnable serviceInitialize = new Runnable() {
		@Override
		public void run() {
			// While the activity is finishing, the dialog is not touched, but the loop still
			// reposts itself below.
			if (!isFinishing()) {
				showLocationFixMessage(location_messages[location_message]);
			}
			if (location_message < 3) {
				location_message++;
			}
			mHandler.postDelayed(this, 3000);
		}
	};
	private TextView cameraPositionStatus;
	private Button reCenter;
	private RelativeLayout topNavigationDetailContainer;
	private static final int PROXIMITY_OFFER_LIST_INTENT = 101;
	/**
	 * Request code passed by openSearchScreen and matched in onActivityResult.
	 */
	private int INTENT_SEARCH = 101;
	private boolean isNavigationVolumeOn = false;
	/**
	 * True from any touch down or move on the interaction overlay until 15 s after the last such
	 * touch; while true, reCenterUserWhilePositioning leaves the camera alone.
	 */
	private boolean isuserInteracting;
	private Handler intrctHandler = new Handler();
	/**
	 * Read from the "selectedVenue" extra and handed to SyronixMapFragment before setContentView
	 * inflates the layout that contains the map fragment.
	 */
	int selectedVenueID;
	private Marker POIMarker = null;
	private boolean isNavigationOngoing = false;
	String floorPlanId = "";
	private LocationListener locationListener;
	private boolean isSyronixLocationConnected = false;
	/**
	 * Read from the "storeID" extra; when it is non-empty, mapFragment.locateStore is called 300
	 * ms after venue info arrives, and the result comes back through onLocateStore.
	 */
	private String locateStoreID = "";
	private PopupWindow floorPopupUpWindow;
	private FloorListView customDropDownFloorlist;
	private VenueInfo venueInfo;
	private UiSettings uiSettings;
	private IALocationManager mLocationManager;
	private Polyline securityLine = null;
	private ArrayList<LatLng> arrivalsSecurityLine;
	private ArrayList<LatLng> departuresSecurityLine;
	private ArrayList<LatLng> departuresAirside;
	private PopupWindow floorChangeRegionPopup;
	/**
	 * JSON objects with an int "level" and a "coordinates" array of latitude then longitude. Null
	 * when the "centers" extra is absent, in which case onFloorChanged skips the recentre step.
	 */
	private JSONArray floorCenters;
	/**
	 * Set true for 20 s after the user closes the floor change band.
	 */
	private boolean delayShowOfFloorChangeBand;
	private HashMap<String, ArrayList<String>> categoryMapAreas;
	private boolean isFloorChangeMessageBandShowing;
	private LatLng userPosition;
	/**
	 * Segments of the current route; index i here matches pager page i, and the last entry's floor
	 * is treated as the destination floor.
	 */
	private ArrayList<PathSegment> pathInfos;
	private Dialog arrivalDialog;
	/**
	 * Guards onDestinationReached so only one arrival popup is scheduled while one is up; cleared
	 * by the dialog's dismiss listener.
	 */
	private boolean isArriveDialogVisible;
	/**
	 * Holds "up" or "down" as written by compareFloorforNavigation; it is only written when the
	 * two floors differ, which is the only case in which updateNavigationFloor reads it.
	 */
	private String comparedFloorPosition;
	private AlertDialog reRouteDialogBox;
	private boolean isRerouteMessageVisible;
	/**
	 * 15000 ms. This is the minimum gap between reroute popups, and also how long rerouting stays
	 * disabled after a fix arrives during navigation.
	 */
	private static final int RerouteTimeInterval = 15 * 1000;
	private long lastShownReroutePopUpTime;
	/**
	 * Taken from the "searchzone" extra and forwarded unchanged to the search screen.
	 */
	private String selectedSearchZone = "";
	private View calibrationDialogView;
	private SearchPOI searchPOI;
	/**
	 * Set by startWayfinding when the source is outside the airside polygon and the destination is
	 * inside it; onPathRenderingComplete then shows the boarding pass alert.
	 */
	private boolean showAlertPostPathRendering = false;

	/**
	 * Results of getUserVicinity; onCreate stores the value in CommonEnvironment.userVicinity, and
	 * only IN_VICINITY starts positioning automatically.
	 */
	private static final int IN_VICINITY = 0, OUT_OF_VICINITY = 1,
			UNDETECTED = 2;

	/**
	 * Speaks only when the engine exists and voice navigation is enabled in the stored preference.
	 * A message that arrives while the engine is still speaking is dropped, not queued, so quick
	 * page swipes can skip instructions.
	 */
	public void speakOut(String message) {
		try {
			if ((textToSpeech != null) && (CommonMethods.getEnableVoiceNavigation(getApplicationContext()))) {
				if (!textToSpeech.isSpeaking()) {
					textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " at speakOut");
		}
	}

	/**
	 * Called from onPathFindingCompleted after updateNavigationPager has filled pathInfos. It
	 * needs destinationArea to be non-null and pathInfos to be non-empty, and it has no try block
	 * of its own.
	 */
	private void initializeNavigationBand() {
		startNavigationImage = (ImageView) navigationContainer
				.findViewById(R.id.start_navigation);
		startNavigationImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleStartNavigationFromBand();
			}
		});

		stopNavigationImage = (ImageView) navigationContainer
				.findViewById(R.id.stop_navigation);
		stopNavigationImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitNavigation();
			}
		});

		// The destination name is wrapped in bold tags and rendered through Html.fromHtml.
		TextView navigationDescTextView = (TextView) findViewById(R.id.navigation_detail_description);
		navigationDescTextView.setText(Html.fromHtml("To <b>"
				+ destinationArea.getName() + "</b>"));

		// The first segment fills in the initial distance, time and floor text, exactly as if page
		// 0 had been selected.
		PathSegment segment = pathInfos.get(0);
		updateNavigationCurrentDetails(segment, 0);
	}

	/**
	 * Remaining distance is total feet minus the feet of all segments before index, and the
	 * walking time is derived from that. Example: segments of 10, 20 and 30 m at index 1 give
	 * meterToFeet(60) minus meterToFeet(10). Any exception is swallowed, and the views keep their
	 * previous text.
	 */
	private void updateNavigationCurrentDetails(PathSegment segment, int index) {
		TextView navigationTimeTextView = (TextView) findViewById(R.id.navigation_time);
		TextView navigationDistanceTextView = (TextView) findViewById(R.id.navigation_distance);
		TextView navigationFloorDescTextView = (TextView) findViewById(R.id.floor_descripter);
		try {
			int distance = calculateTotalDistannce()
					- calculateWalkedDistannce(index);
			int time = CommonMethods.timeToWalk(distance);
			updateNavigationDistance(navigationDistanceTextView, distance);
			updateNavigationTime(navigationTimeTextView, time);
			updateNavigationFloor(segment, navigationFloorDescTextView);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs each time navigation starts. It re-reads the voice preference, sets the icon and
	 * replaces the click listener, which flips both the stored preference and the local flag.
	 */
	private void HandleNavigationVolumeButton() {
		try {
			navigationVolumeButton = (ImageView) findViewById(R.id.navigation_volume_button);
			CommonMethods.showCircularRevealAnimation(navigationVolumeButton);
			isNavigationVolumeOn = CommonMethods
					.getEnableVoiceNavigation(getBaseContext());
			// When the preference is on, isNavigationVolumeOn has just been set true, so the up
			// icon is applied. When it is off, no image is set here and the view keeps whatever
			// drawable it already has.
			if (CommonMethods.getEnableVoiceNavigation(getBaseContext())) {
				if (isNavigationVolumeOn == false) {
					navigationVolumeButton
							.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);
				} else {
					navigationVolumeButton
							.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);
				}

			}
			navigationVolumeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isNavigationVolumeOn == false) {
								CommonMethods.setEnableVoiceNavigation(true,
										getBaseContext());
								navigationVolumeButton
										.setImageResource(R.drawable.si_in_lb__ic_av_volume_up);
								isNavigationVolumeOn = true;
								navigationVolumeButton.invalidate();
							} else {
								CommonMethods.setEnableVoiceNavigation(false,
										getBaseContext());
								navigationVolumeButton
										.setImageResource(R.drawable.si_in_lb__ic_av_volume_off);
								isNavigationVolumeOn = false;
								navigationVolumeButton.invalidate();
							}
						}

					});
		} catch (Exception e) {
			Log.e(TAG, " HandleNavigationVolumeButtom " + e);
		}
	}

	private void updateNavigationDistance(TextView navigationDistanceTextView,
			int distance) {
		navigationDistanceTextView.setText(distance + " feet");
	}

	/**
	 * Sums the metres of segments 0 to currentPosition minus 1 and converts the sum once; position
	 * 0 gives 0.
	 */
	private int calculateWalkedDistannce(int currentPosition) {
		double distance = 0;
		for (int i = 0; i < currentPosition; i++) {
			distance = distance + pathInfos.get(i).getDistance();
		}
		return CommonMethods.meterToFeet(distance);
	}

	/**
	 * Sums the metres of every segment and converts the total once, so this is the full route
	 * length in feet.
	 */
	private int calculateTotalDistannce() {
		double distance = 0;
		for (PathSegment pathSegment : pathInfos) {
			distance = distance + pathSegment.getDistance();
		}
		return CommonMethods.meterToFeet(distance);
	}

	/**
	 * Compares the segment's floor with the final segment's floor. Example: segment on floor 0 and
	 * last segment on floor 2 give "2 levels up"; a difference of 1 uses the singular "level".
	 * When the floors are equal, the text and the dot are hidden.
	 */
	private void updateNavigationFloor(PathSegment pathSegment,
			TextView navigationFloorDescTextView) {
		ImageView navigationDotImage = (ImageView) findViewById(R.id.image_dot_1);
		int sourceFloor = pathSegment.getFloor();
		int destinationFloor = pathInfos.get(pathInfos.size() - 1).getFloor();
		int changeableFloor = compareFloorforNavigation(sourceFloor,
				destinationFloor);

		if (changeableFloor == 0) {
			navigationFloorDescTextView.setVisibility(View.INVISIBLE);
			navigationDotImage.setVisibility(View.INVISIBLE);
		} else if ((comparedFloorPosition).equalsIgnoreCase("up")) {
			navigationDotImage.setVisibility(View.VISIBLE);
			navigationFloorDescTextView.setVisibility(View.VISIBLE);
			if ((changeableFloor == 1)) {
				navigationFloorDescTextView
						.setText(" " + String.valueOf(changeableFloor)
								+ " level up ");
			} else {
				navigationFloorDescTextView
						.setText(" " + String.valueOf(changeableFloor)
								+ " levels up ");
			}
		} else if ((comparedFloorPosition).equalsIgnoreCase("down")) {
			navigationDotImage.setVisibility(View.VISIBLE);
			navigationFloorDescTextView.setVisibility(View.VISIBLE);
			if ((changeableFloor == 1)) {
				navigationFloorDescTextView
						.setText(" " + String.valueOf(changeableFloor)
								+ " level down ");
			} else {
				navigationFloorDescTextView
						.setText(" " + String.valueOf(changeableFloor)
								+ " levels down ");
			}
		}
	}

	/**
	 * Any value of 1 or less, including 0 for a finished route, is shown as "1 min away".
	 */
	private void updateNavigationTime(TextView navigationTimeTextView, int time) {
		if (time <= 1) {
			navigationTimeTextView.setText("1 min away ");
		} else {
			navigationTimeTextView.setText(String.valueOf(time) + " mins away ");
		}
	}

	/**
	 * Returns the absolute floor difference and records the direction in comparedFloorPosition as
	 * a side effect. When the floors are equal it returns 0 and leaves the field unchanged. The
	 * first parameter shadows the currentFloor field.
	 */
	private int compareFloorforNavigation(int currentFloor, int destinationFloor) {
		int changeableFloor = 0;
		if (currentFloor == destinationFloor) {
			return 0;
		} else {
			try {
				if (currentFloor < destinationFloor) {
					changeableFloor = destinationFloor - currentFloor;
					comparedFloorPosition = "up";
				} else {
					changeableFloor = currentFloor - destinationFloor;
					comparedFloorPosition = "down";
				}
			} catch (Exception e) {
				Log.e(TAG, " compareFloorforNavigation " + e);
			}
		}
		return changeableFloor;
	}

	/**
	 * Each new route replaces pathInfos and gets a fresh adapter with one page per segment. The
	 * page listener then speaks the page's instruction, refreshes the distance and time text,
	 * moves the fragment to that instruction and syncs the floor label.
	 */
	private void updateNavigationPager(ArrayList<PathSegment> itineraries) {
		try {
			pathInfos = itineraries;
			NavigationDetailPagerAdapterV2 navigationPagerAdapterV2 = new NavigationDetailPagerAdapterV2(
					getSupportFragmentManager(), itineraries.size(),
					itineraries, this);
			navigationPager = (CustomViewpager) findViewById(R.id.navigation_pager);
			navigationPager.setAdapter(navigationPagerAdapterV2);
			navigationPager.getAdapter().notifyDataSetChanged();
			navigationPager.setPagingEnabled(true);

			navigationPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							if (pathInfos != null && (!pathInfos.isEmpty())) {
								PathSegment pathSegment = pathInfos
										.get(position);
								speakOut(pathInfos.get(position)
										.getInstructions());
								updateNavigationCurrentDetails(pathSegment,
										position);
							}
							// Keeps the map fragment's highlighted instruction in step with the
							// visible page, whether the page was swiped or set through onNextPage,
							// onPreviousPage or onIndexChanged.
							mapFragment.stepToInstruction(position);
							updateFloorData(position);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Only updates currentFloor and the level label; it does not call changeFloor. The label is
	 * refreshed when the fragment's own floor selector is off, which customizeFloorBand arranges.
	 */
	private void updateFloorData(int position) {
		if (pathInfos.get(position).getFloor() != currentFloor) {
			currentFloor = pathInfos.get(position).getFloor();
			if (!uiSettings.isFloorSelectorEnabled()) {
				setSelectedFloorToText(currentFloor);
			}
		}
	}

	/**
	 * When the dialog is already up, only the text changes. Otherwise a new dialog is built,
	 * because hideLocationFixMessage sets calibrationDialog to null. In practice the first
	 * serviceInitialize run creates the dialog and later runs only replace its text.
	 */
	private void showLocationFixMessage(final String message) {
		try {
			if ((calibrationDialog != null) && (calibrationDialog.isShowing())) {
				locationMessageTextView.setText(message);
			} else {
				initializeCalibrationDialog();

				locationMessageTextView = (TextView) calibrationDialogView
						.findViewById(R.id.location_message);
				locationMessageTextView.setText(message);

				CommonMethods.setFontOpenSans(locationMessageTextView);

				// The needle spins with the bounce animation until changeLocationFoundMessage
				// swaps it for the tick.
				Animation rotate = AnimationUtils.loadAnimation(
						getApplicationContext(),
						R.anim.si_in_lb__rotate_with_bounce);
				needleIcon = (ImageView) calibrationDialogView
						.findViewById(R.id.needle_icon);
				needleIcon.startAnimation(rotate);

				ShimmerFrameLayout shimmerContainer = (ShimmerFrameLayout) calibrationDialogView
						.findViewById(R.id.lnl_location_fixmessage_container);
				shimmerContainer.startShimmerAnimation();
				// The gravity is applied to the window before show so the dialog first appears
				// centred.
				setParamsToCalibrationDialog();

				calibrationDialog.show();

				// The cancel icon hides the dialog and stops Zaltaren location updates when a
				// listener is registered.
				ImageView cancelIcon = (ImageView) calibrationDialogView
						.findViewById(R.id.cancel_icon);
				cancelIcon
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									if ((calibrationDialog != null)
											&& (calibrationDialog.isShowing())) {
										hideLocationFixMessage();
										if (locationListener != null) {
											ZaltarenSdk.locationManager()
													.removeUpdates(locationListener);
										}
									}
								} catch (Exception e) {
									Log.e(TAG,
											e.toString()
													+ " at cancelConvergenceClickListener");
								}
							}
						});
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " at showLocationFixMessage");
		}
	}

	/**
	 * Replaces both calibrationDialogView and calibrationDialog. The dialog is cancelable, so the
	 * back key or an outside touch triggers the cancel listener below and not only a plain
	 * dismiss.
	 */
	private void initializeCalibrationDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		calibrationDialogView = inflater.inflate(
				R.layout.si_in_lb__convergence_dialog, null);
		calibrationDialogView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		calibrationDialog = new Dialog(this, R.style.si_in_lb__SyronixDialogStyle);
		calibrationDialog.setCancelable(true);
		calibrationDialog.setContentView(calibrationDialogView,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Cancelling by the back key or an outside touch also stops Zaltaren and AlriRex updates and
		// unregisters the AlriRex region listener.
		calibrationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideLocationFixMessage();
						try {
							if (locationListener != null) {
								ZaltarenSdk.locationManager().removeUpdates(
										locationListener);

							}
							stopAlriRexSDK2();

						} catch (Exception ee) {
							Log.e(TAG, ee.toString());
						}

					}
				});

	}

	/**
	 * Centres the calibration dialog's window on screen.
	 */
	private void setParamsToCalibrationDialog() {
		Window window = calibrationDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
	}

	/**
	 * Posting through mHandler lets callbacks that are not on the UI path still show a long toast.
	 */
	private void showMessageOnUI(final String message) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		});
	}

	/**
	 * ViewPager clamps indexes outside 0 to count minus 1, so a request past the last page leaves
	 * the pager where it is.
	 */
	@Override
	public void onNextPage(int currentPosition) {
		navigationPager.setCurrentItem(currentPosition + 1);
	}

	/**
	 * A request from page 0 clamps to 0, so nothing moves.
	 */
	@Override
	public void onPreviousPage(int currentPosition) {
		navigationPager.setCurrentItem(currentPosition - 1);
	}

	/**
	 * Stops the message loop and chains two animations: the needle fades out, then the tick fades
	 * in and the final "found" message and blue bottom band appear. 2000 ms later the index is
	 * reset and the dialog is hidden. During navigation, rerouting stays off for
	 * RerouteTimeInterval after the fix.
	 */
	private void changeLocationFoundMessage() {
		try {
			if (calibrationDialogView != null) {
				mHandler.removeCallbacks(serviceInitialize);
				ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) calibrationDialogView
						.findViewById(R.id.lnl_location_fixmessage_container);
				shimmerFrameLayout.stopShimmerAnimation();
				final TextView textLocationMsg = (TextView) calibrationDialogView
						.findViewById(R.id.location_message);
				textLocationMsg.clearAnimation();
				// Converts 15 dp to pixels, rounding by adding 0.5 before truncating. Example:
				// density 2.0 gives 30.5, which becomes 30 px.
				final int padding = (int) (15 * getResources()
						.getDisplayMetrics().density + 0.5f);
				final ImageView tickIcon = (ImageView) calibrationDialogView
						.findViewById(R.id.done_icon);
				tickIcon.clearAnimation();
				tickIcon.setPadding(padding, padding, padding, padding);
				Animation fadeOut = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.si_in_lb__fadeout);
				final Animation fadeIn = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.si_in_lb__fadein);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						needleIcon.setVisibility(View.INVISIBLE);
						tickIcon.startAnimation(fadeIn);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				// The fade-out is attached to the needle, and its end listener above starts the
				// tick's fade-in.
				needleIcon.setAnimation(fadeOut);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						tickIcon.setVisibility(View.VISIBLE);
						textLocationMsg
								.setText(location_messages[location_messages.length - 1]);

						RelativeLayout bottom_band = (RelativeLayout) calibrationDialogView
								.findViewById(R.id.rel_location_message_container_bottom);
						bottom_band.setBackgroundResource(R.drawable.si_in_lb__card_background_bottom_blue);

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
			// Scheduled even when calibrationDialogView is null, so location_message is still
			// reset to 0 two seconds after any fix that reaches this method.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						location_message = 0;
						hideLocationFixMessage();

					}
				}
			}, 2000);
			if (isNavigationOngoing) {
				mapFragment.setReRouteEnable(false);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapFragment.setReRouteEnable(true);
					}
				}, RerouteTimeInterval);
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString() + " at changeLocationFoundMessage");
		}
	}

	/**
	 * The dialog is dismissed only when the fade-out ends, and the field is then set to null so
	 * the next showLocationFixMessage builds a new one. If the view was never inflated, nothing is
	 * hidden.
	 */
	private void hideLocationFixMessage() {
		try {
			Animation fadeOut = AnimationUtils.loadAnimation(
					getApplicationContext(),
					R.anim.si_in_lb__fade_out_dialog);
			if (calibrationDialogView != null) {

				RelativeLayout mainContainer = (RelativeLayout) calibrationDialogView
						.findViewById(R.id.main_dialog_container);
				mHandler.removeCallbacks(serviceInitialize);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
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
				mainContainer.startAnimation(fadeOut);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " at hideLocationFixMessage");

		}
	}

	/**
	 * A "poi" extra locates that single area by id, then shows its marker and band. The POI is
	 * also kept in searchPOI for the info window click handler. A "searchPOIs" extra highlights
	 * every result. Both extras are handled when both are present.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if ((requestCode == INTENT_SEARCH) && (resultCode == RESULT_OK)) {
				if (data.hasExtra("poi")) {
					searchPOI = data
							.getParcelableExtra("poi");
					mapFragment.findPOIOnMap(
							searchPOI.getArea().getAreaId(),
							new FindPOIListener() {
								@Override
								public void onPOIFound(MapArea poi) {
									mapFragment.showPOIMarker(poi);
									handleAreaDetailBand(poi);
								}

								@Override
								public void onFailed(String message) {

								}
							});

				}
				if (data.hasExtra("searchPOIs")) {
					highlightSearchedPOIs(data
							.<SearchPOI> getParcelableArrayListExtra("searchPOIs"));

				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Closes one layer per press, in this order: area band, route form, navigation container
	 * (which exits navigation), and the re-centre state during navigation. Only when none of these
	 * applies, or a check throws, does the default back behaviour run.
	 */
	@Override
	public void onBackPressed() {
		try {
			if ((mapAreaBand != null) && (mapAreaBand.getVisibility() == View.VISIBLE)) {
				handleHideMapAreaDetailBand();
				return;
			} else if ((topNavigationDetailContainer != null)
					&& (topNavigationDetailContainer.getVisibility() == View.VISIBLE)) {
				handleHideTopNavigationDetailLayout();
				return;
			} else if ((navigationContainer != null)
					&& (navigationContainer.getVisibility() == View.VISIBLE)) {
				exitNavigation();
				return;
			} else if ((isNavigationOngoing) && (reCenter.getVisibility() == View.VISIBLE)) {
				mapFragment.resumeNavigation();
				CommonMethods.hideCircularRevealAnimation(reCenter);
				CommonMethods.showCircularRevealAnimation(navigationContainer);
				return;
			}
		}catch (Exception e) {
		}
		super.onBackPressed();
	}

	/**
	 * Intent data is read first because the venue id must be handed to the fragment before
	 * setContentView. The vicinity is then computed from the last known location, the polygons are
	 * loaded, and the fragment and controls are wired. The loader appears after 250 ms, and
	 * hideLoader in onVenueInfoReady or onPathFindingCompleted removes it. Exceptions here are
	 * swallowed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialializeIntentData();
		SyronixMapFragment.setSelectedVenueId(selectedVenueID);
		setContentView(R.layout.si_in_lb__map_screen);
		try {
			CommonEnvironment.userVicinity = getUserVicinity();
			initiailizeSecurityLineCoordinates();
			initializeAirsideCoordinates();
			initializeMapData();
			initiailizeActivityControls();
			mLocationManager = IALocationManager.create(this);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showLoader();
				}
			}, 250);
			initializeUserInteractView();

		} catch (Exception e) {
		}
	}

	/**
	 * Clears the interaction flag 15 s after the last touch, unless the activity is finishing by
	 * then.
	 */
	Runnable userInterActRunable = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				isuserInteracting = false;
			}
		}
	};

	/**
	 * Every down or move event restarts the 15 s timer. Returning false lets the touch continue to
	 * the map underneath, so this overlay only observes touches.
	 */
	private void initializeUserInteractView() {
		try {
			View userInteractionView = findViewById(R.id.userInteractionView);
			userInteractionView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ((event.getAction() == MotionEvent.ACTION_MOVE)
							|| (event.getAction() == MotionEvent.ACTION_DOWN)) {
						isuserInteracting = true;
						intrctHandler.removeCallbacks(userInterActRunable);
						intrctHandler.postDelayed(userInterActRunable,
								15 * 1000);
					}
					return false;
				}
			});

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Each run checks whether to re-centre and schedules itself again 2000 ms later through a new
	 * Handler. Nothing here stops the loop once it has started.
	 */
	Runnable reCenterUserLoop = new Runnable() {
		@Override
		public void run() {
			try {
				reCenterUserWhilePositioning();
				new Handler().postDelayed(reCenterUserLoop, 2000);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	/**
	 * Re-centres only when the map shows the user's floor, the map and a position exist, no route
	 * is being followed and the user has not touched the map for 15 s. It then moves only if the
	 * user is outside the padded view. Bearing, tilt and zoom are kept, so only the target
	 * changes.
	 */
	private void reCenterUserWhilePositioning() {
		try {
			if ((positioningFloor == currentFloor) && (googleMap != null)
					&& (userPosition != null) && (!isNavigationOngoing)
					&& (!isuserInteracting)) {
				LatLngBounds camerBounds = getPaddedLatLngBounds();
				if (!camerBounds.contains(userPosition)) {
					CameraPosition position = new CameraPosition.Builder()
							.target(userPosition)
							.bearing(googleMap.getCameraPosition().bearing)
							.tilt(googleMap.getCameraPosition().tilt)
							.zoom(googleMap.getCameraPosition().zoom).build();

					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(position));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Projects the four visible corners to screen points and moves each inward by 55 dp
	 * horizontally. Bottom corners move up by 55 dp and top corners move down by 155 dp. The
	 * result is converted back to map coordinates and grown into bounds. Returns null when the map
	 * is not ready, and the caller's contains call then fails inside its try.
	 */
	private LatLngBounds getPaddedLatLngBounds() {
		LatLngBounds latLngBounds = null;
		try {
			if (googleMap != null) {
				Point point1 = googleMap.getProjection().toScreenLocation(
						googleMap.getProjection().getVisibleRegion().nearLeft);
				Point point2 = new Point(point1.x + (CommonMethods.dpToPx(this, 55)),
						point1.y - (CommonMethods.dpToPx(this, 55)));

				Point point3 = googleMap.getProjection().toScreenLocation(
						googleMap.getProjection().getVisibleRegion().farLeft);
				Point point4 = new Point(point3.x + (CommonMethods.dpToPx(this, 55)),
						point3.y + (CommonMethods.dpToPx(this, 155)));

				Point point5 = googleMap.getProjection().toScreenLocation(
						googleMap.getProjection().getVisibleRegion().nearRight);
				Point point6 = new Point(point5.x - (CommonMethods.dpToPx(this, 55)),
						point5.y - (CommonMethods.dpToPx(this, 55)));

				Point point7 = googleMap.getProjection().toScreenLocation(
						googleMap.getProjection().getVisibleRegion().farRight);
				Point point8 = new Point(point7.x - (CommonMethods.dpToPx(this, 55)),
						point7.y + (CommonMethods.dpToPx(this, 155)));

				latLngBounds = new LatLngBounds(googleMap.getProjection()
						.fromScreenLocation(point4),
						googleMap.getProjection().fromScreenLocation(point4));
				latLngBounds = latLngBounds.including(googleMap.getProjection()
						.fromScreenLocation(point2));
				latLngBounds = latLngBounds.including(googleMap.getProjection()
						.fromScreenLocation(point8));
				latLngBounds = latLngBounds.including(googleMap.getProjection()
						.fromScreenLocation(point6));
				latLngBounds = latLngBounds.including(googleMap.getProjection()
						.fromScreenLocation(point4));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return latLngBounds;
	}

	/**
	 * Reads an asset holding a JSON array: the entry with floorNumber 0 fills the arrivals line
	 * and the entry with floorNumber 1 fills the departures line. Each coordinate is a pair of
	 * latitude and longitude. A later entry for the same floor replaces the earlier list.
	 */
	private void initiailizeSecurityLineCoordinates() {
		try {
			String eventsData = CommonMethods.readFromAssetFile(
					"security_line.json", getApplicationContext());
			JSONArray eventArray = new JSONArray(eventsData);
			for (int i = 0; i < eventArray.length(); i++) {
				JSONObject eventJSONObject = eventArray.getJSONObject(i);
				if (eventJSONObject.getInt("floorNumber") == 0) {
					JSONArray securityCoordinatesJSon = eventJSONObject
							.getJSONArray("lineCoordinates");
					arrivalsSecurityLine = new ArrayList<>();
					for (int k = 0; k < securityCoordinatesJSon.length(); k++) {
						LatLng latLng = new LatLng(
								securityCoordinatesJSon.getJSONArray(k)
										.getDouble(0),
								securityCoordinatesJSon.getJSONArray(k)
										.getDouble(1));
						arrivalsSecurityLine.add(latLng);
					}

				} else if (eventJSONObject.getInt("floorNumber") == 1) {
					JSONArray securityCoordinatesJSon = eventJSONObject
							.getJSONArray("lineCoordinates");
					departuresSecurityLine = new ArrayList<>();
					for (int k = 0; k < securityCoordinatesJSon.length(); k++) {
						LatLng latLng = new LatLng(
								securityCoordinatesJSon.getJSONArray(k)
										.getDouble(0),
								securityCoordinatesJSon.getJSONArray(k)
										.getDouble(1));
						departuresSecurityLine.add(latLng);
					}

				}
			}
			arrivalsSecurityLine.toString();
			departuresSecurityLine.toString();
		}

		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Builds the airside polygon from the floor 1 entry of the asset. On any failure, including a
	 * missing floor 1 entry, it becomes an empty list, and PolyUtil reports no point as inside an
	 * empty polygon, so doesLocationBelongToAirside then returns false.
	 */
	private void initializeAirsideCoordinates() {
		try {
			String eventsData = CommonMethods.readFromAssetFile("2f_airside.json",
					getApplicationContext());

			JSONArray eventArray = new JSONArray(eventsData);
			for (int i = 0; i < eventArray.length(); i++) {
				JSONObject eventJSONObject = eventArray.getJSONObject(i);
				if (eventJSONObject.getInt("floorNumber") == 1) {
					JSONArray airsideCoordinatesJSONArray = eventJSONObject
							.getJSONArray("airsideCoordinates");
					departuresAirside = new ArrayList<>();
					for (int k = 0; k < airsideCoordinatesJSONArray.length(); k++) {
						LatLng latLng = new LatLng(
								airsideCoordinatesJSONArray.getJSONArray(k)
										.getDouble(0),
								airsideCoordinatesJSONArray.getJSONArray(k)
										.getDouble(1));
						departuresAirside.add(latLng);
					}
				}
			}
			departuresAirside.toString();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			departuresAirside = new ArrayList<>();
		}
	}

	/**
	 * A malformed "centers" string throws before "searchzone" is read, leaving floorCenters null
	 * and selectedSearchZone empty, as their defaults.
	 */
	private void initialializeIntentData() {
		try {
			if (getIntent().hasExtra("storeID"))
				locateStoreID = getIntent().getExtras().getString("storeID");
			if (getIntent().hasExtra("selectedVenue"))
				selectedVenueID = getIntent().getExtras().getInt(
						"selectedVenue");

			if (getIntent().hasExtra("centers")) {
				String floorCenterstr = getIntent().getStringExtra("centers");
				floorCenters = new JSONArray(floorCenterstr);
			} else {
				floorCenters = null;
			}
			if (getIntent().hasExtra("searchzone")) {
				selectedSearchZone = getIntent().getStringExtra("searchzone");
			} else {
				selectedSearchZone = "";
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * The fragment is looked up only once. FLAG_SECURE keeps the window out of screenshots and
	 * non-secure displays. Registering the map listener is what routes every fragment callback to
	 * this activity. customizeUserPositionMarker must run here because later code reads the
	 * uiSettings field it sets.
	 */
	private void initializeMapData() {
		try {
			setStatusBarColor(R.color.si_in_lb__black);
			if (mapFragment == null) {
				mapFragment = (SyronixMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map_container);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
				mapFragment.setMapListener(this);
				mapFragment.getUiSettings().setLabelHighlightStrokeWidth(0);
				mapFragment.getUiSettings()
						.setEnableDefaultMarkerClickBehaviour(false);
				mapFragment.getUiSettings().setLabelFontPath(
						"fonts/AvenirLTStd-Medium.otf");
				mapFragment.getUiSettings().setShowAreaHighlightMarker(true);
			}
			customizeUserPositionMarker();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new popup on every tap: 50 dp wide and 40 dp tall per floor, capped at 200 dp once
	 * there are more than 5 floors. Example: 3 floors give 120 dp and 7 floors give 200 dp. With
	 * no floors the height is 0 and the list is hidden.
	 */
	private void bindFloorlistPopupMenu() {
		final ArrayList<FloorInfo> floors = venueInfo.getFloors();

		try {
			int width = CommonMethods.dpToPx(getBaseContext(), 50);
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(
					R.layout.si_in_lb__floor_list_popup, null, false);
			int popupWindowHeight = 0;
			if (floors.size() > 0) {
				if (floors.size() > 5) {
					popupWindowHeight = CommonMethods.dpToPx(getBaseContext(),
							200);
				} else {
					int totalHeight = 40 * floors.size();
					popupWindowHeight = CommonMethods.dpToPx(getBaseContext(),
							totalHeight);
				}

			}
			floorPopupUpWindow = new PopupWindow(popupView, width,
					popupWindowHeight, true);
			floorPopupUpWindow.setContentView(popupView);
			floorPopupUpWindow.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.si_in_lb__transparent)));
			floorPopupUpWindow.setOutsideTouchable(true);
			floorPopupUpWindow.setAnimationStyle(R.style.si_in_lb__floorAnimation);
			floorPopupUpWindow.showAsDropDown(findViewById(R.id.rel_floorlist_container), 0, 1);
			customDropDownFloorlist = (FloorListView) popupView
					.findViewById(R.id.floor_list);
			if (floors.size() > 0) {
				SyronixFloorListAddapter currentPopUpFloorListAdapter = new SyronixFloorListAddapter(
						getApplicationContext(),
						R.layout.si_in_lb__custom_popup_floorlist_item, floors,
						currentFloor, positioningFloor);
				// A long tap only closes the popup.
				customDropDownFloorlist
						.setOnItemLongClickListener(new FloorListView.OnItemLongTapListener() {
							@Override
							public void OnLongTap(AdapterView<?> parent,
												  View view, int position, long id) {
								try {

									floorPopupUpWindow.dismiss();
								} catch (Exception e) {
									Log.e(TAG,
											e.toString()
													+ " at bindFloorListViewOnLongTap");
								}
							}

							@Override
							public void OnSingleTap(AdapterView<?> parent,
													View view, final int position, long id) {
								try {
									// The level label is refreshed from the floor that is current
									// before the change. currentFloor moves only when
									// mapFragment.changeFloor reports success, and choosing the
									// floor already shown only closes the popup.
									hideMapAreaBandAndMarker();
									if (!uiSettings.isFloorSelectorEnabled()) {
										setSelectedFloorToText(currentFloor);
									}
									if (currentFloor != venueInfo.getFloors()
											.get(position).getFloorNumber()) {
										if (mapFragment.changeFloor(venueInfo
												.getFloors().get(position)
												.getFloorNumber())) {
											currentFloor = venueInfo.getFloors()
													.get(position)
													.getFloorNumber();
										}
									}
									floorPopupUpWindow.dismiss();
								} catch (Exception e) {
									Log.e(TAG,
											e.toString()
													+ " at bindFloorListViewOnSingleTap");
								}
							}

						});

				customDropDownFloorlist.setAdapter(currentPopUpFloorListAdapter);
			} else {
				customDropDownFloorlist.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * In an Android pattern the first value is a pause, so this waits 100 ms, vibrates 200, pauses
	 * 300, vibrates 400 and pauses 500; -1 plays it once.
	 */
	private void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long[] patternTwo = { 100, 200, 300, 400, 500 };
		v.vibrate(patternTwo, -1);
	}

	/**
	 * Each initializer finds and wires its own views. initializeNavigationPager sets
	 * navigationContainer and reCenter, which onBackPressed and onNavigationInterrupted rely on.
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
			cameraPositionStatus = (TextView) findViewById(R.id.camera_position_status);
			TextView clear_search_text = (TextView) findViewById(R.id.clear_search_text);
			CommonMethods.setFontHelvetica(clear_search_text);
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}

	private void initializeAreaBand() {
		mapAreaBand = (RelativeLayout) findViewById(R.id.map_area_info_container);
		startMapAreaBandImage = (ImageView) findViewById(R.id.start_map_area_icon);
		// The band's start icon routes to whatever area the band is currently showing.
		startMapAreaBandImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNavigateToStore();
			}
		});
	}

	private void initializeOfferBubble() {
		offerBubble = (RelativeLayout) findViewById(R.id.offerBubble);
	}
	private void initializeUserPositionIcon() {
		userPositionIcon = (RelativeLayout) findViewById(R.id.user_position_anchor);
		userPositionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap centres the blue dot at zoom 18.1, the same zoom used after a fix and when
				// venue info loads.
				mapFragment.centerBlueDot(18.1f);
			}
		});
		userPositionIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Positioning is started only when no fix session is active. Returning false
				// leaves the long press unconsumed, so releasing the finger also runs the tap
				// listener above.
				if (!positioningOnGoing) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								initializeAlriRexSDK2();
							} catch (Exception e) {
								System.out.print(e);
							}
						}
					});
				}

				return false;
			}
		});
	}

	private void initializeSearchIcon() {
		search_icon = (ImageView) findViewById(R.id.search_icon);
		search_icon
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the band and any active route before opening search with empty
						// text, so the result starts from a plain map.
						hideMapAreaBandAndMarker();
						exitNavigation();
						openSearchScreen("");
					}
				});
	}

	private void initializeMapRotationIcon() {
		mapRotationIndicator = (ImageView) findViewById(R.id.map_rotation_indicator);
		mapRotationIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the icon to north, fades it out after 2 s and rotates the map back to
				// bearing 0. The rotation happens only when a user position exists, because
				// unRotateMap targets it.
				mapRotationIndicator
						.setImageResource(R.drawable.si_in_lb__ic_compass_north);
				mapRotationIndicator.setRotation(0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CommonMethods.hideView(mapRotationIndicator,
								R.anim.si_in_lb__fadeout,
								getApplicationContext());
					}
				}, 2000);
				if (userPosition != null) {
					unRotateMap();
				}
			}
		});
	}

	/**
	 * The engine is created once with the application context. The language is set to US English
	 * only when initialisation does not report ERROR, and onDestroy shuts the engine down.
	 */
	private void initializeTextToSpeech() {
		try {
			if (textToSpeech == null) {
				textToSpeech = new TextToSpeech(getApplicationContext(),
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if (status != TextToSpeech.ERROR) {
									try {
										textToSpeech.setLanguage(Locale.US);
									} catch (Exception e) {
										Log.e(TAG,
												e.toString()
														+ " at initializeTextToSpeech");
									}
								}
							}
						});
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString()
					+ " at initializeTextToSpeech");
		}
	}

	private void initializeNavigationPager() {
		navigationContainer = (RelativeLayout) findViewById(R.id.navigation_detail_container);
		reCenter = (Button) findViewById(R.id.recenter);
		// Resumes the fragment's navigation camera and swaps the re-centre button back for the
		// navigation container, undoing onNavigationInterrupted.
		reCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapFragment.resumeNavigation();
				CommonMethods.hideCircularRevealAnimation(v);
				CommonMethods.showCircularRevealAnimation(navigationContainer);
			}
		});
	}

	/**
	 * Undoes handleShowTopNavigationDetailLayout. The floor icon's top margin animates back to 10
	 * dp from wherever it currently is.
	 */
	private void handleHideTopNavigationDetailLayout() {
		setStatusBarColor(R.color.si_in_lb__black);
		CommonMethods.hideCircularRevealAnimation(topNavigationDetailContainer);
		CommonMethods.showCircularRevealAnimation(navigationIcon);
		CommonMethods.showCircularRevealAnimation(search_icon);
		CommonMethods.showCircularRevealAnimation(userPositionIcon);
		animateViewHeightFromTop(
				floorChangeIcon,
				((RelativeLayout.LayoutParams) floorChangeIcon
						.getLayoutParams()).topMargin,
				CommonMethods.dpToPx(getBaseContext(), 10));
	}

	/**
	 * Does nothing unless the start button has set isNavigationOngoing, so a path that was found
	 * but never started is not torn down here. The flag is cleared only in the runnable 250 ms
	 * later, and a second call inside that window repeats the teardown.
	 */
	private void exitNavigation() {
		if (isNavigationOngoing == false) {
			return;
		}
		CommonMethods.hideCircularRevealAnimation(navigationPager);
		CommonMethods.hideCircularRevealAnimation(navigationVolumeButton);
		CommonMethods.hideView(navigationContainer,
				R.anim.si_in_lb__fadeout_bottom, getApplicationContext());
		CommonMethods.showCircularRevealAnimation(userPositionIcon);
		CommonMethods.showCircularRevealAnimation(navigationIcon);
		CommonMethods.showCircularRevealAnimation(search_icon);
		CommonMethods.hideCircularRevealAnimation(reCenter);
		hideFloorChangeMessageBand();

		setStatusBarColor(R.color.si_in_lb__black);
		mapFragment.exitNavigation();
		animateViewHeightFromTop(
				floorChangeIcon,
				((RelativeLayout.LayoutParams) floorChangeIcon
						.getLayoutParams()).topMargin,
				CommonMethods.dpToPx(getBaseContext(), 10));
		// After 250 ms the form fields are reset, the start and stop icons are swapped back, and
		// the camera flies to the user at the map's maximum zoom with tilt 0.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					resetSourceDestinationArea();
					startNavigationImage.setVisibility(View.VISIBLE);
					stopNavigationImage.setVisibility(View.GONE);
					if (userPosition != null) {
						CameraPosition position = new CameraPosition.Builder()
								.target(userPosition).tilt(0)
								.zoom(googleMap.getMaxZoomLevel()).build();
						googleMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(position));
					}
					isNavigationOngoing = false;
				} catch (Exception e) {
				}
			}
		}, 250);

	}

	/**
	 * Only on API 21 and above; drawing system bar backgrounds must be enabled and translucency
	 * cleared for setStatusBarColor to take effect.
	 */
	private void setStatusBarColor(int navigationColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(navigationColor));
		}
	}

	/**
	 * Animates the view's top margin over 200 ms with accelerate-decelerate easing. Example: from
	 * 20 to 120 px at interpolated time 0.5 gives 70. The view must use RelativeLayout parameters,
	 * and a null view is ignored.
	 */
	private void animateViewHeightFromTop(final View view, final int startValue,
										  final int endValue) {
		if (view != null) {
			try {
				Animation a = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime,
													   Transformation t) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
								.getLayoutParams();
						params.topMargin = (int) ((endValue - startValue)
								* interpolatedTime + startValue);
						view.setLayoutParams(params);
					}
				};
				a.setDuration(200);
				a.setInterpolator(new AccelerateDecelerateInterpolator());
				view.startAnimation(a);
			} catch (Exception e) {
				Log.e(TAG, " ReturnViewToOrginal " + e);
			}
		}
	}

	/**
	 * The destination is always cleared. The source is reset to the "My Location" entry when a
	 * position exists and cleared otherwise. Clearing the text also fires the watchers, which set
	 * the matching area to null.
	 */
	private void resetSourceDestinationArea() {

		try {
			destinationArea = null;
			destinationLocation.setText("");
			if (userPosition != null) {
				sourceArea = sourceAreas.get(0);
				// The adapter is detached while the text is set so the autocomplete does not
				// filter and drop down, and is reattached afterwards.
				MapSearchAutoSuggestAdapterV2 adapter = (MapSearchAutoSuggestAdapterV2) sourceLocation
						.getAdapter();
				sourceLocation.setAdapter(null);
				sourceLocation.setText(sourceArea.getName());
				sourceLocation.setAdapter(adapter);
			} else {
				sourceArea = null;
				sourceLocation.setText("");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hides any open info window before removing the marker, then drops the reference so the next
	 * check sees no marker.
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

	@Override
	public void onMapClick(LatLng point, MapArea poi) {
		try {
			// Map taps are ignored while a route is being followed. Otherwise a tapped area opens
			// its band and an empty tap closes it.
			if (isNavigationOngoing) {
				return;
			}
			if (poi != null) {
				mapFragment.showPOIMarker(poi);
				handleAreaDetailBand(poi);
			} else {
				handleHideMapAreaDetailBand();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Places the user by hand at the pressed point on the floor being shown, with an accuracy of
	 * 10. Because positioningFloor is set too, re-centring and the anchor icon treat this floor as
	 * the user's.
	 */
	@Override
	public void onMapLongClick(LatLng locationPoint, MapArea poi) {
		try {
			userPosition = locationPoint;
			positioningFloor = currentFloor;
			mapFragment.setBlueDot(locationPoint, currentFloor, 10.0);
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the target on the user and the current zoom, and sets bearing 0; tilt is not copied,
	 * so the builder's default is used.
	 */
	private void unRotateMap() {

		try {
			CameraPosition position = new CameraPosition.Builder()
					.target(userPosition)
					.bearing(0)
					.zoom(googleMap.getCameraPosition().zoom).build();
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(position));
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the floor state, label and marker in step with the fragment and announces the floor.
	 * When no route is being followed and floor centres were supplied, the camera moves to the
	 * floor's centre after 300 ms.
	 */
	@Override
	public void onFloorChanged(final int floor) {
		try {
			currentFloor = floor;
			if (!uiSettings.isFloorSelectorEnabled()) {
				setSelectedFloorToText(currentFloor);
			}
			removePOIMarker();

			Toast.makeText(getApplicationContext(),
					"You are on " + CommonMethods.getFloorName(floor)
							+ " level", Toast.LENGTH_SHORT).show();

			if (!isNavigationOngoing) {
				if (floorCenters != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							recenterFloor(floor);
						}
					}, 300);
				}
			}

		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}

	}

	/**
	 * Uses the first entry whose level matches, keeping the current bearing, tilt and zoom. Any
	 * running camera animation is stopped first so the new one is not cut off. With no match the
	 * camera stays put.
	 */
	private void recenterFloor(int level) {
		try {
			for (int i = 0; i < floorCenters.length(); i++) {
				if (floorCenters.getJSONObject(i).getInt("level") == level) {
					LatLng latLng = new LatLng(floorCenters.getJSONObject(i)
							.getJSONArray("coordinates").getDouble(0),
							floorCenters.getJSONObject(i)
									.getJSONArray("coordinates").getDouble(1));
					CameraPosition.Builder builder = new CameraPosition.Builder();
					builder.bearing(googleMap.getCameraPosition().bearing);
					builder.target(latLng);
					builder.tilt(googleMap.getCameraPosition().tilt);
					builder.zoom(googleMap.getCameraPosition().zoom);
					googleMap.stopAnimation();
					googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(builder.build()));

					break;
				}
			}

		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}

	/**
	 * Only records the floor.
	 */
	@Override
	public void onFloorListItemClick(int floor) {
		currentFloor = floor;
	}

	/**
	 * Uses the band's area as the destination. With no source chosen it falls back to "My
	 * Location", which needs a user position. The band is hidden unless
	 * navigateSourceToDestination returned true, which happens only when "My Location" has no
	 * position.
	 */
	private void handleNavigateToStore() {
		destinationArea = currentMapArea;
		if (sourceArea == null) {

			if (userPosition == null) {
				showMessageOnUI("Oops! Looks like you are invisible on the map.");
				return;
			}
			sourceArea = sourceAreas.get(0);
		}
		if (navigateSourceToDestination(sourceArea, destinationArea) == true) {
			return;
		}
		hideMapAreaBandAndMarker();
	}

	/**
	 * Treats the long-pressed floor as both the user's floor and the displayed floor.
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
	 * The flag is set first so that exitNavigation and onBackPressed treat the session as active.
	 * The floor icon is pushed below the pager: its top margin animates to the pager's height plus
	 * 10 dp.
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
		animateViewHeightFromTop(
				floorChangeIcon,
				((RelativeLayout.LayoutParams) floorChangeIcon
						.getLayoutParams()).topMargin,
				navigationPager.getHeight()
						+ CommonMethods.dpToPx(getBaseContext(), 10));

	}

	/**
	 * Clears any previous endpoints before showing the form. The floor icon is moved below the
	 * form, to the form's height plus 10 dp.
	 */
	private void handleShowTopNavigationDetailLayout() {
		try {
			resetSourceDestinationArea();
			setStatusBarColor(R.color.dark_navy_blue_color_navigation);
			CommonMethods.showCircularRevealAnimation(topNavigationDetailContainer);
			CommonMethods.hideCircularRevealAnimation(navigationIcon);
			CommonMethods.hideCircularRevealAnimation(userPositionIcon);
			animateViewHeightFromTop(
					floorChangeIcon,
					((RelativeLayout.LayoutParams) floorChangeIcon
							.getLayoutParams()).topMargin,
					topNavigationDetailContainer.getHeight()
							+ CommonMethods.dpToPx(getBaseContext(),
									10));
		} catch (Exception e) {

		}

	}

	@Override
	public void onCameraMoveStarted(int reason) {
		try {
		} catch (Exception e) {
		}
	}

	/**
	 * Writes zoom, bearing and tilt to the status view. It also shows the security line only at
	 * zoom 17.5 or more, refreshes the position anchor icon and repeats the zoom on the zoom
	 * label.
	 */
	@Override
	public void onCameraMove() {
		try {
			if ((googleMap != null) && (cameraPositionStatus != null)) {
				cameraPositionStatus.setText("Z: "
						+ googleMap.getCameraPosition().zoom + "\nR: "
						+ googleMap.getCameraPosition().bearing + "\nT: "
						+ googleMap.getCameraPosition().tilt);
			}
			if (securityLine != null) {
				if (googleMap.getCameraPosition().zoom < 17.5) {
					securityLine.setVisible(false);
				} else {
					securityLine.setVisible(true);
				}
			}
			updateUserAnchorDrawable();
			if (googleMap != null) {
				zoomTest(googleMap.getCameraPosition().zoom);
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}

	@Override
	public void onCameraMoveCanceled() {
		try {
		} catch (Exception e) {
		}
	}

	@Override
	public void onCameraIdle() {
		try {
		} catch (Exception e) {
		}
	}

	@Override
	public void onSearchedPOISelected(MapArea poi) {
		handleAreaDetailBand(poi);
	}

	/**
	 * When the navigation container or the area band is visible, the band's bottom margin becomes
	 * 70 dp so it sits above them. The close icon hides the band and keeps
	 * delayShowOfFloorChangeBand true for 20 s.
	 */
	private void showFloorChangeMessageBand() {
		try {
			final RelativeLayout floorChangeBand = (RelativeLayout) findViewById(R.id.floor_change_band);
			ImageView bandCloser = (ImageView) findViewById(R.id.floor_change_band_close);
			bandCloser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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

			if ((navigationContainer.getVisibility() == View.VISIBLE)
					|| (mapAreaBand.getVisibility() == View.VISIBLE)) {
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) floorChangeBand
						.getLayoutParams();
				param.bottomMargin = CommonMethods.dpToPx(MapActivity.this, 70);
				floorChangeBand.setLayoutParams(param);
			}

			// Reveals the band and marks it showing only when it is not already visible, so
			// repeated calls do not replay the animation.
			if ((floorChangeBand.getVisibility() != View.VISIBLE)) {
				isFloorChangeMessageBandShowing = true;
				CommonMethods.showCircularRevealAnimation(floorChangeBand);
			}

		} catch (Exception e) {
			Log.e(TAG, " showFloorChangeMessageBand " + e);
		}

	}

	private void hideFloorChangeMessageBand() {
		try {
			View floorChangeBand = findViewById(R.id.floor_change_band);
			if ((floorChangeBand.getVisibility() == View.VISIBLE)) {
				CommonMethods.hideCircularRevealAnimation(floorChangeBand);
				isFloorChangeMessageBandShowing = false;
			}
		} catch (Exception e) {
			Log.e(TAG, " hideFloorChangeMessageBand " + e);
		}

	}

	/**
	 * Stores the area so the band's start icon can route to it, fills in the name and hours, and
	 * reveals the band.
	 */
	private void handleAreaDetailBand(MapArea mapArea) {
		try {
			currentMapArea = mapArea;
			TextView mapAreaTextView = (TextView) findViewById(R.id.map_area_name);
			TextView mapAreaTimingtextView = (TextView) findViewById(R.id.map_area_timing);
			mapAreaTextView.setText(mapArea.getName());
			mapAreaTimingtextView.setText(mapArea.getHours());
			showMapArea();
		} catch (Exception e) {

		}
	}

	/**
	 * Hides the position and directions icons while the area band is up;
	 * handleHideMapAreaDetailBand brings them back.
	 */
	private void showMapArea() {
		CommonMethods.hideCircularRevealAnimation(userPositionIcon);
		CommonMethods.hideCircularRevealAnimation(navigationIcon);
		CommonMethods.showView(mapAreaBand, R.anim.si_in_lb__fadein_bottom,
				getApplicationContext());
	}

	/**
	 * Brings back the three icons the band or a route covered and closes any open info window.
	 */
	private void handleHideMapAreaDetailBand() {
		CommonMethods.hideView(mapAreaBand, R.anim.si_in_lb__fadeout_bottom,
				getApplicationContext());
		CommonMethods.showCircularRevealAnimation(userPositionIcon);
		CommonMethods.showCircularRevealAnimation(navigationIcon);
		CommonMethods.showCircularRevealAnimation(search_icon);
		if (mapAreaMarker != null) {
			mapAreaMarker.hideInfoWindow();
		}
	}

	/**
	 * Shows the same single loader used at start-up; hideLoader removes it when finding completes
	 * or fails.
	 */
	@Override
	public void onPathFindingStarted() {
		showLoader();
	}

	@Override
	public void onPathFindingCompletedForDev(
			ArrayList<List<LatLng>> twoDPaths) {

	}


	/**
	 * The pager must be filled first because initializeNavigationBand reads pathInfos. The form
	 * and icons are then put away, and the floor label moves to the first segment's floor.
	 * Navigation itself starts only when the user taps the start icon.
	 */
	@Override
	public void onPathFindingCompleted(PathSegments pathSegments) {
		updateNavigationPager(pathSegments.getPathSegmentList());
		initializeNavigationBand();
		hideLoader();
		CommonMethods
				.hideCircularRevealAnimation(topNavigationDetailContainer);
		CommonMethods.hideCircularRevealAnimation(userPositionIcon);
		CommonMethods.hideCircularRevealAnimation(navigationIcon);
		animateViewHeightFromTop(
				floorChangeIcon,
				((RelativeLayout.LayoutParams) floorChangeIcon
						.getLayoutParams()).topMargin,
				CommonMethods.dpToPx(getBaseContext(), 10));
		updateFloorData(0);
	}

	/**
	 * Only one loader exists at a time. Its custom layout is set after show, because
	 * ProgressDialog installs its own content while it is being shown. It cannot be dismissed by
	 * the user.
	 */
	private void showLoader() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(MapActivity.this, R.style.si_in_lb__MyDialogStyle);
				progressDialog.show();
				progressDialog.setContentView(R.layout.si_in_lb__loader_layout_black);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " at showLoader");
		}
	}

	/**
	 * exitNavigation only acts on a started route, so for a new route this mainly removes the
	 * loader and reports the failure.
	 */
	@Override
	public void onPathFindingFailed(String message) {
		hideLoader();
		exitNavigation();
		showMessageOnUI("something went wrong!");
	}

	private void hideLoader() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString()
					+ " at hideLoader");
		}
	}

	@Override
	public void onPathRenderingStarted() {
		removePOIMarker();
	}

	/**
	 * Reveals the navigation band once the path is drawn. When startWayfinding flagged a trip into
	 * the airside area, the boarding pass alert follows 1000 ms later.
	 */
	@Override
	public void onPathRenderingComplete() {
		CommonMethods.showView(navigationContainer,
				R.anim.si_in_lb__fadein_bottom, getApplicationContext());
		if(showAlertPostPathRendering){
			showAlert("Your destination requires you to have a valid boarding pass. Please make sure you have all the required documents.", 1000);
		}
	}

	@Override
	public void onPathRenderingFailed(String message) {
		showMessageOnUI("something went wrong!");
		exitNavigation();
	}

	/**
	 * Several calls within the 1000 ms delay each schedule a popup, but
	 * showArrivalAtDestinationPopup returns early while one is already showing.
	 */
	@Override
	public void onDestinationReached() {
		if (isArriveDialogVisible == false) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showArrivalAtDestinationPopup();
				}
			}, 1000);
		}
	}

	/**
	 * The OK button ends navigation and closes the popup. A cancel also dismisses it, and every
	 * dismissal clears isArriveDialogVisible so a later arrival can show the popup again.
	 */
	private void showArrivalAtDestinationPopup() {
		try {
			if ((arrivalDialog != null) && (arrivalDialog.isShowing())) {
				return;
			} else {
				arrivalDialog = new Dialog(MapActivity.this, R.style.si_in_lb__SyronixDialogStyle);
				arrivalDialog.setCanceledOnTouchOutside(true);
				arrivalDialog.setCancelable(true);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(
						R.layout.si_in_lb__arrived_at_destn_dialog, null);
				view.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				TextView text = (TextView) view
						.findViewById(R.id.notification_message);
				CommonMethods.setFontHelvetica(text);
				TextView textview = (TextView) view
						.findViewById(R.id.txtExitNavigation);
				CommonMethods.setFontHelvetica(textview);
				MaterialRippleLayout cancelParking = (MaterialRippleLayout) view
						.findViewById(R.id.ok_button);
				cancelParking.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							exitNavigation();
							arrivalDialog.dismiss();
						} catch (Exception e) {
							Log.e(TAG,
									e.toString()
											+ " at showArrivalAtDestinationPopup");
						}
					}
				});
				arrivalDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								isArriveDialogVisible = false;

							}
						});
				arrivalDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								arrivalDialog.dismiss();
							}
						});
				setLayoutParamsToArriveDialog(view);
				arrivalDialog.show();
				isArriveDialogVisible = true;
			}
		} catch (Exception e) {
			Log.e(TAG,
					e.toString()
							+ " at showArrivalAtDestinationPopup");
		}

	}

	/**
	 * Sets the content at full width and pins the window to the bottom of the screen.
	 */
	private void setLayoutParamsToArriveDialog(View view) {

		arrivalDialog.setContentView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		Window window = arrivalDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);
	}

	/**
	 * Moving the pager triggers its page listener when the index differs from the current page, so
	 * the instruction is spoken and the details refresh just as if the user had swiped.
	 */
	@Override
	public void onIndexChanged(int index, PathSegment pathSegment) {
		navigationPager.setCurrentItem(index);
	}

	@Override
	public void onUserPositionDeviatedFromPath() {
		// The popup is handled only while the visibility flag is false. It is shown at once on the
		// first deviation, when lastShownReroutePopUpTime is still 0, or when more than
		// RerouteTimeInterval (15000 ms) has passed since the last show. ShowRerouteMessage checks
		// the same flag before show(), so a call made while the dialog is up shows nothing new.
		if (isRerouteMessageVisible == false) {
			if (lastShownReroutePopUpTime == 0) {
				ShowRerouteMessage();
				lastShownReroutePopUpTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - lastShownReroutePopUpTime > RerouteTimeInterval) {
				ShowRerouteMessage();
				lastShownReroutePopUpTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * A new dialog is built on every call, but it is shown only when none is marked visible. Exit
	 * ends navigation. Reroute builds a new route from the user's position to the same
	 * destination.
	 */
	private void ShowRerouteMessage() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.si_in_lb__RerouteDialogStyle);
			builder.setMessage("Oops! Looks like you are heading some place else!");

			builder.setPositiveButton(
					"Exit Navigation",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							exitNavigation();
							dialog.dismiss();
							isRerouteMessageVisible = false;
						}
					});

			builder.setNegativeButton(
					"Reroute",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// The destination is captured first because exitNavigation's
								// delayed reset sets destinationArea to null 250 ms later. The 500
								// ms delay below lets that reset finish before the destination is
								// restored and routing starts.
								final MapArea dest = destinationArea;
								exitNavigation();
								if (userPosition == null) {
									Toast.makeText(
											getBaseContext(),
											"Oops! Looks like you are invisible on the map.",
											Toast.LENGTH_SHORT).show();
									return;
								}
								isRerouteMessageVisible = true;
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										destinationArea = dest;
										startWayfinding(
												userPosition,
												dest.getBounds().getCenter(),
												positioningFloor,
												dest.getFloor(), false);
									}
								}, 500);

							} catch (Exception e) {
								Log.e(TAG, " reroute " + e);
							}
						}
					});
			reRouteDialogBox = builder.create();
			setLayoutParamsToRerouteDialog();
			reRouteDialogBox
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							isRerouteMessageVisible = false;
						}
					});

			// The flag is checked again because a dialog shown earlier may still be up; onDismiss
			// clears the flag when that dialog closes.
			if (isRerouteMessageVisible == false) {
				reRouteDialogBox.show();
				isRerouteMessageVisible = true;
			}
		} catch (Exception e) {
			Log.e(TAG, " ShowRerouteMessage " + e);
		}
	}

	/**
	 * Pins the reroute dialog to the bottom of the screen; it must run after builder.create() so
	 * the window exists.
	 */
	private void setLayoutParamsToRerouteDialog() {
		Window window = reRouteDialogBox.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		window.setAttributes(wlp);
	}

	/**
	 * The re-centre button replaces the navigation band; pressing it or back resumes navigation
	 * and swaps them again.
	 */
	@Override
	public void onNavigationInterrupted() {
		if (reCenter.getVisibility() != View.VISIBLE) {
			CommonMethods.showCircularRevealAnimation(reCenter);
			CommonMethods.hideCircularRevealAnimation(navigationContainer);
		}
	}

	/**
	 * Stops the message loop and location updates, shuts down the speech engine and destroys the
	 * location manager before the default teardown.
	 */
	@Override
	protected void onDestroy() {
		try {
			mHandler.removeCallbacks(serviceInitialize);
			stopAlriRexSDK2();
			if (textToSpeech != null) {
				textToSpeech.shutdown();
			}
			if (mLocationManager != null) {
				mLocationManager.destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Measures the straight-line distance from the last known location to a fixed point. More than
	 * 1000 m gives OUT_OF_VICINITY, 1000 m or less gives IN_VICINITY, and no location leaves
	 * UNDETECTED.
	 */
	private int getUserVicinity() {
		int vicinity = UNDETECTED;
		try {
			// latitude and longitude are declared near the end of the class, but field
			// initialisers run during construction, so they are set before onCreate calls this.
			Location locationB = new Location("gps");
			locationB.setLatitude(latitude);
			locationB.setLongitude(longitude);
			Location locationA = getUserPosition();

			if (locationA != null) {
				float distance = locationA.distanceTo(locationB);
				if (distance > 1000) {
					vicinity = OUT_OF_VICINITY;
				} else {
					vicinity = IN_VICINITY;
				}
			}

		} catch (Exception e) {
			System.err.println(e);
		}
		return vicinity;
	}

	/**
	 * Returns the last GPS fix when the GPS provider is enabled; in the else branch the network
	 * provider is tried when GPS gives nothing. Any exception is printed and null is returned.
	 */
	private Location getUserPosition() {
		Location location = null;
		try {
			if (ActivityCompat.checkSelfPermission(MapActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat
							.checkSelfPermission(
									MapActivity.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			} else {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (location == null) {
					location = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
		} catch (Exception e) {
			System.err.println(e);
		}
		return location;
	}

	/**
	 * A trip from inside the airside polygon to outside it is refused with an alert. A trip into
	 * it is allowed but flagged for the alert after rendering. Search highlights are cleared, and
	 * the route is requested with descriptive floor change callouts and a path width of 10.
	 */
	private void startWayfinding(LatLng source, LatLng destination,
			int sourceFloor, int destinationFloor, boolean loadDefaultFloor) {
		try {

            boolean sourceBelongsToAirSide = doesLocationBelongToAirside (source, sourceFloor);
            boolean destinationBelongsToAirSide =   doesLocationBelongToAirside (destination, destinationFloor);
            showAlertPostPathRendering = false;
            if(sourceBelongsToAirSide && (!destinationBelongsToAirSide)){
            	//Route cannot be laid
                showAlert("You cannot navigate to this location due to security reasons", 500);
                return;
            }else {
                if ((!sourceBelongsToAirSide) && (destinationBelongsToAirSide)) {
                	//Route can be laid. Show explanation dialog
                    showAlertPostPathRendering = true;
                }
            }
			clearSearchResultsFromMap();
			PathOptions options = new PathOptions(this);
				options.setShowDescriptiveFloorChangeMarker(true);
				options.setFloorChangeMarkerLayoutResourceId(R.layout.af_floor_change_callout);
				options.setPathWidth(10);
				mapFragment.findRoute(source, destination, sourceFloor,
						destinationFloor, options, this, loadDefaultFloor, true);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

    /**
     * The dialog is built when the delayed runnable runs; the catch only covers scheduling, so the
     * toast fallback runs only if posting itself throws.
     */
    private void showAlert(final String message, int delay) {
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }, delay);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Floor 0 never counts as airside. On other floors the point is tested against the departures
     * airside polygon with geodesic edges, and an empty polygon or an exception gives false.
     */
    private boolean doesLocationBelongToAirside(LatLng location, int floorNumber){
        if(floorNumber == 0){
            return false;
        }
        try {
            if (PolyUtil.containsLocation(location, departuresAirside, true)) {
                return true;
            }
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
        return false;
    }

	/**
	 * Shows the blue anchor when the user's point is on screen and the map shows the user's floor,
	 * and the plain anchor otherwise. Below API 21 the drawable is left unchanged.
	 */
	private void updateUserAnchorDrawable() {
		try {
			ImageView userAnchorImage = (ImageView) findViewById(R.id.user_postion_anchor_point);
			if ((userPosition != null) && (googleMap != null)) {
				if (googleMap.getProjection().getVisibleRegion().latLngBounds
						.contains(userPosition)
						&& (currentFloor == positioningFloor)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						userAnchorImage.setImageDrawable(getResources()
								.getDrawable(R.drawable.si_in_lb__ic_user_position_blue, null));
					}
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					userAnchorImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.si_in_lb__ic_user_position_icon, null));
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				userAnchorImage.setImageDrawable(getResources()
						.getDrawable(R.drawable.si_in_lb__ic_user_position_icon, null));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Returns without any message when, on API 23 and above, neither location permission is
	 * granted, when GPS is off or when the required sensor is absent. Otherwise it starts the
	 * message loop and registers this activity for location updates and region events.
	 */
	private void initializeAlriRexSDK2() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ContextCompat.checkSelfPermission(getApplicationContext(),
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getApplicationContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			if (!CommonMethods.isGpsEnable(getApplicationContext())) {
				return;
			}
			if (!CommonMethods.isSensorPresent(getBaseContext())) {
				return;
			}
			if (mLocationManager != null) {
				mHandler.post(serviceInitialize);
				IALocationRequest request = IALocationRequest.create();
				mLocationManager.requestLocationUpdates(request, this);
				mLocationManager.registerRegionListener(this);
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Location updates and the region listener are unregistered here. positioningOnGoing is
	 * cleared so that a long press can start positioning again.
	 */
	private void stopAlriRexSDK2() {
		try {
			if (mLocationManager != null) {
				mLocationManager.removeLocationUpdates(this);
				mLocationManager.unregisterRegionListener(this);
			}
			positioningOnGoing = false;
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/**
	 * Info windows use a custom layout showing only the marker's title. Tapping the info window of
	 * POIMarker starts a route from the user to the marker, using searchPOI's area with the
	 * marker's title as its name.
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {
		googleMap = gMap;
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.si_in_lb__info_window,
						null);
				TextView title = (TextView) view
						.findViewById(R.id.map_area_name);
				title.setText(marker.getTitle());

				return view;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});
		googleMap
				.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

					@Override
					public void onInfoWindowClick(Marker marker) {
						if (POIMarker != null) {
							if (marker.equals(POIMarker)) {
								if (userPosition == null) {
									showMessageOnUI("Oops! Looks like you are invisible on the map.");
								} else {
									destinationArea = searchPOI
											.getArea();
									destinationArea.setName(POIMarker
											.getTitle());
									startWayfinding(userPosition,
											POIMarker.getPosition(),
											positioningFloor,
											destinationArea.getFloor(), false);
								}
							}
						}
					}
				});
	}

	/**
	 * Opens the search screen with the given text and zone for a result, with no transition
	 * animation; the answer arrives in onActivityResult.
	 */
	private void openSearchScreen(String txt) {
		try {
			startActivityForResult(
					new Intent(getApplicationContext(), SearchScreen.class).putExtra("searchedText", txt).putExtra("searchzone",selectedSearchZone), INTENT_SEARCH);
			overridePendingTransition(0, 0);
		} catch (Exception e) {
			Log.e(TAG, e.toString()
					+ " at openSearchScreen");
		}
	}

	/**
	 * The venue is stored before the floor band and the top route controls are built, since both
	 * read it. 300 ms later the requested store is located, the camera is set to zoom 18.1 with
	 * tilt 0 on the current target, the category index is built and the loader hidden. The
	 * vicinity check follows after 2000 ms.
	 */
	@Override
	public void onVenueInfoReady(VenueInfo venueInfo) {
		try {
			this.venueInfo = venueInfo;
			currentFloor = venueInfo.getDefaultFloor();
			customizeFloorBand();
			initializeTopNavigationDetailBand();

			// Venue data is saved to preferences each time, so the search screen reads this venue.
			CommonMethods.saveClassObjectPreferences(
					getApplicationContext(), "venueData", this.venueInfo);

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mapFragment != null) {
						if (!locateStoreID.isEmpty())
							mapFragment.locateStore(locateStoreID);

						if (googleMap != null) {
							CameraPosition.Builder builder = new CameraPosition.Builder();
							builder.zoom(18.1f);
							builder.tilt(0);
							builder.target(googleMap.getCameraPosition().target);
							googleMap.moveCamera(CameraUpdateFactory
									.newCameraPosition(builder.build()));
						}
					}
					// Rebuilt on every call, mapping each main category to its areas' ids.
					// Example: areas a and b in "food" and c in "shop" give food mapped to a and
					// b, and shop mapped to c.
					categoryMapAreas = new HashMap<>();
					for (MapArea mapArea : MapActivity.this.venueInfo.getMapAreas()) {
						if (MapActivity.this.categoryMapAreas.containsKey(mapArea.getMainCategory())) {
							categoryMapAreas.get(mapArea.getMainCategory()).add(mapArea.getAreaId());
						} else {
							ArrayList<String> mapAreas = new ArrayList<>();
							mapAreas.add(mapArea.getAreaId());
							MapActivity.this.categoryMapAreas.put(mapArea.getMainCategory(), mapAreas);
						}
					}
					MapActivity.this.categoryMapAreas.toString();
					hideLoader();
				}
			}, 300);
			mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										isUserWithInVicinity();
									}
								}, 2000);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Starts positioning only for IN_VICINITY; both OUT_OF_VICINITY and UNDETECTED show the
	 * "outside of venue" toast.
	 */
	private void isUserWithInVicinity() {
		try {
			if (CommonEnvironment.userVicinity == IN_VICINITY) {
				initializeAlriRexSDK2();
			} else {
				Toast.makeText(MapActivity.this,
						"User location found outside of venue",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Caches the fragment's settings object for the floor selector checks elsewhere and sets the
	 * blue dot image.
	 */
	private void customizeUserPositionMarker() {
		uiSettings = mapFragment.getUiSettings();
		uiSettings.setBlueDotImageResource(R.drawable.user_location_1);
	}

	/**
	 * Turns the fragment's own floor selector off in favour of the custom band. From then on
	 * isFloorSelectorEnabled is false, so the level label updates throughout the class take
	 * effect.
	 */
	private void customizeFloorBand() {
		if (venueInfo != null) {
			mapFragment.getUiSettings().setEnableFloorSelector(false);
			currentFloor = venueInfo.getDefaultFloor();
			initializeCustomFloorBand();
		}
	}

	private void initializeTopNavigationDetailBand() {
		navigationIcon = (RelativeLayout) findViewById(R.id.rel_get_directions);
		navigationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleShowTopNavigationDetailLayout();
			}
		});

		navigationBackImageContainer = (LinearLayout) findViewById(R.id.navigation_image_container);
		navigationBackImageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleHideTopNavigationDetailLayout();
			}
		});

		initializeTopNavigationBarControls();
	}

	/**
	 * Shows the custom floor band with the current level, and opens the floor popup on tap.
	 */
	private void initializeCustomFloorBand() {
		FloorlistContainer = (RelativeLayout) findViewById(R.id.rel_floorlist_container);
		FloorlistContainer.setVisibility(View.VISIBLE);
		if (!uiSettings.isFloorSelectorEnabled()) {
			setSelectedFloorToText(currentFloor);
		}
		floorChangeIcon = (RelativeLayout) findViewById(R.id.rel_outer_floorList_container);
		floorChangeIcon.setVisibility(View.VISIBLE);
		floorChangeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindFloorlistPopupMenu();
			}
		});
	}

	/**
	 * Builds new placeholder areas, marking "My Location" with id "-99" at index 0 of a shallow
	 * copy of the venue's areas. Suggestions appear after 2 typed characters. Picking an item in
	 * either field tries to route at once.
	 */
	private void initializeTopNavigationBarControls() {
		try {
			destinationArea = new MapArea();
			sourceArea = new MapArea();
			sourceArea.setName("My Location");
			sourceArea.setAreaId("-99");
			sourceAreas = (ArrayList<MapArea>) venueInfo.getMapAreas().clone();
			sourceAreas.add(0, sourceArea);
			destinationAreas = (ArrayList<MapArea>) venueInfo.getMapAreas()
					.clone();

			topNavigationDetailContainer = (RelativeLayout) findViewById(R.id.top_navigation_detail_container);

			sourceLocation = (AutoCompleteTextView) findViewById(R.id.source_location);
			sourceLocation.setThreshold(2);
			sourceLocation.setText(sourceAreas.get(0).getName());
			CommonMethods.setFontOpenSans(sourceLocation);
			CommonMethods.hideKeyboard(getApplicationContext(), sourceLocation);

			MapSearchAutoSuggestAdapterV2 sourceAdapter = new MapSearchAutoSuggestAdapterV2(
					getApplicationContext(),
					R.layout.si_in_lb__search_list_item, sourceAreas, venueInfo, departuresAirside);
			sourceLocation.setAdapter(sourceAdapter);
			sourceLocation
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								MapArea tempSource = ((MapSearchAutoSuggestAdapterV2.ViewHolder) view
										.getTag()).viewData;
								sourceLocation.setText(tempSource.getName());
								sourceArea = tempSource;
								CommonMethods.hideKeyboard(
										getApplicationContext(),
										sourceLocation);
								if (navigateSourceToDestination(sourceArea,
										destinationArea) == true) {
									return;
								}
							} catch (Exception ex) {
								System.err.println(ex);
							}
						}
					});
			sourceLocation.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Clearing the field drops the chosen source, so navigateSourceToDestination
					// does nothing until a new one is picked.
					if (s.toString().equalsIgnoreCase("")) {

						sourceArea = null;
					}
				}
			});

			destinationLocation = (AutoCompleteTextView) findViewById(R.id.destination_location);
			destinationLocation.setThreshold(2);
			CommonMethods.setFontOpenSans(destinationLocation);
			if (destinationArea != null)
				destinationLocation.setText(destinationArea.getName());
			MapSearchAutoSuggestAdapterV2 destinationAdapter = new MapSearchAutoSuggestAdapterV2(
					getApplicationContext(),
					R.layout.si_in_lb__search_list_item, destinationAreas, venueInfo,
					departuresAirside);
			destinationLocation.setAdapter(destinationAdapter);
			destinationLocation
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								MapArea tempdestination = ((MapSearchAutoSuggestAdapterV2.ViewHolder) view
										.getTag()).viewData;
								// The chosen name is shown after a grey "to"; since the text is
								// not empty, the watcher below keeps destinationArea.
								String to = "<font color=#A6A6A6>to</font>  "
										+ tempdestination.getName().trim();
								destinationLocation.setText(Html.fromHtml(to));
								destinationArea = tempdestination;
								CommonMethods.hideKeyboard(
										getApplicationContext(),
										destinationLocation);
								if (navigateSourceToDestination(sourceArea,
										destinationArea) == true) {
									return;
								}
							} catch (Exception ex) {
								System.err.println(ex);
							}
						}
					});
			destinationLocation.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Clearing the field drops the chosen destination.
					if (s.toString().equalsIgnoreCase("")) {
						destinationArea = null;
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Shows "LEVEL " plus the name of the floor whose number matches. With no match the previous
	 * text stays. A white shadow is applied with radius 1 and offset 3, 3.
	 */
	private void setSelectedFloorToText(int floorNumber) {
		try {
			TextView selectedFloorTextView = (TextView) findViewById(R.id.selected_level);
			if (selectedFloorTextView.getVisibility() == View.GONE) {
				selectedFloorTextView.setVisibility(View.VISIBLE);
			}
			for (FloorInfo floor : venueInfo.getFloors()) {
				if (floor.getFloorNumber() == floorNumber) {
					selectedFloorTextView.setText("LEVEL " + floor.getName());
				}
			}

			selectedFloorTextView
					.setShadowLayer(
							1,
							3,
							3,
							getResources().getColor(
									R.color.si_in_lb__white));

		} catch (Exception ex) {
			try {
				System.err.println(ex);
			} catch (Exception e) {
				System.err.println(e);
			}

		}
	}

	/**
	 * Returns true only when "My Location" is the source but no position exists. A null endpoint
	 * does nothing and returns false. "My Location", matched by name, routes from the user on
	 * positioningFloor without loading the default floor. Any other source routes from its area's
	 * centre and loads the default floor.
	 */
	private boolean navigateSourceToDestination(MapArea tempSourceArea,
			MapArea tempDestinationArea) {
		if ((tempSourceArea == null) || (tempDestinationArea == null)) {
		} else if (tempSourceArea.getName().equals("My Location")) {
			if (userPosition == null) {
				showMessageOnUI("Oops! Looks like you are invisible on the map.");
				return true;
			} else {
				startWayfinding(userPosition, tempDestinationArea.getBounds()
						.getCenter(), positioningFloor,
						tempDestinationArea.getFloor(), false);
			}
		} else {
			startWayfinding(tempSourceArea.getBounds().getCenter(),
					tempDestinationArea.getBounds().getCenter(),
					tempSourceArea.getFloor(), tempDestinationArea.getFloor(),
					true);
		}
		return false;
	}

	/**
	 * When the user is positioned on the floor shown, no route is being followed and the bearing
	 * is not 0, the compass needle is shown and rotated to the camera bearing over 500 ms; a
	 * bearing of 0 leaves it as it is.
	 */
	@Override
	public void onCameraChanged(CameraPosition cameraPosition) {
		int cameraCurrentFloor = currentFloor;
		if (userPosition != null) {
			try {
				float bearing = cameraPosition.bearing;
				if ((bearing != 0) && (cameraCurrentFloor == positioningFloor)) {
					if (!isNavigationOngoing) {
						mapRotationIndicator
								.setImageResource(R.drawable.si_in_lb__ic_compass_needle);
						mapRotationIndicator.setVisibility(View.VISIBLE);
						animateCompass(mapRotationIndicator, bearing, 500);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Makes the zoom label visible and writes the bare zoom value into it.
	 */
	private void showMapZoom(float zoom) {
		try {
			TextView zoomText = (TextView) findViewById(R.id.zoom_text);
			if (zoomText.getVisibility() != View.VISIBLE) {
				zoomText.setVisibility(View.VISIBLE);
			}
			zoomText.setText(String.valueOf(zoom));
		} catch (Exception e) {
		}
	}

	/**
	 * With a single target value, the animator rotates the view from its current rotation to the
	 * given angle.
	 */
	private void animateCompass(final ImageView compassImageView,
			float compasAngle, int animationDuration) {
		try {
			ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(
					compassImageView, "rotation", compasAngle);
			rotateAnimation.setDuration(animationDuration);
			rotateAnimation.setEvaluator(new FloatEvaluator());
			rotateAnimation.start();
		} catch (Exception ex) {
			System.err.println(ex);
		}

	}

	@Override
	public void onMarkerClicked(Marker marker, MapArea poi) {
		try {
			// Same handling as onMapClick, except that the band is filled before the marker is
			// shown.
			if (isNavigationOngoing) {
				return;
			}
			if (poi != null) {
				handleAreaDetailBand(poi);
				mapFragment.showPOIMarker(poi);
			} else {
				handleHideMapAreaDetailBand();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onFloorChangeRegionEntered(String travelMode) {
		showFloorChangeRegionUI(travelMode);
	}

	/**
	 * Each call dismisses a popup still showing, inflates a new one and replaces the field, so
	 * onFloorChangeRegionExited dismisses the one on screen. The travel mode is matched by
	 * lowercase substring in the order escalator, elevator, stairs. Any other mode keeps the
	 * default image.
	 */
	private void showFloorChangeRegionUI(String travelMode) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popView = inflater.inflate(
					R.layout.floor_change_region_layout, null);
			if ((floorChangeRegionPopup != null)
					&& (floorChangeRegionPopup.isShowing())) {
				floorChangeRegionPopup.dismiss();
			}
			floorChangeRegionPopup = new PopupWindow(popView,
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT, true);
			ImageView travelModeImage = (ImageView) popView
					.findViewById(R.id.travel_mode_image);
			if (travelMode.toLowerCase().contains("escalator")) {
				travelModeImage.setBackgroundResource(R.drawable.baro_escalator);
			}else if(travelMode.toLowerCase().contains("elevator")){
				travelModeImage.setBackgroundResource(R.drawable.baro_elevator);
			}else if(travelMode.toLowerCase().contains("stairs")){
				travelModeImage.setBackgroundResource(R.drawable.baro_stairs);
			}
			travelModeImage.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.repeate_scale_animation));
			TextView changeFloorTypeTextView = (TextView) popView
					.findViewById(R.id.change_floor_text);
			CommonMethods.setFontHelvetica(changeFloorTypeTextView);
			if (!floorChangeRegionPopup.isShowing()) {
				floorChangeRegionPopup.showAtLocation(
						(View) findViewById(R.id.root_container), Gravity.CENTER, 0,
						0);
			}
			floorChangeRegionPopup.setOutsideTouchable(true);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Closes any open info window and fades the area band out; the position and directions icons
	 * are not restored here.
	 */
	private void hideMapAreaBandAndMarker() {

		try {
			if (mapAreaMarker != null) {
				mapAreaMarker.hideInfoWindow();
			}
			CommonMethods.hideView(mapAreaBand,
					R.anim.si_in_lb__fadeout_bottom, getApplicationContext());
		} catch (Exception e) {
		}

	}

	/**
	 * Dismisses the travel mode popup opened by showFloorChangeRegionUI, if it is still showing.
	 */
	@Override
	public void onFloorChangeRegionExited() {
		try {
			if ((floorChangeRegionPopup != null)
					&& (floorChangeRegionPopup.isShowing())) {
				floorChangeRegionPopup.dismiss();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Fills in the offer bubble, slides it in and hides it again after 5 s.
	 */
	@Override
	public void onPromoZoneEntered(PromoZone promoZoneHit) {
		try {
			initializeOfferLAyout(promoZoneHit, promoZoneHit.getOffers());
			CommonMethods.showView(offerBubble, R.anim.si_in_lb__fadein_left, getApplicationContext());
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideOfferNotificationBubble();
				}
			}, 5000);


		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Picks a random band colour and shows the offer count before a random phrase. Example: 3
	 * offers can show "3 great offers nearby". Tapping the bubble hides it.
	 */
	private void initializeOfferLAyout(PromoZone promoZoneHit,
			ArrayList<Offer> offers) {
		try {
			ImageView offerresourceid = (ImageView) findViewById(R.id.offer_bubble_container);
			offerresourceid.setImageResource(getOfferResourceID());

			TextView offerMessageTextview = (TextView) findViewById(R.id.offer_bubble_text);
			offerMessageTextview.setText(String.valueOf(promoZoneHit
					.getOffers().size())
					+ " " + getOfferMessage(promoZoneHit));
			offerBubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offerBubble.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	private void hideOfferNotificationBubble() {
		try {
			RelativeLayout offerBubble = (RelativeLayout) findViewById(R.id.offerBubble);
			if (offerBubble.getVisibility() == View.VISIBLE) {
				offerBubble.clearAnimation();

				offerBubble.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			System.err.println(e);
		}

	}

	/**
	 * nextInt(5) yields 0 to 4, and each value maps to one of five coloured band drawables.
	 */
	private int getOfferResourceID() {
		int resourceID = 0;
		try {

			Random offerColorRandomGenerator = new Random();
			int offerColorRandomIntegerIndex = offerColorRandomGenerator
					.nextInt(5);
			switch (offerColorRandomIntegerIndex) {
			case 0:
				resourceID = R.drawable.offer_band_blue;
				break;
			case 1:
				resourceID = R.drawable.offer_band_green;
				break;
			case 2:
				resourceID = R.drawable.offer_band_orange;
				break;
			case 3:
				resourceID = R.drawable.offer_band_pink;
				break;
			case 4:
				resourceID = R.drawable.offer_band_purple;
				break;
			default:
				resourceID = R.drawable.offer_band_blue;
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return resourceID;
	}

	/**
	 * nextInt(6) picks one of six phrases, using the plural only for more than one offer. Example:
	 * 1 or 0 offers give "great offer nearby", so 0 offers reads "0 great offer nearby".
	 */
	private String getOfferMessage(PromoZone promoZone) {
		String message = "";
		try {
			Random offerMessageRandomGeneratorObject = new Random();
			int offerMesageRandomInteger = offerMessageRandomGeneratorObject
					.nextInt(6);
			int offerArraySize = promoZone.getOffers().size();
			switch (offerMesageRandomInteger) {
			case 0:
				message = (offerArraySize > 1) ? "awesome offers nearby"
						: "awesome offer nearby";
				break;
			case 1:
				message = (offerArraySize > 1) ? "awesome deals nearby"
						: "awesome deal nearby";
				break;
			case 2:
				message = (offerArraySize > 1) ? "great offers nearby"
						: "great offer nearby";
				break;
			case 3:
				message = (offerArraySize > 1) ? "exciting offers nearby"
						: "exciting offer nearby";
				break;
			case 4:
				message = (offerArraySize > 1) ? "great deals nearby"
						: "great deal nearby";
				break;
			case 5:
				message = (offerArraySize > 1) ? "exciting deals nearby"
						: "exciting deal nearby";
				break;
			}
			return message;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return message;

	}

	/**
	 * Replaces the bubble's click action with a toast giving the number of offers.
	 */
	private void updateOfferData(final ArrayList<Offer> promoZoneHit) {
		offerBubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageOnUI(promoZoneHit.size() + " offers near you!");
			}
		});
	}

	/**
	 * Fades the bubble from alpha 1 to 0.1 in 600 ms, then back again, endlessly.
	 */
	private void startOfferBlinkingAnimation() {
		try {
			RelativeLayout offerBubble = (RelativeLayout) findViewById(R.id.offer_notification_bubble);
			ValueAnimator rotateAnimation = ObjectAnimator.ofFloat(offerBubble,
					"alpha", 1f, 0.1f);
			rotateAnimation.setDuration(600);
			rotateAnimation.setEvaluator(new FloatEvaluator());
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setRepeatMode(Animation.REVERSE);

			rotateAnimation.start();
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	@Override
	public void onPromoZoneExited(PromoZone promoZoneHit) {
		// Slides the offer bubble out when the user leaves the zone.
		CommonMethods.hideView(offerBubble, R.anim.si_in_lb__fadeout_left, getApplicationContext());
	}

	@Override
	public void onLocateStore(MapArea area) {
		// Receives the result of the locateStore call made in onVenueInfoReady and opens that
		// area's band; null is ignored.
		if (area != null) {
			try {
				handleAreaDetailBand(area);
			} catch (Exception ex) {
				Log.e(TAG,
						ex.toString());
			}
		}
	}

	@Override
	public View getFloorChangeView(LayoutInflater layoutInflater,
			int changeFloorMarkerType, int changeFloorImageIndex, int pinType) {
		return null;
	}


	@Override
	public void onEnterRegion(IARegion iaRegion) {
	}

	@Override
	public void onExitRegion(IARegion iaRegion) {
	}

	@Override
	public void onLocationChanged(final IALocation iaLocation) {
		try {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Only the first update in the activity's life is dropped, because the
						// flag is never reset.
						if(!isFirstTimeLocationCalled){
							isFirstTimeLocationCalled = true;
							return;
						}
						// A fix that arrives while the calibration dialog is up plays the success
						// animation, marks positioning active and centres the blue dot at zoom
						// 18.1 after 4 s.
						if ((calibrationDialog != null)
								&& (calibrationDialog.isShowing())) {
							changeLocationFoundMessage();
							positioningOnGoing = true;
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mapFragment.centerBlueDot(18.1f);
								}
							}, 4000);

						}
						// Every accepted fix replaces userPosition and draws the dot on
						// positioningFloor with the reported accuracy, then checks whether the
						// camera should follow.
						userPosition = new LatLng(iaLocation.getLatitude(),
								iaLocation.getLongitude());
						mapFragment.setBlueDot(userPosition, positioningFloor,
								iaLocation.getAccuracy());
						reCenterUserWhilePositioning();
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	/**
	 * Reveals the clear-search band; tapping it removes the highlights and hides the band again.
	 */
	private void showClearSearchBand() {

		try {
			View clearSearcBandView = findViewById(R.id.clear_search_container);
			CommonMethods.showCircularRevealAnimation(clearSearcBandView);
			clearSearcBandView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSearchResultsFromMap();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	private void hideClearSearchBand() {
		try {
			View clearSearcBandView = findViewById(R.id.clear_search_container);
			CommonMethods.hideCircularRevealAnimation(clearSearcBandView);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Clears the fragment's search highlights and hides the band; startWayfinding also calls this
	 * before each route.
	 */
	private void clearSearchResultsFromMap() {
		try {
			mapFragment.clearSearchedPOIs();
			hideClearSearchBand();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Collects the area ids of all results and lets the fragment highlight them. If it reports at
	 * least one shown id, the first is located with a "found" toast and the clear band appears. An
	 * empty list changes nothing.
	 */
	private void highlightSearchedPOIs(ArrayList<SearchPOI> POIs) {
		try {
			int poisSize = POIs.size();
			String[] poiIds = new String[poisSize];

			int index = 0;
			for (SearchPOI poi : POIs) {
				poiIds[index] = poi.getArea().getAreaId();
				index++;
			}
			if (poisSize > 0) {
				String[] selectedPOIIds = mapFragment
						.showSearchedPOIsOnMap(poiIds);
				if(selectedPOIIds.length > 0){
					mapFragment.findPOIOnMap(selectedPOIIds[0],
							new FindPOIListener() {

								@Override
								public void onPOIFound(MapArea poiArea) {
									Toast.makeText(getApplicationContext(),
											poiArea.getName() + " found",
											Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onFailed(String message) {
								}
							}, true);
					showClearSearchBand();
				}

			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}
	/**
	 * Runs on every camera move and writes "Z: " plus the zoom into the same label showMapZoom
	 * uses.
	 */
	private void zoomTest(float zoom){
		try {
			TextView zoom_text = (TextView) findViewById(R.id.zoom_text);
			zoom_text.setVisibility(View.VISIBLE);
			zoom_text.setText("Z: "+String.valueOf(zoom));
		}catch (Exception e){
			Log.e(TAG,e.toString());
		}

	}

	@Override
	public void onUserBearingChanged(double bearing, int accuracy) {

	}

	@Override
	public void sensorReading(float accelerometerValue, float gyroValue,
			float deltaValue, float avgvalue) {

	}

	@Override
	public void onNavigationStatusUpdated(NavigationStatusUpdate status) {

	}

	@Override
	public void onFocusBuildingChanged(int buildingIndex) {

	}

    /**
     * Set by the first onLocationChanged callback, which is then ignored.
     */
    private boolean isFirstTimeLocationCalled = false;
    /**
     * Fixed reference point that getUserVicinity measures the last known location against, using a
     * 1000 m limit.
     */
    private double latitude = 49.005274, longitude = 2.576930;

@Override
public void onVenueError(String s) {

	}


}
