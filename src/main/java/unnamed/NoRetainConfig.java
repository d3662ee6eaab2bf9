package unnamed;

/**
 * A RetainConfig whose constructor flag is always false.
 */
public final class NoRetainConfig extends RetainConfig {
   public NoRetainConfig() {
      super(false);
   }
}
