package com.yc.photoclear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.alipay.security.mobile.module.a.Utils;
import com.google.gson.Gson;
import com.rallalio.mylibrary.bean.v2.OrderQueryResponse;
import com.rallalio.mylibrary.net.observer.BaseObserver;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.pay.OrderPoller;
import com.yc.photoclear.http.HttpData;
import com.yc.photoclear.util.ImageShareUtils;
import com.yc.photoclear.util.SaveUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

/** Job 17 (part): HttpData.process, OrderPoller, ImageShareUtils.intent, the Alipay Utils helpers. */
@RunWith(RobolectricTestRunner.class)
public class PayShareUtilsTest {

    /** Polls order "A" against answers of the given status; returns {queries, outcome}. */
    private static Object[] poll(String status) {
        // r[0] counts queryOrder calls and r[1] holds the callback's outcome. They are array slots
        // because the anonymous classes cannot assign local variables.
        Object[] r = {0, null};
        OrderPoller p = new OrderPoller() {
            @Override
            protected void queryOrder(String no, BaseObserver<OrderQueryResponse> o) {
                r[0] = (int) r[0] + 1;
                // Each query answers at once with the given status, so the poller's next step
                // depends only on that status.
                o.onSuccess(new Gson().fromJson("{order_no:A,status:" + status + "}", OrderQueryResponse.class));
            }
        };
        p.watch("A");
        p.start(new OrderPoller.Callback() {
            public void onSettled(OrderQueryResponse x) { r[1] = "settled"; }
            public void onUnsettled() { r[1] = "unsettled"; }
        });
        // Two minutes of looper time run every delayed query without real waiting. The poller has
        // to settle or give up inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Whichever outcome it reaches, the poller must no longer hold a pending order.
        assertFalse(p.hasPendingOrder());
        return r;
    }

    @Test
    public void processSavesTheServersImageOrReportsAnUnreadableFile() throws Exception {
        TestEnv.server();
        Object[] r = new Object[2];
        BaseHttpListener listener = new BaseHttpListener() {
            public void success(Object o) { r[0] = o; }
            public void error(String msg) { r[1] = msg; }
        };
        File photo = TestEnv.photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg"), 120, 80);
        HttpData.process("quality_enhance", photo.getPath(), listener);
        TestEnv.waitUntil(() -> r[0] != null || r[1] != null);
        SaveUtils.Result saved = (SaveUtils.Result) r[0];
        assertTrue(saved.path.endsWith(".png"));
        Bitmap result = BitmapFactory.decodeFile(saved.path);
        // The server's answer for the 120 x 80 photo doubles each side: 240 x 160.
        assertEquals(240, result.getWidth());
        assertEquals(160, result.getHeight());

        File broken = new File(photo.getParent(), "broken.jpg");
        // Three bytes that no image decoder can read.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Cleared so the wait below ends on the second call's answer, not on the first call's
        // result.
        r[0] = null;
        HttpData.process("quality_enhance", broken.getPath(), listener);
        TestEnv.waitUntil(() -> r[0] != null || r[1] != null);
        assertEquals("图片读取失败，请选择有效的照片", r[1]);
    }

    @Test
    public void orderPollerGivesUpAfterTenPendingAnswers() {
        // A pending answer keeps polling up to ten queries and then ends unsettled. Paid and
        // closed end after the first query.
        assertArrayEquals(new Object[]{10, "unsettled"}, poll("pending"));
        assertArrayEquals(new Object[]{1, "settled"}, poll("paid"));
        assertArrayEquals(new Object[]{1, "unsettled"}, poll("closed"));
    }

    @Test
    public void shareIntent() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "r.png");
        // An empty file is enough, since only the intent's fields are checked.
        new FileOutputStream(png).close();
        Intent i = ImageShareUtils.intent(png);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("image/png", i.getType());
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The same URI is also put in ClipData, which is what carries the read grant to the
        // receiving app.
        assertEquals(uri, i.getClipData().getItemAt(0).getUri());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        png.delete();
        // Once the file is gone, intent rejects it rather than handing out a URI.
        assertThrows(IllegalArgumentException.class, () -> ImageShareUtils.intent(png));
    }

    private static String gunzip(byte[] b, int from) throws Exception {
        // Skips the first from bytes, so any header before the gzip stream is passed over.
        return new String(new GZIPInputStream(new ByteArrayInputStream(b, from, b.length - from)).readAllBytes(), "UTF-8");
    }

    @Test
    public void alipayUtils() throws Exception {
        assertEquals("d", Utils.getMapValue(null, "k", "d"));
        assertEquals("d", Utils.getMapValue(Collections.emptyMap(), "k", "d"));
        assertEquals("v", Utils.getMapValue(Collections.singletonMap("k", "v"), "k", "d"));
        assertTrue(Utils.isBlank(null) && Utils.isBlank("") && Utils.isBlank(" \t\n"));
        assertFalse(Utils.isBlank(" a "));
        assertEquals("", Utils.nullToEmpty(null));
        assertEquals("x", Utils.nullToEmpty("x"));
        assertTrue(Utils.equalsNullSafe(null, null) && Utils.equalsNullSafe("a", "a"));
        assertFalse(Utils.equalsNullSafe(null, "a") || Utils.equalsNullSafe("a", null));
        assertTrue(Utils.isPrintable(" az~"));
        assertFalse(Utils.isPrintable("a\n") || Utils.isPrintable("a\u007f"));
        // A blank input gives null rather than a hash.
        assertNull(Utils.sha1Hex(" "));
        String text = "照片 photo clear ".repeat(20);
        assertEquals(text, gunzip(Base64.decode(Utils.gzipBase64(text), Base64.NO_WRAP), 0));
        // A blank input gives an empty string rather than a compressed form.
        assertEquals("", Utils.gzipBase64(" "));
        byte[] b = Base64.decode(Utils.gzipBase64Prefixed(text), Base64.URL_SAFE);
        // The prefix is the text's char count as a little-endian 32-bit int. The text is 15 chars
        // x 20 = 300 = 0x012C, which gives bytes 44, 1, 0, 0.
        assertArrayEquals(new byte[]{(byte) text.length(), 1, 0, 0}, Arrays.copyOf(b, 4));
        assertEquals(text, gunzip(b, 4));
    }
}
