/*
 * Tests start-up through Middleware.initialize the way an app calls it, covering the singleton's
 * lifecycle, the serial's format and stability across restarts, and the refusal of an empty vid.
 */
package com.welrarex.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.welrarex.middleware.core.EngineSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MiddlewareStartTest {

    @After
    public void tearDown() throws Exception {
        EngineSupport.reset();
    }

    @Test
    public void startsAsAnAppStartsIt() {
        Context context = RuntimeEnvironment.getApplication();
        Middleware middleware = Middleware.initialize(context, "VID", new RecordingCallback());
        assertSame(middleware, Middleware.getInstance());
        String serial = middleware.getDeviceSerial();
        // The serial is "03" followed by 24 upper-case hex digits, the same length
        // CodecUtil.getDeviceId produces.
        assertTrue(serial, serial.matches("03[0-9A-F]{24}"));
        assertTrue(middleware.isCameraOpen());
        // The camera is open right after initialize, yet isReady is still false.
        assertFalse(Middleware.isReady());

        middleware.release();
        // release clears the singleton, so initialize can run again.
        assertNull(Middleware.getInstance());
        Middleware again = Middleware.initialize(context, "VID", null);
        // The same build fields give the same serial after a restart, even when the callback is
        // null.
        assertEquals(serial, again.getDeviceSerial());
        again.release();

        // Robolectric's ShadowBuild.setSerial sets only Build.getSerial(), not the SERIAL field.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "another unit");
        // Changing Build.SERIAL alone is enough to change the serial.
        assertNotEquals(serial, Middleware.initialize(context, "VID", null).getDeviceSerial());
    }

    @Test(expected = NullPointerException.class)
    public void emptyVidIsRefused() {
        // An empty vid ends in NullPointerException, which the expected attribute requires.
        Middleware.initialize(RuntimeEnvironment.getApplication(), "", null);
    }
}
