package com.seltedor.opro9home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltedor.iot_lib.api.BonjourDevice;
import com.seltedor.iot_lib.api.CviAPI;
import com.seltedor.iot_lib.api.CviCallBack;
import com.seltedor.iot_lib.api.CviError;
import com.seltedor.opro9home.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudStandIn;
import standin.DeviceStandIn;

/**
 * Test helper: runs the app from its launcher as Android would, against the stand-ins, and lets a
 * test wait for the app's background work, read a screen's texts and save it as a PNG.
 */
public final class AppHarness {
    private static CloudStandIn cloud;
    private static DeviceStandIn devices;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private AppHarness() {
    }

    /** One cloud stand-in per test JVM, on a free loopback port the native stand-in points at. */
    public static CloudStandIn cloud() throws IOException {
        if (cloud == null) {
            cloud = CloudStandIn.start(0);
            System.setProperty("cviot.app_host", cloud.baseUrl());
        }
        return cloud;
    }

    /**
     * One device stand-in per test JVM, on a free loopback port the native stand-in points at; its
     * shadows go through the MQTT broker the app uses (mosquitto, see README).
     */
    public static DeviceStandIn devices() throws IOException {
        if (devices == null) {
            devices = DeviceStandIn.start(0, cloud().baseUrl(), System.getProperty("cviot.mqtt_url", "tcp://127.0.0.1:1883"));
            System.setProperty("cviot.device_port", String.valueOf(devices.port()));
        }
        return devices;
    }

    /** Creates an account on the cloud stand-in, as the register screen would. */
    public static void account(String email, String password, String name) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(cloud().baseUrl() + "/app/user/register/").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic local-app-token");
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("display_name", name);
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        if (conn.getResponseCode() != 200) {
            throw new IOException("register " + email + ": HTTP " + conn.getResponseCode());
        }
    }

    /** Signs a new account in from the launcher and returns the main screen once it has synced. */
    public static MainActivity signedIn(String name, String password) throws IOException {
        String email = newEmail();
        account(email, password, name);
        Activity signIn = launch();
        ((EditText) signIn.findViewById(R.id.account)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.login).performClick();
        waitUntil(signIn::isFinishing, 10000);
        MainActivity main = (MainActivity) open(nextStarted());
        settle(1500);
        return main;
    }

    /**
     * Binds a device stand-in to the signed-in account through the SDK, as Step 3 does after a LAN
     * scan, and returns its device id.
     */
    public static String bind(String name, String pin) throws IOException {
        BonjourDevice device = new BonjourDevice();
        device.setName(name);
        device.setHost("127.0.0.1");
        devices();
        Answer reply = new Answer();
        new CviAPI(RuntimeEnvironment.getApplication())._3_bindingDevice(device, pin, 12000, reply);
        return reply.await().done.getAsJsonObject("data").get("device_id").getAsString();
    }

    /** Creates a home for the signed-in account through the SDK and returns its id. */
    public static String home(String name) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "create");
        body.addProperty("display_name", name);
        Answer reply = new Answer();
        new CviAPI(RuntimeEnvironment.getApplication())._3_setHome(body, 8000, reply);
        return reply.await().done.get("home_id").getAsString();
    }

    /** Collects the answer of one SDK call. */
    public static final class Answer implements CviCallBack {
        public JsonObject done;
        public CviError error;
        public String message;
        public final List<JsonObject> updates = new ArrayList<>();

        @Override
        public void onDone(JsonObject result) {
            done = result;
        }

        @Override
        public void onFailed(CviError error, String message) {
            this.error = error;
            this.message = message;
        }

        @Override
        public void onUpdate(JsonObject update) {
            updates.add(update);
        }

        /** Runs the app until the call has answered. */
        public Answer await() {
            waitUntil(() -> done != null || error != null, 20000);
            return this;
        }
    }

    /** A new email address for each call. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /**
     * Forgets the singletons the app keeps in static fields, so each test starts like a fresh
     * install in the new Robolectric application.
     */
    public static void freshInstall() throws Exception {
        String[] singletons = {"app.cvi.task.CacheStore", "app.cvi.task.IotMqttHelper",
                "com.seltedor.opro9home.mvc.API", "com.seltedor.opro9home.mvc.SavedData",
                "com.seltedor.opro9home.utils.AppSP", "com.amazonaws.mobile.client.AWSMobileClient",
                "com.seltedor.opro9home.data.LoginRepository", "com.seltedor.opro9home.data.RegisterRepository"};
        for (String name : singletons) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(BaseActivity.class, "sharedApi", null);
        setStatic(EventBus.class, "defaultInstance", null);
        stack.clear();
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the manifest's launcher activity and follows the activities it starts. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Starts the activity the intent names, then any of the app's activities started while it
     * settles.
     */
    public static Activity start(Intent intent) {
        Activity activity = open(intent);
        Intent next;
        while ((next = nextStarted()) != null && next.getComponent() != null) {
            activity = open(next);
        }
        return activity;
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        settle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the activity the intent names in front of the current one, which is paused and then
     * stopped (and destroyed once it has finished), as Android does.
     */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        ActivityController<? extends Activity> next;
        try {
            next = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        next.setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        stack.add(next);
        return next.get();
    }

    /** Brings the activity back to the front once the ones started over it have finished. */
    public static void returnTo(Activity activity) {
        while (stack.get(stack.size() - 1).get() != activity) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            top.pause().stop().destroy();
        }
        stack.get(stack.size() - 1).restart().resume();
        settle(300);
    }

    /** Recreates the activity in front, as Android does on a configuration change, and returns the new one. */
    public static Activity recreate() {
        return stack.get(stack.size() - 1).recreate().get();
    }

    /** Runs the main looper while background work goes on, for the given real time. */
    public static void settle(long millis) {
        waitUntil(() -> false, millis, false);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMillis. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        waitUntil(condition, timeoutMillis, true);
    }

    private static void waitUntil(BooleanSupplier condition, long timeoutMillis, boolean required) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                if (required) {
                    throw new AssertionError("timed out waiting for the app");
                }
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The shown texts of a screen, one per visible text view: "id: text". */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            String id = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                    : view.getResources().getResourceEntryName(view.getId());
            texts.add(id + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into target/screens/name.png. */
    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
