/*
 * Extends EndIconDelegate and overrides only detach, which passes null to V on the wrapped text
 * input layout.
 */
package unnamed;

public class ClearTextEndIconDelegate extends EndIconDelegate {

    public ClearTextEndIconDelegate(com.google.android.material.textfield.a textInputLayout) {
        super(textInputLayout);
    }

    @Override
    public void onDetach() {
        textInputLayout.V(null);
    }
}
