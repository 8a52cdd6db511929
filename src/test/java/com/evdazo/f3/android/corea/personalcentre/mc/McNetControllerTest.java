package com.evdazo.f3.android.corea.personalcentre.mc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class McNetControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewCardDetailOpensExplainPage() {
        McNetController.viewCardDetail(app, "1001", 2);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://wap.mcservice.example/wx/mc_weixin!memberExplain.action?cardSetId=1001&ecid=690089&type=2",
                intent.getDataString());
        assertEquals("会员卡说明", intent.getStringExtra(Intent.EXTRA_TITLE));
    }
}
