package com.velrinex.mobiletopographergis.CustomViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.velrinex.mobiletopographergis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import unnamed.Entity;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CandidateObjectViewTest {
    // The object pickers of the add dialogs: choosing an entity reports it with the survey it
    // belongs to, as an existing entity (21).
    @Test
    public void choosingAnEntityReportsItWithItsSurvey() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CandidateObjectView view = new CandidateObjectView(ctx, null);
        view.setLastLevel(1);
        SurveyUnit site = new SurveyUnit(5, "Site", "", 0, 0, "");
        Entity wall = new Entity(7, 3, "Wall", "");
        ArrayList<SurveyEntity> entities = new ArrayList<>();
        entities.add(new SurveyEntity(wall, new ArrayList(), 0, 0, 0, 0, true));
        view.setData(new Survey(site, entities, null, null));
        assertEquals(2, view.visibleItems.size());

        final Object[] got = new Object[3];
        view.setCandidateObjectViewListener((node, item, parent, entity, shape, type) -> {
            got[0] = item;
            got[1] = parent;
            got[2] = type;
        });
        view.onItemClicked(1);
        assertSame(wall, got[0]);
        assertSame(site, got[1]);
        assertEquals(21, got[2]);
    }
}
