/*
 * Shows the linked Trakt account: the name and avatar the login screens store in preferences, a
 * collapsing toolbar, and a three-tab pager for history, collection and watchlist. Tabs and pager
 * are bound both ways: setupWithViewPager moves the tabs on swipe, and the tab listener moves the
 * pager on tap. The options menu opens the Trakt settings screen, and the home button closes this
 * one.
 */
package lanrimex.com.cinemax.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.adapters.TabPagerAdapter;
import lanrimex.com.cinemax.dialogs.TraktCollectionFragment;
import lanrimex.com.cinemax.dialogs.TraktHistoryFragment;
import lanrimex.com.cinemax.dialogs.TraktWatchlistFragment;
import lanrimex.com.cinemax.helpers.AvatarTransform;

public class TraktAccountActivity extends AppCompatActivity {
    ImageView avatarView;
    TextView userNameView;
    ViewPager viewPager;
    /**
     * Pages keep the order they are added in: history at 0, collection at 1, watchlist at 2. Only
     * the history fragment receives the pager. An offscreen limit of 2 keeps all three pages
     * alive, since from any page the other two are at most two positions away.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        TraktHistoryFragment historyFragment = new TraktHistoryFragment();
        historyFragment.setViewPager(viewPager);
        adapter.addFragment(historyFragment, getString(R.string.history_label));
        adapter.addFragment(new TraktCollectionFragment(), getString(R.string.collection_label));
        adapter.addFragment(new TraktWatchlistFragment(), getString(R.string.watchlist_label));
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trakt_account);
        avatarView = (ImageView) findViewById(R.id.avatar);
        userNameView = (TextView) findViewById(R.id.trakt_user_name);
        // Without a stored name, the fixed default is shown, prefixed with @.
        userNameView.setText("@"+ App.getInstance().prefs.getString("trakt_user_name","john_doe"));
        try {
            // Without a stored avatar, an empty path reaches Picasso. Exceptions thrown here are
            // swallowed and out-of-memory errors only logged, so the view keeps the placeholder
            // drawable or stays empty.
            Picasso.with(this).load(App.getInstance().prefs.getString("trakt_avatar","")).fit().transform(new AvatarTransform()).placeholder(R.drawable.trakt_logp).centerCrop().into(avatarView);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){}

        Toolbar toolbar = (Toolbar) findViewById(R.id.htab_toolbar);
        // The toolbar becomes the action bar before the title and up button are set on it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Trakt.Tv");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.htab_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.htab_tabs);
        // The adapter is attached before setupWithViewPager so the tabs are created from its page
        // titles.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.htab_collapse_toolbar);
        // The scrim colors fill the toolbar and status bar once the header collapses.
        collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(this, R.color.colorPrimary));
        collapsingToolbarLayout.setStatusBarScrimColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions equal pager indices, so the selected tab picks the page directly.
                viewPager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trakt_account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only unrecognised items go to the superclass; the two handled ones report true.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_config_trakt:
                Intent settingsIntent = new Intent(this, TraktTvSettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
