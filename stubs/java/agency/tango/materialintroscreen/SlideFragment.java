/*
 * Stand-in for material-intro-screen (not served): one intro slide, its image, title and description
 * on its background colour.
 */
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlideFragment extends Fragment {
    final SlideFragmentBuilder slide;

    /**
     * The slide's content lives only in this field, so a fragment recreated through this
     * constructor shows an empty slide; the library keeps it in the fragment's arguments.
     */
    public SlideFragment() {
        this(new SlideFragmentBuilder());
    }

    SlideFragment(SlideFragmentBuilder slide) {
        this.slide = slide;
    }

    boolean hasNeededPermissions() {
        if (slide.neededPermissions == null) return true;
        for (String permission : slide.neededPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (slide.backgroundColor != 0) layout.setBackgroundColor(ContextCompat.getColor(getActivity(), slide.backgroundColor));
        if (slide.image != 0) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(slide.image);
            layout.addView(image);
        }
        for (String text : new String[]{slide.title, slide.description}) {
            if (text == null) continue;
            TextView view = new TextView(getActivity());
            view.setText(text);
            view.setTextColor(0xFFFFFFFF);
            view.setGravity(Gravity.CENTER);
            layout.addView(view);
        }
        return layout;
    }
}
