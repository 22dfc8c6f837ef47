// Part of the stand-in launcher (the host's part, not rebuilt): the display and input devices as a
// console on standard input. Commands:
//   screen                 the current screen: the texts its last render drew, then its widgets
//   click N                click widget N (as listed by screen)
//   type TEXT              type into the focused box        key backspace|enter|escape [TIMES]
//   esc                    press Escape                    drop PATH...  drop files on the window
//   pause                  open the pause menu             mods           the mod's config screen
//   connect HOST:PORT      connect to a server             clipboard      print the clipboard
//   players                the players in the world with their skins and models
//   discord                the card the CraftPresence stand-in keeps for Discord
//   hold ITEM              put an item of that name in the player's hand
//   quit
package standin.client;

import com.gitlab.cdagaming.craftpresence.CraftPresence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;

import org.lwjgl.glfw.GLFW;

final class Console {
    private final Minecraft minecraft;
    private final Queue<String> commands = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private List<String> texts = List.of();
    private Screen lastScreen;
    private int mouseX = -1;
    private int mouseY = -1;

    Console(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    boolean running() { return running; }

    void start() {
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) commands.add(line.strip());
            } catch (Exception ignored) {
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }

    void render() {
        GuiGraphics graphics = new GuiGraphics();
        // Screens are drawn with a partial tick of 0 and the cursor where the last click left it
        // (-1, -1 before any click), not at a live pointer position as in the game.
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_88315_(graphics, mouseX, mouseY, 0);
        minecraft.m_91300_().m_94920_(graphics);
        texts = graphics.texts();
        if (minecraft.f_91080_ != lastScreen) {
            lastScreen = minecraft.f_91080_;
            System.out.println("[Экран] " + (lastScreen == null ? "игра" : lastScreen.getClass().getSimpleName()));
        }
    }

    void runCommands() {
        for (String line; (line = commands.poll()) != null; ) {
            try {
                // Drawn first, so the listing and the widgets' places are those of the screen shown now.
                render();
                run(line);
            } catch (RuntimeException exception) {
                System.out.println("[Консоль] ошибка: " + exception);
            }
            System.out.println("[Консоль] готово: " + line);
        }
    }

    private void run(String line) {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.f_91080_;
        switch (words[0]) {
            case "screen" -> show(screen);
            case "click" -> {
                AbstractWidget widget = screen.children().get(Integer.parseInt(argument));
                double[] at = widget.windowCenter != null ? widget.windowCenter
                        : new double[] {widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0};
                mouseX = (int) at[0];
                mouseY = (int) at[1];
                // The Forge mouse Post event goes out before the screen sees the click and carries
                // only the press action; in the game it is posted after the screen has handled the
                // button.
                MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(GLFW.GLFW_PRESS));
                screen.m_6375_(at[0], at[1], 0);
                screen.m_6348_(at[0], at[1], 0);
            }
            case "type" -> {
                // One key event is posted for the whole text before its characters reach the
                // screen's character handler with no modifiers; in the game each key press posts
                // its own event after the screen has handled it, and typed characters post no such
                // event.
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_PRESS));
                for (char character : argument.toCharArray()) screen.m_5534_(character, 0);
            }
            case "key" -> {
                String[] key = argument.split(" ");
                for (int times = key.length > 1 ? Integer.parseInt(key[1]) : 1; times > 0; times--) {
                    MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_PRESS));
                    // Only backspace and enter get their own codes, so any other name, a
                    // misspelled one included, presses Escape. Each key event is posted before the
                    // screen's key handler runs, not after as in the game.
                    minecraft.f_91080_.m_7933_(switch (key[0]) { case "backspace" -> 259; case "enter" -> 257; default -> 256; }, 0, 0);
                }
            }
            case "esc" -> run("key escape");
            case "drop" -> screen.m_7400_(Arrays.stream(argument.split(" ")).map(Path::of).toList());
            case "pause" -> minecraft.m_91152_(minecraft.f_91073_ == null ? screen : new PauseScreen(true));
            case "mods" -> minecraft.m_91152_(ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                    .screenFunction().apply(minecraft, screen));
            case "connect" -> ConnectScreen.m_278792_(new JoinMultiplayerScreen(new TitleScreen()), minecraft, ServerAddress.m_171864_(argument),
                    new ServerData("Сервер", argument, false), false);
            case "clipboard" -> System.out.println("[Буфер] " + minecraft.f_91068_.m_90876_());
            case "players" -> {
                if (minecraft.f_91073_ == null) System.out.println("[Игроки] нет мира");
                else for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
                    var info = minecraft.m_91403_().m_104949_(player.m_20148_());
                    System.out.println("[Игроки] " + player.m_36316_().getName() + " скин " + player.m_108560_() + " модель " + player.m_108564_()
                            + (info == null ? "" : " в списке " + info.m_105337_() + " " + info.m_105336_()));
                }
            }
            case "discord" -> System.out.println("[Discord] приложение " + CraftPresence.CLIENT.clientId() + ": " + CraftPresence.CLIENT.sent());
            case "hold" -> minecraft.f_91074_.hold(new ItemStack(new Item(argument)));
            case "quit" -> running = false;
            default -> System.out.println("[Консоль] неизвестная команда: " + line);
        }
    }

    private void show(Screen screen) {
        System.out.println("[Экран] " + (screen == null ? "игра" : screen.getClass().getSimpleName() + " «" + screen.m_96636_().getString() + "»"));
        for (String text : texts) for (String line : text.split("\n")) if (!line.isBlank()) System.out.println("[Текст] " + line);
        if (screen == null) return;
        List<AbstractWidget> widgets = screen.children();
        for (int index = 0; index < widgets.size(); index++) {
            AbstractWidget widget = widgets.get(index);
            String kind = widget instanceof EditBox box ? "поле «" + widget.m_6035_().getString() + "» = " + box.shown()
                    : widget instanceof Checkbox box ? "флажок «" + widget.m_6035_().getString() + "» " + (box.m_93840_() ? "установлен" : "снят")
                    : "кнопка «" + widget.m_6035_().getString() + "»";
            System.out.println("[Виджет " + index + "] " + kind + (widget.f_93623_ ? "" : " (неактивна)") + (widget.m_93696_() ? " (фокус)" : ""));
        }
    }
}
