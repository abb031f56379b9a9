package com.zentevel.smartcloudlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.cloud.CloudServer;
import com.qualaria.ynblelib.device.BleLock;
import com.zentevel.smartcloudlock.Activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start runner (stand-in for a phone): starts the app under Robolectric from the launcher with
 * stubs/seed.json (or the seed the system property smartcloudlock.seed names), places the lock stand-in,
 * lets the launcher sign in and list, taps the first device, lets the lock screen connect and sync, and
 * prints what each screen shows. Run it with: mvn -B test -Dtest=StartRunner
 * The screen tests use its helpers to start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    /** Loads the seed into the cloud stand-in and places the lock stand-in of each device; gives the first lock. */
    public static BleLock placeSeed() throws Exception {
        CloudServer.reset();
        JSONArray devices = JSON.parseObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("smartcloudlock.seed", "stubs/seed.json"))), "UTF-8")).getJSONArray("devices");
        BleLock first = null;
        for (int i = devices.size() - 1; i >= 0; i--) {
            JSONObject device = devices.getJSONObject(i);
            if (device.containsKey("lock")) {
                first = BleLock.place(device.getString("mac"), device.getJSONObject("lock"));
            }
        }
        return first;
    }

    /** Lets the main looper and the app's timers run for this long. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the given one asked for, as the system would. */
    public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Launcher to lock screen: signs in, lists the devices, taps the first one. */
    public static Activity startLockScreen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        settle(100);
        print(launcher);
        ListView list = launcher.getListView();
        list.performItemClick(list, 0, 0);
        return startNext(launcher);
    }

    /** Prints the texts a screen shows, list rows included. */
    public static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    @Test
    public void start() throws Exception {
        placeSeed();
        Activity lockScreen = startLockScreen();
        settle(4000);
        print(lockScreen);
        lockScreen.findViewById(R.id.bluetoothDeviceActivity_keyManage).performClick();
        print(startNext(lockScreen));
        lockScreen.findViewById(R.id.bluetoothDeviceActivity_setting).performClick();
        Activity setting = startNext(lockScreen);
        settle(200);
        print(setting);
    }
}
