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
        // asked before the reference has arrived, the name is resolved once it has
        TVProgramCategory early = TVProgramCategory.mondadoriCategory(21, 10);
        assertEquals("", early.getFullName());
        TVProgramCategoryList.getInstance().reload();
        for (int i = 0; i < 2000 && TVProgramCategoryList.getInstance().getGenres_array() == null; i++) {
            StandIn.idle();
            Thread.sleep(10);
        }
        // 21 and 10 are the reference's largest type and genre ids; genres below 3 are not shown
        assertEquals("Information, Nature", TVProgramCategory.mondadoriCategory(21, 10).getFullName());
        assertEquals("Jeunesse", TVProgramCategory.mondadoriCategory(11, 2).getFullName());
        assertEquals("Information, Nature", early.getFullName());
    }
}
