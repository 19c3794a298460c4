/*
 * Tracks use case sessions by key, each with an attached flag, an active flag, and the config and
 * use case it was registered with. attachSession and activateSession create the entry on first use
 * and set one flag; detachSession and deactivateSession clear one flag and drop the entry once
 * both are false, while removeSession drops it outright. The collect and get methods walk the map
 * in key insertion order and return the configs or use cases of entries that pass a flag test.
 */
package app.session;

import obfuscation.strings.StringDecoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionRegistry {
  // Maps sessionId to SessionEntry which will cache use case related session information
  private final Map<String, SessionEntry> sessions = new LinkedHashMap<>();
  /**
   * Read only when the collect methods build their debug message.
   */
  private final String tag;

  public SessionRegistry(String tag) {
    this.tag = tag;
  }

  /**
   * An existing entry is returned unchanged, so entryConfig and useCase are ignored for a known
   * key; updateSession is the way to replace them.
   */
  private SessionEntry getOrCreateEntry(String key, SessionConfig entryConfig, UseCase<?> useCase) {
    SessionEntry sessionEntry = sessions.get(key);

    if (sessionEntry == null) {
      sessionEntry = new SessionEntry(entryConfig, useCase);
      sessions.put(key, sessionEntry);
    }

    return sessionEntry;
  }

  private Collection<SessionConfig> filterConfigs(SessionFilter sessionFilter) {
    ArrayList<SessionConfig> configs = new ArrayList<>();

    for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
      // A null filter accepts every entry.
      if (sessionFilter == null || sessionFilter.accept(entry.getValue())) {
        configs.add(entry.getValue().getConfig());
      }
    }

    return configs;
  }

  private Collection<UseCase<?>> filterUseCases(SessionFilter sessionFilter) {
    ArrayList<UseCase<?>> useCases = new ArrayList<>();

    for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
      if (sessionFilter == null || sessionFilter.accept(entry.getValue())) {
        useCases.add(entry.getValue().getUseCase());
      }
    }

    return useCases;
  }

  // session is active and attached
  private static boolean isAttachedAndActive(SessionEntry session) {
    return session.isAttached() && session.isActive();
  }

  private static boolean isActiveEntry(SessionEntry session) {
    return session.isActive();
  }

  private static boolean isActiveUseCaseEntry(SessionEntry session) {
    return session.isActive();
  }

  /**
   * Returns a fresh builder holding the configs of entries that are both attached and active,
   * added in map order, and passes a message built from the matching keys and the tag to a2_2.a.
   */
  public SessionConfig.SessionConfigBuilder collectAttachedAndActive() {
    SessionConfig.SessionConfigBuilder builder = new SessionConfig.SessionConfigBuilder();
    List<String> filteredKeyList = new ArrayList<>();
    for (Map.Entry<String, SessionEntry> e : sessions.entrySet()) {
      SessionEntry entry = e.getValue();
      if (entry.isAttached() && entry.isActive()) {
        String key = e.getKey();
        builder.add(entry.getConfig());
        filteredKeyList.add(key);
      }
    }
    String debugString = StringDecoder.decode("JpuXF") + filteredKeyList + StringDecoder.decode("JpuXM") + tag;
    androidx.camera.core.a2_2.a(StringDecoder.decode("JpuXr"), debugString);
    return builder;
  }

  /**
   * Returns the configs of the sessions that are attached and active.
   *
   * <p>The returned Collection is unmodifiable.
   */
  public Collection<SessionConfig> getAttachedConfigs() {
    // The view wraps a freshly built list, so later registry changes do not show in a returned
    // collection.
    return Collections.unmodifiableCollection(filterConfigs(SessionRegistry::isAttachedAndActive));
  }

  /**
   * Same as collectAttachedAndActive, but takes every active entry, attached or not.
   */
  public SessionConfig.SessionConfigBuilder collectActiveConfigs() {
    SessionConfig.SessionConfigBuilder builder = new SessionConfig.SessionConfigBuilder();
    ArrayList<String> filteredKeyList = new ArrayList<>();
    for (Map.Entry<String, SessionEntry> e : sessions.entrySet()) {
      SessionEntry entry = e.getValue();
      if (entry.isActive()) {
        builder.add(entry.getConfig());
        filteredKeyList.add(e.getKey());
      }
    }
    String debugString = StringDecoder.decode("JpuXs") + filteredKeyList + StringDecoder.decode("JpuXq") + tag;
    androidx.camera.core.a2_2.a(StringDecoder.decode("JpuX6"), debugString);
    return builder;
  }

  public Collection<SessionConfig> getActiveConfigs() {
    return Collections.unmodifiableCollection(filterConfigs(SessionRegistry::isActiveEntry));
  }

  public Collection<UseCase<?>> getActiveUseCases() {
    return Collections.unmodifiableCollection(filterUseCases(SessionRegistry::isActiveUseCaseEntry));
  }

  public boolean isSessionActive(String key) {
    // An unknown key counts as inactive.
    if (!sessions.containsKey(key)) {
      return false;
    }
    SessionEntry sessionEntry = sessions.get(key);
    return sessionEntry.isActive();
  }

  public void removeSession(String key) {
    // Drops the entry whatever its flags; a missing key is ignored.
    sessions.remove(key);
  }

  public void attachSession(String key, SessionConfig config, UseCase<?> useCase) {
    SessionEntry sessionEntry = getOrCreateEntry(key, config, useCase);
    sessionEntry.setAttached(true);
  }

  public void activateSession(String key, SessionConfig config, UseCase<?> useCase) {
    SessionEntry sessionEntry = getOrCreateEntry(key, config, useCase);
    sessionEntry.setActive(true);
  }

  public void deactivateSession(String key) {
    if (!sessions.containsKey(key)) {
      return;
    }
    SessionEntry sessionEntry = sessions.get(key);
    sessionEntry.setActive(false);
    // Example: attachSession then activateSession on key k leaves one entry with both flags true;
    // detachSession keeps it because it is still active, and deactivateSession then removes it.
    if (!sessionEntry.isAttached()) {
      sessions.remove(key);
    }
  }

  public void detachSession(String key) {
    if (!sessions.containsKey(key)) {
      return;
    }
    SessionEntry sessionEntry = sessions.get(key);
    sessionEntry.setAttached(false);
    if (!sessionEntry.isActive()) {
      sessions.remove(key);
    }
  }

  public void updateSession(String key, SessionConfig config, UseCase<?> useCase) {
    if (!sessions.containsKey(key)) {
      return;
    }
    // Only known keys are updated; the replacement entry copies both flags, so the attached and
    // active state survives a config change.
    SessionEntry newEntry = new SessionEntry(config, useCase);
    SessionEntry oldEntry = sessions.get(key);
    newEntry.setActive(oldEntry.isActive());
    newEntry.setAttached(oldEntry.isAttached());
    sessions.put(key, newEntry);
  }

  /**
   * Predicate over entries, used by filterConfigs and filterUseCases.
   */
  private interface SessionFilter {
    boolean accept(SessionEntry sessionEntry);
  }

  private static final class SessionEntry {
    private boolean attached = false;
    private boolean active = false;

    private final SessionConfig config;
    private final UseCase<?> useCase;

    SessionEntry(SessionConfig config, UseCase<?> useCase) {
      this.config = config;
      this.useCase = useCase;
    }

    boolean isAttached() {
      return attached;
    }

    boolean isActive() {
      return active;
    }

    SessionConfig getConfig() {
      return config;
    }

    UseCase<?> getUseCase() {
      return useCase;
    }

    void setAttached(boolean attached) {
      this.attached = attached;
    }

    void setActive(boolean active) {
      this.active = active;
    }
  }
}
