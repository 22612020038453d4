package lanrimex.com.cinemax.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import lanrimex.com.cinemax.R;

/**
 * Onboarding slides, shown in the order they are added.
 */
public class IntroActivity extends MaterialIntroActivity {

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
                .c(R.drawable.i1)
                .a(getString(R.string.say_hello_to_new_fr_mess))
                .b(getString(R.string.welcome_to_enter_hub_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.i9)
                .b(R.color.colorAccent)
                .a(getString(R.string.cast_to_your_tv_mess))
                .b(getString(R.string.use_chromecast_to_mess))
                .a());
        // This slide asks for storage read and write permissions, matching its offline-download
        // message.
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
                .c(R.drawable.i7)
                .b(R.color.colorAccent)
                .a(getString(R.string.watch_offline_label))
                .b(getString(R.string.you_can_dl_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.i2)
                .a(getString(R.string.never_miss_episode_mess))
                .b(getString(R.string.subscribe_to_your_fav_show_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.i6)
                .a(getString(R.string.powerful_builtin_pl_mess))
                .b(getString(R.string.enjoy_mov_mess))
                .a());
        a(new SlideFragmentBuilder()
                .a(R.color.colorPrimary)
                .b(R.color.colorAccent)
                .c(R.drawable.i4)
                .a(getString(R.string.watch_mov_trailer_mess))
                .b(getString(R.string.watch_new_trailer_mess))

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
