package lanrimex.com.cinemax.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import lanrimex.com.cinemax.R;

/**
 * The TV variant of the onboarding. It has a remote-control slide instead of the casting, offline
 * and trailer slides, and ties the storage permission to the subtitles slide.
 */
public class IntroActivityFireTV extends MaterialIntroActivity {

    @Override
    public void d() {

        super.d();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        a(true);
        // Each view's alpha is set to the position value handed to the callback, so slides fade
        // with that value.
        c().a(new agency.tango.materialintroscreen.b.a_2() {
            @Override
            public void a(View view, float position) {
                view.setAlpha(position);
            }
        });
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.tv3)
                .a(getString(R.string.say_hello_to_new_fr_mess))
                .b(getString(R.string.welcome_to_enter_hub_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.remote)
                .a(getString(R.string.optimized_for_fire_tv_mess))
                .b(getString(R.string.use_your_remote_mess))
                .a());

        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.tv4)
                .a(getString(R.string.never_miss_episode_mess))
                .b(getString(R.string.subscribe_to_your_fav_show_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.tv2)
                .a(getString(R.string.powerful_builtin_pl_mess))
                .b(getString(R.string.enjoy_mov_mess))
                .a());
        // Storage read and write permissions are requested on this subtitles slide, as the fifth
        // of six.
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
                .c(R.drawable.tv5)
                .b(R.color.colorAccent)
                .a(getString(R.string.sub_captions_label))
                .b(getString(R.string.sub_avail_75_lang_mess))
                .a());

        // The closing slide has only a title and no description.
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.logo)
                .a(getString(R.string.lets_go_mess))
                .a());

    }
}
