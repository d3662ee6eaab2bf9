/*
 * Supplier that builds a new Result from five Provider2 sources on every get(). The first four
 * providers are called and their values are cast to Source, Source, Extractor and Scale. The fifth
 * provider is handed over without being called.
 */
package unnamed;

public final class CompositeProvider implements Supplier {
    public final Provider2 firstSource;
    public final Provider2 secondSource;
    public final Provider2 thirdSource;
    public final Provider2 fourthSource;
    public final Provider2 fifthSource;

    public CompositeProvider(Provider2 first, Provider2 second, Provider2 third, Provider2 fourth, Provider2 fifth) {
        this.firstSource = first;
        this.secondSource = second;
        this.thirdSource = third;
        this.fourthSource = fourth;
        this.fifthSource = fifth;
    }

    @Override
    public Result get() {
        // Arguments are evaluated left to right, so the providers run in order from first to
        // fourth on each call and nothing is cached. A value of the wrong type fails with
        // ClassCastException.
        return create((Source) this.firstSource.get(), (Source) this.secondSource.get(), this.thirdSource.get(), this.fourthSource.get(), this.fifthSource);
    }

    public static CompositeProvider of(Provider2 first, Provider2 second, Provider2 third, Provider2 fourth, Provider2 fifth) {
        return new CompositeProvider(first, second, third, fourth, fifth);
    }

    public static Result create(Source first, Source second, Object third, Object fourth, Provider2 fifth) {
        return new Result(first, second, (Extractor) third, (Scale) fourth, fifth);
    }
}
