package app.session;

/** Implementers provide a way to insert new option values. */
public interface MutableConfig extends Config {
  /** Inserts a configuration value into the configuration data. */
  <ValueT> void insertOption(Option<ValueT> id, OptionPriority priority, ValueT value);

  /** Inserts a value into the configuration data. */
  <ValueT> void setOptionValue(Option<ValueT> id, ValueT value);
}
