/*
 * Stand-in for material-intro-screen (not served): shows the added slides one at a time with back and
 * next buttons, asks for a slide's permissions before leaving it, and closes after the last one.
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

/**
 * Slides change only through the Back and Next buttons, unlike the library, whose slides sit in a
 * ViewPager and can also be swiped.
 */
public class MaterialIntroActivity extends AppCompatActivity {
    private final ArrayList<SlideFragment> slides = new ArrayList<>();
    private int position = -1;
    private boolean alphaExit;
    private FrameLayout container;
    private Button backButton;
    private Button nextButton;
    private ViewTranslationWrapper backButtonTranslation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("Back");
        nextButton = new Button(this);
        nextButton.setText("Next");
        buttons.addView(backButton);
        buttons.addView(nextButton);
        root.addView(buttons);
        setContentView(root);
        backButtonTranslation = new ViewTranslationWrapper(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) show(position - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) show(0);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
    }

    public void enableLastSlideAlphaExitTransition(boolean enable) {
        alphaExit = enable;
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslation;
    }

    public void onLastSlidePassed() {
    }

    private void next() {
        SlideFragment slide = slides.get(position);
        if (!slide.hasNeededPermissions()) {
            ActivityCompat.requestPermissions(this, slide.slide.neededPermissions, 15621);
        } else if (position == slides.size() - 1) {
            onLastSlidePassed();
            // The container is made transparent at once, just before finish(), instead of fading
            // out gradually as in the library.
            if (alphaExit) container.setAlpha(0f);
            finish();
        } else {
            show(position + 1);
        }
    }

    private void show(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slide).commitNow();
        if (slide.slide.buttonsColor != 0) {
            int color = ContextCompat.getColor(this, slide.slide.buttonsColor);
            backButton.setTextColor(color);
            nextButton.setTextColor(color);
        }
        backButtonTranslation.enter(index > 0 ? 1f : 0f);
    }
}
