/*
 * Reads skin PNG bytes from a local file, a file chosen in a native dialog, or an HTTPS download,
 * then passes them through SkinPng.normalize and the upload cap in fit. Both file and url reject
 * raw input above SkinPng.MAX_PNG_BYTES before normalizing. The download path pairs a per-call
 * HttpClient with BoundedBody, which enforces that same raw cap while the body streams in.
 */
package ru.soldavik.cerberus.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import ru.soldavik.cerberus.skin.SkinPng;

/** Skin PNGs from a file, a dropped file or an HTTPS link, normalized and sized for upload. */
public final class SkinInput {
    /** The PNG cap of SkinNetwork.upload. */
    private static final int UPLOAD_BYTES = 24576;
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Serves both as the HttpRequest timeout and as the wait on the future, so a stalled body also
     * ends the call.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private SkinInput() {
    }

    public static byte[] file(Path file) throws IOException {
        // Rejects an oversized file from its reported size before any bytes are read.
        if (Files.size(file) > SkinPng.MAX_PNG_BYTES) throw new IllegalArgumentException("Skin file too large");
        byte[] bytes;
        try (InputStream input = Files.newInputStream(file)) {
            // Bounded again in case the file grew after the size check.
            bytes = input.readNBytes(SkinPng.MAX_PNG_BYTES + 1);
        }
        // Reading one byte past the cap separates a file exactly at the cap, which passes, from
        // one that grew beyond it.
        if (bytes.length > SkinPng.MAX_PNG_BYTES) throw new IllegalArgumentException("Skin file too large");
        return fit(SkinPng.normalize(bytes));
    }

    /**
     * Downloads over HTTPS only; a redirect may not leave HTTPS. The whole exchange, body
     * included, is bounded by REQUEST_TIMEOUT, and running out of time is an InterruptedIOException.
     */
    public static byte[] url(String link) throws IOException, InterruptedException {
        URI uri;
        try {
            // A malformed link, or a null one, surfaces as the same IllegalArgumentException as a
            // non-HTTPS link.
            uri = new URI(link);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Skin link must be an HTTPS URL", exception);
        }
        if (uri.getScheme() == null || !uri.getScheme().toLowerCase(Locale.ROOT).equals("https") || uri.getHost() == null) {
            throw new IllegalArgumentException("Skin link must be an HTTPS URL");
        }
        // Built per call, so it takes the JVM's default SSLContext at that moment. NORMAL follows
        // redirects except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).GET().build();
        // Only a 200 response is collected. Any other status has its body replaced by null, so the
        // check after the wait reports that status.
        CompletableFuture<HttpResponse<byte[]>> exchange = client.sendAsync(request, info -> info.statusCode() == 200
                ? new BoundedBody() : HttpResponse.BodySubscribers.replacing(null));
        HttpResponse<byte[]> response;
        try {
            response = exchange.get(REQUEST_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            // Cancelling stops the exchange before the timeout is rethrown as an
            // InterruptedIOException.
            exchange.cancel(true);
            throw timedOut(exception);
        } catch (InterruptedException exception) {
            exchange.cancel(true);
            throw exception;
        } catch (ExecutionException exception) {
            // Unwraps nested CompletionExceptions to the real cause. The client's own
            // HttpTimeoutException becomes the same InterruptedIOException as the wait timeout,
            // and BoundedBody's IllegalArgumentException is rethrown unchanged.
            Throwable cause = exception.getCause();
            while (cause instanceof CompletionException && cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof HttpTimeoutException) throw timedOut(cause);
            if (cause instanceof IOException io) throw io;
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IOException(cause);
        }
        if (response.statusCode() != 200 || response.body() == null) throw new IOException("HTTP " + response.statusCode());
        return fit(SkinPng.normalize(response.body()));
    }

    /** Native file dialog filtered to PNG files; null when cancelled. */
    public static Path chooseFile() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            // flip sets the limit to the one pointer written and the position back to zero, so the
            // native call reads it.
            filters.put(stack.UTF8("*.png")).flip();
            // A null default path opens the dialog in its default place; false allows only a
            // single selection.
            String chosen = TinyFileDialogs.tinyfd_openFileDialog("Выбери скин PNG", null, filters, "PNG", false);
            return chosen == null ? null : Path.of(chosen);
        }
    }

    private static byte[] fit(byte[] png) {
        // Applied after normalizing, since the normalized PNG can differ in size from the input.
        if (png.length > UPLOAD_BYTES) throw new IllegalArgumentException("Skin too large after normalizing");
        return png;
    }

    private static InterruptedIOException timedOut(Throwable cause) {
        InterruptedIOException exception = new InterruptedIOException("Skin download timed out");
        // InterruptedIOException has no constructor that takes a cause, so the cause is attached
        // here.
        exception.initCause(cause);
        return exception;
    }

    /** Collects a response body of at most MAX_PNG_BYTES and cancels the download beyond that. */
    private static final class BoundedBody implements HttpResponse.BodySubscriber<byte[]> {
        private final CompletableFuture<byte[]> body = new CompletableFuture<>();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Set in onSubscribe, before any onNext, so an oversized body can cancel the stream.
         */
        private Flow.Subscription subscription;

        @Override public CompletionStage<byte[]> getBody() { return body; }

        @Override public void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            // Requests the whole stream at once; the size limit is enforced by counting in onNext
            // instead.
            subscription.request(Long.MAX_VALUE);
        }

        @Override public void onNext(List<ByteBuffer> items) {
            for (ByteBuffer item : items) {
                // Once the body has failed, any buffers still delivered are ignored.
                if (body.isDone()) return;
                // The check runs before copying, so the collected size never exceeds
                // MAX_PNG_BYTES, and a body of exactly that size is accepted.
                if (bytes.size() + item.remaining() > SkinPng.MAX_PNG_BYTES) {
                    subscription.cancel();
                    body.completeExceptionally(new IllegalArgumentException("Skin download too large"));
                    return;
                }
                byte[] chunk = new byte[item.remaining()];
                item.get(chunk);
                bytes.writeBytes(chunk);
            }
        }

        @Override public void onError(Throwable error) { body.completeExceptionally(error); }

        /**
         * If the body already failed over size, this completion has no effect on the
         * CompletableFuture.
         */
        @Override public void onComplete() { body.complete(bytes.toByteArray()); }
    }
}
