package ru.soldavik.cerberus.client;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

final class AccountPasswordScreen extends CerberusPage {
    private final AccountFlow.Request request;
    private EditBox passwordBox;
    private EditBox confirmBox;
    private CerberusScreen.StyledButton actionButton;
    private boolean passwordVisible;
    private boolean submitting;
    private String statusMessage = "";
    private final GeneratedPasswordConfirmation generatedConfirmation = new GeneratedPasswordConfirmation();

    AccountPasswordScreen(AccountFlow.Request request) {
        super(new JoinMultiplayerScreen(null));
        this.request = request;
    }

    @Override
    protected void m_7856_() {
        String password = passwordBox == null ? "" : passwordBox.m_94155_();
        String confirm = confirmBox == null ? "" : confirmBox.m_94155_();
        super.m_7856_();
        if (request.mode() == AccountFlow.Mode.LICENSE) {
            addLinkButton(270, 194, 292, 30, "К списку серверов", true, this::m_7379_);
        } else {
            passwordBox = createPasswordBox(270, 134, 292, "Пароль аккаунта", password);
            addLinkButton(380, 111, 86, 17, passwordVisible ? "Скрыть" : "Показать", false, () -> {
                if (!submitting) {
                    passwordVisible = !passwordVisible;
                    m_169413_();
                    m_7856_();
                }
            });
            addLinkButton(474, 111, 88, 17, "Копировать", false, () -> {
                if (!submitting && !passwordBox.m_94155_().isEmpty()) {
                    f_96541_.f_91068_.m_90911_(passwordBox.m_94155_());
                    statusMessage = "Пароль скопирован";
                }
            });
            if (request.mode() == AccountFlow.Mode.CREATE) {
                confirmBox = createPasswordBox(270, 180, 292, "Повтори пароль", confirm);
                addLinkButton(270, 214, 142, 26, "Сгенерировать", false, this::generatePassword);
                actionButton = addLinkButton(420, 214, 142, 26, request.rotating() ? "Сменить пароль" : "Войти", true, this::submit);
                if (generatedConfirmation.visible()) {
                    m_142416_(new PasswordCheckbox(270, 241, 292, generatedConfirmation.accepted(), value -> {
                        if (!submitting) {
                            generatedConfirmation.accepted(value);
                            statusMessage = "";
                        }
                    }));
                }
            } else {
                actionButton = addLinkButton(270, 178, 292, 30, "Войти", true, this::submit);
            }
        }
        addLinkButton(270, 277, 142, 20, "Помощь", false, () -> {
            if (!submitting) {
                f_96541_.m_91152_(new CerberusHelpScreen(this, request));
            }
        });
        addLinkButton(420, 277, 142, 20, "Назад", false, this::m_7379_);
        if (passwordBox != null) {
            m_264313_(passwordBox);
        }
        if (actionButton != null) {
            actionButton.f_93623_ = !submitting;
        }
    }

    private EditBox createPasswordBox(int x, int y, int width, String label, String value) {
        EditBox box = new EditBox(f_96547_, x + 6, y + 4, width - 12, 16, Component.m_237113_(label));
        box.m_94199_(128);
        box.m_94182_(false);
        box.m_94202_(-1581095);
        box.m_94144_(value);
        box.m_94149_((text, start) -> FormattedCharSequence.m_13714_(passwordVisible ? text : "•".repeat(text.length()), Style.f_131099_));
        return m_142416_(box);
    }

    private void generatePassword() {
        if (submitting) {
            return;
        }
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int index = 0; index < 20; ++index) {
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        passwordBox.m_94144_(password.toString());
        confirmBox.m_94144_(password.toString());
        passwordVisible = true;
        generatedConfirmation.generated();
        statusMessage = "";
        m_169413_();
        m_7856_();
    }

    private void submit() {
        if (submitting) {
            return;
        }
        char[] password = passwordBox.m_94155_().toCharArray();
        if (password.length < 8) {
            Arrays.fill(password, '\u0000');
            statusMessage = "Нужно хотя бы 8 символов";
            return;
        }
        if (request.mode() == AccountFlow.Mode.CREATE) {
            char[] confirmation = confirmBox.m_94155_().toCharArray();
            boolean same = Arrays.equals(password, confirmation);
            Arrays.fill(confirmation, '\u0000');
            if (!same) {
                Arrays.fill(password, '\u0000');
                statusMessage = "Пароли пока не совпадают";
                return;
            }
            if (!generatedConfirmation.allowsSubmit()) {
                Arrays.fill(password, '\u0000');
                statusMessage = "Подтверди, что запомнил пароль";
                return;
            }
        }
        submitting = true;
        actionButton.f_93623_ = false;
        statusMessage = "Секунду, сверяем запах";
        passwordBox.m_94144_("");
        if (confirmBox != null) {
            confirmBox.m_94144_("");
        }
        AccountFlow.submit(this, request, password);
    }

    void onSubmitFailure() {
        submitting = false;
        if (actionButton != null) {
            actionButton.f_93623_ = true;
        }
        statusMessage = "Не получилось, проверь пароль и повтори";
    }

    @Override
    ResourceLocation backgroundTexture() {
        return guardTexture;
    }

    @Override
    void renderContent(GuiGraphics guiGraphics) {
        String title = request.mode() == AccountFlow.Mode.LICENSE ? "Знакомый запах, но ключа не видим\nЭтот ник уже принадлежит персонажу\nПервый вход нужен через Microsoft" : (request.mode() == AccountFlow.Mode.RECOVER ? "Кажется, мы уже встречались\nНазови пароль, остальное уладим" : (request.rotating() ? "Сменим секрет на посту\nПридумай новый пароль" : (request.challenge().free() ? "О, незнакомый запах\nНик уже учуяли, теперь нужен пароль" : "Своих узнаём\nОсталось придумать пароль")));
        this.drawWrappedText(guiGraphics, title, 59, -1581095);
        if (request.mode() != AccountFlow.Mode.LICENSE) {
            if (request.mode() == AccountFlow.Mode.CREATE) {
                this.drawWrappedText(guiGraphics, "Придумай свой или доверь это нам", 94, -4476745);
            }
            this.drawWrappedText(guiGraphics, "Пароль", 115, -4476745);
            guiGraphics.m_280509_(270, 132, 562, 158, -15395814);
            guiGraphics.m_280509_(270, 157, 562, 158, -7580057);
            if (request.mode() == AccountFlow.Mode.CREATE) {
                this.drawWrappedText(guiGraphics, "Повтори пароль", 167, -4476745);
                guiGraphics.m_280509_(270, 178, 562, 204, -15395814);
                guiGraphics.m_280509_(270, 203, 562, 204, -7580057);
            }
        }
        if (!statusMessage.isEmpty()) {
            this.drawWrappedText(guiGraphics, statusMessage, request.mode() == AccountFlow.Mode.CREATE ? 263 : 232, -1856855);
        }
    }

    @Override
    boolean isLinkConfirmEnabled() {
        return !submitting;
    }

    @Override
    public void m_7379_() {
        if (submitting) {
            return;
        }
        if (passwordBox != null) {
            passwordBox.m_94144_("");
        }
        if (confirmBox != null) {
            confirmBox.m_94144_("");
        }
        super.m_7379_();
    }

    private static final class PasswordCheckbox
    extends Checkbox {
        private final Consumer<Boolean> changed;

        PasswordCheckbox(int x, int y, int width, boolean selected, Consumer<Boolean> changed) {
            super(x, y, width, 20, Component.m_237113_("Я запомнил пароль"), selected, true);
            this.changed = changed;
        }

        @Override
        public void m_5691_() {
            super.m_5691_();
            this.changed.accept(this.m_93840_());
        }

        public void m_168797_(NarrationElementOutput output) {
            output.m_169146_(NarratedElementType.TITLE, Component.m_237113_("Флажок «Я запомнил пароль»: " + (this.m_93840_() ? "установлен" : "не установлен")));
            this.m_168802_(output);
        }

        public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int x = this.m_252754_();
            int y = this.m_252907_();
            boolean hovered = this.m_198029_();
            if (hovered) {
                guiGraphics.m_280509_(x, y, x + this.m_5711_(), y + 20, 405743921);
            }
            guiGraphics.m_280509_(x, y + 3, x + 14, y + 17, -15395814);
            guiGraphics.m_280637_(x, y + 3, 14, 14, this.m_93696_() ? -1452089 : (hovered ? -3440762 : -9610394));
            if (this.m_93840_()) {
                guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, "\u2713", x + 3, y + 5, -726559, false);
            }
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, "Я запомнил пароль", x + 21, y + 6, -1581095, false);
        }
    }
}
