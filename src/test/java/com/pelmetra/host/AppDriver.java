package com.pelmetra.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.playback.PlaybackCgiDownload;
import com.pelmetra.playback.PlaybackDownload;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app from its start as a user would (DeviceList, PlaybackList, the screen it opens),
 * against the recorder stand-in that the test starts.
 */
public class AppDriver
{
	public final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Only the last recorder started is kept, so close stops just that one.
	 */
	private RecorderStandIn recorder;
	/**
	 * Holds only screens built by next; a screen from startDeviceList has no entry here, so rotate
	 * or returnTo on it would find no controller.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	public AppDriver()
	{
		// a phone's shared storage is mounted (Robolectric starts with it removed)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public RecorderStandIn startRecorder(RecorderStandIn.Settings settings) throws Exception
	{
		recorder = new RecorderStandIn(settings).start();
		return recorder;
	}

	public void close()
	{
		if (recorder != null)
			recorder.stop();
	}

	public void saveLocalDevice(String title, RecorderStandIn rec, String user, String password, int channels)
	{
		// The port and channel count are stored as text, and the last argument is the title with
		// its spaces removed.
		AppStart.saveDevice(ctx, title, "127.0.0.1", "" + rec.port(), user, password, "DVR", "" + channels, title.replace(" ", ""));
	}

	public DeviceList startDeviceList()
	{
		// setup runs create, start and resume; idle then runs the work those steps posted to the
		// main looper.
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		idle();
		return list;
	}

	/** Taps the device in row `row` of the list (outside edit mode): PlaybackList opens for it. */
	public PlaybackList openDevice(DeviceList list, int row)
	{
		ListView lv = (ListView) list.findViewById(R.id.drag_list);
		int position = row + 1; // the header row comes first
		// performItemClick needs the row's view, so the adapter builds one for that position.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		idle();
		return next(list, PlaybackList.class);
	}

	public void setSpan(PlaybackList pl, int channel, String start, String end)
	{
		((android.widget.Spinner) pl.findViewById(R.id.spPlChannel)).setSelection(channel - 1);
		((EditText) pl.findViewById(R.id.etPlStart)).setText(start);
		((EditText) pl.findViewById(R.id.etPlEnd)).setText(end);
	}

	public PlaybackDownload play(PlaybackList pl)
	{
		pl.findViewById(R.id.btnPlPlay).performClick();
		idle();
		return next(pl, PlaybackDownload.class);
	}

	/**
	 * Taps Backup and picks choice `choice` (0 media, 1 device, 2 e-mail, 3 other app): the started
	 * PlaybackCgiDownload, set up between PlaybackList's pause and stop, as Android orders them.
	 */
	public PlaybackCgiDownload backup(PlaybackList pl, int choice)
	{
		pl.findViewById(R.id.btnPlBackup).performClick();
		idle();
		// The Backup tap shows a list dialog, and picking an item is what starts the next screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// The lifecycle calls go through Instrumentation, so PlaybackList's own onPause and onStop
		// code runs around the creation of the new screen.
		in.callActivityOnPause(pl);
		PlaybackCgiDownload screen = next(pl, PlaybackCgiDownload.class);
		in.callActivityOnStop(pl);
		return screen;
	}

	/** Builds and sets up the Activity that `from` started last. */
	public <T extends Activity> T next(Activity from, Class<T> cls)
	{
		// getNextStartedActivity also takes the Intent off Robolectric's queue, so each started
		// screen can be claimed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null Intent or a different target class fails the test and names what was started
		// instead.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		idle();
		return c.get();
	}

	/** Turns the phone to landscape or back to portrait, as the system tells a started screen. */
	public void rotate(Activity screen, boolean landscape)
	{
		// The qualifier change updates the application's resources first; the Configuration copied
		// from them is what the screen is then told about.
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		controllers.get(screen).configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		idle();
	}

	/** The screen beneath comes to the front again (the one above it closed). */
	public void returnTo(Activity screen)
	{
		// Pausing and resuming runs the screen's onPause and onResume without recreating it.
		controllers.get(screen).pause().resume();
		idle();
	}

	/** Lets ms pass on the main looper's clock (delayed messages, animations). */
	public void idleFor(long ms)
	{
		// Advances the looper's virtual clock, so delayed messages due within ms also run; idle
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds (background work runs on its own threads). */
	public void waitUntil(BooleanSupplier cond, long timeoutMs)
	{
		long until = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// Each round drains the main looper before testing cond, so results that background
			// threads posted are applied first; it polls every 5 ms until the wall-clock timeout.
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > until)
				fail("timed out waiting");
			try { Thread.sleep(5); } catch (InterruptedException e) { return; }
		}
	}
}
