/*
 * Robolectric tests of the news screen. Each test builds NewsActivity and calls tabs() to wait
 * until the three tab lists hold server data. It then calls click() to lay out a list and click a
 * row, and reads the Intent that the click started. The server is started once before any test
 * runs, so every test reads the same items.
 */
package lanrimex.com.cinemax.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lanrimex.com.cinemax.R;
import lanrimex.com.cinemax.StandIn;
import lanrimex.com.cinemax.adapters.TabPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Runs once for the whole class, so the lists in every test load from the same StandIn server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.server();
    }

    /** The news screen, its three tabs loaded: the list of each. */
    private static RecyclerView[] tabs(NewsActivity news) throws Exception {
        // The pager's adapter is cast to TabPagerAdapter so that getItem() can return each tab's
        // fragment; the count must be exactly 3 before the loop reads pages 0 to 2.
        ViewPager pager = (ViewPager) news.findViewById(R.id.htab_viewpager);
        TabPagerAdapter adapter = (TabPagerAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        RecyclerView[] lists = new RecyclerView[3];
        for (int i = 0; i < 3; i++) {
            // The main looper is idled before each page is read, so posted work such as creating
            // the fragment has run before getView() is called on it.
            shadowOf(Looper.getMainLooper()).idle();
            lists[i] = (RecyclerView) adapter.getItem(i).getView().findViewById(R.id.recyclerview);
        }
        // The lists fill asynchronously from the server, so the method polls until every adapter
        // holds at least one item; returning earlier would let the count assertions see empty
        // lists.
        StandIn.waitFor(() -> lists[0].getAdapter().getItemCount() > 0 && lists[1].getAdapter().getItemCount() > 0
                && lists[2].getAdapter().getItemCount() > 0);
        return lists;
    }

    private static void click(RecyclerView list, int position) {
        // The list was never laid out, and RecyclerView creates no view holders until it is.
        // Measuring and laying it out in a 480×2000 box gives findViewHolderForAdapterPosition a
        // holder to return instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void threeTabsEachListTheirCategory() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView[] lists = tabs(news);
        // The server's data puts exactly two items in each tab.
        assertEquals(2, lists[0].getAdapter().getItemCount());
        assertEquals(2, lists[1].getAdapter().getItemCount());
        assertEquals(2, lists[2].getAdapter().getItemCount());
    }

    @Test
    public void aNewsItemOpensItsPageWithTitleImageAndHtmlTextAndItsRowHasNoTags() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView[] lists = tabs(news);
        click(lists[0], 0);
        // getNextStartedActivity consumes the recorded Intent, so the later read after the second
        // click sees that click's Intent, not this one.
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsItemActiviity.class.getName(), opened.getComponent().getClassName());
        NewsItemActiviity item = Robolectric.buildActivity(NewsItemActiviity.class, opened).setup().get();
        assertEquals("Glass Frontier gets a sequel", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.html_text)).getText().toString().contains("The sequel starts shooting in spring."));
        assertEquals("http://backend.cinemax.test/images/news/1.jpg", opened.getStringExtra("img_url"));
        // a row shows the text without its tags
        TextView row = (TextView) lists[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_text);
        assertEquals("The sequel starts shooting in spring.", row.getText().toString());

        // an item without an image opens its page all the same
        click(lists[1], 1);
        opened = shadowOf(news).getNextStartedActivity();
        // The second item of the second tab carries no image URL, so the extra is absent, yet the
        // page still builds and shows its title.
        assertEquals(null, opened.getStringExtra("img_url"));
        item = Robolectric.buildActivity(NewsItemActiviity.class, opened).setup().get();
        assertEquals("Copper Tide casts its lead", ((TextView) item.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aTrailerItemOpensTheTrailerPlayerOrSaysItFailed() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView trailers = tabs(news)[2];
        click(trailers, 0);
        // This tab starts its activity only after an asynchronous step. peekNextStartedActivity
        // polls without consuming, so the get on the next line still finds the Intent.
        StandIn.waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("nOrbit2014", opened.getStringExtra("id"));

        click(trailers, 1);
        // The second trailer's load fails: instead of an activity, a toast with this text appears,
        // and the test waits until it is the latest one.
        StandIn.waitFor(() -> "Failed to load trailer".equals(ShadowToast.getTextOfLatestToast()));
    }
}
