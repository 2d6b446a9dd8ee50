package com.peldelia.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void backend() throws Exception {
        Host.startBackend(1000);
    }

    @AfterClass
    public static void stop() {
        Host.stopBackend();
    }

    @Before
    public void player() {
        Host.startPlayer();
        MainActivity.application_startup("GameRoot");
    }

    @Test
    public void loginAnswersUnityWithPassportAndSession() throws Exception {
        Host.login();
        String said = Host.unitySaid();
        assertTrue(said, said.contains("UnitySendMessage GameRoot OnAuthLogin {\"result\":\"OK\",\"fpId\":\"p"));
    }
}
