/*
 * Gives access to the heads of the view, custom, main and crash processing chains.
 */
package app.snapshot;

public interface StageProvider {
  PipelineStage getViewChain();

  PipelineStage getCustomChain();

  PipelineStage getMainChain();

  PipelineStage getCrashChain();
}
