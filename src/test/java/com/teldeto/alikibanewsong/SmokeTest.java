package com.teldeto.alikibanewsong;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Host host = new Host().withScreenServices();
        Audio319270 a = Robolectric.buildActivity(Audio319270.class).setup().get();
        host.runStartedServices();
        assertEquals("Alikiba New Songs", a.getTitle().toString());
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(5, r.getAdapter().getItemCount());
    }
}
