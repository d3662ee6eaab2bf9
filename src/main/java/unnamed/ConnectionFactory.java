/*
 * Factory contract building a Pipeline from a given PipelineConfig.
 */
package unnamed;

public interface ConnectionFactory {
    Pipeline create(PipelineConfig packageName);
}
