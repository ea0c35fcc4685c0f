/*
 * Fetches the news through its callback and checks the three items, their types and their
 * slideshow and video enclosures. The same checks then run on the copy TVNews keeps, read back
 * with getSavedNews.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velnemex.telestar.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVNewsTest {

    @Test
    public void newsListAndItsOfflineCopy() throws Exception {
        StandIn.start();
        StandIn.config();

        final StandIn.Answer<List<TVNews>> answer = new StandIn.Answer<List<TVNews>>();
        TVNews.news(new Callbacks.NewsCallback() {
            public void run(List<TVNews> news) {
                answer.set(news);
            }
        });
        // The raw List array runs one set of assertions over both lists. Because getSavedNews is
        // read only after answer.get(), a saved copy that differs from the delivered list fails
        // the same assertions.
        for (List<TVNews> news : new List[] {answer.get(), TVNews.getSavedNews()}) {
            assertEquals(3, news.size());
            assertEquals("Le Grand Défi bat son record d'audience", news.get(0).getTitle());
            assertEquals(TVNews.newsType.NORMAL, news.get(0).getNewsType());
            assertEquals(TVNews.newsType.DIAPORAMA, news.get(1).getNewsType());
            // The caption is that of the second image in the slideshow.
            assertEquals("La place Bellecour", news.get(1).getEnclosureDiapo().get(1).getCaption());
            assertEquals(TVNews.newsType.VIDEO, news.get(2).getNewsType());
            assertEquals("x2abc", news.get(2).getEnclosureVid().getVideoID());
        }
    }
}
