/*
 * Contract: apply maps a PipelineInput to a result; wrap transforms SavedValues.
 */
package unnamed;

public interface Pipeline {
    PipelineResult apply(PipelineInput bundle);

    SavedValues wrap(SavedValues binder);
}
