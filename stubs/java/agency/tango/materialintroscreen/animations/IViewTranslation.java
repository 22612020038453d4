/*
 * Stand-in for material-intro-screen (not served): how a view follows the slide position.
 */
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    void translate(View view, float percentage);
}
