/*
 * Exposes the four stage chains of a wrapped provider and fans each config update out to the
 * stages in them. applyConfig walks the main, crash, view and custom chains in that order; each
 * stage that is a config source and lists the config's version among its keys receives the config.
 */
package app.snapshot;

import java.util.Collection;

import config.ConfigNode;
import config.ConfigSource;

public class ProcessorChain implements ConfigSource, StageProvider {
  public final StageProvider delegate;

  public ProcessorChain(StageProvider delegate) {
    this.delegate = delegate;
  }

  public final void dispatch(PipelineStage next, ConfigNode newItem) {
    // Follows getNext links until null, so a stage that appears in two chains receives the same
    // config twice.
    while (next != null) {
      if (next instanceof ConfigSource) {
        ConfigSource source = (ConfigSource) next;
        // A node receives the config only if its config keys include the config's version.
        if (source.getConfigKeys().contains(newItem.getVersion())) {
          source.applyConfig(newItem);
        }
      }
      next = next.getNext();
    }
  }

  @Override
  public PipelineStage getViewChain() {
    return delegate.getViewChain();
  }

  @Override
  public PipelineStage getCustomChain() {
    return delegate.getCustomChain();
  }

  @Override
  public PipelineStage getMainChain() {
    return delegate.getMainChain();
  }

  @Override
  public PipelineStage getCrashChain() {
    return delegate.getCrashChain();
  }

  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.SUPPORTED_ALL;
  }

  @Override
  public void applyConfig(ConfigNode newValue) {
    dispatch(delegate.getMainChain(), newValue);
    dispatch(delegate.getCrashChain(), newValue);
    dispatch(delegate.getViewChain(), newValue);
    dispatch(delegate.getCustomChain(), newValue);
  }
}
