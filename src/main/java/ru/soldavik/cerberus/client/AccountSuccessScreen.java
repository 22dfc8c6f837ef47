/*
 * A page shown after the account step, on the sistersTexture background with a greeting. It has a
 * play button that runs m_7379_, a wardrobe button leading to SkinScreen and a help button leading
 * to CerberusHelpScreen; each sub-screen is handed this page.
 */
package ru.soldavik.cerberus.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class AccountSuccessScreen extends CerberusPage {
    /**
     * Passes null to CerberusPage, where the other pages pass a screen.
     */
    AccountSuccessScreen() {
        super(null);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        addLinkButton(270, 157, 292, 36, "Играть", true, this::m_7379_);
        m_142416_(new WardrobeButton(270, 204, 292, button -> this.f_96541_.m_91152_(new SkinScreen(this))));
        addLinkButton(270, 251, 292, 22, "Помощь", false, () -> f_96541_.m_91152_(new CerberusHelpScreen(this)));
    }

    @Override
    ResourceLocation backgroundTexture() {
        return sistersTexture;
    }

    @Override
    void renderContent(GuiGraphics guiGraphics) {
        this.drawWrappedText(guiGraphics, "Всё, теперь ты свой\nМожно играть", 80, -1581095);
    }
}
