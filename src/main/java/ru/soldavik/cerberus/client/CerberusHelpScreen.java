/*
 * A help page on the helpTexture background. Two topic buttons only set selectedTopic, which
 * renderContent reads to pick the answer text it draws. A third button opens OwnerRecoveryScreen
 * with this page and the stored request. The request may be null, and this class only hands it on.
 */
package ru.soldavik.cerberus.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

final class CerberusHelpScreen extends CerberusPage {
    private final AccountFlow.Request request;
    /**
     * -1 means no topic is picked yet, so the switch falls to its default prompt until a button
     * sets 0 or 1.
     */
    private int selectedTopic = -1;

    CerberusHelpScreen(Screen parent) {
        // Gives a null request; AccountSuccessScreen opens help this way.
        this(parent, null);
    }

    CerberusHelpScreen(Screen parent, AccountFlow.Request request) {
        super(parent);
        this.request = request;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        addLinkButton(270, 92, 292, 24, "Войти с другого компьютера", false, () -> selectedTopic = 0);
        addLinkButton(270, 123, 292, 24, "Сохранить ключ доступа", false, () -> selectedTopic = 1);
        addLinkButton(270, 154, 292, 24, "Ключ утерян", false, () -> f_96541_.m_91152_(new OwnerRecoveryScreen(this, request)));
        addLinkButton(270, 277, 292, 20, "Назад", true, this::m_7379_);
    }

    @Override
    ResourceLocation backgroundTexture() {
        return helpTexture;
    }

    @Override
    void renderContent(GuiGraphics guiGraphics) {
        this.drawWrappedText(guiGraphics, "Ушки навострили\nЧто хочешь узнать?", 59, -1581095);
        String answer = switch (selectedTopic) {
            case 0 -> "Переезд одобряем\nУстанови этот мод и выбери прежний ник\nПри входе введи пароль аккаунта\nДальше снова будем пускать автоматически";
            case 1 -> "Запасной вход лишним не бывает\nОткрой раздел копии доступа\nСохрани файл и убери его в надёжное место\nУ этого файла свой отдельный пароль";
            default -> "Мы слушаем\nВыбери вопрос сверху";
        };
        this.drawWrappedText(guiGraphics, answer, 194, -4476745);
    }
}
