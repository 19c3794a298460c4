package app.config;

/**
 * A configuration listener of the config agent (BaseAgent.dispatchConfigEvent).
 */
public interface ConfigSubscriber extends config.ConfigSource {
}
