/*
 * Runs one network speed test screen: the test button finds a server through GetServer if none is
 * known, then runs a ping, an NDT test thread and a hop-by-hop trace route, and finally shows and
 * stores the result. Control passes through callbacks: serverInformation stores the host and city,
 * processFinish starts the NDT thread once the ping reports, and a status receiver switches the
 * screen to the upload, download and trace stages as broadcasts arrive. The trace starts one
 * RouteNode thread per TTL, and each node reports back through RouteNodeDone or RouteNodeFailed,
 * which run on the UI thread under Lock and call TraceCompleted once no node is left. All stages
 * share one Result object and one Handler-driven clip level. completed saves the result once per
 * run, and a signal-strength listener then pushes it to a server.
 */
package com.quavinix.speedtest.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quavinix.speedtest.DatabaseHandler;
import com.quavinix.speedtest.R;
import com.quavinix.speedtest.history.HistoryFragment;
import com.quavinix.speedtestlibrary.ConnectionHelpers;
import com.quavinix.speedtestlibrary.Constants;
import com.quavinix.speedtestlibrary.PushResultsToServer;
import com.quavinix.speedtestlibrary.StarResult;
import com.quavinix.speedtestlibrary.TestService;
import com.quavinix.speedtestlibrary.async.AsyncResponse;
import com.quavinix.speedtestlibrary.async.GetExtIP;
import com.quavinix.speedtestlibrary.async.GetLocation;
import com.quavinix.speedtestlibrary.async.GetServer;
import com.quavinix.speedtestlibrary.async.QuitTest;
import com.quavinix.speedtestlibrary.async.RunPing;
import com.quavinix.speedtestlibrary.async.ServerResponse;
import com.quavinix.speedtestlibrary.freetrace.ShellPool;
import com.quavinix.speedtestlibrary.tests.NdtTest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class SpeedTestFragment extends Fragment implements AsyncResponse, ServerResponse {
    /*************************************************************************************
     * Member Variables
     *************************************************************************************/
    private final static String mTAG = "SpeedTestFragment"; // Tag for logging purposes

    public static boolean serverUpdated = false;

    /**
     * Set from the "serverNumber" extra of a server-change broadcast, defaulting to 0. It is
     * static, so every instance sees the last value.
     */
    public static int serverNo = 0;

    private View mView;

    // Animation arrows
    private ImageView topArrow, middleArrow, bottomArrow;
    ImageView connectionIcon;
    TextView serverName, connectionName;
    ProgressDialog dialog;


    // Speed Meter
    private ClipDrawable runwayClipUp, runwayClipDown;

    private ImageView runwayUp, runwayDown;

    /**
     * A placeholder thread that is never started, so isAlive() is false until startTests replaces
     * it. This lets onPause and displayResults test it without a null check.
     */
    private Thread test = new Thread();

    /**
     * Created in onCreateView on the UI thread, so every posted animation runnable runs there and
     * can change views.
     */
    private Handler animationHandler;

    AlertDialog alert;

    String city;

    /**
     * Static and set in onAttach. Async tasks, trace worker threads and runOnUiThread calls all
     * reach the activity through it.
     */
    private static Activity mActivity;

    /**
     * Registered only between onResume and onStop, so stage changes reach the screen only while it
     * is visible.
     */
    BroadcastReceiver statusReceiver;
    /**
     * Registered only from onStop until the next onResume or onDestroy, so a server chosen
     * elsewhere is picked up while this screen is hidden.
     */
    BroadcastReceiver serverUpdate;

    // Testing UI
    RelativeLayout testingLayout, resultsLayout, connectionInfo, numbersLayout, animationArrows;
    LinearLayout stageLayout;
    ImageButton button, retestButton;
    TextView speedText, bytesText, decText, stageName;
    ImageView stageIcon;
    RelativeLayout runwayDisplay;
    /**
     * Stays null until serverInformation receives both a host and a city. The test button will not
     * start a test while it is null.
     */
    String hostName = null;
    int pingVal = 0;
    int nodeCount = 0;

    // Results UI
    private TextView uploadNumber, uploadDecimal, downloadNumber, downloadDecimal, pingText, traceText, resultNetwork, resultServer;

    private ImageView resultNetworkIcon;

    /**
     * One level is shared by the upload, download and trace animations, and each stage resets it
     * to 0. Each tick adds 500 to the ClipDrawable level, which runs from 0 to 10000, so the
     * runway fills after 20 ticks: 10 seconds at the 500 ms upload and download rate, or 20
     * seconds at the 1000 ms trace rate.
     */
    private int clipLevel;

    private ConnectivityManager connectivityManager;

    private com.quavinix.speedtestlibrary.Result result;

    private Constants constants;

    double intervalPackets;
    double packetTimeOut;
    int noOfHops;
    int noOfPackets;

    boolean RunningTrace = false;
    boolean TraceComplete = false;
    /**
     * Set when ping cannot open its ICMP socket. TraceCompleted then leaves the hop count off the
     * result.
     */
    boolean traceFailed;
    boolean traceStart = true;
    boolean firstTime = false;
    boolean isTracing = false;
    /**
     * Set when the user cancels a test. It blocks startTests from launching NDT, blocks the save
     * in completed and hides the hop count.
     */
    boolean didQuit = false;
    boolean saved;
    /**
     * Mark which arrow the next animation tick treats as lit. The stage methods set exactly one of
     * them to true before posting an animation.
     */
    boolean top, middle, bottom;

    /**
     * Guards runninglist and routelist, which both trace worker callbacks and the UI thread
     * change.
     */
    Object Lock = new Object();

    private TelephonyManager telephonyManager;
    private SignalListener signalListener;
    private SignalStrength signalStrength;


    /**
     * Holds the hop probes still in flight. A probe leaves the list when it reports, and the trace
     * ends when the list is empty.
     */
    List<RouteNode> runninglist = new LinkedList<RouteNode>();
    /**
     * Collects every worker thread started by the two-argument RouteNode constructor, so that
     * cancelling the test or finishing the trace can interrupt them.
     */
    List<Thread> threads = new ArrayList<Thread>();

    /**
     * Holds the finished hops sorted by ascending TTL. Its size becomes the trace hop count. It is
     * static, so it is shared across instances.
     */
    static List<RouteNode> routelist = new LinkedList<RouteNode>();

    protected static final boolean DEBUG = false;

    /**
     * Attaches an empty argument bundle. The activity reference used by the rest of the class is
     * the one stored by onAttach.
     */
    public static SpeedTestFragment newInstance() {
        SpeedTestFragment fragment = new SpeedTestFragment();
        mActivity = fragment.getActivity();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /*************************************************************************************
     * Activity methods
     *************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh Constants object is made for each view. Its testing flag decides whether the
        // main button starts or cancels a test.
        constants = new Constants();
        mView = inflater.inflate(R.layout.fragment_test, container, false);

        testingLayout = (RelativeLayout) mView.findViewById(R.id.testing_layout);
        resultsLayout = (RelativeLayout) mView.findViewById(R.id.results_layout);
        resultsLayout.setVisibility(View.INVISIBLE);

        connectionInfo = (RelativeLayout) mView.findViewById(R.id.connection_information);
        animationArrows = (RelativeLayout) mView.findViewById(R.id.animation_arrows_layout);
        numbersLayout = (RelativeLayout) mView.findViewById(R.id.numbers_display);
        stageLayout = (LinearLayout) mView.findViewById(R.id.stage_layout);

        runwayUp = (ImageView) mView.findViewById(R.id.runwayUp);
        runwayDown = (ImageView) mView.findViewById(R.id.runwayDown);

        // The runway images must carry ClipDrawables. Raising their level reveals more of the
        // image, and this is how progress is shown.
        runwayClipUp = (ClipDrawable) runwayUp.getDrawable();
        runwayClipDown = (ClipDrawable) runwayDown.getDrawable();

        topArrow = (ImageView) mView.findViewById(R.id.top_arrow);
        middleArrow = (ImageView) mView.findViewById(R.id.middle_arrow);
        bottomArrow = (ImageView) mView.findViewById(R.id.bottom_arrow);

        clipLevel = 0;

        animationHandler = new Handler();

        button = (ImageButton) mView.findViewById(R.id.test_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While a test runs, the button acts as cancel. It resets the screen, marks
                // didQuit and runs QuitTest with the NDT thread. QuitTest reports through
                // processFinish, which shows results for any source other than the ping.
                if (Constants.isTesting()) {
                    button.setImageResource(R.drawable.button_test);
                    testingDisplay(false);

                    didQuit = true;

                    QuitTest quit = new QuitTest(mActivity, mActivity.getBaseContext(), test);
                    QuitTest.delegate = SpeedTestFragment.this;
                    quit.execute();

                    // Stops any trace hop thread that is still probing.
                    for (Thread thread : threads) {
                        if (thread.isAlive()) {
                            thread.interrupt();
                        }
                    }

                    animationHandler.removeCallbacks(downloadAnimation);
                    animationHandler.removeCallbacks(uploadAnimation);
                } else {
                    // Refreshes the connection label first, because the check below reads its
                    // text.
                    updateConnection();
                    if (connectionName.getText() != "No Connection") {
                        // getServer only starts an async lookup, so on a tap with no known host
                        // the next check still sees null and no test starts. A later tap starts
                        // the test once serverInformation has set hostName.
                        if (hostName == null) {
                            getServer();
                        }
                        if (hostName != null) {
                            button.setImageResource(R.drawable.button_cancel);
                            constants.setTesting(true);

                            testingLayout.setVisibility(View.VISIBLE);
                            resultsLayout.setVisibility(View.INVISIBLE);

                            // Empties both runways so the new run's progress starts from zero.
                            runwayClipUp.setLevel(0);
                            runwayClipDown.setLevel(0);

                            didQuit = false;

                            testingDisplay(true);
                            // pingDisplay runs after testingDisplay(true) because it hides the
                            // arrows again, since the ping stage has no arrow animation.
                            pingDisplay();
                            ping();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage("Please Check Your Network Connection")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        alert.dismiss();
                                    }
                                });
                        alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        retestButton = (ImageButton) mView.findViewById(R.id.retest_button);
        retestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retest skips the connection and server checks and reuses the previous
                // hostName. A new Result is created so values from the last run do not carry into
                // this one.
                button.setImageResource(R.drawable.button_cancel);
                constants.setTesting(true);

                testingLayout.setVisibility(View.VISIBLE);
                resultsLayout.setVisibility(View.INVISIBLE);

                result = new com.quavinix.speedtestlibrary.Result();
                updateConnection();
                testingDisplay(true);

                runwayClipUp.setLevel(0);
                runwayClipDown.setLevel(0);

                didQuit = false;

                pingDisplay();
                ping();
            }
        });

        connectionName = (TextView) mView.findViewById(R.id.ConnectionName);
        connectionIcon = (ImageView) mView.findViewById(R.id.ConnectionImage);
        serverName = (TextView) mView.findViewById(R.id.ServerLabel);
        speedText = (TextView) mView.findViewById(R.id.SpeedText);
        bytesText = (TextView) mView.findViewById(R.id.bytesText);
        decText = (TextView) mView.findViewById(R.id.decimalText);
        stageName = (TextView) mView.findViewById(R.id.stageText);
        stageIcon = (ImageView) mView.findViewById(R.id.stageIcon);

        uploadNumber = (TextView) mView.findViewById(R.id.results_upload_number);
        uploadDecimal = (TextView) mView.findViewById(R.id.results_upload_decimal);
        downloadNumber = (TextView) mView.findViewById(R.id.results_download_number);
        downloadDecimal = (TextView) mView.findViewById(R.id.results_download_decimal);
        pingText = (TextView) mView.findViewById(R.id.pingText);
        traceText = (TextView) mView.findViewById(R.id.results_trace_hops);
        resultNetwork = (TextView) mView.findViewById(R.id.results_connection_name);
        resultNetworkIcon = (ImageView) mView.findViewById(R.id.results_connection_image);
        resultServer = (TextView) mView.findViewById(R.id.results_server_name);

        // onResume replaces this receiver before it registers one.
        statusReceiver = createReceiver();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(mTAG, "SpeedTestFragment onResume");

        // Each resume returns the screen to its idle state with a new Result. The screen then
        // warns when there is no connection, shows the known city (without the "Server: " prefix),
        // or fetches a server.
        testingDisplay(false);
        button.setImageResource(R.drawable.button_test);

        result = new com.quavinix.speedtestlibrary.Result();
        updateConnection();
        if (connectionName.getText() == "No Connection") {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("Please Check Your Network Connection")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alert.dismiss();
                        }
                    });
            alert = builder.create();
            alert.show();
        } else if (hostName != null && city != null) {
            serverName.setText(city);
        } else {
            getServer();
        }

        // The status receiver listens only while the screen is resumed. The server-change receiver
        // registered in onStop is dropped here. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, and the catch absorbs that.
        statusReceiver = createReceiver();
        mActivity.registerReceiver(statusReceiver, new IntentFilter(
                "com.quavinix.speedtestlibrary.UpdateStatus"));

        if (serverUpdate != null) {
            try {
                mActivity.unregisterReceiver(serverUpdate);
            } catch (IllegalArgumentException e) {
                Log.d(mTAG, "Receiver Already Unregistered");
            }
            serverUpdate = null;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop swaps the two receivers: stage updates stop, and server-change broadcasts are
        // heard until the screen resumes.
        serverUpdate = listenForServer();
        mActivity.registerReceiver(serverUpdate, new IntentFilter(
                "com.quavinix.speedtest.ServerUpdated"));

        if (statusReceiver != null) {
            try {
                mActivity.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(mTAG, "Receiver Already Unregistered");
            }
            statusReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a server-lookup dialog that is still showing, so it is not left on the finishing
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (serverUpdate != null) {
            try {
                mActivity.unregisterReceiver(serverUpdate);
            } catch (IllegalArgumentException e) {
                Log.d(mTAG, "Receiver Already Unregistered");
            }
            serverUpdate = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the NDT thread and all animations. Trace hop threads are not interrupted here.
        if (test.isAlive()) {
            test.interrupt();
        }

        removeAllCallbacks();
    }

    private void removeAllCallbacks() {
        animationHandler.removeCallbacks(traceAnimation);
        animationHandler.removeCallbacks(downloadAnimation);
        animationHandler.removeCallbacks(uploadAnimation);
    }

    /*************************************************************************************
     * Start of the helper functions for testFragment
     *************************************************************************************/
    private void updateConnection() {
        // Going by its use here, index 0 holds the network name, index 1 the connection type and
        // index 2 the cell generation. Any cell type other than "4G" gets the 3G icon and the
        // network type "Cell". If index 1 is not Wifi and index 2 is null, the icon and type stay
        // as they were.
        String[] connectionStatus = ConnectionHelpers.updateConnection(getActivity().getBaseContext());
        if (connectionStatus[0] != null) {
            connectionName.setText(connectionStatus[0]);
            result.setNetworkName(connectionStatus[0]);
        }

        if (connectionStatus[1] != null) {
            if (connectionStatus[1].equalsIgnoreCase("Wifi")) {
                connectionIcon.setImageResource(R.drawable.icon_wifi);
                result.setNetworkType("Wifi");
            } else if (connectionStatus[2] != null) {
                if (connectionStatus[2].equalsIgnoreCase("4G")) {
                    connectionIcon.setImageResource(R.drawable.icon_4g);
                } else {
                    connectionIcon.setImageResource(R.drawable.icon_3g);
                }
                result.setNetworkType("Cell");
            }
        }
    }

    private void getServer() {

        // Passing null asks for a server with no metro code. The progress dialog blocks the screen
        // until serverInformation dismisses it. GetServer.delegate is static, so the fragment that
        // started the last lookup gets the answer.
        GetServer server = new GetServer(mActivity, mActivity.getBaseContext(), null);
        dialog = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_DARK);
        dialog.setTitle("Please Wait");
        dialog.setMessage("Getting Server Information");
        dialog.setCancelable(false);
        dialog.show();

        GetServer.delegate = this;
        server.execute();

    }

    @Override
    public void serverInformation(String[] result) {
        // Update server information and hostname for tests
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // Index 0 is the host and index 1 the city, and both are required. On failure hostName
        // keeps its earlier value, so a server found earlier stays usable.
        if (result[0] != null && result[1] != null) {
            hostName = result[0];
            city = result[1];
            serverName.setText("Server: " + city);
        } else {
            serverName.setText("No Server Available");
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Server Unavailable");
            builder.setMessage("Please Try Again and Check Connection")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The positive button dismisses the dialog itself, so the listener does
                        // nothing.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Used when a server-change broadcast supplies a metro code. Apart from that argument and the
     * lighter dialog theme, it matches the no-argument version, and the answer also goes to
     * serverInformation.
     */
    private void getServer(String metro_code) {

        GetServer server = new GetServer(mActivity, mActivity.getBaseContext(), metro_code);
        dialog = new ProgressDialog(mActivity, ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setTitle("Please Wait");
        dialog.setMessage("Getting Server Information");
        dialog.setCancelable(false);
        dialog.show();

        GetServer.delegate = this;
        server.execute();

    }

    /**
     * Switches between the live-test display and the idle display. Leaving test mode also removes
     * every animation callback, so no stage keeps animating after a cancel or resume.
     */
    private void testingDisplay(boolean test) {
        if (test) {
            connectionInfo.setVisibility(View.INVISIBLE);
            stageLayout.setVisibility(View.VISIBLE);
            animationArrows.setVisibility(View.VISIBLE);
            numbersLayout.setVisibility(View.VISIBLE);
            runwayUp.setVisibility(View.VISIBLE);
            runwayDown.setVisibility(View.VISIBLE);
            mView.setBackgroundResource(R.drawable.background_test);
        } else {
            connectionInfo.setVisibility(View.VISIBLE);
            stageLayout.setVisibility(View.INVISIBLE);
            animationArrows.setVisibility(View.INVISIBLE);
            numbersLayout.setVisibility(View.INVISIBLE);
            runwayUp.setVisibility(View.INVISIBLE);
            runwayDown.setVisibility(View.INVISIBLE);
            mView.setBackgroundResource(R.drawable.background_results);
            removeAllCallbacks();
        }
    }

    /**
     * Shows a zero reading for the ping stage. RunPing then writes its values into the same text
     * views.
     */
    private void pingDisplay() {
        decText.setText("");
        speedText.setText("0");
        animationArrows.setVisibility(View.INVISIBLE);
        stageName.setText("Ping");
        stageIcon.setImageResource(R.drawable.icon_ping);
    }

    private void ping() {
        // RunPing gets the live text views to update and the shared Result to fill with the ping
        // time. Its delegate is static and points back here, which leads to processFinish.
        RunPing ping = new RunPing(mActivity, mActivity.getBaseContext(), hostName, speedText, bytesText, decText, constants, result);
        RunPing.delegate = this;
        ping.execute();
    }

    /*************************************************************************************
     * Methods to update ui for testing
     *************************************************************************************/
    @Override
    public void processFinish(Object result, int source) {
        Log.d(mTAG, "Ready to Start Tests!");
        // The ping's source starts the NDT test. Any other source goes straight to the results screen.
        if (source == RunPing.SOURCE_PING)
            startTests();
        else
            completed();
    }

    private void startTests() {
        Log.d(mTAG, "Start Tests Called");

        // Stamps the run with a month-day-year, 24-hour time string before the test threads start.
        String date = DateFormat.format("MM-dd-yyyy HH:mm:ss", new Date()).toString();
        result.setDateTime(date);

        if (!didQuit && result != null) {
            saved = false;
            // The NDT test runs on its own thread. Its progress comes back as status broadcasts
            // that the receiver from createReceiver maps to uploading, downloading and
            // testCompleted.
            test = new Thread(new NdtTest(hostName, mActivity, mActivity.getApplicationContext(),
                    constants, speedText, bytesText, decText, result));
            test.start();
            // Fills location data into the same Result while the NDT test runs.
            GetLocation location = new GetLocation(mActivity.getBaseContext(), result);
            location.execute();

            try {
                // Blocks the calling thread for one second after both tasks have started.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entered on the uploading status broadcast. Only the upward runway is shown, and the bottom
     * arrow starts lit.
     */
    private void uploading() {
        // Start upload ui stage
        testingDisplay(true);
        stageName.setText("Upload");
        stageIcon.setImageResource(
                R.drawable.icon_upload);
        bytesText.setText("Mbps");
        speedText.setText("0");
        decText.setText(".00");
        topArrow.setImageResource(R.drawable.arrow_up);
        middleArrow.setImageResource(R.drawable.arrow_up);
        bottomArrow.setImageResource(R.drawable.arrow_up_highlight);

        runwayDown.setVisibility(View.INVISIBLE);
        clipLevel = 0;
        animationHandler.post(uploadAnimation);

        // uploadAnimation runs at once on post. With only bottom set it takes its else branch: it
        // lights the middle arrow and raises the clip to 500.
        bottom = true;
        top = middle = false;

        // Looks up the external IP into the shared Result while the upload runs.
        GetExtIP extIP = new GetExtIP(mActivity.getBaseContext(), result);
        extIP.execute();
    }

    /**
     * Moves the lit arrow upward from bottom to middle to top, then back to bottom, one step every
     * 500 ms, so a full cycle takes 1.5 s. It reposts itself until removeCallbacks is called.
     */
    private Runnable uploadAnimation = new Runnable() {

        @Override
        public void run() {
            if (top) {
                topArrow.setImageResource(R.drawable.arrow_up);
                bottomArrow.setImageResource(R.drawable.arrow_up_highlight);
                top = false;
                bottom = true;
            } else if (middle) {
                middleArrow.setImageResource(R.drawable.arrow_up);
                topArrow.setImageResource(R.drawable.arrow_up_highlight);
                middle = false;
                top = true;
            } else {
                bottomArrow.setImageResource(R.drawable.arrow_up);
                middleArrow.setImageResource(R.drawable.arrow_up_highlight);
                bottom = false;
                middle = true;
            }
            clipLevel = (clipLevel + 500);
            runwayClipUp.setLevel(clipLevel);
            animationHandler.postDelayed(this, 500);
        }
    };

    /**
     * The mirror of the upload animation: starting from top, the lit arrow moves from middle to
     * bottom to top, so it appears to move downward. It also fills the downward runway.
     */
    private Runnable downloadAnimation = new Runnable() {

        @Override
        public void run() {
            if (top) {
                topArrow.setImageResource(R.drawable.arrow_down);
                middleArrow.setImageResource(R.drawable.arrow_down_highlight);
                top = false;
                middle = true;
            } else if (middle) {
                middleArrow.setImageResource(R.drawable.arrow_down);
                bottomArrow.setImageResource(R.drawable.arrow_down_highlight);
                middle = false;
                bottom = true;
            } else {
                bottomArrow.setImageResource(R.drawable.arrow_down);
                topArrow.setImageResource(R.drawable.arrow_down_highlight);
                bottom = false;
                top = true;
            }
            clipLevel = (clipLevel + 500);
            runwayClipDown.setLevel(clipLevel);
            animationHandler.postDelayed(this, 500);
        }

    };

    /**
     * The upload animation is removed before clipLevel is reset, so the two runnables never raise
     * the shared level at the same time.
     */
    private void downloading() {
        // End upload stage and start download stage
        animationHandler.removeCallbacks(uploadAnimation);
        runwayClipUp.setLevel(0);

        // With top set, the first tick lights the middle arrow, which continues the downward cycle
        // from the top arrow lit below.
        top = true;
        bottom = middle = false;
        clipLevel = 0;

        stageName.setText("Download");
        stageIcon.setImageResource(
                R.drawable.icon_download);
        speedText.setText("0");
        decText.setText(".00");
        runwayUp.setVisibility(View.INVISIBLE);
        runwayDown.setVisibility(View.VISIBLE);
        topArrow.setImageResource(R.drawable.arrow_down_highlight);
        middleArrow.setImageResource(R.drawable.arrow_down);
        bottomArrow.setImageResource(R.drawable.arrow_down);
        animationHandler.post(downloadAnimation);
    }

    /**
     * Entered on the complete status broadcast. The trace route is the last stage, and its end
     * leads to completed.
     */
    private void testCompleted() {
        //ndt test completed, start trace route
        trace();
    }

    /**
     * Reached from processFinish and, on the UI thread, from TraceCompleted. saved is reset only
     * in startTests, so repeated calls within one run save the result at most once, and a
     * cancelled run is never saved.
     */
    private void completed() {
        //final stage complete. ui should show results and be cleaned up
        runwayClipDown.setLevel(0);
        runwayClipUp.setLevel(0);
        testingLayout.setVisibility(View.INVISIBLE);
        resultsLayout.setVisibility(View.VISIBLE);
        button.setImageResource(R.drawable.button_test);
        constants.setTesting(false);
        result.setServer(city);

        displayResults();

        if (!didQuit && !saved) {
            saveResult();
            saved = true;
        }
    }

    private void displayResults() {
        if (test.isAlive())
            test.interrupt();

        if (result != null) {

            // download
            if (result.getDownload() != -1) {
                // -1 means no measurement. For example, 12.345 formats to "12.35", which splits
                // into "12" and ".35". The format uses the default locale, and where the decimal
                // mark is a comma the split gives one piece, so the decimal shows ".--".
                String[] resultsArray = String.format("%.2f", result.getDownload()).split("\\.");
                downloadNumber.setText(resultsArray[0]);

                if (resultsArray.length > 1)
                    downloadDecimal.setText("." + resultsArray[1]);
                else
                    downloadDecimal.setText(".--");
            } else {
                downloadNumber.setText("--");
                downloadDecimal.setText(".--");
            }

            // upload
            if (result.getUpload() != -1) {
                String[] resultsArray = String.format("%.2f", result.getUpload()).split("\\.");
                uploadNumber.setText(resultsArray[0]);

                if (resultsArray.length > 1)
                    uploadDecimal.setText("." + resultsArray[1]);
                else
                    uploadDecimal.setText(".--");
            } else {
                uploadNumber.setText("--");
                uploadDecimal.setText(".--");
            }


            // trace route hops
            traceText.setText("-");
            // The hop count shows only for runs that were not cancelled and that found at least
            // one hop. Otherwise "-" stays.
            if (!didQuit && result.getTraceHops() > 0)
                traceText.setText(Integer.toString(result.getTraceHops()));

            // ping time
            if (result.getPingTime() != -1) {
                // Rounds the ping time to whole milliseconds, for example 23.6 to "24". -1 means
                // no ping was measured.
                pingText.setText(String.format("%.0f", result.getPingTime()));
            } else {
                pingText.setText("--");
            }

            // connection information
            if (result.getNetworkName() != null)
                resultNetwork.setText(result.getNetworkName());
            else
                resultNetwork.setText("No Network");

            // Any type other than Wifi, including 4G, gets the 3G icon on the results screen.
            if (result.getNetworkType() != null) {
                if (result.getNetworkType().equalsIgnoreCase("Wifi"))
                    resultNetworkIcon.setImageResource(R.drawable.icon_wifi);
                else
                    resultNetworkIcon.setImageResource(R.drawable.icon_3g);
            }

            // server information
            if (result.getServer() != null)
                resultServer.setText(result.getServer());
            else
                resultServer.setText("Not Available");
        }
    }

    private void saveResult() {
        // save result to DB
        DatabaseHandler dh = new DatabaseHandler(mActivity.getBaseContext());
        // getLastInsert returns -1 when there is no id, and then the result keeps its current id.
        dh.addResult(result);

        int resultId = dh.getLastInsert();
        if (resultId != -1)
            result.setId(resultId);

        // The push to the server starts from the first signal-strength callback, so the listener
        // is registered only after the result is stored.
        startSignalStrengthUpdate();

        HistoryFragment.displayResultList();
    }

    private void startSignalStrengthUpdate() {
        try {
            // Fails with a NullPointerException if the fragment has no activity. The catch logs
            // it, and no push is then made for this result.
            telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            signalListener = new SignalListener();

            if (telephonyManager != null && signalListener != null)
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (NullPointerException ex) {
            Crashlytics.log("Error in startSignalStrengthUpdate(). Null Pointer Exception. " + ex.toString());
        }
    }

    private void signalStrengthInformationRecieved(SignalStrength s) {
        signalStrength = s;
        // The listener is removed after the first callback, so each listener pushes the result
        // once, with the strength at that moment.
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        try {
            PushResultsToServer pushResults = new PushResultsToServer(result, mActivity.getApplicationContext(), signalStrength);
            AsyncPushResultsToServer asyncPusher = new AsyncPushResultsToServer();
            asyncPusher.execute(pushResults);
        } catch (RuntimeException ex) {
            // Errors while pushing results are ignored so the application is not terminated
        }
    }

    /**
     * Entered from testCompleted. The downward runway is reused as the trace progress bar, and
     * speedText later counts the hops found.
     */
    private void trace() {
        //start trace route animations and trace route
        animationHandler.removeCallbacks(downloadAnimation);

        stageIcon.setImageResource(
                R.drawable.icon_trace);
        stageName.setText("Trace");
        speedText.setText("");
        bytesText.setText("");
        decText.setText("");
        runwayUp.setVisibility(View.INVISIBLE);
        runwayClipDown.setLevel(0);
        animationArrows.setVisibility(View.INVISIBLE);

        clipLevel = 0;
        nodeCount = 0;

        startTraceRoute(hostName);
    }

    private BroadcastReceiver createReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(mTAG, "Status change received.");
                // A missing "status" extra reads as 0, which the switch ignores.
                int key = intent.getIntExtra("status", 0);

                // Update UI in main thread
                switch (key) {
                    case 0:
                        break;
                    case TestService.STATUS_UPLOADING:
                        uploading();
                        break;
                    case TestService.STATUS_DOWNLOADING:
                        downloading();
                        break;
                    case TestService.STATUS_COMPLETE:
                        testCompleted();
                        break;
                    default:
                        Log.i(mTAG, "Test reporter not initialized.");
                        break;
                }
            }
        };
        Log.i(mTAG, "Status receiver created.");
        return receiver;
    }

    private BroadcastReceiver listenForServer() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(mTAG, "Server Change received.");
                // The metro code may be null if the broadcast has none, and then the lookup
                // behaves like the no-argument getServer.
                String mc = intent.getStringExtra("metroCode");
                serverNo = intent.getIntExtra("serverNumber", 0);
                getServer(mc);
            }
        };
        return receiver;
    }

    protected void startTraceRoute(String text) {
        // Each call creates nodes for TTL 1 through 29, that is 29 probes, because the loop stops
        // below noOfHops.
        noOfHops = 30;
        noOfPackets = 10;
        traceFailed = false;

        synchronized (Lock) {
            RunningTrace = true;
            TraceComplete = false;
            // Probes from an earlier trace are cancelled first, so their late callbacks are
            // ignored instead of changing the cleared lists.
            for (RouteNode rn : runninglist) {
                rn.Cancel();
            }
            routelist.clear();
            runninglist.clear();
            for (int i = 1; i < noOfHops; i++) {
                // Each RouteNode starts its thread at once. This method runs on the UI thread, so
                // their done and failed callbacks wait in the UI queue until it returns.
                runninglist.add(new RouteNode(text, i));
            }
            animationHandler.post(traceAnimation);
        }
    }

    /**
     * Called from a hop thread when ping has no socket permission. It interrupts all hop threads
     * and cancels every probe, so no later callbacks arrive. It then completes the trace straight
     * away instead of waiting for runninglist to empty.
     */
    public void finishedTrace() {
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                thread.interrupt();
            }
        }

        synchronized (Lock) {
            for (RouteNode rn : runninglist) {
                rn.Cancel();
            }
        }

        TraceCompleted();
    }

    /**
     * Synchronized on the fragment because it can be called from a worker thread as well as the UI
     * thread. The hop count is the number of entries in routelist. The results screen is always
     * shown on the UI thread.
     */
    public synchronized void TraceCompleted() {
        RunningTrace = false;
        TraceComplete = true;
        traceStart = true;

        if (!traceFailed)
            result.setTraceHops(routelist.size());

        traceStart = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                completed();
            }
        });
    }

    /**
     * Ignores callbacks from cancelled probes. Otherwise it removes the probe on the UI thread
     * under Lock, and the last probe to leave ends the trace.
     */
    public synchronized void RouteNodeFailed(final RouteNode rn) {
        if (!rn.Cancelled) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Lock) {
                        runninglist.remove(rn);
                        if (runninglist.isEmpty()) {
                            TraceCompleted();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by each probe that was not cancelled, whether or not its hop answered, so silent hops
     * are counted as well. Removal, sorting and the completion check all run on the UI thread
     * under Lock.
     */
    public synchronized void RouteNodeDone(final RouteNode rn) {
        if (!rn.Cancelled) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Lock) {
                        runninglist.remove(rn);

                        // Once the target answers at some TTL, probes with a higher TTL would only
                        // reach it again. For example, if hop 8 is the target, probes 9 to 29
                        // still running are dropped and cancelled.
                        if (rn.IsTarget) {
                            for (int i = 0; i < runninglist.size(); i++) {
                                RouteNode rn2 = runninglist.get(i);
                                if (rn2.hops > rn.hops) {
                                    runninglist.remove(i);
                                    i--;
                                    rn2.Cancel();
                                }
                            }
                        }
                        boolean inserted = false;
                        // Inserts before the first entry with a higher TTL so the list stays
                        // sorted. For example, with TTLs 2, 5 and 7 and a new hop 6, the new hop
                        // goes in at index 2, giving 2, 5, 6, 7.
                        for (int i = 0; i < routelist.size(); i++) {
                            if (routelist.get(i).hops > rn.hops) {
                                inserted = true;
                                routelist.add(i, rn);
                                break;
                            }
                        }
                        if (!inserted) {
                            routelist.add(rn);
                        }
                        // This already runs on the UI thread, so runOnUiThread runs it at once. It
                        // shows the number of hops found so far in the speed field.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speedText.setText(Integer.toString(routelist.size()));
                            }
                        });

                        // Several probes can reach the target. Trimming leaves only the lowest-TTL
                        // target as the last entry, which keeps the hop count correct.
                        RemoveDuplicateTargets();

                        if (runninglist.isEmpty()) {
                            TraceCompleted();
                        }
                    }
                }
            });
        }
    }

    /**
     * Walks routelist, which is sorted by TTL, and removes every entry after the first target,
     * stepping the index back after each removal. For example, TTLs 2, 4 (target) and 6 become 2
     * and 4. Callers hold Lock.
     */
    public void RemoveDuplicateTargets() {
        boolean FoundTarget = false;
        for (int i = 0; i < routelist.size(); i++) {
            if (FoundTarget) {
                routelist.remove(i);
                i--;
            }
            if (routelist.get(i).IsTarget) {
                FoundTarget = true;
            }
        }
    }

    private static boolean isHostName(String name) {
        // Accepts letters, digits, dots, underscores and colons, and also hyphens after the first
        // character. Names and IP literals pass. A value with spaces or shell characters fails,
        // and so does a value starting with '-', so it cannot be read as a ping option.
        return name != null && name.matches("[A-Za-z0-9._:][A-Za-z0-9._:-]*");
    }

    /**
     * Fills the trace runway 500 levels per second. It reposts itself until removeCallbacks is
     * called on it.
     */
    private Runnable traceAnimation = new Runnable() {

        @Override
        public void run() {


            clipLevel = (clipLevel + 500);
            runwayClipDown.setLevel(clipLevel);

            animationHandler.postDelayed(this, 1000);
        }

    };

    /**
     * One trace hop. In the two-argument form it sends a single ping with a given TTL and records
     * which address answered and whether that address was the target. Finished and Cancelled,
     * which are checked under the node's own monitor, tell the fragment whether its reports still
     * count.
     */
    class RouteNode {
        Future<ShellPool.ShellResult> future;
        public String addr = null;
        public double ms = -1;
        public int hops;
        public int mscount = 0;
        public boolean TimedOut = false;
        public boolean packetLost = false;
        public boolean Finished = false;
        public boolean ErroredOut = false;
        public String target;
        public String host;
        public boolean IsTarget = false;
        public boolean Cancelled = false;

        public boolean HasMapPoint = false;
        public String AreaTitle = "Unknown";
        public double Latitude;
        public double Longitude;
        public String packet = "";
        public double max = -1;
        public double min = -1;
        public double last = -1;
        public int lost = 0;
        public int packetNumber = 0;

        public RouteNode() {
        }

        /**
         * Starts the probe thread at once and adds it to the fragment's thread list, so only
         * construct it while a trace is being set up.
         */
        public RouteNode(String targ, int hop) {
            target = targ;
            hops = hop;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The check and the submit happen under the node's monitor, which Cancel
                        // also takes. Either Cancel runs first, Finished is already set and no
                        // shell task starts, or the future exists and Cancel cancels it.
                        synchronized (RouteNode.this) {
                            if (Finished)
                                return;
                            if (!isHostName(target))
                                throw new IllegalArgumentException("Invalid trace target: " + target);
                            // For example, hop 3 runs "ping -c 1 -n -t 3 <target>": one packet,
                            // numeric output, TTL 3.
                            future = ShellPool.submitTaskAsync(new ShellPool.ShellTask(null, "ping -c 1 -n -t " + hops + " " + target, true, false, mActivity.getApplicationContext()));
                        }
                        // Thread.interrupted clears the interrupt flag. An interrupted probe skips
                        // parsing but still reaches the timeout marking and RouteNodeDone.
                        if (!Thread.interrupted()) {
                            ShellPool.ShellResult r = future.get();
                            List<String> lines = r.result;
                            for (String str : lines) {
                                if (str.contains("Time to live exceeded")) {
                                    // For a line such as "From <router> icmp_seq=1 Time to live
                                    // exceeded", the second space-separated token is the router
                                    // that dropped the packet.
                                    String IP = str.split(" ")[1];
                                    addr = IP;
                                    host = IP;
                                }
                                if (str.contains("64 bytes from ")) {
                                    if (addr == null) {
                                        // In "64 bytes from <addr>: icmp_seq=...", the fourth
                                        // token is the address with a trailing colon, which is
                                        // removed. A reply means this TTL reached the target.
                                        addr = str.split(" ")[3].replace(":", "");
                                    }
                                    host = target;
                                    IsTarget = true;
                                    Finished = true;
                                }
                                // Without socket permission no hop can work. The node fails, the
                                // trace is marked failed so no hop count is recorded, and the
                                // whole trace stops.
                                if (str.contains("ping: icmp open socket: Operation not permitted")) {
                                    RouteNodeFailed(RouteNode.this);
                                    traceFailed = true;
                                    finishedTrace();
                                }
                            }
                        }
                        synchronized (RouteNode.this) {
                            // No address means neither a router nor the target answered within
                            // this probe.
                            if (addr == null) {
                                TimedOut = true;
                            }
                        }
                        RouteNodeDone(RouteNode.this);
                        if (mscount > 0) {
                            RouteNode.this.Finished = true;
                        }
                    } catch (Exception ex) {
                        synchronized (RouteNode.this) {
                            if (future != null) {
                                future.cancel(true);
                            }
                        }
                        RouteNodeFailed(RouteNode.this);
                        ex.printStackTrace();
                    }
                }
            });
            t.start();
            threads.add(t);
        }

        /**
         * Resolves a host name for a known address on an untracked thread, then reports the node
         * as done. If the lookup fails, it reports the node as failed.
         */
        public RouteNode(String IP, int hop, double ms) {
            this.addr = IP;
            this.hops = hop;
            this.ms = ms;
            new Thread() {
                public void run() {
                    try {
                        if (Finished)
                            return;
                        String hostname = InetAddress.getByName(addr).getHostName();
                        host = hostname;
                        RouteNodeDone(RouteNode.this);
                        RouteNode.this.Finished = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        RouteNodeFailed(RouteNode.this);
                        return;
                    }
                }
            }.start();
        }

        /**
         * Builds a fully described hop with no background work.
         */
        public RouteNode(String host, String addr, int hops, double ms, double latitude, double longitude, String areaTitle, String packet, double max, double min, double last) {
            this.host = host;
            this.addr = addr;
            this.hops = hops;
            this.ms = ms;
            Latitude = latitude;
            Longitude = longitude;
            AreaTitle = areaTitle;
            this.packet = packet;
            this.max = max;
            this.min = min;
            this.last = last;
        }

        /**
         * Only a node that is still unfinished becomes Cancelled. A node that already saw the
         * target is left alone, and its pending RouteNodeDone still counts. Calling it again does
         * nothing.
         */
        public void Cancel() {
            synchronized (this) {
                if (!Finished) {
                    Finished = true;
                    Cancelled = true;
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
        }
    }

    /**
     * Forwards the first signal reading to signalStrengthInformationRecieved, which then stops the
     * listener.
     */
    class SignalListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d(mTAG, "Signal Strength Infomation Updated!");
            signalStrengthInformationRecieved(signalStrength);
        }
    }

    /**
     * Runs the server push off the UI thread. A null argument gives a null StarResult, and
     * onPostExecute ignores the outcome.
     */
    class AsyncPushResultsToServer extends AsyncTask<PushResultsToServer, Void, StarResult> {


        @Override
        protected StarResult doInBackground(PushResultsToServer... params) {
            StarResult starResult = null;
            if (params[0] != null) {
                PushResultsToServer workingObject = params[0];
                workingObject.run();
                starResult = workingObject.getStarResult();
            }
            return starResult;
        }

        @Override
        protected void onPostExecute(StarResult result) {
        }
    }
}
