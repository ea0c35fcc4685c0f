package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;

import com.velnemex.telestar.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVProgramCategoryTest {

    @Test
    public void namesComeFromTheReferenceUpToItsLargestIds() throws Exception {
        StandIn.start();
        TVProgramCategoryList.getInstance().reload();
        for (int i = 0; i < 2000 && TVProgramCategoryList.getInstance().getGenres_array() == null; i++) {
            StandIn.idle();
            Thread.sleep(10);
        }
        // 8 and 10 are the reference's largest type and genre ids; genres below 3 are not shown
        assertEquals("Documentaire, Nature", TVProgramCategory.mondadoriCategory(7, 10).getFullName());
        assertEquals("Jeunesse", TVProgramCategory.mondadoriCategory(8, 2).getFullName());
    }
}
