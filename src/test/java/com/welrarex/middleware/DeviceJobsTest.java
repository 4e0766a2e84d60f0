/*
 * Robolectric tests of the camera, snapshot, QR code, crop area and info paths of a started
 * Middleware, using EngineSupport to start it, show frames and reset it after each test. Frames
 * are solid colours, shown through showFrame or passed to UVCCamera.deliverFrame, and snapshots
 * are checked by sampling single pixels with a per-channel tolerance. USB cameras are UsbDevice
 * objects built by Robolectric and registered with the shadowed UsbManager before the middleware
 * starts, so that the USB selection rule can find them. Camera state is always read back through
 * CameraManager's singleton, because switching devices replaces the object it holds.
 */
package com.welrarex.middleware;

import static com.welrarex.middleware.core.EngineSupport.context;
import static com.welrarex.middleware.core.EngineSupport.nv21;
import static com.welrarex.middleware.core.EngineSupport.showFrame;
import static com.welrarex.middleware.core.EngineSupport.start;
import static com.welrarex.middleware.core.EngineSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.welrarex.middleware.camera.AndroidCamera;
import com.welrarex.middleware.camera.CameraDevice;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.camera.UvcCameraManager;
import com.welrarex.middleware.core.EngineSupport;
import com.welrarex.middleware.prefs.PreferenceStore;
import com.welrarex.middleware.utils.CodecUtil;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * The two colours differ widely in every channel, so a stale or wrong frame fails assertColor.
     */
    private static final int RED = Color.rgb(220, 30, 30);
    private static final int BLUE = Color.rgb(30, 40, 210);

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so EngineSupport.reset is reached after every test.
        EngineSupport.reset();
    }

    private static CameraDevice camera() {
        // Returns whatever device the singleton manager holds at this moment; tests call it again
        // after each switch instead of keeping the old reference.
        return CameraManager.getInstance().getCamera();
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 7, which allows for rounding when a colour passes
        // through NV21 bytes and back.
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 8);
        assertTrue(Math.abs(Color.green(expected) - Color.green(actual)) < 8);
        assertTrue(Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }

    private static UsbDevice attachUvcCamera(String name, int vendorId, int productId) {
        // Shadow.newInstanceOf builds a UsbDevice without calling its constructor, so the
        // identifying fields are set by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", name);
        ReflectionHelpers.setField(device, "mVendorId", vendorId);
        ReflectionHelpers.setField(device, "mProductId", productId);
        // Device class 0xEF (239) with subclass 2 is the USB Miscellaneous / Common Class pair
        // that UVC cameras report at device level.
        ReflectionHelpers.setField(device, "mClass", 239);
        ReflectionHelpers.setField(device, "mSubclass", 2);
        // The true argument grants permission for the device, so no permission request stands in
        // the way of opening it.
        shadowOf((UsbManager) context().getSystemService(android.content.Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void androidCameraFramesComeBackAsSnapshots() {
        Middleware middleware = start(new RecordingCallback());
        // With no selection rule set, the camera is the built-in Android one.
        assertTrue(camera() instanceof AndroidCamera);
        showFrame(RED);
        Bitmap snapshot = middleware.snapshot();
        assertEquals(640, snapshot.getWidth());
        assertEquals(480, snapshot.getHeight());
        assertColor(RED, snapshot.getPixel(320, 240));

        Bitmap given = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // snapshot(Bitmap) fills a bitmap the caller owns; it succeeds for a matching ARGB_8888
        // bitmap and returns false for RGB_565 or for a recycled bitmap.
        assertTrue(middleware.snapshot(given));
        assertColor(RED, given.getPixel(10, 10));
        assertFalse(middleware.snapshot(Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565)));
        given.recycle();
        assertFalse(middleware.snapshot(given));
        // Bytes read stay as they were while the next frame comes in.
        byte[] bytes = camera().getFrameBytes();
        showFrame(BLUE);
        assertArrayEquals(nv21(RED), bytes);

        Surface surface = new Surface(new SurfaceTexture(false));
        // The preview surface goes straight to the active camera, and passing null detaches it
        // again.
        middleware.setPreviewDisplay(surface);
        assertSame(surface, camera().getActiveSurface());
        middleware.setPreviewDisplay(null);
        assertNull(camera().getActiveSurface());
    }

    @Test
    public void usbRuleOpensTheUvcCameraAndItsDeviceChoice() {
        // Both cameras share vendor id 0x1234 and differ only in product id, 1 and 2, so the
        // stored CAMERA_PID is what tells them apart.
        attachUvcCamera("/dev/bus/usb/001/002", 0x1234, 0x0001);
        UsbDevice second = attachUvcCamera("/dev/bus/usb/001/003", 0x1234, 0x0002);
        Middleware middleware = start(new RecordingCallback());
        assertTrue(middleware.setCameraSelectionRule(CameraManager.SelectionRule.USB));
        // Setting the rule that is already in force returns false, so only a real change reports
        // true.
        assertFalse(middleware.setCameraSelectionRule(CameraManager.SelectionRule.USB));
        assertTrue(camera() instanceof UvcCameraManager);
        assertTrue(middleware.isCameraOpen());
        // Frames from the UVC camera come in through UVCCamera.deliverFrame rather than through
        // showFrame.
        UVCCamera.deliverFrame(nv21(BLUE));
        assertColor(BLUE, middleware.snapshot().getPixel(320, 240));
        middleware.setCameraBrightness(70);
        // Brightness set through the middleware reads back unchanged from the UVC camera.
        assertEquals(70, middleware.getCameraBrightness());

        CameraDevice before = camera();
        assertTrue(middleware.setCameraDevice(second));
        // Choosing a device stores its product id and vendor id in preferences; the -1 defaults
        // make a missing key fail the check.
        assertEquals(0x0002, PreferenceStore.getInt("CAMERA_PID", -1));
        assertEquals(0x1234, PreferenceStore.getInt("CAMERA_VID", -1));
        // Switching builds a new camera object rather than reconfiguring the old one.
        assertNotSame(before, camera());
        assertEquals(0x0002, ((UvcCameraManager) camera()).getProductId());
        assertTrue(middleware.isCameraOpen());
        // Choosing the device that is already open returns false.
        assertFalse(middleware.setCameraDevice(second));

        // Unplugging the open camera releases it.
        USBMonitor.OnDeviceConnectListener listener = ReflectionHelpers.getField(camera(), "deviceListener");
        listener.onDisconnect(second, new USBMonitor.UsbControlBlock(second));
        assertFalse(middleware.isCameraOpen());
        // UVCCamera's static LIVE set is empty, so no UVCCamera instance is still registered after
        // the disconnect.
        assertTrue(ReflectionHelpers.<Set<?>>getStaticField(UVCCamera.class, "LIVE").isEmpty());
        CameraManager.getInstance().release();
    }

    @Test
    public void cameraManagerBeforeAnyRuleOrCamera() {
        CameraManager manager = CameraManager.getInstance();
        // Adding a frame callback and opening with -1 ids before any rule is set must still end
        // with the built-in camera.
        manager.addFrameCallback(frame -> { });
        manager.open(context(), -1, -1);
        assertTrue(manager.getCamera() instanceof AndroidCamera);
        manager.release();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // Reads the ARGB pixels in row-major order with a stride equal to the width, the same grid
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white; decode throws when it finds no
        // QR code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodesCarryTheSerial() throws Exception {
        Middleware middleware = start(new RecordingCallback());
        Bitmap agent = middleware.getAgentQRCode();
        assertEquals(400, agent.getWidth());
        assertEquals(400, agent.getHeight());
        // The agent code's text carries the serial as device_id followed by softType=03, and the
        // user code's text ends with device_id and the serial.
        assertTrue(decode(agent).contains("device_id=" + middleware.getDeviceSerial() + "&softType=03"));
        assertTrue(decode(middleware.getUserQRCode()).endsWith("nonLogin?device_id=" + middleware.getDeviceSerial()));
    }

    @Test
    public void cropAreaWithoutTheEngineIsSavedAsGiven() {
        Middleware middleware = start(new RecordingCallback());
        // An x of 600 with a width of 100 reaches 700, past the 640-pixel frame width, yet the
        // area is kept and reads back as given when no engine is running.
        assertTrue(middleware.setCorpArea(new CropArea(600, 0, 100, 50)));
        assertEquals("600,0,100,50", middleware.getCorpArea().toString());
        // Passing null clears the stored area and still counts as success.
        assertTrue(middleware.setCorpArea(null));
        assertNull(middleware.getCorpArea());
    }

    @Test
    public void infoAndLogFile() throws Exception {
        Middleware middleware = start(new RecordingCallback());
        MiddlewareInfo info = middleware.getMiddlewareInfo();
        // A fresh start reports version "10", feature count "0" and no active licence.
        assertEquals("10", info.getVer());
        assertEquals(middleware.getDeviceSerial(), info.getDeviceSerial());
        assertEquals("0", info.getFeatureCount());
        assertFalse(info.isActivator());
        File logs = new File(context().getExternalFilesDir(null), "logcat");
        // The log file is written in the background, so waitFor retries this check until the file
        // holds both the banner line and the device serial.
        assertTrue(waitFor(() -> {
            File[] files = logs.listFiles();
            // listFiles gives null while the directory does not exist yet, hence the null check
            // before the first file is read.
            String text = files == null || files.length == 0 ? null : CodecUtil.readFile(files[0]);
            return text != null && text.contains("====== Middleware =======") && text.contains(middleware.getDeviceSerial());
        }));
    }
}
