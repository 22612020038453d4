/*
 * Stand-in for material-intro-screen (not served): applies a translation to one of the intro's views.
 */
package agency.tango.materialintroscreen.animations;

import android.view.View;

public class ViewTranslationWrapper {
    private final View view;
    private IViewTranslation enterTranslation;

    public ViewTranslationWrapper(View view) {
        this.view = view;
    }

    public ViewTranslationWrapper setEnterTranslation(IViewTranslation translation) {
        enterTranslation = translation;
        return this;
    }

    /** Called with 0 on the first slide and 1 once the user has moved past it. */
    public void enter(float percentage) {
        if (enterTranslation != null) enterTranslation.translate(view, percentage);
    }
}
