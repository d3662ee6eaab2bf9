package unnamed;

import android.animation.LayoutTransition;

public class AnimatedLayoutTransition extends LayoutTransition {


	public AnimatedLayoutTransition() {

		super();

        enableChangeAnimations();

	}
	
	public AnimatedLayoutTransition(boolean animateParentHierarchy) {

		super();

        enableChangeAnimations();
		
		setAnimateParentHierarchy(animateParentHierarchy);

	}

    /**
     * Final because both constructors call it. LayoutTransition leaves CHANGING off by default, so
     * without this call only the appearing and disappearing types animate.
     */
    public final void enableChangeAnimations() {
        /*
         Configura las transiciones del Layout.

         CHANGE_APPEARING
         Un nuevo View se añade al Layout

         CHANGE_DISAPPEARING
         El View se ha eliminado del Layout Container

         CHANGING
         Se ha producido un cambio en el view que hace que se cambie a sí mismo (el view, no el contenedor).
        */
        enableTransitionType(LayoutTransition.CHANGING);
    }

}
