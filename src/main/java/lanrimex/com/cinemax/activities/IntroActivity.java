/*
 * Builds the first-run introduction as a sequence of seven slides with shared colours, each
 * showing an image, a title and a description. One slide also lists the storage read and write
 * permissions, so the permissions are asked for on that slide. The back button fades in as the
 * pager moves, and the last slide fades out when passed.
 */
package lanrimex.com.cinemax.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import lanrimex.com.cinemax.R;

public class IntroActivity extends MaterialIntroActivity {

    @Override
    public void onLastSlidePassed() {

        super.onLastSlidePassed();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fades the last slide out as the user swipes past it.
        enableLastSlideAlphaExitTransition(true);
        // Sets the back button's alpha to the page offset, so it is hidden at 0 and fully visible
        // at 1.
        getBackButtonTranslationWrapper().setEnterTranslation(new agency.tango.materialintroscreen.animations.IViewTranslation() {
            @Override
            public void translate(View view, float position) {
                view.setAlpha(position);
            }
        });
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.i1)
                .title(getString(R.string.say_hello_to_new_fr_mess))
                .description(getString(R.string.welcome_to_enter_hub_mess))
                .build());
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.i9)
                .buttonsColor(R.color.colorAccent)
                .title(getString(R.string.cast_to_your_tv_mess))
                .description(getString(R.string.use_chromecast_to_mess))
                .build());
        // Lists the storage permissions for the offline-download slide; the library asks for them
        // on this slide.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .neededPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
                .image(R.drawable.i7)
                .buttonsColor(R.color.colorAccent)
                .title(getString(R.string.watch_offline_label))
                .description(getString(R.string.you_can_dl_mess))
                .build());
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.i2)
                .title(getString(R.string.never_miss_episode_mess))
                .description(getString(R.string.subscribe_to_your_fav_show_mess))
                .build());
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.i6)
                .title(getString(R.string.powerful_builtin_pl_mess))
                .description(getString(R.string.enjoy_mov_mess))
                .build());
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.i4)
                .title(getString(R.string.watch_mov_trailer_mess))
                .description(getString(R.string.watch_new_trailer_mess))

                .build());
        // Final slide with only the logo and a title, no description.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.colorPrimary)
                .buttonsColor(R.color.colorAccent)
                .image(R.drawable.logo)
                .title(getString(R.string.lets_go_mess))
                .build());

    }
}
