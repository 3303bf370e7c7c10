/*
 * Stands in for the phone under Robolectric. run() launches the launcher activity, or a view
 * intent for the device.link property, then passes each non-blank line of standard input that does
 * not start with # to does(). does() runs one command, printing a RuntimeException rather than
 * stopping. It then calls settle(), which keeps looping while anything changes: it draws frames
 * while queued work runs, pushes the activities the app starts onto stack, runs due jobs and
 * started services, and pops finishing activities. A showing dialog replaces the front activity's
 * window for finding, tapping and shots.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.meridian.location.MeridianLocationManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * STAND-IN for the phone the app runs on. It launches the manifest's launcher activity (with the
 * deep link given as -Ddevice.link) under Robolectric, follows the activities the app starts,
 * runs the jobs it schedules, and
 * reads commands, one a line, from standard input, acting only through the app's own views,
 * intents and system services. It asserts nothing: it is a runner, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final PrintStream out;
    private Toast lastToast;
    private Bitmap frameBitmap;
    private final java.util.Map<JobInfo, Long> jobsSeen = new java.util.HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.PermissionsRequest announced;

    public Phone() {
        this(System.out);
    }

    private Phone(PrintStream out) {
        this.out = out;
    }

    /** A phone that writes what it shows to the given stream. */
    public static Phone writingTo(PrintStream out) {
        return new Phone(out);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch(System.getProperty("device.link", ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!does(line)) break;
        }
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
    }

    /** Launches the app as its icon does, or with a deep link. */
    public void launch(String link) throws Exception {
        // A phone with Bluetooth and location on, and no indoor position yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MeridianLocationManager.setDevicePosition(null, null);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!link.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(launch.getComponent());
        }
        start(launch);
        settle();
    }

    /** Carries out one command line; false when the phone is to stop. */
    public boolean does(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        boolean more;
        try {
            more = command(words[0], words.length > 1 ? words[1] : "");
        } catch (RuntimeException e) {
            out.println("! " + e);
            more = true;
        }
        settle();
        if (stack.isEmpty()) {
            out.println("(the app is closed)");
            return false;
        }
        return more;
    }

    /** The activity in front. */
    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private boolean command(String name, String arg) throws Exception {
        switch (name) {
            case "screen": screen(); break;
            case "tap": {
                View view;
                try {
                    view = find(arg);
                } catch (IllegalArgumentException notYet) {
                    // a list may be redrawing its rows, or hold the view further down: scroll
                    // down and look again once it settled
                    scrollDown(root());
                    Settle.quiet(this::frame);
                    view = find(arg);
                }
                click(view);
                break;
            }
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                ((EditText) find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "shot": shot(arg); break;
            case "location": location(arg); break;
            case "position": {
                String[] parts = arg.split("\\s+");
                MeridianLocationManager.setDevicePosition(parts[0], new PointF(Float.parseFloat(parts[1]), Float.parseFloat(parts[2])));
                break;
            }
            case "grant": answerPermission(true); break;
            case "deny": answerPermission(false); break;
            case "shake": shake(); break;
            case "offline": network(false); break;
            case "online": network(true); break;
            case "compass": MeridianLocationManager.setDeviceOrientation(Float.parseFloat(arg)); break;
            case "wait": Settle.until(waited(4000)); break;
            case "quit": return false;
            default: out.println("! unknown command " + name);
        }
        return true;
    }

    // The activities

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Of the launch flags, only FLAG_ACTIVITY_CLEAR_TASK is honoured; flags such as
        // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, which Android applies, still push a
        // new instance here.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
            stack.clear();
        } else if (!stack.isEmpty()) {
            // A stopped activity's window is hidden, which also stops its animations.
            stack.get(stack.size() - 1).pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * Lets the app run, following the activities it starts and closes and running its jobs and
     * services, until it is quiet.
     */
    public void settle() throws Exception {
        while (true) {
            Settle.quiet(this::frame);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    out.println("(opens another app: " + next.getAction() + " " + (next.getData() != null ? next.getDataString() : next.getType()) + ")");
                }
                continue;
            }
            if (runDueJob() || runStartedService()) {
                continue;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                Activity finished = stack.remove(stack.size() - 1).pause().stop().destroy().get();
                if (!stack.isEmpty()) {
                    Activity previous = stack.get(stack.size() - 1).get();
                    try {
                        // the result goes back to the activity that asked for it
                        shadowOf(previous).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    } catch (RuntimeException notAskedFor) {
                        // started without asking for a result
                    }
                    stack.get(stack.size() - 1).restart().resume().get().getWindow().getDecorView().setVisibility(View.VISIBLE);
                }
                continue;
            }
            break;
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        ShadowActivity.PermissionsRequest request = pendingPermission();
        if (request != null && request != announced) {
            announced = request;
            out.println("(asks for " + Arrays.toString(request.requestedPermissions) + ": grant or deny)");
        }
    }

    private ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(current()).getLastRequestedPermission();
        return request != answered ? request : null;
    }

    /**
     * Runs a job the app scheduled once its minimum latency has passed, as the system's job
     * scheduler does; true when one ran.
     */
    @SuppressWarnings("unchecked")
    private boolean runDueJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Long seen = jobsSeen.putIfAbsent(job, System.currentTimeMillis());
            // Unlike Android's JobScheduler, only the minimum latency is checked. It is counted
            // from the first settle pass that saw the job, not from when the job was scheduled,
            // and constraints such as network or charging are ignored.
            if (seen != null && System.currentTimeMillis() - seen >= job.getMinLatencyMillis()) {
                // The job is cancelled before it runs, so a periodic job runs once unless the app
                // schedules it again.
                scheduler.cancel(job.getId());
                jobsSeen.remove(job);
                Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
                JobService service = Robolectric.buildService(type).create().get();
                // Parameters come from the JobParameters constructor with the most arguments: ints
                // get the job id, booleans false, a PersistableBundle the job's extras, and
                // everything else null.
                Constructor<?> constructor = JobParameters.class.getConstructors()[0];
                for (Constructor<?> other : JobParameters.class.getConstructors()) {
                    if (other.getParameterCount() > constructor.getParameterCount()) constructor = other;
                }
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    Class<?> parameter = constructor.getParameterTypes()[i];
                    arguments[i] = parameter == int.class ? (Object) job.getId() : parameter == boolean.class ? (Object) false
                            : parameter == PersistableBundle.class ? job.getExtras() : null;
                }
                // The result of onStartJob is ignored, jobFinished has no effect here, and
                // onStopJob is never called.
                service.onStartJob((JobParameters) constructor.newInstance(arguments));
                return true;
            }
        }
        return false;
    }

    /** Starts a service of the app that it asked to start, as the system does; true when one started. */
    @SuppressWarnings("unchecked")
    private boolean runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || intent.getComponent() == null) return intent != null;
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each start builds and creates a new service instance, where Android would hand the
        // command to a service that is already running.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return true;
    }

    /** Draws the screen, which also runs its scrolling animations. */
    private void frame() {
        if (stack.isEmpty()) return;
        View view = root();
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            if (frameBitmap == null || frameBitmap.getWidth() != view.getWidth() || frameBitmap.getHeight() != view.getHeight()) {
                frameBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            view.draw(new Canvas(frameBitmap));
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    // The commands

    private static java.util.function.BooleanSupplier waited(long millis) {
        long end = System.currentTimeMillis() + millis;
        return () -> System.currentTimeMillis() >= end;
    }

    private void screen() {
        Activity activity = current();
        out.println("activity: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) out.println("fragment: " + fragment.getClass().getSimpleName());
            }
        }
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.println("title: " + title);
        print(activity.getWindow().getDecorView(), "  ");
        if (dialog() != null) {
            out.println("dialog:");
            print(dialog().getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Shown, and across the screen's width (not on a pager's other pages, say); what lies below
     * the screen counts, as a person would scroll to it.
     */
    private static boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return view.isShown() && location[0] + view.getWidth() > 0 && location[0] < view.getRootView().getWidth();
    }

    private void print(View view, String indent) {
        if (!onScreen(view)) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\""
                    : text.getHint() != null ? "hint \"" + text.getHint() + "\"" : null;
            if (shown != null) out.println(indent + idName(view) + shown.replace("\n", "\\n"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return "@" + view.getResources().getResourceEntryName(view.getId()) + " ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The shown view with the id "@name", or else the text; exact text first, then a part of one. */
    private View find(String target) {
        List<View> views = new ArrayList<>();
        collect(root(), views);
        for (int pass = 0; pass < 2; pass++) {
            for (View view : views) {
                if (target.startsWith("@")) {
                    if (idName(view).equals(target + " ")) return view;
                } else if (view instanceof TextView) {
                    String text = ((TextView) view).getText().toString();
                    if (pass == 0 ? text.equalsIgnoreCase(target) : text.toLowerCase().contains(target.toLowerCase())) return view;
                }
            }
        }
        throw new IllegalArgumentException("nothing shows " + target);
    }

    private static void scrollDown(View view) {
        if (!view.isShown()) return;
        if (view instanceof AbsListView) {
            ((AbsListView) view).setSelection(((AbsListView) view).getCount() - 1);
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrollDown(((ViewGroup) view).getChildAt(i));
        }
    }

    private void collect(View view, List<View> views) {
        if (!onScreen(view)) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    private void click(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : view).performClick();
    }

    private void menu(String title) {
        Activity activity = current();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private void back() {
        if (dialog() != null) {
            dialog().cancel();
        } else {
            current().onBackPressed();
        }
    }

    private void shot(String file) throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out.println("(saved " + file + ")");
    }

    private void location(String arg) {
        String[] latLon = arg.split("\\s+");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0]));
        fix.setLongitude(Double.parseDouble(latLon[1]));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Each fix is a GPS fix with a fixed 10 m accuracy, delivered to the registered listeners
        // at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Takes the phone off its network or back onto it, and tells the apps as the system does. */
    private void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** A sharp shake of the device, as its accelerometer reports it. */
    private void shake() {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30, 5, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private void answerPermission(boolean granted) {
        Activity activity = current();
        ShadowActivity.PermissionsRequest request = pendingPermission();
        if (request == null) throw new IllegalStateException("no permission is asked for");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting grants every permission in the request together; there is no per-permission
        // answer as in the system dialog.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        answered = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
