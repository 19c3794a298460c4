package agent.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;

import analytics.events.AnalyticsEvent;
import errors.AgentException;
import errors.CodedException;
import logging.Logger;
import logging.LoggerFactory;
import state.StateSnapshot;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Main API entry point of the agent.
 * Provides methods to start/stop the agent, control the recorded session,
 * report events and set the sensitivity of views.
 */
@TargetApi(Build.VERSION_CODES.N)
public final class Agent {

	public static final Logger LOG =  LoggerFactory.getLogger(Agent.class);
	/**
	 * Swapped for DefaultAgent.getInstance() by start() when native detection is disabled. Read it
	 * through getDelegate() after starting rather than keeping an earlier reference.
	 */
	public static AgentBase delegate = new ActivityAwareSession();

	private Agent(){
		super();
	}

	/**
	 * Stops the agent.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void stop()  {
		// Every Throwable is logged and swallowed, so stop() never throws.
		try {
			delegate.stopAgent();
		} catch (Throwable e) {
			LOG.logException('e', "Failed stopping",e);
		}

	}

	/**
	 * Adds a {@link View} to the recorded session's layer map.
	 * Does nothing while the agent is not started.
	 * @param view The android view object.
	 * @throws AgentException when tracking the view fails.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static boolean trackView(View view) throws AgentException {
		// While the agent is not started this returns false, and a null view is not rejected.
		if(delegate.isStarted()) {
			// The null check sits outside the try, so this NullPointerException reaches the caller
			// unwrapped. Failures inside the try are wrapped in AgentException.
			if (view == null) {
				throw new NullPointerException("view can't be null");
			} try {
				return delegate.trackView(view);
			} catch (Throwable e) {
				LOG.logException('e', "Failed trackView", e);
				throw new AgentException(e);
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static AgentBase getDelegate() {
		return delegate;
	}


	/**
	 * A coded exception with code 1 does not abort the start.
	 */
	public static boolean isNonFatal(AgentException e) {
		// Only a CodedException with code 1 counts; any other AgentException ends start().
		return e instanceof CodedException && ((CodedException) e).getCode() == 1;
	}

	/**
	 * Disables the sensitivity of the specified {@code View}.
	 *
	 * @param view The android view object.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void disableViewSensitivity(View view){
		disableViewSensitivity(view,VisibilityFlags.newBuilder().unmask().build());
	}

	/**
	 * Disables the sensitivity of the view using the given visibility flags;
	 * unmasked flags are used when none are given.
	 *
	 * @param view  The android view object.
	 * @param flags The visibility flags to be set.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void disableViewSensitivity(View view, VisibilityFlags flags){
		try{
			if(isEnabled()){
				// A null flags argument falls back to unmasked, non-sensitive flags, the same
				// flags the one-argument overload passes.
				flags = flags == null ? VisibilityFlags.newBuilder().unmask().build() : flags;
				delegate.getMaskingManager().disableViewSensitivity(view, flags);
			}
		}catch (Throwable t){
			LOG.logException('s', "Failed disableViewSensitivity",t);
		}
	}

	/**
	 * Ends the current screen and clears the screen name.
	 *
	 * @see #startScreen(String) 
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void endScreen()  {
		try{
			if(isEnabled()){
				LOG.log('d', " endScreen been called on screen %s, screen name has been cleared.", delegate.getCurrentScreen());
				delegate.endScreen();
			}
		}catch (Throwable t){
			LOG.logException('e', "Failed endScreen",t);
		}
	}

	/**
	 * Get the unique ID of the recorded session.
	 *
	 * @return the session Id assigned by the agent.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static String getSessionId(){
		return delegate.getSessionIdIfRunning();
	}
	/**
	 * Get the session URL of the recorded session.
	 *
	 * @return the session URL assigned by the agent.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static String getSessionUrl(){
		return delegate.getReplayUrl();
	}

	/**
	 * Get the current agent state snapshot
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static StateSnapshot getCurrentSession(){
		return delegate.getStateSnapshot();
	}

	/**
	 * Provides access to the session related properties.
	 * @param relation Type of property to retrieve.
	 * @return A map of properties
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static Map<String, String> getSessionData(int relation) {
		return delegate.getSessionProperties(relation);
	}

	/**
	 * Retrieves whether a particular agent feature is enabled.
	 *
	 * @param feature the feature identifier
	 * @return true if the feature is enabled, false otherwise
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static boolean isFeatureEnabled(int feature) {
		return delegate.isFeatureEnabled(feature);
	}

	/**
	 * Check if the agent is running.
	 *
	 * @return true if the agent's session is enabled.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static boolean isEnabled(){
		return delegate.isRunning();
	}

	/**
	 * Tells the pipeline that the named screen begins to load (onScreenLoadBegin).
	 *
	 * @param screenName the screen's name.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void setCustomValue(String screenName){
		// Ignored while the agent is not running. There is no try here, so pipeline failures reach
		// the caller, as they do in setCustomTag and setCustomFlag.
		if(isEnabled()){
			delegate.getScreenEventListener().onScreenLoadBegin(screenName);
		}
	}

	/**
	 * Tells the pipeline that the named screen has loaded (onScreenLoaded).
	 *
	 * @param screenName the screen's name.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void setCustomTag(String screenName){
		if(isEnabled()){
			delegate.getScreenEventListener().onScreenLoaded(screenName);
		}
	}

	/**
	 * Tells the pipeline that the named screen is left (onScreenUnload).
	 *
	 * @param screenName the screen's name.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void setCustomFlag(String screenName){
		if(isEnabled()){
			delegate.getScreenEventListener().onScreenUnload(screenName);
		}
	}

	/**
	 * Opts the user back in to session monitoring.
	 * @param context activity context or application context.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void attachContext(Context context){
		// Not gated on isEnabled and not wrapped, so this runs and may throw even before start().
		delegate.optIn(context);
	}

	/**
	 * Opts the user out of session monitoring from the next start.
	 * @param context activity context or application context.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void detachContext(Context context){
		delegate.optOut(context);
	}

	/**
	 * This will pause all recording; on failure the agent is stopped.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void pauseSession() {
		try {
			if(isEnabled()){
				delegate.setRecording(false);
			}
		} catch (Throwable e) {
			// The agent is stopped before the failure is logged, once at level 'e' and once at
			// 's'.
			stop();
			LOG.logException('e', "Failed to pause the session",e);
			LOG.logException('s', "Failed to pause the session",e);
		}
	}

	/**
	 * This will report a custom event to the current recorded session.
	 *
	 * @param type         of the event.
	 * @param name         of the event.
	 * @param metaData     map of key/value attributes which represent event properties.
	 * @param eventOptions map of system properties.
	 * @see #reportEvent(String, Map)
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void reportCustomEvent(int type, String name, Map<String, Object> metaData, Map<String, Object> eventOptions) {
		if(isEnabled()) {
			// Checked only while enabled; the throw is outside the try, so it reaches the caller.
			// Failures while building or sending the event are only logged.
			if(name == null){
				throw new NullPointerException("Event name can't be null");
			}
			try {
				new AnalyticsEvent(type, name, delegate.getEventRouter(), metaData, eventOptions).sendEvent();
			} catch (Throwable e) {
				LOG.logException('e', "Failed reportCustomEvent", e);
			}
		}
	}

	/**
	 * This will report a user event of type 0 to the current recorded session.
	 *
	 * @param name     of the event.
	 * @param metaData map of key/value attributes, passed as the event options.
	 * @see #reportCustomEvent(int, String, Map, Map)
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void reportEvent(String name, Map<String, Object> metaData) {
		// Sends type 0 with null metadata. The caller's map goes into the event options slot.
		reportCustomEvent(0, name, null, metaData);
	}

	/**
	 * This will continue all recording if {@link #pauseSession()} was previously called.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void resumeSession() {
		try {
			if(isEnabled()){
				delegate.setRecording(true);
			}
		} catch (Throwable e) {
			LOG.logException('e', "Failed to resume the session",e);
			LOG.logException('s', "Failed to resume the session",e);
		}
	}

	/**
	 * Sets a consumer of user messages on session close.
	 *
	 * @param userMessageConsumer the user message consumer
	 * @return true if the consumer was set
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static boolean setCloseCallback(Consumer<String> userMessageConsumer) {
		boolean result = false;
		try {
			// A null consumer is not registered, and false is returned.
			if (userMessageConsumer != null) {
				delegate.addMessageConsumer(userMessageConsumer);
				result = true;
			}
		} catch (Throwable e) {
			LOG.logException('e', "Failed setClseCallback", e);
		}
		return result;
	}

	/**
	 * Set session callback for session's state changes.
	 *
	 * @param sessionCallback the session callback
	 * @see SessionCallback
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void setSessionCallback(SessionCallback sessionCallback) {
		try {
			delegate.addSessionListener(sessionCallback);
		} catch (Throwable e) {
			LOG.logException('e', "Failed setSessionCallback",e);
		}
	}

	/**
	 * Marks the view as sensitive using the given visibility flags;
	 * default flags are used when none are given.
	 *
	 * @param view  The android view object.
	 * @param flags The visibility flags to be set.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void setViewAsSensitive(View view, VisibilityFlags flags) {
		try {
			if(isEnabled()) {
				// A null flags argument falls back to builder defaults: mask mode 1, sensitive,
				// touch state DISPLAY.
				flags = flags == null ? VisibilityFlags.newBuilder().build() : flags;
				delegate.getMaskingManager().setViewAsSensitive(view, flags);
			}
		}catch (Throwable t) {
			LOG.logException('s', "Failed setViewAsSensitive",t);
		}
	}

	/**
	 * This will start recording and submitting data.
	 * @param settings StartupSettings.
	 * @throws AgentException on startup failure.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void start(StartupSettings settings) throws AgentException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				LOG.log('i', "start with StartupSettings=%s",settings);
				// A null settings object throws here; the Throwable handler below wraps that in
				// AgentException.
				if (settings.isNativeDetectionDisabled()) {
					LOG.log('i', "Disabling native detection");
					delegate = DefaultAgent.getInstance();
				}
				delegate.startAgent(settings);
			} catch (AgentException e) {
				LOG.logException('e', "Initialization process failed", e);
				// A non-fatal failure is logged only, and start() returns normally.
				if (!isNonFatal(e)) {
					throw e;
				}
			} catch (Throwable e) {
				LOG.logException('e', "Unexpected exception error", e);
				throw new AgentException(e);
			}
		}
		else {
			// The session callback learns of the exclusion before the exception is thrown, so it
			// sees it even if the caller swallows the throw.
			SessionCallback sessionCallback = delegate.getSessionCallbacks();
            if (sessionCallback != null) {
                sessionCallback.onSessionExcluded("Insufficient sdk level, Examplo Agent requires SDK level 24 to run",null);
            }
			throw new AgentException("Insufficient sdk level, Examplo Agent requires SDK level 24 to run");
		}
	}

	/**
	 * This will start a marked screen view with a delay of 750 milliseconds.
	 * You can end the marked screen view by calling {@link #endScreen()} and then start a new one.
	 *
	 * @param screenName the screen name to apply
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void startScreen(String screenName) {
		try {
			if(isEnabled()){
				// Uses a fixed 750 ms delay; the two-argument overload accepts a custom one.
				delegate.startScreen(screenName, 750);
			}
		} catch (Throwable t) {
			LOG.logException('e', "Failed startScreen",t);
		}
	}

	/**
	 * This will start a marked screen view.
	 * You can end the marked screen view by calling {@link #endScreen()} and then start a new one.
	 *
	 * @param screenName the screen name to apply
	 * @param delayInMs the delay in milliseconds before attempting to start a new screen
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public static void startScreen(String screenName, int delayInMs) throws AgentException {
		if(isEnabled()){
			// Zero is accepted, only negative delays throw, and only while the agent is enabled.
			if(delayInMs < 0){
				throw new AgentException("delayMS should be greater than 0");
			}
			try {
				delegate.startScreen(screenName, delayInMs);
			} catch (Throwable t) {
				LOG.logException('e', "Failed startScreen with delay",t);
			}
		}
	}
}
