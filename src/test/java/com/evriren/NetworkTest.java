package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.evriren.engine.ShadowAMTRoot;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class NetworkTest extends EngineTestCase
{
    HttpServer server;
    String base;
    /**
     * Written on the server's handler threads and read on the test thread, hence concurrent maps;
     * a later request to the same path replaces the earlier entry.
     */
    final Map<String, HttpExchange> requests = new ConcurrentHashMap<>();
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Holds the "/stream-stop" response after its first chunk until the test counts it down or 10
     * seconds pass.
     */
    final CountDownLatch streamGate = new CountDownLatch(1);
    byte[] big = new byte[100000];
    byte[] png;

    @Before
    public void serve() throws Exception
    {
        for (int i = 0; i < big.length; i++)
        {
            // Each byte is i * 7 truncated to 8 bits, so the content depends on position: byte 37
            // is 259, stored as 3.
            big[i] = (byte)(i * 7);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A 4x3 bitmap compressed to PNG gives a small valid image whose width of 4 the image test
        // checks.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        png = image.toByteArray();
        // Port 0 lets the OS choose a free port; the real port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        start();
    }

    @After
    public void stopServer()
    {
        // Releasing the latch first frees any handler parked in awaitGate before the server is
        // stopped.
        streamGate.countDown();
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws java.io.IOException
    {
        // Only the path picks the response, so a query string does not change it.
        String path = exchange.getRequestURI().getPath();
        requests.put(path, exchange);
        // The body is read in full before responding; a GET sends an empty one.
        bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        byte[] body = ("hello " + path).getBytes("UTF-8");
        long length = body.length;
        if (path.equals("/big") || path.equals("/chunked") || path.startsWith("/stream"))
        {
            body = big;
            // To sendResponseHeaders a length of 0 means chunked encoding, so /chunked and /stream
            // declare no length while /big declares 100000.
            length = path.equals("/big") ? big.length : 0;
        }
        else if (path.equals("/image.png") || path.equals("/size"))
        {
            body = png;
            // For /size, -1 sends headers with no body, and the write below is skipped; the size
            // test expects png.length back.
            length = path.equals("/size") ? -1 : png.length;
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(png.length));
        }
        else if (path.equals("/send"))
        {
            // Echoes the posted body after "got ", so the send test checks both what was sent and
            // what came back.
            body = ("got " + bodies.get(path)).getBytes("UTF-8");
            length = body.length;
        }
        exchange.sendResponseHeaders(200, length);
        OutputStream out = exchange.getResponseBody();
        // Streams write 50 chunks of 1000 bytes, 50000 in all, flushing each one; "/stream-stop"
        // parks after its first chunk.
        if (path.startsWith("/stream"))
        {
            for (int i = 0; i < 50; i++)
            {
                out.write(big, 0, 1000);
                out.flush();
                if (i == 0 && path.equals("/stream-stop"))
                {
                    awaitGate();
                }
            }
        }
        else if (length >= 0)
        {
            out.write(body);
        }
        out.close();
    }

    void awaitGate()
    {
        try
        {
            // The wait is bounded at 10 seconds so an unreleased gate cannot hold the handler
            // forever; an interrupt just ends the wait.
            streamGate.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
        }
    }

    @Test
    public void getSendsParamsAsHeadersAndDeliversTheBody() throws Exception
    {
        // Params are "|"-separated alternating names and values; for a GET each pair is sent as a
        // request header. Arg 1 of the completion is the id 11.
        AMTRoot.loadDataFromURLAsync(base + "/get", 11, 0, 0, "X-Game|evriren|X-Level|3");
        ShadowAMTRoot.Call done = engine("onDownloadComplete");
        assertEquals(11, done.arg(1));
        // Arg 2 is a buffer and arg 3 the count of valid bytes, so only that prefix is decoded.
        assertEquals("hello /get", new String((byte[])done.arg(2), 0, (Integer)done.arg(3), "UTF-8"));
        assertEquals("evriren", requests.get("/get").getRequestHeaders().getFirst("X-Game"));
        assertEquals("3", requests.get("/get").getRequestHeaders().getFirst("X-Level"));
    }

    @Test
    public void postSendsTheOtherPairsAsAForm()
    {
        // A METHOD|POST pair switches the method; the remaining pairs are form-encoded with a
        // space as %20, giving "name=joe%20doe&score=7".
        AMTRoot.loadDataFromURLAsync(base + "/post", 12, 0, 0, "METHOD|POST|name|joe doe|score|7");
        engine("onDownloadComplete");
        assertEquals("POST", requests.get("/post").getRequestMethod());
        assertEquals("name=joe%20doe&score=7", bodies.get("/post"));
    }

    @Test
    public void knownLengthReportsProgressAndUnknownLengthGrowsTheBuffer()
    {
        // 13 tags the completion and 14 the progress calls; with a declared length the last
        // progress reports 100 percent and all 100000 bytes.
        AMTRoot.loadDataFromURLAsync(base + "/big", 13, 14, 0, "");
        ShadowAMTRoot.Call done = engine("onDownloadComplete");
        assertArrayEquals(big, (byte[])done.arg(2));
        List<ShadowAMTRoot.Call> progress = ShadowAMTRoot.calls("onDownloadProgress");
        ShadowAMTRoot.Call last = progress.get(progress.size() - 1);
        assertEquals(14, last.arg(1));
        assertEquals(100, last.arg(2));
        assertEquals(big.length, last.arg(3));

        // Without a declared length the returned buffer may be longer than the data: arg 3 says
        // 100000, only that prefix must match, and no progress call is added.
        AMTRoot.loadDataFromURLAsync(base + "/chunked", 15, 16, 0, "");
        done = engine("onDownloadComplete", 2);
        assertEquals(big.length, done.arg(3));
        byte[] data = (byte[])done.arg(2);
        assertTrue(data.length >= big.length);
        assertArrayEquals(big, java.util.Arrays.copyOf(data, big.length));
        assertEquals(progress.size(), ShadowAMTRoot.calls("onDownloadProgress").size());
    }

    @Test
    public void streamingDeliversEachChunkUntilTheEngineSaysStop() throws Exception
    {
        // A nonzero streaming id of 18 sends each chunk through onDownloadStreaming; the
        // completion then carries no buffer, only the total of 50 x 1000 = 50000.
        AMTRoot.loadDataFromURLAsync(base + "/stream", 17, 0, 18, "");
        ShadowAMTRoot.Call done = engine("onDownloadComplete");
        int streamed = 0;
        for (ShadowAMTRoot.Call chunk : ShadowAMTRoot.calls("onDownloadStreaming"))
        {
            assertEquals(18, chunk.arg(1));
            streamed += (Integer)chunk.arg(3);
        }
        assertEquals(50000, streamed);
        assertNull(done.arg(2));
        assertEquals(50000, done.arg(3));

        ShadowAMTRoot.reset();
        // Answering false to the first streaming call asks the download to stop.
        ShadowAMTRoot.answer("onDownloadStreaming", false);
        AMTRoot.loadDataFromURLAsync(base + "/stream-stop", 17, 0, 18, "");
        engine("onDownloadStreaming");
        // Polls up to 500 times, 10 ms apart, until the download thread has posted work to the
        // main looper, then idles to run it.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle() && i < 500; i++)
        {
            Thread.sleep(10);
        }
        idle();
        // Only after the stop has been handled is the server released; the completion then reports
        // no data, 0 bytes, and fewer than 50 chunks.
        streamGate.countDown();
        done = engine("onDownloadComplete");
        assertNull(done.arg(2));
        assertEquals(0, done.arg(3));
        assertTrue(ShadowAMTRoot.calls("onDownloadStreaming").size() < 50);
    }

    @Test
    public void unreachableUrlStillCompletesOnceWithNoData()
    {
        // No server is expected on port 1, so the connection fails; the completion arrives once
        // with null data and 0 length, and idling again adds no second one.
        AMTRoot.loadDataFromURLAsync("http://127.0.0.1:1/none", 19, 0, 0, "");
        ShadowAMTRoot.Call done = engine("onDownloadComplete");
        assertNull(done.arg(2));
        assertEquals(0, done.arg(3));
        idle();
        assertEquals(1, ShadowAMTRoot.calls("onDownloadComplete").size());
    }

    @Test
    public void dataSizeArrivesWithItsCallbackAddress()
    {
        AMTRoot.requestDataSizeFromURLAsync(base + "/size", 21);
        ShadowAMTRoot.Call done = engine("onRequestDataSizeComplete");
        // The size callback echoes the URL in arg 0, the size in arg 1 and id 21 in arg 2.
        assertEquals(base + "/size", done.arg(0));
        assertEquals(png.length, done.arg(1));
        assertEquals(21, done.arg(2));
    }

    @Test
    public void sendPostsTheBytesAndDeliversTheAnswer() throws Exception
    {
        AMTRoot.sendDataAsync(base + "/send", "score=42".getBytes("UTF-8"), 22);
        ShadowAMTRoot.Call done = engine("onSendComplete");
        assertEquals("score=42", bodies.get("/send"));
        assertEquals("got score=42", new String((byte[])done.arg(0), 0, (Integer)done.arg(1), "UTF-8"));
        assertEquals(22, done.arg(2));

        // A failed send reports null data and a length of 0.
        AMTRoot.sendDataAsync("http://127.0.0.1:1/none", new byte[]{1}, 23);
        done = engine("onSendComplete", 2);
        assertNull(done.arg(0));
        assertEquals(0, done.arg(1));
    }

    @Test
    public void openUrlRequestsInTheBackgroundOrOpensAViewer() throws Exception
    {
        // With true the URL is fetched in the background and no screen opens; the loop idles and
        // polls up to 500 times, 10 ms apart, until the server has seen /ping.
        AMTRoot.openURL(base + "/ping", true);
        for (int i = 0; !requests.containsKey("/ping") && i < 500; i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertTrue(requests.containsKey("/ping"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With false an ACTION_VIEW intent for the URL is started instead.
        AMTRoot.openURL(base + "/page", false);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(base + "/page"), view.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageTaskShowsAServedPngAndIgnoresOtherBodies() throws Exception
    {
        ImageView image = new ImageView(activity);
        // Waits up to five seconds for the task, then idle() runs any work it posted to the main
        // looper before the drawable is checked.
        new DownloadImageTask(image).execute(base + "/image.png").get(5, TimeUnit.SECONDS);
        idle();
        assertNotNull(image.getDrawable());
        assertEquals(4, ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());

        ImageView other = new ImageView(activity);
        // "/text" answers "hello /text", which is not an image, so the view is left with no
        // drawable.
        new DownloadImageTask(other).execute(base + "/text").get(5, TimeUnit.SECONDS);
        idle();
        assertNull(other.getDrawable());
    }
}
