/*
 * Stands in for Android's handling of started services in Robolectric tests. deliver drains the
 * recorded start intents, creates each service on its first use and passes increasing start ids to
 * onStartCommand, then destroys the services that stopped themselves. runUntil alternates deliver
 * with the main looper until a condition holds, and record and has watch local broadcasts.
 */
package com.jallefen.djtariksissemongko;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for started services under Robolectric, which only records startService:
 * each recorded start goes to its service, created on its first start and destroyed once it stops
 * itself after its last start.
 */
final class AndroidHost {
	/**
	 * Running controllers keyed by class name; destroying a service removes its entry, and
	 * isRunning reads this map.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Shared by all services and only ever grows, so the first start delivered gets 1.
	 */
	private int startId;

	/**
	 * The broadcast manager is a process-wide singleton: each host starts with a new one, so no
	 * receiver of an earlier host's services is left. Make the host before the app's components.
	 */
	AndroidHost() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * The running instance of type, created if there is none.
	 */
	<T extends Service> T service(Class<T> type) {
		return type.cast(controller(type.getName(), new Intent()).get());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private ServiceController<? extends Service> controller(String name, Intent intent) {
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			// Loads the class through the test's class loader and creates the service without
			// starting it; the raw cast fits buildService's generic bound.
			controller = Robolectric.buildService((Class) ReflectionHelpers.loadClass(getClass().getClassLoader(), name), intent).create();
			services.put(name, controller);
		}
		return controller;
	}

	/**
	 * Whether an instance of type was created and is not destroyed yet.
	 */
	boolean isRunning(Class<?> type) {
		return services.containsKey(type.getName());
	}

	void deliver() {
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
			final String name = intent.getComponent().getClassName();
			final ServiceController<? extends Service> controller = controller(name, intent);
			final ShadowService shadow = shadowOf(controller.get());
			// Clears the shadow's stop marks before each start, so a stop from an earlier start
			// cannot destroy a service that was started again.
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", 0);
			lastStartIds.put(name, ++startId);
			controller.withIntent(intent).startCommand(0, startId);
		}
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			final ShadowService shadow = shadowOf(entry.getValue().get());
			final int stopId = shadow.getStopSelfId();
			// A stop id of 0 stops the service outright; any other id must match the service's
			// last start, so after starts 3 and 4 a stop for 3 keeps it running.
			if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
				entry.getValue().destroy();
				it.remove();
			}
		}
	}

	/**
	 * Collects the local broadcasts of the given actions, in the order they come.
	 */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver stays registered until a new host resets the broadcast manager; the
		// returned list fills as broadcasts are dispatched.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static boolean has(List<Intent> received, String action) {
		return received.stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	/**
	 * Runs the main looper and the started services until done holds, failing after 20 seconds.
	 */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Starts are delivered first, then the looper runs whatever the services and
			// background threads posted; starts made by that work are delivered in the next round.
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// The pause gives background threads time to progress; the assert above fails once the
			// deadline passes without done.
			Thread.sleep(10);
		}
	}
}
