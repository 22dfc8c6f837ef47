/*
 * Builds the client screen for joining a configured server and for managing the local access key:
 * saving a password-protected backup, restoring one, preparing key rotation and setting
 * ClientAccess.forcePremium. Layout is done in a fixed 640 by 360 space; m_7856_ derives guiScale
 * and offsets, and rendering and every mouse override convert through the same values so drawing
 * and hit-testing line up. Vault work runs in CompletableFuture tasks. Each task posts its result
 * back through execute, which clears busy and sets statusMessage. Backup passwords are held as
 * char arrays that each path zeroes once it is done with them.
 */
package ru.soldavik.cerberus.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class CerberusScreen extends Screen {
    private final Screen parent;
    private EditBox pathField;
    private EditBox passwordField;
    /**
     * Shown only in account mode, wrapped to 292 wide; replaced by every button handler and async
     * completion.
     */
    private String statusMessage = "Копия нужна при переустановке игры\nили переходе на другой компьютер";
    /**
     * Chooses which widget set m_7856_ builds and which texts and accent position m_88315_ draws;
     * changed only through setAccountMode so the widgets are rebuilt.
     */
    private boolean accountMode;
    private UUID selectedServerId;
    /**
     * Index into the distinct id list from listServerIds, kept across rebuilds; m_7856_ clamps it
     * to the last entry if the list has shrunk since.
     */
    private int serverIndex;
    /**
     * Guards against starting a second vault task; written only in button handlers, confirm
     * callbacks or execute callbacks, so the async tasks never set it directly.
     */
    private boolean busy;

    private static final ResourceLocation sistersTexture = new ResourceLocation("cerberus", "textures/gui/sisters.png");
    private static final ResourceLocation logoTexture = new ResourceLocation("cerberus", "textures/gui/soldavik.png");

    /**
     * Base layout size; all widget positions and draw calls below use coordinates in this space.
     */
    private static final float BASE_WIDTH = 640f;
    private static final float BASE_HEIGHT = 360f;
    /**
     * Never above 1, so the layout shrinks on small windows but is not enlarged on big ones;
     * offsetX and offsetY are in base units, applied after dividing by guiScale.
     */
    private float guiScale;
    private int offsetX;
    private int offsetY;

    /**
     * Inverse of the scale-then-offset used in m_88315_, e.g. guiScale 0.5 and offsetX 0 map
     * mouseX 135 to 270.
     */
    private int scaleMouseX(double mouseX) {
        return (int) (mouseX / guiScale) - offsetX;
    }

    private int scaleMouseY(double mouseY) {
        return (int) (mouseY / guiScale) - offsetY;
    }

    public CerberusScreen(Screen parent) {
        super(Component.m_237113_("Цербер"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // With f_96543_ 320 and f_96544_ 240 this gives min(1, 0.5, 0.667) = 0.5; with 1280 by 720
        // it gives 1.
        guiScale = Math.min(1f, Math.min(f_96543_ / BASE_WIDTH, f_96544_ / BASE_HEIGHT));
        // The int cast happens before the halving, so with scale 0.5 and f_96543_ 320 offsetX is
        // (640 - 640) / 2 = 0 and offsetY from 240 is (480 - 360) / 2 = 60; with 1280 by 720 at
        // scale 1 offsetX is 320.
        offsetX = (int) (f_96543_ / guiScale - BASE_WIDTH) / 2;
        offsetY = (int) (f_96544_ / guiScale - BASE_HEIGHT) / 2;

        int panelX = 270, panelY = 74;
        List<UUID> ids = listServerIds();
        // With no endpoints selectedServerId keeps its previous value, which may be null, so the
        // later handlers check it.
        if (!ids.isEmpty()) {
            selectedServerId = ids.get(Math.min(serverIndex, ids.size() - 1));
        }

        if (!accountMode) {
            m_142416_(new StyledButton(panelX, 151, 292, 36, "Играть", true, button -> joinServer()));
            m_142416_(new StyledButton(panelX, 202, 292, 24, "Помощь", false, true,
                    button -> f_96541_.m_91152_(new CerberusHelpScreen(this))));
            m_142416_(new StyledButton(panelX, 230, 292, 22, "Копия доступа и ключи", false, true,
                    button -> setAccountMode(true)));
        } else {
            m_142416_(new StyledButton(panelX, panelY, 292, 22,
                    "Сервер: " + (selectedServerId == null ? "не настроен" : hostFor(selectedServerId)), false, button -> {
                        List<UUID> currentIds = listServerIds();
                        if (!currentIds.isEmpty()) {
                            // Wraps around the distinct list, e.g. with three servers index 2 goes
                            // to 0; the label is updated in place because the screen is not
                            // rebuilt.
                            serverIndex = (serverIndex + 1) % currentIds.size();
                            selectedServerId = currentIds.get(serverIndex);
                            button.m_93666_(Component.m_237113_("Сервер: " + hostFor(selectedServerId)));
                        }
                    }));
            // On the first build the path defaults to a file in ClientAccess.directory(); on later
            // rebuilds the text already typed is carried over, since pathField is replaced below.
            String defaultPath = pathField == null
                    ? ClientAccess.directory().resolve("cerberus-key.backup").toAbsolutePath().toString()
                    : pathField.m_94155_();
            pathField = new EditBox(f_96547_, panelX + 7, panelY + 42, 278, 16, Component.m_237113_("Файл резервной копии"));
            pathField.m_94199_(1024);
            pathField.m_94182_(false);
            pathField.m_94202_(0xE7DFD9);
            pathField.m_94144_(defaultPath);
            m_142416_(pathField);

            passwordField = new EditBox(f_96547_, panelX + 7, panelY + 80, 278, 16, Component.m_237113_("Пароль резервной копии"));
            passwordField.m_94199_(1024);
            passwordField.m_94182_(false);
            passwordField.m_94202_(0xE7DFD9);
            // Renders one bullet per typed character, so the length stays visible while the text
            // does not.
            passwordField.m_94149_((value, index) -> FormattedCharSequence.m_13714_("•".repeat(value.length()), Style.f_131099_));
            m_142416_(passwordField);

            m_142416_(new StyledButton(panelX, 182, 142, 25, "Сохранить копию", true, button -> backupKey(false)));
            m_142416_(new StyledButton(panelX + 150, 182, 142, 25, "Восстановить доступ", false, button -> backupKey(true)));

            m_142416_(new StyledButton(panelX, 215, 108, 22, "Microsoft", false, button -> {
                if (selectedServerId != null) {
                    ClientAccess.forcePremium(selectedServerId);
                    statusMessage = "При следующем подключении будет проверена лицензионная сессия";
                }
            }));
            m_142416_(new StyledButton(panelX + 116, 215, 100, 22, "Заменить ключ", false, button -> rotateKey()));
            m_142416_(new StyledButton(panelX + 224, 215, 68, 22, "Назад", false, button -> setAccountMode(false)));
        }

        // The button width is the measured width of its label, which fits the text-only style.
        m_142416_(new StyledButton(58, 325, f_96547_.m_92895_("project.example"), 22,
                "project.example", false, true, button -> openLink("https://project.example")));
        m_142416_(new StyledButton(511, 325, 75, 22, "Discord", false, true,
                button -> openLink("https://discord.gg/example")));
    }

    /**
     * Clears the password before m_169413_ and the rebuild so a typed password never survives a
     * mode switch.
     */
    private void setAccountMode(boolean mode) {
        if (passwordField != null) passwordField.m_94144_("");
        accountMode = mode;
        m_169413_();
        m_7856_();
    }

    /**
     * Does nothing while another task runs or when no server is selected.
     */
    private void rotateKey() {
        if (busy || selectedServerId == null) return;
        // Server id and username are captured now so the later confirm callback and async task use
        // the values seen when the button was pressed.
        UUID serverId = selectedServerId;
        String username = f_96541_.m_91094_().m_92546_();
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            // Returns to this screen before checking the answer, so both confirm and cancel land
            // back here.
            f_96541_.m_91152_(this);
            if (!confirmed) return;
            // Set on the confirm callback before the task starts; the task's execute callback
            // clears it whatever the outcome.
            busy = true;
            CompletableFuture.runAsync(() -> {
                String message;
                try {
                    ClientAccess.vault().prepareRotation(serverId, username);
                    message = "Замена подготовлена для следующего входа\n"
                            + "После смены повтори вход и создай новую копию\n"
                            + "Старые копии этого ключа перестанут работать";
                } catch (Exception exception) {
                    // Any exception from prepareRotation ends up here with a single generic
                    // message.
                    message = "Не удалось подготовить замену\nСначала войди с существующим ключом";
                }
                String resultMessage = message;
                f_96541_.execute(() -> { busy = false; statusMessage = resultMessage; });
            });
        }, Component.m_237113_("Заменить ключ доступа?"),
                Component.m_237113_("Персонаж и прогресс сохранятся\nПри следующем входе старый ключ будет отозван\nПосле повторного входа сохрани новую копию")));
    }

    private void joinServer() {
        // When m_91403_ is non-null, pressing play only closes the screen back to the parent
        // through m_7379_.
        if (f_96541_.m_91403_() != null) {
            m_7379_();
            return;
        }
        // Uses the first endpoint whose serverId matches; with no match, including a null
        // selection, the player is sent to the multiplayer list.
        Optional<ClientAccess.Endpoint> endpoint = ClientAccess.endpoints().stream()
                .filter(item -> item.serverId().equals(selectedServerId)).findFirst();
        if (endpoint.isEmpty()) {
            f_96541_.m_91152_(new JoinMultiplayerScreen(this));
            return;
        }
        // A host holding a colon without a leading bracket is treated as an IPv6 literal, e.g. ::1
        // with port 25565 becomes [::1]:25565 so the port separator stays unambiguous.
        String host = endpoint.get().host().contains(":") && !endpoint.get().host().startsWith("[")
                ? "[" + endpoint.get().host() + "]" : endpoint.get().host();
        String address = host + ":" + endpoint.get().port();
        ConnectScreen.m_278792_(this, f_96541_,
                ServerAddress.m_171864_(address),
                new ServerData("Северный", address, false), false);
    }

    /**
     * The URL opens only after confirmation; either answer returns to this screen.
     */
    private void openLink(String url) {
        f_96541_.m_91152_(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) Util.m_137581_().m_137646_(url);
            f_96541_.m_91152_(this);
        }, url, true));
    }

    /**
     * Draws a dark box with a one-pixel bottom line, using the accent colour when active is true;
     * used behind the two text fields.
     */
    private static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, boolean active) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF15141A);
        graphics.m_280509_(x, y + height - 1, x + width, y + height, active ? 0xFFCB7F86 : 0xFF50404B);
    }

    /**
     * Button drawn with the screen's own palette. Primary buttons get the red fill, and textOnly
     * buttons skip fill and top line and show an underline on hover.
     */
    static final class StyledButton extends Button {
        private final boolean primary;
        private final boolean textOnly;

        StyledButton(int x, int y, int width, int height, String label, boolean primary, OnPress press) {
            this(x, y, width, height, label, primary, false, press);
        }

        StyledButton(int x, int y, int width, int height, String label, boolean primary,
                     boolean textOnly, OnPress press) {
            super(x, y, width, height, Component.m_237113_(label), press, f_252438_);
            this.primary = primary;
            this.textOnly = textOnly;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            boolean hovered = m_198029_();
            int left = m_252754_();
            int top = m_252907_();
            int width = m_5711_();
            int height = m_93694_();

            // The fill colour depends on primary and hover; the one-pixel top line turns light on
            // hover for both kinds.
            if (!textOnly) {
                graphics.m_280509_(left, top, left + width, top + height, primary
                        ? (hovered ? 0xFFBA535E : 0xFF913F4B)
                        : (hovered ? 0xFF353239 : 0xFF29272D));
                graphics.m_280509_(left, top, left + width, top + 1, hovered
                        ? 0xFFE3C0B3 : (primary ? 0xFFBD6670 : 0xFF49424A));
            }

            Font font = Minecraft.m_91087_().f_91062_;
            // The underline spans exactly the label width, centred like the label, e.g. x 270,
            // width 292 and text width 100 start it at 366.
            if (textOnly && hovered) {
                int textX = centerTextX(left, width, font.m_92852_(m_6035_()));
                graphics.m_280509_(textX, top + height - 3, textX + font.m_92852_(m_6035_()),
                        top + height - 2, 0xFFBF7B87);
            }
            if (m_93696_()) {
                graphics.m_280637_(left, top, width, height, 0xFFE9D7C7);
            }
            // The label is centred horizontally, and vertically by (height - 8) / 2, e.g. 7 for a
            // 22-high button; f_93623_ chooses the light or the greyed colour.
            graphics.m_280653_(font, m_6035_(), left + width / 2, top + (height - 8) / 2,
                    f_93623_ ? 0xFFF4E9E1 : 0xFF857E80);
        }

        /**
         * Integer division floors odd differences; a label wider than the button gives a start
         * left of x.
         */
        static int centerTextX(int x, int width, int textWidth) {
            return x + (width - textWidth) / 2;
        }
    }

    /**
     * Each mouse override hands the base-space coordinates to the superclass so clicks hit widgets
     * placed in the 640 by 360 layout.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(scaleMouseX(mouseX), scaleMouseY(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(scaleMouseX(mouseX), scaleMouseY(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are only divided by guiScale; the offset cancels out for a difference of two
        // positions.
        return super.m_7979_(scaleMouseX(mouseX), scaleMouseY(mouseY), button, dragX / guiScale, dragY / guiScale);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return super.m_6050_(scaleMouseX(mouseX), scaleMouseY(mouseY), delta);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(scaleMouseX(mouseX), scaleMouseY(mouseY));
    }

    /**
     * distinct keeps the first occurrence, so several endpoints for one server give one entry in
     * endpoint order.
     */
    private List<UUID> listServerIds() {
        return ClientAccess.endpoints().stream().map(ClientAccess.Endpoint::serverId).distinct().toList();
    }

    /**
     * Returns the host of the first matching endpoint, or the fixed project name when none
     * matches.
     */
    private String hostFor(UUID serverId) {
        return ClientAccess.endpoints().stream().filter(endpoint -> endpoint.serverId().equals(serverId))
                .findFirst().map(ClientAccess.Endpoint::host).orElse("Северный");
    }

    /**
     * The same prompt appears when busy is set as when no server is selected.
     */
    private void backupKey(boolean restore) {
        if (busy || selectedServerId == null) {
            statusMessage = "Сначала установи доверенное описание сервера";
            return;
        }
        // The password is copied out and the field is cleared at once; from here the char array
        // must be zeroed on every path.
        char[] password = passwordField.m_94155_().toCharArray();
        passwordField.m_94144_("");
        // Passwords shorter than 8 characters are rejected before any file access, and their array
        // is zeroed here.
        if (password.length < 8) {
            Arrays.fill(password, '\0');
            statusMessage = "Придумай пароль от 8 символов для защиты файла\n"
                    + "При восстановлении введи пароль, с которым сохранил копию";
            return;
        }
        // Server, username and path are read on the client thread before the async task, so later
        // edits do not change a running task.
        UUID serverId = selectedServerId;
        String username = Minecraft.m_91087_().m_91094_().m_92546_();
        String rawPath = pathField.m_94155_();
        // busy stays set until an execute callback in this method, verifyBackup or importBackup
        // clears it.
        busy = true;
        statusMessage = "Обрабатываем ключ…";
        // A restore is validated first in verifyBackup.
        if (restore) {
            // Ownership of the password array passes to verifyBackup, which zeroes it itself.
            verifyBackup(rawPath, password, serverId, username);
            return;
        }
        CompletableFuture.runAsync(() -> {
            String message;
            try {
                Path path = Path.of(rawPath).toAbsolutePath().normalize();
                ClientVault vault = ClientAccess.vault();
                // With no stored identity, orElseThrow throws and the catch reports the generic
                // failure.
                ClientVault.Identity current = vault.find(serverId, username).orElseThrow();
                // Export is refused while a rotation is pending, so a backup is only taken of the
                // key in use after the next login.
                if (vault.pendingRotation(serverId, username, current).isPresent()) {
                    message = "Сначала повтори вход после замены ключа\nЗатем сохрани копию нового ключа";
                } else {
                    vault.exportKey(serverId, username, path, password);
                    message = "Копия локального ключа создана\n"
                            + "Проверь вход с этим ключом и сохрани файл отдельно от игры\n"
                            + "Запомни пароль для восстановления";
                }
            } catch (Exception exception) {
                message = "Не удалось обработать ключ: проверь файл, пароль и наличие существующего ключа";
            } finally {
                // Zeroed in finally so success, refusal and failure all wipe the password.
                Arrays.fill(password, '\0');
            }
            String resultMessage = message;
            // Field updates are posted to the client thread rather than written from the pool
            // thread.
            Minecraft.m_91087_().execute(() -> {
                busy = false;
                statusMessage = resultMessage;
            });
        });
    }

    /**
     * Checks a backup off the client thread, then imports it directly or after a confirm prompt
     * when it would replace a different local key; the password array is zeroed on each way out.
     */
    private void verifyBackup(String rawPath, char[] password, UUID serverId, String username) {
        CompletableFuture.runAsync(() -> {
            try {
                Path path = Path.of(rawPath).toAbsolutePath().normalize();
                ClientVault.IdentityInfo info = ClientAccess.vault().inspectBackup(path, password);
                // The backup must belong to the selected server and to the current username,
                // case-insensitively; otherwise the exception drops into the generic failure
                // below.
                if (!info.serverId().equals(serverId) || !info.name().equalsIgnoreCase(username)) {
                    throw new IllegalArgumentException();
                }
                // False when no local key exists or it has the same public key, so the import does
                // not overwrite.
                boolean replacingKey;
                try {
                    replacingKey = ClientAccess.vault().find(serverId, username)
                            .map(existing -> !existing.publicKey().equals(info.publicKey())).orElse(false);
                } catch (VaultException ignored) {
                    // If the existing key cannot be read, the import is handled as a replacement
                    // and goes through the confirm prompt.
                    replacingKey = true;
                }
                if (replacingKey) {
                    Minecraft.m_91087_().execute(() -> {
                        // If f_96541_.f_91080_ is no longer this screen, the prompt is dropped and
                        // the restore ends quietly, still wiping the password.
                        if (f_96541_.f_91080_ != this) {
                            Arrays.fill(password, '\0');
                            busy = false;
                            return;
                        }
                        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
                            f_96541_.m_91152_(this);
                            // On confirm the password passes to importBackup with overwrite set;
                            // busy stays set until that task finishes.
                            if (confirmed) importBackup(path, password, true, info);
                            else {
                                Arrays.fill(password, '\0');
                                busy = false;
                                statusMessage = "Восстановление отменено";
                            }
                        }, Component.m_237113_("Заменить локальный ключ?"),
                                Component.m_237113_("Будет восстановлен ключ персонажа " + username
                                        + "\nПредыдущий файл сохранится отдельно")));
                    });
                } else importBackup(path, password, false, info);
            } catch (Exception exception) {
                // Any failure in inspection, matching or scheduling wipes the password and shows
                // one combined hint.
                Arrays.fill(password, '\0');
                Minecraft.m_91087_().execute(() -> {
                    busy = false;
                    statusMessage = "Проверь пароль, архив и выбранный в лаунчере профиль";
                });
            }
        });
    }

    /**
     * Runs importKey in a further async task; overwrite is true only after the user confirmed
     * replacing a different key.
     */
    private void importBackup(Path path, char[] password, boolean overwrite, ClientVault.IdentityInfo info) {
        CompletableFuture.runAsync(() -> {
            String message;
            try {
                ClientAccess.vault().importKey(path, password, overwrite, info);
                message = "Ключ восстановлен\nМожно подключаться к серверу";
            } catch (Exception exception) {
                message = "Восстановление не выполнено\nПрежний ключ не заменён";
            } finally {
                // Last owner of the restore password, so it is zeroed here whether or not the
                // import succeeded.
                Arrays.fill(password, '\0');
            }
            String resultMessage = message;
            Minecraft.m_91087_().execute(() -> {
                busy = false;
                statusMessage = resultMessage;
            });
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int pointerX, int pointerY, float partialTicks) {
        // The backdrop spans the whole unscaled area before the scale and offset are applied.
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xFF1D1B23, 0xFF101217);
        graphics.m_280168_().m_85836_();
        // Scale first, then offset, which is the reverse of scaleMouseX and scaleMouseY.
        graphics.m_280168_().m_85841_(guiScale, guiScale, 1f);
        graphics.m_280168_().m_252880_(offsetX, offsetY, 0f);

        graphics.m_280024_(75, 55, 300, 302, 0x183F333E, 0x005F2935);
        graphics.m_280509_(232, 22, 594, 309, 0x45000000);
        graphics.m_280024_(226, 16, 588, 303, 0xFF28242C, 0xFF1D1C23);
        graphics.m_280509_(226, 16, 588, 17, 0xFF61515B);
        graphics.m_280509_(270, accountMode ? 58 : 96, 300, accountMode ? 60 : 98, 0xFFB75865);

        // The title gets its own translate and 2x scale inside a nested m_85836_ and m_85849_
        // pair.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(270f, 29f, 0f);
        graphics.m_280168_().m_85841_(2f, 2f, 1f);
        graphics.m_280056_(f_96547_, "ЦЕРБЕР", 0, 0, 0xFFF1E7DE, false);
        graphics.m_280168_().m_85849_();

        if (!accountMode) {
            graphics.m_280056_(f_96547_, "Система аккаунтов сервера Minecraft", 270, 59, 0xFFBBB0B7, false);
            graphics.m_280056_(f_96547_, "проекта Северный", 270, 72, 0xFFBBB0B7, false);
            graphics.m_280056_(f_96547_, "Вход выполняется автоматически", 270, 120, 0xFFE7DFD9, false);
            graphics.m_280056_(f_96547_, "Ник выбран в лаунчере", 270, 135, 0xFFAAA0A7, false);
            graphics.m_280056_(f_96547_, "Для обычной игры больше ничего не нужно", 270, 258, 0xFFAAA0A7, false);
        } else {
            graphics.m_280056_(f_96547_, "Перенос и восстановление аккаунта", 311, 53, 0xFFAAA0A7, false);
            graphics.m_280056_(f_96547_, "Файл с копией доступа", 270, 103, 0xFFBBB0B7, false);
            graphics.m_280056_(f_96547_, "Пароль файла (от 8 символов)", 270, 141, 0xFFBBB0B7, false);
            // Each field's panel takes the accent line while m_93696_ is true for that field.
            drawPanel(graphics, 270, 112, 292, 24, pathField.m_93696_());
            drawPanel(graphics, 270, 150, 292, 24, passwordField.m_93696_());
            graphics.m_280509_(270, 246, 562, 247, 0xFF3B333F);
            int lineY = 257;
            // Status text is wrapped to the panel width and drawn on 10-unit rows from y 257.
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(statusMessage), 292)) {
                graphics.m_280649_(f_96547_, line, 270, lineY, 0xFFB8ADB5, false);
                lineY += 10;
            }
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280163_(sistersTexture, 50, 0, 0.0F, 0.0F, 202, 303, 202, 303);
        graphics.m_280509_(24, 316, 586, 317, 0xFF3B333F);
        FooterIcons.render(graphics);
        RenderSystem.disableBlend();

        // Widgets are drawn inside the same transform and get base-space pointer coordinates so
        // hover matches what is drawn.
        super.m_88315_(graphics, scaleMouseX(pointerX), scaleMouseY(pointerY), partialTicks);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Clears the password before going back to parent so it does not stay in the field.
     */
    @Override
    public void m_7379_() {
        if (passwordField != null) passwordField.m_94144_("");
        f_96541_.m_91152_(parent);
    }
}
