/*
 * Holds one configuration value, set through a fluent builder, that stays fixed once an Options is
 * built.
 */
package unnamed;

/** Immutable set of options holding an optional configuration value. */
public final class Options {
  /**
   * Built with no config set, so getConfig on it returns null.
   */
  public static final Options DEFAULT = Options.builder().build();

  public final OptionsConfig config;

  public Options(OptionsConfig config) {
    this.config = config;
  }

  public static Builder builder() {
    return new Builder();
  }

  public OptionsConfig getConfig() {
    return config;
  }

  public static final class Builder {
    /**
     * Stays null unless setConfig is called before build.
     */
    public OptionsConfig config = null;

    public Options build() {
      return new Options(config);
    }

    public Builder setConfig(OptionsConfig config) {
      this.config = config;
      return this;
    }
  }
}
