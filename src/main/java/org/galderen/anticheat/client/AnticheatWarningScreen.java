/*
 * Builds a full-screen warning that shows a fixed three-line message over a randomly chosen
 * background image, with a single button that quits the game. Setup places the button; each frame
 * draws the background (or a gradient when the image lookup finds nothing or throws), then the
 * centred lines, then the widgets through the superclass. Escape, key presses and close requests
 * are intercepted, so the button is the way out.
 */
package org.galderen.anticheat.client;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AnticheatWarningScreen extends Screen {
    private static final String MESSAGE = "You know hacking isn't nice, right?\nIt's not skill, it's just sad.\nSo maybe keep that cheat tucked away.";
    private static final ResourceLocation[] BG_IMAGES = new ResourceLocation[] {
        ResourceLocation.fromNamespaceAndPath("iamacheater", "iamacheater1.png"),
        ResourceLocation.fromNamespaceAndPath("iamacheater", "iamacheater2.png"),
        ResourceLocation.fromNamespaceAndPath("iamacheater", "iamacheater3.png")
    };
    /**
     * Set once by the static block at the end, so every instance shows the same image until the
     * class is loaded again.
     */
    private static final ResourceLocation SELECTED_BG_IMAGE;
    private Button exitButton;

    public AnticheatWarningScreen() {
        super(Component.m_237113_("ADM Anticheat Warning"));
    }

    protected void m_7856_() {
        int width = this.f_96543_;
        int height = this.f_96544_;
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Centres the button and puts it 40 pixels above the bottom; a 480x270 screen gives x=180,
        // y=210, which already clears the 195 minimum.
        int x = (width - buttonWidth) / 2;
        int y = height - buttonHeight - 40;
        // Keeps the button at least 60 pixels below centre so it stays clear of the message on
        // short screens; at height 200, y would be 140 but is raised to 160.
        int minButtonY = this.f_96544_ / 2 + 60;
        if (y < minButtonY) y = minButtonY;

        this.exitButton = Button.m_253074_(
            Component.m_237113_("Exit Game"),
            btn -> Minecraft.m_91087_().m_91395_()
        ).m_252987_(x, y, buttonWidth, buttonHeight).m_253136_();

        this.m_142416_(exitButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        boolean bgDrawn = false;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Looks the image up first; an empty result or any exception leaves bgDrawn false, so
            // the gradient is used instead.
            boolean found = mc.m_91098_().m_213713_(SELECTED_BG_IMAGE).isPresent();

            if (found) {
                // Stretch the image over the whole screen
                guiGraphics.m_280163_(
                    SELECTED_BG_IMAGE,
                    0, 0, // x, y
                    0f, 0f, // u, v
                    this.f_96543_, this.f_96544_, // width, height
                    this.f_96543_, this.f_96544_  // textureWidth, textureHeight
                );
                bgDrawn = true;
            }
        } catch (Exception ignored) {}

        if (!bgDrawn) {
            guiGraphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF181818, 0xFF222244);
        }

        String[] lines = MESSAGE.split("\n");
        // Centres the text block vertically: each line takes the font height plus 8, so with a
        // 9-pixel font the three lines span 51 pixels and start at (height - 51) / 2.
        int y = (this.f_96544_ - lines.length * (this.f_96547_.f_92131_ + 8)) / 2;
        for (String line : lines) {
            guiGraphics.m_280137_(this.f_96547_, line, this.f_96543_ / 2, y, 0xFFFFFF);
            y += this.f_96547_.f_92131_ + 8;
        }

        // Called last so the exit button is drawn over the background and text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_6913_() {
        // Returning false keeps the escape key from dismissing the screen.
        return false;
    }

    // Closing the screen just reopens it
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this);
    }

    // Swallow all key presses
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX, mouseY, button);
    }

    // One background image is picked at random per class load
    static {
        int idx = ThreadLocalRandom.current().nextInt(BG_IMAGES.length);
        SELECTED_BG_IMAGE = BG_IMAGES[idx];
    }
}
