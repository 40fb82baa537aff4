package com.calnovia.meme;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void feedLoadsNewPostsAndPages() throws Exception {
        MainActivity a = launch(MainActivity.class);
        waitUntil(() -> a.posts != null);
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(a.posts.length(), a.pageCount);
        click(a, R.id.btn_right);
        waitUntil(() -> pager.getCurrentItem() == 1);
        assertEquals(a.posts.getJSONObject(1).getInt("post_id"), a.postId);
    }
}
