/*
 * Wardrobe page where the player picks a skin PNG from a file chooser, a dropped file or an HTTPS
 * link, sees it on a preview player, and sends it or a reset request to the server through
 * SkinNetwork. Reading runs on a two-thread pool, and the result is handed back through
 * f_96541_.execute. It is accepted only if loadGeneration still matches, this screen is still open
 * and canUpload holds. Each upload or reset carries a requestId from a shared counter, and result
 * only accepts the reply with that id. m_86600_ drops pending work when the connection goes or a
 * time limit passes, and m_7861_ cancels the load and frees the preview texture.
 */
package ru.soldavik.cerberus.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.soldavik.cerberus.network.SkinNetwork;

@Mod.EventBusSubscriber(modid = "cerberus", value = Dist.CLIENT)
public final class SkinScreen extends CerberusPage {
    /**
     * Reads skin bytes. A thrown exception becomes an error status, and a null result, such as a
     * cancelled file choice, clears the status.
     */
    @FunctionalInterface
    private interface SkinReader { byte[] read() throws Exception; }

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("cerberus", "textures/gui/sisters-wardrobe.png");
    /**
     * Static, so every screen instance draws from one counter and a new request never reuses the
     * id of an earlier one, barring wraparound.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Two fixed threads and a SynchronousQueue with no buffer. With AbortPolicy, a submit while
     * both threads are busy throws RejectedExecutionException, which loadSkin turns into a status.
     * Daemon threads do not keep the JVM running.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "cerberus-skin-input");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private final Connection connection;
    /**
     * A random path per instance, so each screen registers its preview under its own location.
     */
    private final ResourceLocation previewTexture = new ResourceLocation("cerberus", "skin_preview/" + UUID.randomUUID());
    private byte[] skinBytes;
    /**
     * model is "classic" or "slim"; the preview player reports "slim" for "slim" and "default" for
     * anything else.
     */
    private String selectedName = "PNG 64 × 64", model = "classic", status = "", savedLink = "";
    private boolean linkMode, loading, sending, previewShown;
    /**
     * loadGeneration is raised by each new load and each cancellation, so a worker callback
     * holding an older value returns without touching state.
     */
    private int requestId, loadGeneration;
    private long sendStartTime, loadStartTime;
    /**
     * Mouse position in design coordinates, updated every frame in m_88315_; the starting values
     * sit near the preview's centre.
     */
    private float lookX = 140.0F, lookY = 170.0F;
    private EditBox linkBox;
    private RemotePlayer previewPlayer;
    private Future<?> loadTask;

    /**
     * The connection is captured once, when the screen opens. canUpload later requires the
     * client's current connection to be this same object, so after a reconnect every action stays
     * disabled. The screen starts from the local player's current skin and arm model.
     */
    public SkinScreen(Screen parent) {
        super(parent);
        Minecraft minecraft = Minecraft.m_91087_();
        connection = minecraft.m_91403_() == null ? null : minecraft.m_91403_().m_104910_();
        if (minecraft.f_91074_ != null) {
            if ("slim".equals(minecraft.f_91074_.m_108564_())) model = "slim";
            skinBytes = ClientSkins.png(minecraft.f_91074_.m_20148_());
            if (skinBytes != null) selectedName = "Текущий скин";
        }
    }

    @Override public Component m_96636_() { return Component.m_237113_("Гардероб"); }
    @Override int designWidth() { return 820; }
    @Override int innerWidth() { return 786; }
    @Override String brandName() { return "ГАРДЕРОБ"; }

    /**
     * Denies the name tag only for this screen's preview player and only while this screen is
     * shown, so the "CerberusPreview" profile name is not drawn.
     */
    @SubscribeEvent
    public static void hidePreviewName(RenderNameTagEvent event) {
        if (Minecraft.m_91087_().f_91080_ instanceof SkinScreen screen && event.getEntity() == screen.previewPlayer) {
            event.setResult(Event.Result.DENY);
        }
    }

    @Override protected void m_7856_() {
        // Saves the typed link before the widgets are recreated; the new box gets it back below,
        // so rebuilding does not lose the URL.
        if (linkBox != null) savedLink = linkBox.m_94155_();
        super.m_7856_();
        addLinkButton(270, 92, 142, 24, "Файл PNG", !linkMode, () -> setLinkMode(false));
        addLinkButton(420, 92, 142, 24, "Ссылка", linkMode, () -> setLinkMode(true));
        if (linkMode) {
            linkBox = new EditBox(f_96547_, 276, 137, 280, 16, Component.m_237113_("Прямая ссылка HTTPS на PNG"));
            linkBox.m_94199_(2048);
            linkBox.m_94182_(false);
            linkBox.m_94144_(savedLink);
            m_142416_(linkBox);
            addLinkButton(270, 163, 292, 22, "Загрузить по ссылке", false, () -> {
                if (!canAct()) return;
                // The URL is read when the button is pressed and passed by value to the worker
                // thread.
                String url = linkBox.m_94155_();
                loadSkin(() -> SkinInput.url(url), "Скин по ссылке");
            });
        } else {
            linkBox = null;
            addLinkButton(270, 124, 292, 25, "Выбрать файл PNG", false, () -> {
                if (!canAct()) return;
                loadSkin(() -> {
                    Path file = SkinInput.chooseFile();
                    return file == null ? null : SkinInput.file(file);
                }, "Выбранный файл PNG");
            });
        }
        addLinkButton(270, 201, 142, 22, model.equals("classic") ? "✓ Обычные руки" : "Обычные руки",
                false, () -> setModel("classic"));
        addLinkButton(420, 201, 142, 22, model.equals("slim") ? "✓ Тонкие руки" : "Тонкие руки",
                false, () -> setModel("slim"));
        // The returned button's f_93623_ is set from the current state, so Apply stays off without
        // a skin, during a load or send, or without a usable connection.
        addLinkButton(270, 233, 142, 25, "Применить", true, this::upload).f_93623_ =
                skinBytes != null && !loading && !sending && canUpload();
        addLinkButton(420, 233, 142, 25, "Сбросить скин", false, this::reset).f_93623_ =
                !loading && !sending && canUpload();
        addLinkButton(420, 286, 142, 16, "Готово", false, this::m_7379_);
        // The preview player is created once per screen, in the current level. It shows
        // previewTexture once one is registered, and otherwise the local player's skin.
        if (previewPlayer == null && f_96541_.f_91073_ != null) {
            previewPlayer = new RemotePlayer(f_96541_.f_91073_, new GameProfile(UUID.randomUUID(), "CerberusPreview")) {
                @Override public ResourceLocation m_108560_() {
                    if (previewShown) return previewTexture;
                    return f_96541_.f_91074_ == null ? super.m_108560_() : f_96541_.f_91074_.m_108560_();
                }
                @Override public String m_108564_() { return model.equals("slim") ? "slim" : "default"; }
            };
        }
        // Gives the constructor's skin a texture on the first build; previewShown keeps later
        // rebuilds from registering it again.
        if (skinBytes != null && !previewShown) applyPreviewTexture();
    }

    private void setLinkMode(boolean urlMode) {
        if (loading || sending) return;
        linkMode = urlMode;
        m_232761_();
    }

    private void setModel(String value) {
        if (loading || sending) return;
        model = value;
        m_232761_();
    }

    private boolean canUpload() {
        // True only when the captured connection is still connected, is still the one the client
        // uses, a local player exists and SkinNetwork reports it is available.
        return connection != null && connection.m_129536_() && f_96541_.m_91403_() != null
                && f_96541_.m_91403_().m_104910_() == connection
                && f_96541_.f_91074_ != null && SkinNetwork.available();
    }

    private boolean canAct() { return !loading && !sending && canUpload(); }

    private void loadSkin(SkinReader reader, String name) {
        loading = true;
        loadStartTime = System.nanoTime();
        status = "Примеряем новый образ";
        // The generation is captured before the task starts; the callback compares it against the
        // field, which may have moved on by then.
        int generation = ++loadGeneration;
        m_232761_();
        try {
            loadTask = EXECUTOR.submit(() -> {
                byte[] loaded = null;
                boolean failed = false, timedOut = false;
                try {
                    loaded = reader.read();
                } catch (InterruptedIOException exception) {
                    failed = true;
                    timedOut = true;
                } catch (Exception exception) {
                    failed = true;
                }
                // Copied into effectively final locals so the client-thread lambda can capture
                // them.
                boolean wasTimeout = timedOut, hadError = failed;
                byte[] image = loaded;
                f_96541_.execute(() -> {
                    // Results of superseded or cancelled loads are ignored
                    if (loadGeneration != generation || f_96541_.f_91080_ != this || !canUpload()) return;
                    loading = false;
                    if (wasTimeout) status = "Загрузка заняла слишком много времени\nПопробуй другую ссылку или файл";
                    else if (hadError) status = linkMode
                            ? "Нужна прямая HTTPS ссылка на PNG\nРазмер 64 × 64, до 64 КБ"
                            : "Нужен PNG 64 × 64, до 64 КБ";
                    else if (image != null) {
                        skinBytes = image;
                        selectedName = name;
                        status = "Примерка готова, можно применить";
                        applyPreviewTexture();
                    } else status = "";
                    m_232761_();
                });
            });
        } catch (RejectedExecutionException exception) {
            loading = false;
            status = "Предыдущий выбор ещё закрывается\nПопробуй через несколько секунд";
            m_232761_();
        }
    }

    /**
     * Decodes skinBytes and registers the result under previewTexture. On failure it closes the
     * texture if one was made, since it holds the image, and otherwise only the image.
     * previewShown keeps its old value, and only the status changes.
     */
    private void applyPreviewTexture() {
        DynamicTexture texture = null;
        NativeImage image = null;
        try {
            image = NativeImage.m_271751_(skinBytes);
            texture = new DynamicTexture(image);
            texture.m_117960_(false, false);
            f_96541_.m_91097_().m_118495_(previewTexture, texture);
            previewShown = true;
        } catch (Exception exception) {
            if (texture != null) texture.close();
            else if (image != null) image.close();
            status = "Не удалось показать скин";
        }
    }

    private void upload() {
        // beginRequest runs before the send so requestId is set; if sending throws, the flag is
        // cleared at once instead of waiting for the 20-second limit.
        if (!canAct() || skinBytes == null) return;
        beginRequest();
        try {
            SkinNetwork.upload(requestId, model, skinBytes);
        } catch (RuntimeException exception) {
            sending = false;
            status = "Связь с сервером прервалась";
            m_232761_();
        }
    }

    private void reset() {
        if (!canAct()) return;
        beginRequest();
        try {
            SkinNetwork.reset(requestId);
        } catch (RuntimeException exception) {
            sending = false;
            status = "Связь с сервером прервалась";
            m_232761_();
        }
    }

    private void beginRequest() {
        // Incremented on the caller's thread. Any reply for an older id is then ignored by result.
        requestId = requestCounter.incrementAndGet();
        sending = true;
        sendStartTime = System.nanoTime();
        status = "Передаём новый образ на сервер";
        m_232761_();
    }

    public void result(int id, boolean success, String message) {
        // A late reply is dropped. For example, request 5 timed out in m_86600_ and set sending to
        // false, so a reply for id 5 arriving afterwards changes nothing.
        if (!sending || requestId != id || !canUpload()) return;
        sending = false;
        status = message;
        if (success) {
            // After a success the screen falls back to the player's current skin and model.
            // skinBytes stays null if no local player exists.
            skinBytes = null;
            releasePreview();
            if (f_96541_.f_91074_ != null) {
                model = "slim".equals(f_96541_.f_91074_.m_108564_()) ? "slim" : "classic";
                skinBytes = ClientSkins.png(f_96541_.f_91074_.m_20148_());
                selectedName = "Текущий скин";
            }
        }
        m_232761_();
    }

    /**
     * Checks run in order, and at most one runs per tick: connection loss first, then the
     * 20-second send limit, then the 30-second load limit, all measured in nanoseconds. The send
     * limit only clears the flag, while loss and the load limit also raise loadGeneration and
     * interrupt the worker.
     */
    @Override public void m_86600_() {
        if (linkBox != null) linkBox.m_94120_();
        if ((sending || loading) && !canUpload()) {
            sending = false;
            loading = false;
            loadGeneration++;
            if (loadTask != null) loadTask.cancel(true);
            status = "Связь с сервером прервалась";
            m_232761_();
        } else if (sending && System.nanoTime() - sendStartTime > 20_000_000_000L) {
            sending = false;
            status = "Ответ пока не пришёл\nПроверь свой скин перед повтором";
            m_232761_();
        } else if (loading && System.nanoTime() - loadStartTime > 30_000_000_000L) {
            loading = false;
            loadGeneration++;
            if (loadTask != null) loadTask.cancel(true);
            status = "Загрузка заняла слишком много времени\nЗакрой окно выбора и попробуй снова";
            m_232761_();
        }
    }

    @Override public void m_7400_(List<Path> paths) {
        // Exactly one dropped path is accepted. The status is set without a rebuild, unlike the
        // other status changes.
        if (!canAct()) return;
        if (paths.size() != 1) {
            status = "Перетащи один файл PNG";
            return;
        }
        Path file = paths.get(0);
        loadSkin(() -> SkinInput.file(file), "Перетащенный файл PNG");
    }

    @Override ResourceLocation backgroundTexture() { return TEXTURE; }
    @Override void drawBackground(GuiGraphics graphics) {
        graphics.m_280163_(TEXTURE, 568, 0, 0.0F, 0.0F, 202, 303, 202, 303);
    }

    /**
     * The preview is drawn only while its player belongs to the client's current level. Yaw is
     * (142 - lookX) / 6 clamped to ±12, so lookX 202 gives -10 and lookX 250 gives -18, clamped to
     * -12. Pitch is (170 - lookY) / 8 clamped to ±8.
     */
    @Override void renderContent(GuiGraphics graphics) {
        drawWrappedText(graphics, "Подберём тебе новый образ\nЕго увидят все игроки на сервере",
                59, -1581095);
        if (linkMode) {
            drawWrappedText(graphics, "Прямая ссылка HTTPS на PNG", 120, -4476745);
            graphics.m_280509_(270, 132, 562, 157, -15395814);
            graphics.m_280509_(270, 156, 562, 157, -7580057);
        } else {
            drawWrappedText(graphics, "Или перетащи PNG в это окно", 158, -4476745);
            drawWrappedText(graphics, skinBytes == null ? "PNG 64 × 64, до 64 КБ" : selectedName, 175, -4476745);
        }
        if (!status.isEmpty()) drawWrappedText(graphics, status, 260, -1856855);
        graphics.m_280137_(f_96547_, "Твой образ", 142, 64, -1581095);
        if (previewPlayer != null && f_96541_.f_91073_ == previewPlayer.m_9236_()) {
            InventoryScreen.m_274545_(graphics, 142, 286, 100,
                    Math.max(-12.0F, Math.min(12.0F, (142.0F - lookX) / 6.0F)),
                    Math.max(-8.0F, Math.min(8.0F, (170.0F - lookY) / 8.0F)), previewPlayer);
        }
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Converts screen pixels to design coordinates using the page's scale and offsets,
        // matching the numbers renderContent uses.
        lookX = mouseX / scale - offsetX;
        lookY = mouseY / scale - offsetY;
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override boolean isLinkConfirmEnabled() { return !sending && !loading; }
    /**
     * Closing is ignored while a request is in flight.
     */
    @Override public void m_7379_() { if (!sending) super.m_7379_(); }

    /**
     * Invalidates and interrupts any pending load and frees the preview texture. An in-flight send
     * keeps its sending flag.
     */
    @Override public void m_7861_() {
        loadGeneration++;
        if (loadTask != null) loadTask.cancel(true);
        loading = false;
        releasePreview();
    }

    private void releasePreview() {
        // Releases only a texture this screen actually registered.
        if (!previewShown) return;
        f_96541_.m_91097_().m_118513_(previewTexture);
        previewShown = false;
    }
}
