/*
 * Acts as a process-wide singleton that configures a fixed set of SDK wrapper objects from an XML
 * settings file and then from an optional Bundle, counts started activities to turn per-activity
 * onStart/onStop into app-level start and stop events, and forwards lifecycle, crash and purchase
 * data to those wrappers. setAppContext must run before getInstance, and initialize must succeed
 * before onStart, onStop or createCampaign do any work. As TransferManager's listener it receives
 * server responses in onResult, routes each by its "action" field, and hands ServerData and
 * PromoBanners payloads to the delegate through a Handler created during initialize. Shared state
 * includes the started-activity count, the advert campaign list, the air-state timer and a server
 * clock offset.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.advert.AdvertCallbacks;
import ru.pelraro.mrgservice.advert.AdvertisingImpl;
import ru.pelraro.mrgservice.gdpr.GdprManager;
import ru.pelraro.mrgservice.gamecenter.GameCenterController;

public class MRGService implements TransferManager.TransferListener
{

	/**
	 * Static flag set from the "debug" setting and cleared by resetSettings; a server "isTest"
	 * value of "1" in onResult can turn it on but never off, and applyBundleSettings copies it
	 * into ReflectionUtils.rethrowErrors.
	 */
	static boolean			debug;

	/**
	 * Stays null unless a settings bundle contains "pushLargeIcon"; resetSettings does not touch
	 * it.
	 */
	String					pushLargeIcon;

	/**
	 * Set true by initialize only after the parameter and version checks pass; createCampaign,
	 * onStart and onStop check it, and nothing in this class sets it back to false.
	 */
	private static boolean	initialized;

	/**
	 * Number of activities between onStart and onStop. The step from 0 starts the app session
	 * and the return to 0 ends it.
	 */
	private volatile int	startedActivityCount;

	/**
	 * Device time in seconds of the last start that sent server data; starting at 0 makes the
	 * first app start always resend, since the difference exceeds 180.
	 */
	private long			lastSessionTime			= 0;

    /**
     * onStart compares its top entry with the incoming activity to skip a repeated start, and
     * getCurrentActivity returns that top entry.
     */
    private final ActivityStack           activityTracker          = new ActivityStack();

    Object	sessionToken = null;

	/**
	 * These wrappers are created once in the private constructor, and the ones listed by
	 * getModules can also have saved state restored into them from a Bundle.
	 */
	private AppsFlyerProvider revenueTracker = null;
	private GoogleAnalyticsSdk analyticsTracker = null;
	private FlurrySdk eventSender = null;
    private SamsungBillingSdk samsungBilling = null;
    private TrackerHost myTracker = null;
    private ChartboostAdapter chartboost = null;
    GoogleConversionTracker conversionTracker = null;
    private MyComProvider myCom = null;
    /**
     * Remains null until initialize builds it, so onResult and onFailure check for null before
     * updating its campaigns.
     */
    private GameCenterController gameCenterManager = null;
	/**
	 * Each campaign receives its list position as its id when created; index 0 is made by
	 * initialize and is the default target for campaign responses and crash-state saving.
	 */
	private ArrayList<AdvertisingImpl>	advertCampaigns = new ArrayList<AdvertisingImpl>();

    /**
     * Server seconds minus device seconds from the latest response carrying "currentTime", e.g.
     * server 1700 and device 1690 give 10; onAppStopped resets it to 0.
     */
    private int _serverTimeOffset = 0;

	/**
	 * Application context shared by static helpers; getInstance throws if it is still null.
	 */
	private static Context	appContext;
	/**
	 * Context passed to initialize (which may be an activity); it is given to new campaigns and
	 * purchase tracking and stays null until initialize runs.
	 */
	private Context	context = null;

	/**
	 * Values put in Message.arg1 when onResult posts ServerData or PromoBanners payloads to
	 * messageHandler, so the handler callback can tell them apart.
	 */
	static int serverDataWhat = 1000;
	static int promoBannersWhat = 1001;

	static MRGService	instance;
	/**
	 * Created by createHandler during initialize; Handler(Callback) binds to the looper of the
	 * thread that runs initialize, so delegate messages are delivered on that thread.
	 */
	private Handler messageHandler = null;

    /**
     * Receiver of server payloads; when null, ServerData and PromoBanners responses are only
     * logged as an error.
     */
    static ServerDataSender.Listener delegate;

    /**
     * Settings fields start at these defaults, resetSettings re-clears some of them, the XML
     * bundle in getInstance overwrites present keys, and the extras bundle in initialize can
     * override them again.
     */
    boolean 				locationsEnabled = false;;
	String 					pushChannel = "";
	String 					pushIcon = "ic_launcher";
	boolean 				testDevice = false;
	boolean 				crashReports = false;
	String 					billingProvider = "google";
	/**
	 * True between onAppStarted and onAppStopped, i.e. while at least one tracked activity is
	 * started.
	 */
	boolean					appInForeground = false;
    boolean                 localPushNotifications = false;
    boolean					firebaseEnabled = false;
	String 					utmSource = null;
	/**
	 * Timer driving air-state watching; it is active only when airWatchIntervalSeconds is above 0,
	 * is cancelled on each activity stop and is recreated on each activity start.
	 */
	CountDownTimer			airStateTimer = null;
	long					airWatchIntervalSeconds = 0;
	private final List<Object>	objects = new ArrayList<Object>();

    /**
     * Private so the singleton is only built by getInstance; it only constructs the wrapper
     * objects, and settings are applied afterwards.
     */
    private MRGService()
    {
        revenueTracker = new AppsFlyerProvider();
        analyticsTracker = new GoogleAnalyticsSdk();
        eventSender = new FlurrySdk();
        samsungBilling = new SamsungBillingSdk();
        myTracker = new TrackerHost();
        chartboost = new ChartboostAdapter();
        conversionTracker = new GoogleConversionTracker();
        myCom = new MyComProvider();
    }

	/**
	 * Builds a new PrefsWrapper over the static application context on each call, so setAppContext
	 * must have run first.
	 */
	public static SharedPreferences getPreferences( String name )
	{
		SharedPreferences pref = new PrefsWrapper(appContext, name);
        return pref;
	}

	/**
	 * Keeps the application context rather than the given one, so an activity passed in is not
	 * retained; a null argument is logged and leaves the previous value in place.
	 */
	public static void setAppContext( Context context )
	{
		if (context != null)
		{
            appContext = context.getApplicationContext();
		}
		else
		{
			Logger.error("setAppContext value is null!!!");
		}
	}

	/**
	 * Shorthand for initialize without extras or saved module state.
	 */
	public static void initialize(Context contextPar, ServerDataSender.Listener serverData, String userId, String source)
	{
        initialize(contextPar,serverData,userId,source,null);
    }

	/**
	 * Shorthand for initialize without saved module state.
	 */
	public static void initialize(Context contextPar, ServerDataSender.Listener serverData, String userId, String source, Bundle extras)
	{
        initialize(contextPar,serverData,userId,source,extras,null);
    }

    /**
     * Метод initialize
     *  подготавливает модуль сервиса.
     *  @param contextPar - экземпляр контекста приложения (активити)
     *  @param serverData - делегат который будет получать ответы от сервера
     *  @param userId - id игрока
     *  @param source - источник
     *  @param extras - настройки сервиса
     *  @param resendParams - сохранённые параметры модулей
     */
    @SuppressWarnings("static-access")
    public static void initialize( Context contextPar, ServerDataSender.Listener serverData, String userId, String source, Bundle extras, Bundle resendParams)
    {
        // Start time for the timing log written at the end of the method.
        long startTimeMsec = System.currentTimeMillis();

    	Logger.logCallSite();
    	Logger.debugLog(String.format("MRGS Initialization (%s:%s)", "3.8.136", "11178"));

        MrgUtils.initSessionKey();

    	// Must come before getInstance, which throws when appContext is null and reads the XML
    	// settings through it.
    	MRGService.setAppContext( contextPar.getApplicationContext() );

        // On first use this creates the singleton and applies the XML settings, which the extras
        // applied below can then override.
        MRGService service = MRGService.getInstance();

        if(null != service)
        {
        	// A null or empty userId or source stops here, before initialized is set, so later
        	// onStart and onStop calls only log an error.
        	if ((userId == null || userId.equals("")) || (source == null || source.length() == 0))
        	{
				Logger.error("error initialization MRGService, invalide params");
				return;
        	}
        	
            service.context = contextPar;

            MRGService.delegate = serverData;

            ApplicationSession.getInstance().setCustomUserId(userId);
            ApplicationSession.getInstance().setCustomSource(source);
            // Location use defaults to whether either location permission is granted; a
            // "locations" key in extras overrides this at the next step.
            service.locationsEnabled = (MrgUtils.hasPermission(contextPar, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
										MrgUtils.hasPermission(contextPar, android.Manifest.permission.ACCESS_COARSE_LOCATION));

            service.applyBundleSettings(extras);

            // Restores saved module state after settings are applied, so bundle-restored module
            // values are read last.
            service.restoreState(resendParams);

            // The handler must exist before TransferManager.start, because onResult posts delegate
            // messages to it.
            service.createHandler();

            // intercept all exceptions
            CrashHandlerInstaller.installHandler(Thread.currentThread());

			Logger.verbose("initialization MRGService!");
            // Throws RuntimeException on a version mismatch, before initialized is set, leaving
            // the service unusable.
            checkVersion();

            // Has to be set before createCampaign below, which throws
            // ServiceNotInitializedException otherwise.
            initialized = true;

			service.analyticsTracker.onAttach(contextPar);
			service.revenueTracker.onAttach(contextPar);
			service.eventSender.onAttach(contextPar);
			service.myTracker.onAttach(contextPar);

			service.chartboost.onAttach(contextPar);

			try
			{
				// Creates campaign 0 without in-app support; onResult and onUncaughtException fall
				// back to this entry.
				service.createCampaign(false);
			}
			catch (MRGService.ServiceNotInitializedException e)
			{
				Logger.logErrorMessage("Service not initialized! ", e);
			}

            service.gameCenterManager = new GameCenterController(contextPar);

			// Registers this service as the TransferManager listener, so from here server
			// responses arrive in onResult and onFailure.
			TransferManager.start(service);

			// Runs after TransferManager.start because it may queue a Tracking request through
			// TransferManager.send.
			service.trackSourceApp(contextPar);

            ((GdprManager)ServiceApi.ServiceLocator.getInstance()).resendSavedParams(contextPar);
        }
        else
        {
			Logger.verbose("error initialization MRGService!");
		}

        long endTimeMsec = System.currentTimeMillis();
        long timeElapsed = endTimeMsec - startTimeMsec;
        Logger.verbose("[TIMING] MRGS.service() took " + String.valueOf(timeElapsed) + " ms");
    }

    /**
     * Called twice, once with the XML bundle from getInstance and once with initialize's extras;
     * only keys present in the bundle change fields, so the later call wins for those keys. A
     * value of the wrong type throws ClassCastException, and a null Boolean value throws on
     * unboxing.
     */
    private void applyBundleSettings(Bundle bundle)
	{
		Logger.logCallSite();
    	if(bundle == null)
    		return;
    	
    	if(bundle.containsKey("debug"))
			debug = (Boolean)bundle.get("debug");

		if(bundle.containsKey("locations"))
			locationsEnabled = (Boolean)bundle.get("locations");

		if(bundle.containsKey("pushNotifications"))
			pushChannel = (String)bundle.get("pushNotifications");

		if(bundle.containsKey("pushIcon"))
			pushIcon = (String)bundle.get("pushIcon");

		if(bundle.containsKey("pushLargeIcon"))
			pushLargeIcon = (String)bundle.get("pushLargeIcon");

		if(bundle.containsKey("testDevice"))
			testDevice = (Boolean)bundle.get("testDevice");

		if(bundle.containsKey("crashReports"))
			crashReports = (Boolean)bundle.get("crashReports");

		if(bundle.containsKey("billing"))
            billingProvider = (String)bundle.get("billing");

        if(bundle.containsKey("localPushNotifications"))
            localPushNotifications = bundle.getBoolean("localPushNotifications");

        if(bundle.containsKey("utmSource"))
            utmSource = bundle.getString("utmSource");

        if(bundle.containsKey("firebase"))
            firebaseEnabled = (Boolean)bundle.get("firebase");

        // Uses the debug value as it stands after this bundle, so the extras call can change the
        // XML result.
        ReflectionUtils.rethrowErrors = debug;

        // An empty or null push icon name falls back to the resource entry name of the
        // application's own icon.
        if (this.pushIcon == null || this.pushIcon.length() == 0)
		{
			ApplicationInfo ai = MRGService.appContext.getApplicationInfo();
			this.pushIcon = MRGService.appContext.getResources().getResourceEntryName(ai.icon);
		}
    }

	/**
	 * Logs the crash, dumps every live thread (name, priority, state, stack text) into a map, and
	 * builds a HandleException request; the report is sent when crash reports are enabled or the
	 * crash trace mentions the advert code.
	 */
	static void onUncaughtException(Thread thread, Throwable crashException)
	{
		Logger.logErrorMessage("[UncaughtException] " + crashException.getLocalizedMessage(), crashException);

		MRGSMap otherThreadDump = new MRGSMap();
		
		for (Thread otherThread : Thread.getAllStackTraces().keySet())
		{
	        String stackTrace = "";
	           
	        for (StackTraceElement stackTraceElement : otherThread.getStackTrace()) 
	        {
	        	stackTrace += stackTraceElement + "\n";
	        }
	        
	        MRGSMap otherThreadInfo = new MRGSMap();
	        otherThreadInfo.addObject("name", otherThread.getName());
			otherThreadInfo.addObject("priority", otherThread.getPriority());
			otherThreadInfo.addObject("state", otherThread.getState().toString());
			otherThreadInfo.addObject("stackTrace", stackTrace);
			otherThreadDump.addObject(otherThread.getName(), otherThreadInfo);
		}
		
		Logger.verbose(otherThreadDump.toString());

		StringWriter sw = new StringWriter();
		crashException.printStackTrace(new PrintWriter(sw));

        // Detects advert-related crashes by searching the printed stack trace text for
        // "MRGSAdvert"; such crashes are reported even with crashReports off.
        boolean crashRelatedToAdvert = sw.toString().contains("MRGSAdvert");

        if (crashRelatedToAdvert)
        {
            // Saves crash state on campaign 0 through showFirstCampaign.
            if (instance != null && instance.context != null)
                instance.showFirstCampaign();
        }
		
		MRGSMap postData = new MRGSMap();
        postData.addObject("ExceptionReason", crashException.getMessage());
        postData.addObject("ExceptionBacktrace", sw.toString());
		postData.addObject("threadName", thread.getName());
		postData.addObject("threadPriority", thread.getPriority());
		postData.addObject("threadState", thread.getState().toString());
		postData.addObject("otherThreads", otherThreadDump);
		postData.addObject("Reason", "UncaughtException");

        // Requests use GET for the action name, POST for the body and SENDING_PARAMS for transfer
        // options; SEND_NOW false leaves this report to TransferManager's normal schedule.
        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", "HandleException"));
        params.put("POST", postData);
        params.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", false));

		if(instance.crashReports	|| crashRelatedToAdvert)
		{
            TransferManager.send(params);
        }

		// Analytics and event tracking of the exception happen only with crash reports enabled and
		// a context set.
		if(instance != null)
			if (instance.context != null)
				if(instance.crashReports)
				{
					instance.analyticsTracker.logException(instance.context, thread.getName(), crashException);
					instance.eventSender.logError("UncaughtException", thread.getName(), crashException);
                }
	}

	/**
	 * Sends the install source once: the utmSource setting wins; otherwise it looks for a string
	 * resource named after this app's package inside a fixed vendor package. The preference
	 * checked first is set by onResult only after a successful Tracking reply to a request marked
	 * VENDOR, so unconfirmed sends repeat on later initializations.
	 */
	private void trackSourceApp(Context context)
	{
		if (MrgUtils.getBoolPref("MRGSIsSourceSent", false))
			return;

		String sourceApp = null;
		if (utmSource != null && utmSource.length() > 0)
			sourceApp = utmSource;
		else
		{
			try
			{
				Context sourceContext = context.createPackageContext("com.my.games.vendorapp", Context.CONTEXT_RESTRICTED);
				String resName = context.getPackageName();
				// getIdentifier returns 0 when no such resource exists, which leaves sourceApp
				// null and skips sending.
				int id = sourceContext.getResources().getIdentifier(resName, "string", sourceContext.getPackageName());
				if (id > 0)
					sourceApp = sourceContext.getResources().getString(id);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Logger.verbose(String.format("Could not find source app %s", "com.my.games.vendorapp"));
			}
		}

		if (sourceApp != null && sourceApp.length() > 0)
		{
            MRGSMap trackingMap = new MRGSMap("utm_source", sourceApp);

            MRGSMap params = new MRGSMap();
            params.put("GET", new MRGSMap("action", "Tracking"));
            params.put("POST", new MRGSMap("tracking", trackingMap));
            // The VENDOR flag lets onResult recognise the reply to this request and set the
            // once-only preference.
            params.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("VENDOR", true));

            TransferManager.send(params);
            MrgUtils.putStringPref("MRGSUtmSource", sourceApp);
            ReferrerReceiver.deliverReferrer(context, sourceApp);
		}
	}

	/**
	 * For each module from getModules, reads the sub-bundle stored under that module's element
	 * name; modules without an entry keep their current state, and a null bundle does nothing.
	 */
	private void restoreState(Bundle instate)
	{
		if(null == instate)
			return;

		for (XmlConfigElement module : getModules())
		{
			if (instate.containsKey(module.getElementName()))
			{
                Bundle bin = instate.getBundle(module.getElementName());
                module.readBundle(bin);
		    }
		}
	}
	
	/**
	 * Runs from onStart when no tracked activity was started, so it marks the transition from
	 * background to foreground.
	 */
	private void onAppStarted(Activity activity)
	{
		Logger.verbose("App is starting");
		appInForeground = true;

		// Transfers paused by onAppStopped resume when the app returns to the foreground.
		TransferManager.resume();

        ApplicationSession.getInstance().startSession();
        analyticsTracker.trackCampaign( activity );

		if(locationsEnabled)
		{
			LocationTracker.getInstance().requestLastKnownLocations();
		}

        long timestampSeconds = MrgUtils.currentTimeSeconds();
        long diffTime = timestampSeconds - lastSessionTime;
        Logger.verbose("diffTime = " + diffTime);
        // The gap is measured from the last resend, not from the last stop: with lastSessionTime
        // 1000, a start at 1150 gives 150 and sends nothing, while a start at 1181 gives 181 and
        // resends.
        boolean isSessionRestore = diffTime > 180;

        if (isSessionRestore)
        {
            lastSessionTime = timestampSeconds;
            ServerDataSender.getInstance().sendServerData();
        }

        UserManager.getInstance().reset();

        // Grouped notifications are cleared only when remote pushes have a channel or local pushes
        // are enabled.
        if ((pushChannel != null && pushChannel.length() > 0) || localPushNotifications )
        {
            PushGroupingStorage.getInstance(activity.getApplicationContext()).clearAll(activity);
        }

		// The status update runs on a pool thread, keeping onStart off that work.
		ThreadPoolManager.execute(new StatusUpdateRunnable(this));
	}
	
	public static Context getContext()
	{
		return appContext;
	}

	static public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Метод getInstance ()
	 *      получение ссылки на MRGService, производим инициализацию единственный раз при первом вызове
	 *      
	 *      перед вызовом необходимо задать контекст приложения через setAppContext()
	 */
	static public synchronized MRGService getInstance()
	{
		if( instance == null )
		{
            // The XML settings are loaded only on this first call; later calls return the same
            // object without rereading them.
            instance = new MRGService();

			if (appContext == null) {
				throw new RuntimeException("MRGS app context is null! Maybe you did not call MRGService.setAppContext() in your Application class.");
			}

            // Defaults are restored before the XML is applied; if loading fails they remain and
            // only an error is logged.
            instance.resetSettings(); // reset to defaults
			MrgServiceXmlParser xmlP = new MrgServiceXmlParser();

			if(xmlP.load(appContext))
			{
                Bundle bundle = xmlP.toBundle();
                instance.applyBundleSettings(bundle);
			}
			else
			{
				Logger.error("Error in processing of file of settings!");
			}
		}
		return instance;
	}

	/**
	 * Compares the version string built into this class with the one reported by VersionChecker.
	 */
	static private void checkVersion()
	{
		if (!VersionChecker.isVersionCompatible("3.8.136"))
			throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
	}

	private void createHandler()
	{
        ServiceMessageHandler callback = new ServiceMessageHandler(this);
        // ServiceMessageHandler processes the messages onResult posts, keyed by arg1.
        messageHandler = new Handler(callback);
	}

	// On app exit

	private void onAppStopped()
	{
		Logger.verbose("App is closing");

		DeviceInfo.getInstance().refreshMemoryMb();
        ApplicationSession.getInstance().sendApplicationExit();

		// Network transfers stay paused until the next onAppStarted resumes them.
		TransferManager.pause();

        // The offset is recomputed from the next response that carries "currentTime".
        this._serverTimeOffset = 0;

		if(locationsEnabled)
		{
			// With locations enabled, location tracking is started when the app leaves the
			// foreground.
			LocationTracker.getInstance().startTracking();
		}
		
		UserManager.getInstance().persistUsers();
		
		appInForeground = false;
	}
	
	/**
	 * Clears only debug, locations, push channel, test device and crash reports; push icons,
	 * billing provider, firebase and utmSource keep their field defaults.
	 */
	private void resetSettings()
	{
		Logger.logCallSite();
		MRGService.debug = false;

		locationsEnabled = false;
		pushChannel = "";
		testDevice = false;
		crashReports = false;
	}

	/**
	 * Saves crash state on campaign 0 if the list is non-empty; it does not display anything.
	 */
	private void showFirstCampaign()
	{
		if (advertCampaigns.size() > 0)
		{
			AdvertisingImpl campaign = advertCampaigns.get(0);

			if (campaign != null)
				campaign.saveCrashState();
		}
	}

	/**
	 * Cancels only when watching is enabled; the timer object stays so restartAirTimer can replace
	 * it.
	 */
	private void cancelAirTimer()
	{
		synchronized (this)
		{
			if (airStateTimer != null && airWatchIntervalSeconds > 0)
				airStateTimer.cancel();
		}
	}

	/**
	 * Recreates the timer with the stored interval; the nested synchronized block in
	 * watchAirApplicationState reenters the same monitor.
	 */
	private void restartAirTimer()
	{
		synchronized (this)
		{
			if (airWatchIntervalSeconds > 0)
			{
				watchAirApplicationState(airWatchIntervalSeconds);
			}
		}
	}

	/**
	 * Thrown by createCampaign when initialize has not completed.
	 */
	public static class ServiceNotInitializedException extends Exception
	{
		ServiceNotInitializedException()
		{
			super("MRGService.service() method was not called!");
		}
	}
	
	/**
	 * Each campaign's id is the list size before adding, so it matches its index: after initialize
	 * the list holds id 0 and the next call adds id 1. The advertisingid that onResult reads from
	 * request options is looked up by this index.
	 */
	public AdvertCallbacks createCampaign(boolean shouldSupportInApps) throws MRGService.ServiceNotInitializedException
	{
		if (!initialized)
		{
			throw new ServiceNotInitializedException();
		}

		this.advertCampaigns.add(new AdvertisingImpl(context, shouldSupportInApps, true, advertCampaigns.size()));
		return this.advertCampaigns.get(advertCampaigns.size() - 1);
	}
	
	/**
	 * Stores the interval, then replaces any running timer with a new CallbackTimer; 5 seconds
	 * gives 5000 ms and 5001 ms as the timer's two durations. An interval of 0 or less also
	 * disables cancel and restart on activity stop and start.
	 */
	public void watchAirApplicationState(long intervalInSeconds)
	{
		Logger.logCallSite();
        Logger.debugLog(String.format("MRGS watchAirApplicationState (%d)", intervalInSeconds));

        this.airWatchIntervalSeconds = intervalInSeconds;

        synchronized (this)
		{
			if (airStateTimer != null)
				airStateTimer.cancel();

			airStateTimer = new CallbackTimer(this, TimeUnit.SECONDS.toMillis(intervalInSeconds), TimeUnit.SECONDS.toMillis(intervalInSeconds) + 1).start();
		}
	}

	/**
	 * Counts each started activity once; the start event fires when the count is 0 before this
	 * call, and the count is raised only at the end.
	 */
	public void onStart(Activity activity)
	{
		if (isInitialized())
		{
            Activity prevActivity = this.activityTracker.getTopActivity();

            // A repeated start of the activity already on top returns early, so the count is not
            // raised twice for it.
            if (prevActivity != null && prevActivity.equals(activity))
            {
                Logger.trace("MRGService.onStart() trying to call onStart for previous Activity");
                return;
            }

            long startTimeMsec = System.currentTimeMillis();

			Logger.logCallSite();
			Logger.verbose(activity.getClass().getName() + ".onStart()");
			this.activityTracker.addActivity(activity);
			if(this.startedActivityCount == 0)
			{
				onAppStarted(activity);
			}

            // When billing is set up, a store billing helper is started on every activity start.
            if (Billing.isInitialized())
            {
                Billing iabHelper = Billing.createForStore();
                iabHelper.start();
			}

			restartAirTimer();

			analyticsTracker.onStart(activity);
			eventSender.onStart(activity);

            chartboost.startChartboost(activity);

            myTracker.onResume(activity);
            conversionTracker.reportAutomatedUsage();

			startedActivityCount++;

            long endTimeMsec = System.currentTimeMillis();
            long timeElapsed = endTimeMsec - startTimeMsec;
            Logger.verbose("[TIMING] MRGS.onStart() took " + String.valueOf(timeElapsed) + " ms");
		}
		else
		{
			Logger.error("MRGService.OnStart called before service init!");
		}
	}

	/**
	 * The key argument is the raw JSON reply; it is parsed into a map and routed by its "action".
	 * Promo code, BankCheckReceipt and ServerData/PromoBanners replies return early; other actions
	 * fall through to the shared errorText check.
	 */
	@Override
	public void onResult(String key, MRGSMap requestDict)
	{
		Logger.logCallSite();
		Logger.verbose("loadData = " + key);

        MRGSMap dictionary = MrgsJsonConverter.parseMap(key);
		if (dictionary != null && dictionary.valueForKey("action") != null)
		{
			String action = dictionary.valueForKey("action").toString();

            if (dictionary.containsKey("currentTime"))
            {
                Object timeString = dictionary.valueForKey("currentTime");
                // Integer.parseInt throws NumberFormatException for a non-integer currentTime
                // value.
                int serverTime = Integer.parseInt(timeString.toString());
                int myTime = MrgUtils.currentTimeSeconds();
                this._serverTimeOffset = serverTime - myTime;
            }

			// Promo code replies go to PromoCodeManager as either an error text or the full map,
			// bypassing the shared error handling below.
			if (action.equals("createPromoCode") || action.equals("getAllPromoCodes"))
			{
				Object errorDict = dictionary.valueForKey("errorText");
				if (errorDict != null)
				{
					String error = errorDict.toString();
					PromoCodeManager.getInstance().notifyError(error);
				}
				else
				{
					PromoCodeManager.getInstance().handleResponse(dictionary);
				}
				return;
            }
            else if (action.equals("Tracking"))
            {
                // On an OK reply the referrer is marked removed and, if the request carried VENDOR
                // true, trackSourceApp stops sending on later runs.
                if (dictionary.containsKey("response") && dictionary.get("response").equals("OK"))
                {
                    ReferrerReceiver.markRemoved();
                    MrgUtils.putBoolPref("MRGSIsRefferChecked", true);

					boolean isVendor = false;
					Object vendorObj = requestDict.getFromPath("SENDING_PARAMS", "VENDOR");
					if (vendorObj != null)
					{
						isVendor = ((Boolean)vendorObj).booleanValue();
					}

					if (isVendor)
						MrgUtils.putBoolPref("MRGSIsSourceSent", true);
                }
			}
			else if (action.equals("iuas_get_gamecenter"))
			{
                if (dictionary.containsKey("response") && gameCenterManager != null)
                {
					Object server = dictionary.get("response");
					if (server != null && server instanceof MRGSMap)
					{
						gameCenterManager.getCampaigns().update((MRGSMap)dictionary.get("response"));
					}
                }
			}
			else if ((action.equals("iuas_check_campaign") || action.equals("iuas_test_campaign")))
			{
				// Targets campaign 0 unless the request options carry an Integer advertisingid
				// below the list size; a "roller" response_type is passed on as a flag.
				if (dictionary.containsKey("response") && advertCampaigns.size() > 0)
				{
					AdvertisingImpl campaign = advertCampaigns.get(0);

					Object obj = requestDict.getFromPath("SENDING_PARAMS", "advertisingid");
					if (obj != null && obj instanceof Integer)
					{
						int id = ((Integer)obj).intValue();
						if (id < advertCampaigns.size())
							campaign = advertCampaigns.get(id);
					}

					boolean isRoller = dictionary.containsKey("response_type") && dictionary.get("response_type").equals("roller");

					Object server = dictionary.get("response");
					if (server != null && server instanceof MRGSMap)
						campaign.processMap((MRGSMap)dictionary.get("response"), isRoller);
				}

				if (dictionary.containsKey("isTest"))
				{
					// Only "1" turns debug on; any other value leaves it unchanged.
					String value = (String)dictionary.get("isTest");
					debug = debug || value.equals("1");
				}
			}
            else if (action.equals("BankCheckReceipt"))
            {
				// Requests marked PAYMENT_STAT_ONLY are not forwarded to billing; otherwise an
				// errorText is sent with an "[SrvAns]" prefix, and a success passes the response
				// as the receipt, with "sq" as transaction id or "" when absent.
				if (Billing.isInitialized())
				{
					boolean statOnly = false;
					Object obj = requestDict.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
					if (obj != null)
						statOnly = ((Boolean)obj).booleanValue();

					if (!statOnly)
					{
						Object errorObject = dictionary.valueForKey("errorText");
						Object tid = dictionary.valueForKey("sq");

						if (errorObject != null)
						{
							String error = errorObject.toString();
							Billing.createForStore().sendRequest("[SrvAns]" + error, tid != null ? tid.toString() : "", requestDict);
						}
						else
						{
							String receipt = dictionary.valueForKey("response").toString();
							Billing.createForStore().sendRequestAsync(receipt, tid != null ? tid.toString() : "", requestDict);
						}
					}
				}
				return;
            }

            // For the remaining actions, an error reply is logged and dropped.
            Object errorDict = dictionary.valueForKey("errorText");
            if (errorDict != null)
            {
                String error = errorDict.toString();
                Logger.verbose("action = " + action);
                Logger.verbose("errorText = " + error);
                return;
            }


            Message message;
			MRGSMap response;

			// Only the nested response.client map is delivered; a missing level returns silently,
			// and the payload reaches the delegate through messageHandler with arg1 set to
			// serverDataWhat.
			if (action.equals("ServerData"))
			{
				if(delegate != null)
				{
					if (dictionary == null)
						return;

					MRGSMap responseDict = (MRGSMap)dictionary.valueForKey("response");
					if (responseDict == null)
						return;

					response = (MRGSMap)responseDict.valueForKey("client");
					if (response == null)
						return;

					message = new Message();
					message.arg1 = MRGService.serverDataWhat;
					message.obj = response;

					messageHandler.sendMessage(message);
					return;
				}
			}
			else if (action.equals("PromoBanners"))
			{
				if(delegate != null)
				{
					MRGSMap responseDict = (MRGSMap)dictionary.valueForKey("response");
					response = (MRGSMap)responseDict.valueForKey("client");

					if (response == null)
						return;

					message = new Message();
					message.arg1 = MRGService.promoBannersWhat;
					message.obj = response;

					messageHandler.sendMessage(message);
					return;
				}
			}
			else
			{
				return;
			}

			// Reached only when ServerData or PromoBanners arrive while delegate is null.
			Logger.error("_loadDelegate is null");
		}
	}

	/**
	 * The original request sits under "params" in the failure map; failed BankCheckReceipt or
	 * BankFinishReceipt calls go to billing with an "[NetProblem]" prefix and no transaction id,
	 * and a failed game center request updates its campaigns with null.
	 */
	@Override
	public void onFailure(MRGSMap dictionary, String error, MRGSMap requestDict)
	{
		Logger.error("uploadFailed error = " + error);

		if (dictionary != null)
		{
			MRGSMap sm = (MRGSMap)dictionary.valueForKey("params");
			if (sm != null)
			{
				MRGSMap getMap = (MRGSMap)sm.valueForKey("GET");
				if (getMap != null)
				{
					String action = (String)getMap.valueForKey("action");

					Logger.error("action = " + action + " uploadFailed error = " + error);

					if (action.equals("BankCheckReceipt") || action.equals("BankFinishReceipt"))
					{
						if (Billing.isInitialized())
						{
							PayLog.log("uploadFailed", action + " - " + error);
							if (error != null)
								Billing.createForStore().sendRequest("[NetProblem] " + action + " - " + error, null, requestDict);
						}
					}
					else if (action.equals("iuas_get_gamecenter"))
					{
						if (gameCenterManager != null)
							gameCenterManager.getCampaigns().update(null);
					}
				}
			}
		}
	}

	/**
	 * Requires price_amount_micros, price_currency_code and type in the item map; the micros are
	 * scaled by 1E-6, so 1990000 becomes 1.99. Any exception while reporting is logged and not
	 * rethrown.
	 */
	void trackPurchase(PurchaseItem purchaseItem) {
		try {
			if (purchaseItem == null || purchaseItem.dictionary == null)
				return;

			Object amountObj = purchaseItem.dictionary.get("price_amount_micros");
			Object currencyObj = purchaseItem.dictionary.get("price_currency_code");
			Object typeObj = purchaseItem.dictionary.get("type");

			if (amountObj != null && currencyObj != null && typeObj != null) {
				double purchaseAmount = Double.valueOf(amountObj.toString()) * 1E-6;
				String currencyCode = currencyObj.toString();
				String purchaseType = typeObj.toString();

				analyticsTracker.trackPurchase(purchaseItem.transactionId, purchaseAmount, currencyCode, purchaseType, purchaseItem.sku, purchaseItem.title);
				revenueTracker.trackPurchase(context, purchaseAmount, currencyCode);
				// Each tracked purchase notifies the conversion tracker.
				conversionTracker.reportFirstPurchase();

                Map<String, String> param = new HashMap<String, String>();
                param.put("price", "" + purchaseAmount);
                param.put("currency", currencyCode);
                param.put("sku", purchaseItem.sku);
                param.put("title", purchaseItem.title);

				eventSender.trackPayEvent("MRGSpurchase", param);
			}
		}
		catch (Throwable e)
		{
			Logger.logErrorMessage("Fail to track purchase info", e);
		}
	}

    /**
     * Reports the given amount as USD to the analytics, revenue and event trackers, taking the
     * purchase type from the item; a null item does nothing.
     */
    void trackUsdPurchase(PurchaseItem purchaseItem, String currencyCode, double purchaseAmount)
    {
        if (purchaseItem == null)
            return;

        analyticsTracker.trackPurchase(purchaseItem.transactionId, purchaseAmount, "USD", purchaseItem.type, purchaseItem.sku, purchaseItem.title);
        revenueTracker.trackPurchase(context, purchaseAmount, "USD");

        Map<String, String> param = new HashMap<String, String>();
        String strAmount = "" + purchaseAmount;
        param.put("price", strAmount);
        param.put("currency", "USD");
        param.put("sku", purchaseItem.sku);
        param.put("title", purchaseItem.title);
        eventSender.trackPayEvent("MRGSpurchase", param);
    }

	/**
	 * Removes the activity, cancels the air timer, notifies trackers and lowers the count;
	 * reaching 0 runs onAppStopped.
	 */
	public void onStop(Activity activity)
	{
		if (isInitialized())
		{
			Logger.verbose(activity.getClass().getName() + ".onStop()");

			this.activityTracker.removeActivity(activity);

            cancelAirTimer();

            analyticsTracker.onStop(activity);
            eventSender.onStop(activity);

			chartboost.stopChartboost(activity);

			myTracker.onPause(activity);

			startedActivityCount--;
            if (startedActivityCount == 0)
                onAppStopped();
		}
		else
		{
			Logger.error("MRGService.OnStop called before service init!");
        }
    }

    /**
     * Queues an immediate Tracking request built from saved referrer parameters; it returns false
     * when there is no context, no parameters, or the "_mrgs_removed" marker is present, and true
     * once sent.
     */
    boolean sendPendingTracking()
    {
        if (context != null)
        {
            Map<String, String> refferrers = ReferrerReceiver.loadReferrerParams();

            HashMap<Object, Object> trackingMap = new MRGSMap();
            trackingMap.putAll(refferrers);

            if (trackingMap.size() > 0)
            {
                if (trackingMap.containsKey("_mrgs_removed"))
                    return false;

                MRGSMap params = new MRGSMap();
                params.put("GET", new MRGSMap("action", "Tracking"));
                params.put("POST", new MRGSMap("tracking", trackingMap));
                params.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));

                TransferManager.send(params);
                return true;
            }
        }

        return false;
    }

    public AppsFlyerProvider getRevenueTracker()
    {
        return revenueTracker;
    }

    /**
     * Returns the top activity tracked by onStart/onStop, or whatever ActivityStack gives when
     * none is tracked.
     */
    public Activity getCurrentActivity()
    {
        return activityTracker.getTopActivity();
	}

	/**
	 * Builds a new list each call in a fixed order, including the shared AdmanSettings object;
	 * restoreState uses it to match saved sub-bundles by element name.
	 */
	List<XmlConfigElement> getModules()
	{
		List<XmlConfigElement> res = new LinkedList<XmlConfigElement>();
		res.add(revenueTracker);
		res.add(analyticsTracker);
		res.add(AdmanSettings.getSettings());
		res.add(eventSender);
        res.add(samsungBilling);
        res.add(myTracker);
		res.add(chartboost);
        res.add(conversionTracker);
        res.add(myCom);
        return res;
    }

	public GoogleAnalyticsSdk getAnalytics()
	{
		return this.analyticsTracker;
	}

    GoogleConversionTracker getConversionTracker()
    {
        return this.conversionTracker;
    }

    public TrackerHost getMyTracker()
    {
        return myTracker;
    }
}
