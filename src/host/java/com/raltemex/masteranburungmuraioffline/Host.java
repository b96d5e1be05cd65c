package com.raltemex.masteranburungmuraioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out. Under Robolectric startService only records
 * the intent; Android would create the named service once, hand it each intent, and run its worker.
 * run() does that until nothing is left: it hands recorded intents to the services, runs the main
 * looper, the IntentService workers and AsyncTasks, and destroys a service that stopped itself.
 */
public class Host
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private int startId;

	public Host()
	{
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
	}

	/**
	 * The running instance of type, created when there is none. Its worker, if it has one, waits
	 * for run(), so intents handed to it together arrive before the first is handled.
	 */
	public <T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
			if (controller.get() instanceof IntentService)
			{
				shadowOf(worker(controller.get())).pause();
			}
		}
		return type.cast(controller.get());
	}

	/**
	 * Binds as a client would: the service comes from the ServiceBinder that onBind returns.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T bind(Class<T> type)
	{
		return ((ServiceBinder<T>) service(type).onBind(new Intent(app, type))).getService();
	}

	/**
	 * Starts the service that intent names, as startService does, then runs.
	 */
	public void start(Intent intent)
	{
		app.startService(intent);
		run();
	}

	public void run()
	{
		for (boolean busy = true; busy; )
		{
			busy = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
			{
				try
				{
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(type).onStartCommand(intent, 0, ++startId);
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
			{
				if (controller.get() instanceof IntentService)
				{
					if (!shadowOf(worker(controller.get())).isIdle())
					{
						shadowOf(worker(controller.get())).idle();
						busy = true;
					}
					if (shadowOf(controller.get()).isStoppedBySelf())
					{
						services.remove(controller.get().getClass());
						controller.destroy();
						busy = true;
					}
				}
			}
			busy |= asyncTasks.runAll() > 0;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Destroys every service still running, as Android does when the app's process ends.
	 */
	public void stop()
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		services.clear();
		run();
	}

	private static Looper worker(Service service)
	{
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}
}
