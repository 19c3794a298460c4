package app.snapshot;

/**
 * Hands out the heads of four separately built processing chains.
 */
public interface StageProvider {
  PipelineStage getSecondStage();

  PipelineStage getFourthStage();

  PipelineStage getFirstStage();

  PipelineStage getThirdStage();
}
