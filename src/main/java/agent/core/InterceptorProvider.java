package agent.core;

import app.capture.ElementFilter;
import logging.Logger;
import logging.LoggerFactory;
import okhttp3.Interceptor;

/**
 * Singleton that provides the agent's HTTP interceptor.
 */
public final class InterceptorProvider {

    public static final Logger LOG = LoggerFactory.getLogger(InterceptorProvider.class);
    public static InterceptorProvider instance = null;
    public SessionListenerHub provider;

    /**
     * Registers the shared hub as agent and event listener on the delegate current at
     * construction; the agents share their listeners, so a delegate that Agent.start switches to keeps them.
     */
    public InterceptorProvider() {
        provider = SessionListenerHub.getInstance();
        AgentBase agent = Agent.getDelegate();
        agent.addAgentListener(provider);
        agent.addEventListener(provider);
        LOG.log('d', "Create singleton AcmeOkHttpProvider");
    }

    public static InterceptorProvider getInstance() {
        // Built lazily on first call and then reused for every later call.
        return null == instance ? (instance = new InterceptorProvider()) : instance;
    }

    /**
     * Falls back to a {@link ElementFilter} when the interceptor can't be created.
     */
    public static Interceptor getInterceptor() {
        Interceptor interceptor = null;
        try {
            interceptor = getInstance().provider.createInterceptor();
        } catch (Exception e) {
            LOG.logException('e', "Failed to create Interceptor", e);
            interceptor = new ElementFilter();
        }
        return interceptor;
    }
}
