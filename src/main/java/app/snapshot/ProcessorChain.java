package app.snapshot;

import java.util.Collection;

import config.ConfigNode;
import config.ConfigSource;

/**
 * Forwards config to every ConfigSource found in any stage by walking each stage's linked nodes.
 */
public class ProcessorChain implements ConfigSource, StageProvider {
  public final StageProvider delegate;

  public ProcessorChain(StageProvider delegate) {
    this.delegate = delegate;
  }

  public final void dispatch(PipelineStage next, ConfigNode newItem) {
    while (next != null) {
      if (next instanceof ConfigSource) {
        ConfigSource source = (ConfigSource) next;
        // A node receives the config only if its supported events include the config's event type.
        if (source.getConfigKeys().contains(newItem.getEventType())) {
          source.applyConfig(newItem);
        }
      }
      next = next.getNext();
    }
  }

  @Override
  public PipelineStage getSecondStage() {
    return delegate.getSecondStage();
  }

  @Override
  public PipelineStage getFourthStage() {
    return delegate.getFourthStage();
  }

  @Override
  public PipelineStage getFirstStage() {
    return delegate.getFirstStage();
  }

  @Override
  public PipelineStage getThirdStage() {
    return delegate.getThirdStage();
  }

  @Override
  public Collection<Integer> getConfigKeys() {
    return ConfigNode.SUPPORTED_ALL;
  }

  @Override
  public void applyConfig(ConfigNode newValue) {
    // Stages are notified in the order first, third, second, fourth, not in stage-number order.
    dispatch(delegate.getFirstStage(), newValue);
    dispatch(delegate.getThirdStage(), newValue);
    dispatch(delegate.getSecondStage(), newValue);
    dispatch(delegate.getFourthStage(), newValue);
  }
}
