package app.snapshot;

import java.util.Collection;

import config.ConfigNode;
import config.ConfigSource;

/**
 * Forwards config to every ConfigSource found in any stage by walking each stage's linked nodes.
 */
public class ProcessorChain implements ConfigSource, ProcessorChainNode {
  public final ProcessorChainNode delegate;

  public ProcessorChain(ProcessorChainNode delegate) {
    this.delegate = delegate;
  }

  public final void dispatch(ChainNode next, ConfigNode newItem) {
    while (next != null) {
      if (next instanceof ConfigSource) {
        ConfigSource source = (ConfigSource) next;
        // A node receives the config only if its supported events include the config's event type.
        if (source.getSupportedEvents().contains(newItem.getEventType())) {
          source.onConfig(newItem);
        }
      }
      next = next.getNext();
    }
  }

  @Override
  public ChainNode getSecondStage() {
    return delegate.getSecondStage();
  }

  @Override
  public ChainNode getFourthStage() {
    return delegate.getFourthStage();
  }

  @Override
  public ChainNode getFirstStage() {
    return delegate.getFirstStage();
  }

  @Override
  public ChainNode getThirdStage() {
    return delegate.getThirdStage();
  }

  @Override
  public Collection<Integer> getSupportedEvents() {
    return ConfigNode.SUPPORTED_ALL;
  }

  @Override
  public void onConfig(ConfigNode newValue) {
    // Stages are notified in the order first, third, second, fourth, not in stage-number order.
    dispatch(delegate.getFirstStage(), newValue);
    dispatch(delegate.getThirdStage(), newValue);
    dispatch(delegate.getSecondStage(), newValue);
    dispatch(delegate.getFourthStage(), newValue);
  }
}
