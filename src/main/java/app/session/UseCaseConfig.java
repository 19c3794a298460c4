/*
 * Declares the config options a use case reads and the accessors that return their values; each
 * option pairs a decoded name with the value class it holds.
 */
package app.session;

import obfuscation.strings.StringDecoder;

public interface UseCaseConfig extends BaseConfig {
  /**
   * Interface fields are implicitly public static final, so each Option is created once when the
   * interface initialises and is shared by all implementers.
   */
  Config.Option<UseCaseConfigFactory> USE_CASE_FACTORY_OPTION = Config.Option.create(
          StringDecoder.decode("JpuXW"),
          UseCaseConfigFactory.class);
  Config.Option<SessionConfigType> SESSION_CONFIG_OPTION = Config.Option.create(
          StringDecoder.decode("JpuXY"), SessionConfigType.class);
  Config.Option<Integer> PRIORITY_OPTION = Config.Option.create(
          StringDecoder.decode("JpuX7"), Integer.class);
  Config.Option<TargetResolution> TARGET_OPTION = Config.Option.create(
          StringDecoder.decode("JpuX3"),
          TargetResolution.class);
  Config.Option<Boolean> ENABLED_OPTION = Config.Option.create(
          StringDecoder.decode("JpuXZ"),
          Boolean.class);

  SessionConfigType getSessionConfigType();

  UseCaseConfigFactory getUseCaseConfigFactory();

  int getPriority();

  TargetResolution withDefaults(
          TargetResolution targetResolution);
}
