/*
 * Base screen for the mod's settings pages. It lays out a design of designWidth() by 360 units,
 * scales it down to fit the window, centres it, and draws a shared frame, brand title and footer
 * links around each subclass's content. Init computes the scale and offsets, and render applies
 * them to the pose stack. The overridden mouse handlers map window coordinates back into page
 * coordinates with the same scale and offset, so widgets placed in design units get matching hits.
 * Subclasses supply the background texture and content, and may override the width, brand and link
 * confirmation.
 */
package ru.soldavik.cerberus.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

abstract class CerberusPage extends Screen {
    static final ResourceLocation guardTexture = new ResourceLocation("cerberus", "textures/gui/sisters-guard.png");
    static final ResourceLocation helpTexture = new ResourceLocation("cerberus", "textures/gui/sisters-help.png");
    static final ResourceLocation sistersTexture = new ResourceLocation("cerberus", "textures/gui/sisters.png");

    final Screen parent;
    /**
     * Set in init; offsetX and offsetY are in scaled design units and centre the layout inside the
     * window.
     */
    float scale;
    int offsetX;
    int offsetY;

    CerberusPage(Screen parent) {
        super(Component.m_237113_("Цербер"));
        this.parent = parent;
    }

    int designWidth() {
        return 640;
    }

    int innerWidth() {
        return 586;
    }

    String brandName() {
        return "ЦЕРБЕР";
    }

    @Override
    protected void m_7856_() {
        // Макет рассчитан на designWidth() x 360 и только уменьшается под размер окна
        scale = Math.min(1F,
                Math.min(this.f_96543_ / (float) designWidth(), this.f_96544_ / 360F));
        // Example: a 1280x720 window gives scale 1 and offsets (1280-640)/2=320 and
        // (720-360)/2=180, while a 320x180 window gives scale 0.5 and offsets 0. The cast
        // truncates before the integer halving.
        offsetX = (int) (this.f_96543_ / scale - designWidth()) / 2;
        offsetY = (int) (this.f_96544_ / scale - 360F) / 2;
        // The footer link buttons use design coordinates: the first is sized to its label's text
        // width, and the second is right-aligned to innerWidth().
        m_142416_(new CerberusScreen.StyledButton(
                58, 325, f_96547_.m_92895_("site.example"), 22,
                "site.example", false, true,
                b -> openLink("https://site.example")));
        m_142416_(new CerberusScreen.StyledButton(
                innerWidth() - 75, 325, 75, 22, "Discord", false, true,
                b -> openLink("https://discord.gg/example")));
    }

    /**
     * Registers the button with the screen so it is drawn and receives the mapped mouse events;
     * the returned widget lets callers keep a reference to it.
     */
    CerberusScreen.StyledButton addLinkButton(int x, int y, int width, int height,
                                              String label, boolean active, Runnable action) {
        return m_142416_(new CerberusScreen.StyledButton(
                x, y, width, height, label, active, button -> action.run()));
    }

    boolean isLinkConfirmEnabled() {
        return true;
    }

    private void openLink(String url) {
        // When a subclass turns confirmation off, the link buttons do nothing, so a URL is never
        // opened without the confirm screen.
        if (!isLinkConfirmEnabled()) return;
        // The confirm screen replaces this page and always returns here; the URL is opened only
        // when the user agreed.
        this.f_96541_.m_91152_(new ConfirmLinkScreen(agreed -> {
            if (agreed) Util.m_137581_().m_137646_(url);
            this.f_96541_.m_91152_(this);
        }, url, true));
    }

    final void drawWrappedText(GuiGraphics graphics, String text, int y, int color) {
        // The -1 limit keeps trailing empty paragraphs, so a final newline still takes up a line.
        // Each paragraph is wrapped to 292 units and drawn at x 270, 12 units per line; y is a
        // local copy, so the caller must work out its own next position.
        for (String paragraph : text.split("\n", -1)) {
            for (FormattedCharSequence line : f_96547_.m_92923_(
                    Component.m_237113_(paragraph), 292)) {
                graphics.m_280649_(f_96547_, line, 270, y, color, false);
                y += 12;
            }
        }
    }

    abstract ResourceLocation backgroundTexture();

    void drawBackground(GuiGraphics graphics) {
        // A null texture skips the left-hand image; otherwise the texture is drawn as a 202x303
        // region at x 50.
        if (backgroundTexture() != null)
            graphics.m_280163_(backgroundTexture(), 50, 0, 0, 0, 202, 303, 202, 303);
    }

    abstract void renderContent(GuiGraphics graphics);

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The window-wide gradient is drawn before the pose push so it fills the real window
        // whatever the scale.
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, -14869725, -15724009);
        graphics.m_280168_().m_85836_();
        // Scaling first and translating second puts the offsets in design units, matching the
        // inverse used by toPageX and toPageY.
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280168_().m_252880_(offsetX, offsetY, 0);
        graphics.m_280509_(232, 22, 594, 309, 0x45000000);
        graphics.m_280024_(226, 16, 588, 303, -14146516, -14869469);
        graphics.m_280509_(226, 16, 588, 17, -10399397);
        // A nested push keeps the 2x scaling of the brand title from reaching the content.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(270, 29, 0);
        graphics.m_280168_().m_85841_(2, 2, 1);
        graphics.m_280056_(f_96547_, brandName(), 0, 0, -923682, false);
        graphics.m_280168_().m_85849_();
        renderContent(graphics);
        // Blending is turned on only around the background texture, the footer separator and the
        // footer icons.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        drawBackground(graphics);
        graphics.m_280509_(24, 316, innerWidth(), 317, -12897473);
        // The argument is 0 for the default inner width and moves the icons when a subclass
        // changes innerWidth().
        FooterIcons.renderIcons(graphics, innerWidth() - 586);
        RenderSystem.disableBlend();
        // Widgets are rendered inside the scaled pose with mouse coordinates mapped to page space,
        // so hover states line up with what is drawn.
        super.m_88315_(graphics, toPageX(mouseX), toPageY(mouseY), delta);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Inverse of the render transform: divide by scale, then subtract the offset. For example,
     * window x 400 at scale 1 and offset 320 gives page x 80.
     */
    private int toPageX(double mouseX) {
        return (int) (mouseX / scale) - offsetX;
    }

    private int toPageY(double mouseY) {
        return (int) (mouseY / scale) - offsetY;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(toPageX(mouseX), toPageY(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(toPageX(mouseX), toPageY(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        // Drag deltas are only divided by scale, because the offset cancels out in a difference.
        return super.m_7979_(toPageX(mouseX), toPageY(mouseY), button,
                dragX / scale, dragY / scale);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        return super.m_6050_(toPageX(mouseX), toPageY(mouseY), amount);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(toPageX(mouseX), toPageY(mouseY));
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen this page was opened from.
        this.f_96541_.m_91152_(parent);
    }
}
