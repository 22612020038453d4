/*
 * A second first-run introduction for TV devices, built the same way as IntroActivity: six slides
 * with shared colours, TV images and texts about remote use and subtitles. The storage read and
 * write permissions are listed on the captions slide rather than a download slide. The back button
 * fades in with the pager and the last slide fades out when passed.
 */
package lanrimex.com.cinemax.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import lanrimex.com.cinemax.R;

public class IntroActivityFireTV extends MaterialIntroActivity {

    @Override
    public void onLastSlidePassed() {

        super.onLastSlidePassed();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableLastSlideAlphaExitTransition(true);
        // Alpha follows the page offset, hiding the back button at 0 and showing it fully at 1.
        getBackButtonTranslationWrapper().setEnterTranslation(new agency.tango.materialintroscreen.animations.IViewTranslation() {
            @Override
            public void translate(View view, float position) {
                view.setAlpha(position);
            }
        });
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.tv3)
                .title(getString(R.string.say_hello_to_new_fr_mess))
                .description(getString(R.string.welcome_to_enter_hub_mess))
                .build());
        // Slide about using the remote, which replaces the casting slide of IntroActivity.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.remote)
                .title(getString(R.string.optimized_for_fire_tv_mess))
                .description(getString(R.string.use_your_remote_mess))
                .build());

        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.tv4)
                .title(getString(R.string.never_miss_episode_mess))
                .description(getString(R.string.subscribe_to_your_fav_show_mess))
                .build());
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.tv2)
                .title(getString(R.string.powerful_builtin_pl_mess))
                .description(getString(R.string.enjoy_mov_mess))
                .build());
        // Storage permissions are asked for on this captions slide.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .neededPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
                .image(R.drawable.tv5)
                .buttonsColor(R.color.colorAccent)
                .title(getString(R.string.sub_captions_label))
                .description(getString(R.string.sub_avail_75_lang_mess))
                .build());

        // Closes with the logo and a title only, as IntroActivity does.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.logo)
                .title(getString(R.string.lets_go_mess))
                .build());

    }
}
