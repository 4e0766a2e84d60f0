package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareStartTest {

    @Test
    public void startsAsAnAppStartsIt() {
        Context context = RuntimeEnvironment.getApplication();
        Middleware middleware = Middleware.initialize(context, "VID", new RecordingCallback());
        assertSame(middleware, Middleware.getInstance());
        String serial = middleware.getDeviceSerial();
        assertTrue(serial, serial.matches("03[0-9A-F]{24}"));
        assertTrue(middleware.isCameraOpen());
        assertFalse(Middleware.isReady());

        middleware.release();
        assertNull(Middleware.getInstance());
        Middleware again = Middleware.initialize(context, "VID", null);
        assertEquals(serial, again.getDeviceSerial());
        again.release();
    }

    @Test(expected = NullPointerException.class)
    public void emptyVidIsRefused() {
        Middleware.initialize(RuntimeEnvironment.getApplication(), "", null);
    }
}
