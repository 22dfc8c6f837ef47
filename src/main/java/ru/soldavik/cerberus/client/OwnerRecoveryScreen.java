/*
 * A help page for a lost account key: when the current request qualifies, it lets the player copy
 * an owner-recovery code to send by hand, and otherwise it explains why recovery is not offered.
 * isRecoveryAvailable decides both which buttons the setup method adds and which text
 * renderContent draws, and copyCode checks it again before acting. The recovery identity is
 * prepared on the first copy and kept in a field, so later copies on this screen reuse the same
 * key pair.
 */
package ru.soldavik.cerberus.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import ru.soldavik.cerberus.core.OwnerRecoveryRequest;
import ru.soldavik.cerberus.protocol.Wire;

final class OwnerRecoveryScreen extends CerberusPage {
    private final AccountFlow.Request request;
    private ClientVault.Identity identity;
    private CerberusScreen.StyledButton copyButton;
    private boolean copied;

    OwnerRecoveryScreen(Screen parent, AccountFlow.Request request) {
        super(parent);
        this.request = request;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (isRecoveryAvailable()) {
            // The label follows copied, so rebuilding the widgets after a successful copy keeps
            // showing the copied state.
            copyButton = addLinkButton(270, 211, 292, 28, copied ? "Код скопирован" : "Скопировать код", true, this::copyCode);
        }
        addLinkButton(270, 277, 292, 20, "Назад", false, this::m_7379_);
    }

    private boolean isRecoveryAvailable() {
        // Recovery is offered only for a taken name whose profile id is known, with no setup or
        // key rotation running, and when the local key's fingerprint is not among those the
        // challenge lists.
        if (request == null || request.identity() == null || request.rotating() || request.mode() == AccountFlow.Mode.CREATE) return false;
        Wire.Challenge challenge = request.challenge();
        return !challenge.free() && challenge.profileId() != null
                && !challenge.keyFingerprints().contains(Wire.fingerprint(request.identity().publicKey()));
    }

    private void copyCode() {
        if (!isRecoveryAvailable()) return;
        try {
            Wire.Challenge challenge = request.challenge();
            if (identity == null) {
                // Prepared once per screen instance; if this call throws, identity stays null, so
                // the next click tries again.
                identity = ClientAccess.vault().prepareOwnerRecovery(challenge.serverId(), challenge.name(), request.identity().publicKey());
            }
            String payload = OwnerRecoveryRequest.create(challenge.serverId(), challenge.profileId(), challenge.name(), identity.publicKey(), identity.privateKey());
            f_96541_.f_91068_.m_90911_(payload);
            copied = true;
            copyButton.m_93666_(Component.m_237113_("Код скопирован"));
        } catch (Exception e) {
            copied = false;
            copyButton.m_93666_(Component.m_237113_("Повторить копирование"));
        }
    }

    @Override
    ResourceLocation backgroundTexture() {
        return helpTexture;
    }

    @Override
    void renderContent(GuiGraphics graphics) {
        drawWrappedText(graphics, "Носом чуем, дело непростое", 59, 0xFFE7DFD9);
        drawWrappedText(graphics, """
                Если ничего не помогло
                Напиши Рыжику в Discord
                Он проверит, что аккаунт твой
                И поможет вернуть доступ""", 96, 0xFFBBB0B7);
        if (isRecoveryAvailable()) {
            drawWrappedText(graphics, "Аккаунт: " + request.challenge().name(), 154, 0xFFE7DFD9);
            drawWrappedText(graphics, """
                    Скопируй код и отправь Рыжику
                    Ссылка на Discord внизу""", 176, 0xFFBBB0B7);
        } else {
            String hint;
            if (request == null) {
                hint = """
                        В лаунчере выбери прежний ник
                        Подключись к серверу и открой Помощь
                        Затем выбери Ключ утерян""";
            } else if (request.challenge().free()) {
                hint = """
                        Этот ник пока не зарегистрирован
                        Вернись к настройке аккаунта
                        И заверши обычный вход""";
            } else if (request.mode() == AccountFlow.Mode.CREATE || request.rotating()) {
                hint = """
                        Сейчас идёт настройка доступа
                        Вернись назад и заверши её
                        Если не выходит, напиши Рыжику""";
            } else {
                hint = """
                        На этом компьютере есть ключ аккаунта
                        Попробуй обычный вход
                        Если не выходит, напиши Рыжику""";
            }
            drawWrappedText(graphics, hint, 166, 0xFFE7DFD9);
            drawWrappedText(graphics, "Ссылка на Discord внизу", 232, 0xFFBBB0B7);
        }
    }
}
